/*
 * Checks the IdP factory and BO. A full configuration gives a configured BO. Removing any one of
 * six required properties, or naming a key that is not in the store, raises a configuration
 * exception. A generated message is a Base64 Response that carries an enveloped XML signature, and
 * invalid credentials are refused.
 */
package es.pelvovio.agua.conector.credenciales.idp.factoria;

import static es.pelvovio.agua.conector.credenciales.DatosPrueba.configuracionIdP;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.crearSamlIdPBO;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.credenciales;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.pelvovio.agua.conector.credenciales.idp.bo.interfaz.ISamlIdPBO;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPCredencialesException;
import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class SamlIdPBOFactoriaTest {

    /**
     * XML Signature namespace, used by the namespace-aware getElementsByTagNameNS lookups.
     */
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    @Test
    public void creaUnBOConfiguradoConLosSeisValores() throws Exception {
        assertTrue(crearSamlIdPBO(configuracionIdP()).isConfigurado());
    }

    @Test
    public void rechazaUnaConfiguracionIncompletaOConUnaClaveQueNoEstaEnElAlmacen() throws Exception {
        for (String valor : new String[] {"uri.almacen.certificados", "password.almacen.certificados",
                "nombre.clave.privada", "password.clave.privada", "segundos.validez.mensaje", "url.idp"}) {
            // Reloaded on each pass, so only one property is missing at a time.
            final Properties configuracion = configuracionIdP();
            configuracion.remove(valor);
            // The property name is the assertion message, so a failure shows which removal did not
            // raise.
            assertThrows(valor, SamlIdPConfiguracionException.class, () -> crearSamlIdPBO(configuracion));
        }
        final Properties configuracion = configuracionIdP();
        configuracion.setProperty("nombre.clave.privada", "otra");
        assertThrows(SamlIdPConfiguracionException.class, () -> crearSamlIdPBO(configuracion));
    }

    @Test
    public void generaUnResponseFirmadoEnBase64() throws Exception {
        final String mensaje = crearSamlIdPBO(configuracionIdP()).generarMensajeSAMLBase64(credenciales());

        final DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName would return null.
        factoria.setNamespaceAware(true);
        final Element response = factoria.newDocumentBuilder()
                .parse(new ByteArrayInputStream(Base64.getDecoder().decode(mensaje))).getDocumentElement();
        assertEquals("Response", response.getLocalName());
        final Element firma = (Element) response.getElementsByTagNameNS(DSIG, "Signature").item(0);
        // The Signature must be a direct child of the Response, and its Reference URI must point
        // at the Response ID (an ID of _x gives #_x), so the whole Response is signed.
        assertEquals(response, firma.getParentNode());
        assertEquals("#" + response.getAttribute("ID"),
                ((Element) firma.getElementsByTagNameNS(DSIG, "Reference").item(0)).getAttribute("URI"));
        // A loose check that a signature value was actually produced.
        assertTrue(firma.getElementsByTagNameNS(DSIG, "SignatureValue").item(0).getTextContent().length() > 100);
    }

    @Test
    public void rechazaCredencialesNoValidas() throws Exception {
        final ISamlIdPBO samlIdPBO = crearSamlIdPBO(configuracionIdP());
        final CredencialesIdPVO sinUsuario = credenciales();
        sinUsuario.setIdUsuario(null);
        assertThrows(SamlIdPCredencialesException.class, () -> samlIdPBO.generarMensajeSAMLBase64(sinUsuario));
        // A missing user and a null credentials object are both credential errors.
        assertThrows(SamlIdPCredencialesException.class, () -> samlIdPBO.generarMensajeSAMLBase64(null));
    }
}
