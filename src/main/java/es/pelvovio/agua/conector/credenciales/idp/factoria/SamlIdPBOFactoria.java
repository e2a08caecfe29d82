/*
 * Builds ready-to-use ISamlIdPBO objects from a Properties set. crearInstancia reads six keys from
 * the Properties given to setConfiguracionSamlIdP, checks them, copies them onto a fresh
 * SamlIdPBOImpl, calls inicializar on it and returns it. setConfiguracionSamlIdP must be called
 * first. Each call to crearInstancia creates a new instance; nothing is cached between calls.
 */
package es.pelvovio.agua.conector.credenciales.idp.factoria;

import es.pelvovio.agua.conector.credenciales.idp.bo.impl.SamlIdPBOImpl;
import es.pelvovio.agua.conector.credenciales.idp.bo.interfaz.ISamlIdPBO;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPConfiguracionException;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SamlIdPBOFactoria {

    private final Log log = LogFactory.getLog(SamlIdPBOFactoria.class);
    /**
     * Stays null until setConfiguracionSamlIdP runs; if crearInstancia is called before that, the
     * first getProperty call throws NullPointerException.
     */
    private Properties configuracionSamlIdP;

    public SamlIdPBOFactoria() {
        super();
    }

    public ISamlIdPBO crearInstancia() throws SamlIdPConfiguracionException {
        SamlIdPBOImpl samlIdPBOImpl = new SamlIdPBOImpl();
        log.info("Obteniendo valores de configuración del nuevo objeto ISamlIdPBO");
        final String uriAlmacenCertificados = this.configuracionSamlIdP
                .getProperty("uri.almacen.certificados");
        log.info("uri.almacen.certificados= " + uriAlmacenCertificados);
        final String passwordAlmacenCertificados = this.configuracionSamlIdP
                .getProperty("password.almacen.certificados");
        // The password value is never written to the log; only a fixed mask is logged.
        log.info("password.almacen.certificados= xxxxxxxxxxx");
        final String nombreClavePrivada = this.configuracionSamlIdP
                .getProperty("nombre.clave.privada");
        log.info("nombre.clave.privada= " + nombreClavePrivada);

        final String passwordClavePrivada = this.configuracionSamlIdP
                .getProperty("password.clave.privada");
        log.info("password.clave.privada= xxxxxxxxxxx");

        final String segundosValidezMensaje = this.configuracionSamlIdP
                .getProperty("segundos.validez.mensaje");
        log.info("segundos.validez.mensaje= " + segundosValidezMensaje);

        final String urlIdP = this.configuracionSamlIdP
                .getProperty("url.idp");
        log.info("url.idp= " + urlIdP);

        // All values are read and logged before any check runs; the first failing check decides
        // the message, and the half-built instance is dropped without being configured.
        if (StringUtils.isEmpty(uriAlmacenCertificados)) {
            throw new SamlIdPConfiguracionException("URI del almacen de certificados no establecida.");
        }
        // Passwords are only checked for null, so an empty password is accepted, whereas the URI
        // and key name are also rejected when empty.
        if (passwordAlmacenCertificados == null) {
            throw new SamlIdPConfiguracionException(
                    "Password del almacen de certificados no establecido.");
        }
        if (StringUtils.isEmpty(nombreClavePrivada)) {
            throw new SamlIdPConfiguracionException("Nombre de la clave privada no establecido.");
        }
        if (passwordClavePrivada == null) {
            throw new SamlIdPConfiguracionException("Password de la clave privada no establecido");
        }
        // toLong yields 0 for a missing or unparseable value, so absent, "0", "abc" and "1.5" all
        // fail here, while "30" becomes 30 seconds and a negative value such as "-5" passes.
        if (NumberUtils.toLong(segundosValidezMensaje) == 0) {
            throw new SamlIdPConfiguracionException(
                    "Segundos de validez del mensaje incorrectamente establecido");
        }

        if (StringUtils.isEmpty(urlIdP)) {
            throw new SamlIdPConfiguracionException(
                    "Url del Idp no establecida");
        }

        // Values are copied only after every check has passed, so the implementation never
        // receives a partial configuration.
        samlIdPBOImpl.setUriAlmacenCertificados(uriAlmacenCertificados);
        samlIdPBOImpl.setPasswordAlmacenCertificados(passwordAlmacenCertificados);
        samlIdPBOImpl.setNombreClavePrivada(nombreClavePrivada);
        samlIdPBOImpl.setPasswordClavePrivada(passwordClavePrivada);
        samlIdPBOImpl.setSegundosValidezMensaje(NumberUtils.toLong(segundosValidezMensaje));
        samlIdPBOImpl.setUrlIdP(urlIdP);
        log.debug("Inicializando el nuevo objeto ISamlIdPBO...");
        // Setup that depends on the copied values happens here; a SamlIdPConfiguracionException
        // from it propagates to the caller and no instance is returned.
        samlIdPBOImpl.inicializar();
        log.debug("Objeto ISamlIdPBO inicializado.");
        return samlIdPBOImpl;
    }

    /**
     * Stores the given reference as is, so later changes to that Properties object affect the next
     * crearInstancia call.
     */
    public void setConfiguracionSamlIdP(Properties configuracionSamlIdP) {
        this.configuracionSamlIdP = configuracionSamlIdP;
    }
}
