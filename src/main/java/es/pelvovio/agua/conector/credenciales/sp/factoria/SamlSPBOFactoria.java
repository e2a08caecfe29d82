package es.pelvovio.agua.conector.credenciales.sp.factoria;

import es.pelvovio.agua.conector.credenciales.sp.bo.impl.SamlSPBOImpl;
import es.pelvovio.agua.conector.credenciales.sp.bo.interfaz.ISamlSPBO;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPConfiguracionException;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factoría que genera un objeto SamlSPBO a partir de los parámetros
 * configurados correctamente.
 * 
 * 
 */
public class SamlSPBOFactoria {

	/**
	 * Logger de la clase.
	 */
	private final Log log = LogFactory.getLog(SamlSPBOFactoria.class);

	/**
	 * Bean para obtener propiedades de configuración del SP.
	 */
	private Properties configuracionSamlSP;

	/**
	 * Crea una instancia de un objeto SamlSPBO inicializándolo con los parámetros
	 * de configuración.
	 * 
	 * @return El objeto inicializado.
	 * @throws SamlSPConfiguracionException
	 *             No se ha podido generar el objeto BO por errores en la
	 *             definición o existencia de los parámetros obligatorios.
	 */
	public ISamlSPBO crearInstancia() throws SamlSPConfiguracionException {

		SamlSPBOImpl samlSPBOImpl = new SamlSPBOImpl();

		log.info("Obteniendo valores de configuración del nuevo objeto ISamlSPBO");
		// setConfiguracionSamlSP must run first, or this throws NullPointerException.
		// Properties.get ignores default properties, and a value that is not a String throws
		// ClassCastException.
		String uriAlmacenCertificados = (String) configuracionSamlSP.get("uri.almacen.certificados");

		if (StringUtils.isEmpty(uriAlmacenCertificados)) {
			throw new SamlSPConfiguracionException("URI del almacen de certificados no establecida.");
		}
		log.info("uri.almacen.certificados=" + uriAlmacenCertificados);

		String passwordAlmacenCertificados = (String) configuracionSamlSP.get("password.almacen.certificados");

		// Only a missing key fails here; an empty password is accepted, unlike the URI and the key
		// name.
		if (passwordAlmacenCertificados == null) {
			throw new SamlSPConfiguracionException("Password del almacen de certificados no establecido.");
		}
		// The regex "." turns each character into '*', so only the length reaches the log, e.g.
		// "abc" logs "***".
		log.info("password.almacen.certificados=" + passwordAlmacenCertificados.replaceAll(".", "*"));

		String nombreClavePublica = (String) configuracionSamlSP.get("nombre.clave.publica");

		if (StringUtils.isEmpty(nombreClavePublica)) {
			throw new SamlSPConfiguracionException("Nombre de la clave pública no establecido.");
		}
		log.info("nombre.clave.publica=" + nombreClavePublica);

		// All three checks run before any setter, so a failed check throws before a
		// half-configured object can be returned.
		samlSPBOImpl.setUriAlmacenCertificados(uriAlmacenCertificados);
		samlSPBOImpl.setPasswordAlmacenCertificados(passwordAlmacenCertificados);
		samlSPBOImpl.setNombreClavePublica(nombreClavePublica);

		log.debug("Inicializando el nuevo objeto ISamlSPBO...");
		samlSPBOImpl.inicializar();

		log.debug("Objeto ISamlSPBO inicializado.");

		return samlSPBOImpl;
	}

	public void setConfiguracionSamlSP(Properties configuracionSamlSP) {
		this.configuracionSamlSP = configuracionSamlSP;
	}
}
