package es.pelvovio.agua.conector.credenciales.sp.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * Contenedor de las credenciales SAML para pasar al gestor de credenciales
 * tomadas por el SPBO.
 * 
 * 
 */
public class CredencialesSPVO implements Serializable {

	/**
	 * Serialization only succeeds if the maps stored here are serializable implementations.
	 */
	private static final long serialVersionUID = -7777337220398189035L;

	/**
	 * Tipo de autenticación por certificado digital.
	 */
	public static final String AUTH_CERTIFICADO_DIGITAL = "urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient";

	/**
	 * Tipo de autenticación de tipo clave.
	 */
	public static final String AUTH_PASSWORD = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";

	/**
	 * Tipo de autenticación por identificador.
	 */
	public static final String AUTH_IDENTIFICADOR = "urn:agua:names:autenticacion:Identificador";

	/**
	 * Tipo de autenticación anónima.
	 */
	public static final String AUTH_ANONIMA = "urn:agua:names:autenticacion:Anonima";

	/**
	 * Extracción de todos los atributos en un Map.
	 */
	private Map<String, String> atributos;

	/**
	 * Datos relacionados con la extracción de un certificado en caso de que sea
	 * requerido para el servicio.
	 */
	private Map<String, String> datosCertificado;

	/**
	 * URL del proveedor de identidad.
	 */
	private String urlIdP;

	/**
	 * Identificador del usuario.
	 */
	private String idUsuario;

	/**
	 * Tipo de autenticación.
	 */
	private String tipoAutenticacion;

	/**
	 * @return the atributos
	 */
	public Map<String, String> getAtributos() {
		return atributos;
	}

	/**
	 * @param atributos
	 *            the atributos to set
	 */
	public void setAtributos(Map<String, String> atributos) {
		// The map is stored as given, not copied, so later changes by the caller show through
		// here.
		this.atributos = atributos;
	}

	/**
	 * @return the datosCertificado
	 */
	public Map<String, String> getDatosCertificado() {
		return datosCertificado;
	}

	/**
	 * @param datosCertificado
	 *            the datosCertificado to set
	 */
	public void setDatosCertificado(Map<String, String> datosCertificado) {
		// Stored by reference like atributos; null is allowed and toString prints it as "null".
		this.datosCertificado = datosCertificado;
	}

	public String getUrlIdP() {
		return urlIdP;
	}

	public void setUrlIdP(String urlIdP) {
		this.urlIdP = urlIdP;
	}

	public String getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(String idUsuario) {
		this.idUsuario = idUsuario;
	}

	public String getTipoAutenticacion() {
		return tipoAutenticacion;
	}

	public void setTipoAutenticacion(String tipoAutenticacion) {
		this.tipoAutenticacion = tipoAutenticacion;
	}

	@Override
	public String toString() {
		// Fields are tab-separated and null fields print as "null", e.g. "idUsuario: u1\turlIdP:
		// null\ttipoAutenticacion: null\tAtributos: null\tDatosCertificado: null". Both maps are
		// printed in full, so every attribute value appears wherever this object is logged.
		StringBuilder stringBuilder = new StringBuilder("idUsuario: ").append(idUsuario);
		stringBuilder.append("\turlIdP: ").append(urlIdP);
		stringBuilder.append("\ttipoAutenticacion: ").append(tipoAutenticacion);
		stringBuilder.append("\tAtributos: ");
		if (atributos != null) {
			stringBuilder.append(atributos.toString());
		}
		else {
			stringBuilder.append("null");
		}
		stringBuilder.append("\tDatosCertificado: ");
		if (datosCertificado != null) {
			stringBuilder.append(datosCertificado.toString());
		}
		else {
			stringBuilder.append("null");
		}
		return stringBuilder.toString();
	}
}
