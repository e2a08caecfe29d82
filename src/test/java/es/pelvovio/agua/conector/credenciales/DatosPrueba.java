/*
 * Shared fixtures for the connector tests. The helpers load the example's IdP or SP properties,
 * build a BO through its factory, return a fixed set of credentials for user ana, and produce a
 * tampered copy of a message. Tests combine them so the IdP BO generates a message and the SP BO
 * processes it.
 */
package es.pelvovio.agua.conector.credenciales;

import es.pelvovio.agua.conector.credenciales.ejemplo.EjemploConector;
import es.pelvovio.agua.conector.credenciales.idp.bo.interfaz.ISamlIdPBO;
import es.pelvovio.agua.conector.credenciales.idp.factoria.SamlIdPBOFactoria;
import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;
import es.pelvovio.agua.conector.credenciales.sp.bo.interfaz.ISamlSPBO;
import es.pelvovio.agua.conector.credenciales.sp.factoria.SamlSPBOFactoria;

import java.util.Base64;
import java.util.Properties;

/**
 * Configuración y credenciales comunes a las pruebas, con los ficheros del ejemplo.
 */
public final class DatosPrueba {

    /**
     * SP servlet URL placed in the fixed credentials; the IdP servlet test expects it back as the
     * form action.
     */
    public static final String URL_SP = "http://127.0.0.1:8080/sp";

    public static Properties configuracionIdP() throws Exception {
        return EjemploConector.cargarPropiedades("/samlIdP.properties");
    }

    public static Properties configuracionSP() throws Exception {
        return EjemploConector.cargarPropiedades("/samlSP.properties");
    }

    /**
     * Each call sets the configuration on a new factory before crearInstancia, so it builds a
     * separate BO. A bad configuration makes this call throw, which the factory tests rely on.
     */
    public static ISamlIdPBO crearSamlIdPBO(final Properties configuracion) throws Exception {
        final SamlIdPBOFactoria factoria = new SamlIdPBOFactoria();
        factoria.setConfiguracionSamlIdP(configuracion);
        return factoria.crearInstancia();
    }

    public static ISamlSPBO crearSamlSPBO(final Properties configuracion) throws Exception {
        final SamlSPBOFactoria factoria = new SamlSPBOFactoria();
        factoria.setConfiguracionSamlSP(configuracion);
        return factoria.crearInstancia();
    }

    /**
     * Returns a new object on each call, so a test can change it, for example with
     * setIdUsuario(null), without affecting other tests.
     */
    public static CredencialesIdPVO credenciales() {
        final CredencialesIdPVO credenciales = new CredencialesIdPVO();
        credenciales.setIdUsuario("ana");
        credenciales.setTipoAutenticacion(CredencialesIdPVO.AUTH_CERTIFICADO_DIGITAL);
        credenciales.setUrlSamlSPServlet(URL_SP);
        credenciales.getAtributos().put("nombre", "Ana");
        credenciales.getDatosCertificado().put("nif", "00000000T");
        return credenciales;
    }

    /**
     * El mismo mensaje con otro usuario, cambiado después de la firma.
     */
    public static String alterar(final String mensajeSamlBase64) {
        // Decodes the message, replaces every >ana< with >eva< and re-encodes it. The result still
        // parses, but its user text no longer matches what was signed.
        return Base64.getEncoder().encodeToString(new String(Base64.getDecoder().decode(mensajeSamlBase64))
                .replace(">ana<", ">eva<").getBytes());
    }
}
