/*
 * Carries the credentials an IdP hands to an SP: two string maps (attributes and certificate
 * data), the SP servlet URL, the user id and an authentication type, which is meant to be one of
 * the four URN constants. It is a Serializable bean filled through setters. isValida reports
 * whether every field the exchange needs is present, and toString renders all fields tab-separated
 * for logging.
 */
package es.pelvovio.agua.conector.credenciales.idp.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Objeto para el intercambio de credenciales entre el IdP y el SP. 
 *
 */
public class CredencialesIdPVO implements Serializable {

	private static final long serialVersionUID = 8194489502084700754L;
	
	/* Tipos de autenticación posibles */
	public static final String AUTH_CERTIFICADO_DIGITAL = "urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient";
	public static final String AUTH_PASSWORD = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
	public static final String AUTH_IDENTIFICADOR = "urn:agua:names:autenticacion:Identificador";
	public static final String AUTH_ANONIMA = "urn:agua:names:autenticacion:Anonima";
	
	/**
	 * Both maps start empty rather than null, so a fresh object fails isValida only because of its
	 * string fields; the setters accept null and can make the maps fail the check.
	 */
	private Map<String, String> atributos = new HashMap<String, String>();
	
	private Map<String, String> datosCertificado = new HashMap<String, String>();
	
	private String urlSamlSPServlet;
	
	private String idUsuario;
	
	private String tipoAutenticacion;
	

	public Map<String, String> getAtributos() {
		return atributos;
	}

	public void setAtributos(Map<String, String> atributos) {
		this.atributos = atributos;
	}

	public Map<String, String> getDatosCertificado() {
		return datosCertificado;
	}

	public void setDatosCertificado(Map<String, String> datosCertificado) {
		this.datosCertificado = datosCertificado;
	}

	public String getUrlSamlSPServlet() {
		return urlSamlSPServlet;
	}

	public void setUrlSamlSPServlet(String urlSamlSPServlet) {
		this.urlSamlSPServlet = urlSamlSPServlet;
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
		// Map contents come from HashMap.toString, so the order of entries in the output is not
		// fixed.
		StringBuilder stringBuilder = new StringBuilder("idUsuario: ").append(this.idUsuario);
		stringBuilder.append("\turlSamlSPServlet: ").append(this.urlSamlSPServlet);
		stringBuilder.append("\ttipoAutenticacion: ").append(this.tipoAutenticacion);
		stringBuilder.append("\tAtributos: ");
		if(this.atributos != null) {
			stringBuilder.append(this.atributos.toString());
		} else {
			stringBuilder.append("null");
		}
		stringBuilder.append("\tDatosCertificado: ");
		if(this.datosCertificado != null) {
			stringBuilder.append(this.datosCertificado.toString());
		} else {
			stringBuilder.append("null");
		}
		return stringBuilder.toString();
	}
	
	/**
	 * The maps must be non-null but may be empty, and the three strings must be neither null nor
	 * "". For example, an object with all strings set and atributos set to null returns false,
	 * while the same object with an empty map returns true.
	 */
	public boolean isValida() {
		boolean atributosNoNulos = (this.atributos != null && this.datosCertificado != null);
		return (atributosNoNulos && StringUtils.isNotEmpty(urlSamlSPServlet) && StringUtils.isNotEmpty(idUsuario) 
				&& StringUtils.isNotEmpty(tipoAutenticacion));
	}
	
	

}
