/*
 * Checks the SP factory and the SP BO against messages made by the IdP BO. A full configuration
 * gives a configured BO, and a missing property or an unknown certificate alias raises a
 * configuration exception. A generated message carries every credential field across unchanged.
 * Altered, empty, non-XML, expired, assertion-less and condition-less messages each fail with
 * their own exception type. firmarRespuesta builds the malformed Responses directly with OpenSAML
 * and signs them with the IdP key, so only their structure is wrong, not their signature.
 */
package es.pelvovio.agua.conector.credenciales.sp.factoria;

import static es.pelvovio.agua.conector.credenciales.DatosPrueba.alterar;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.configuracionIdP;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.configuracionSP;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.crearSamlIdPBO;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.crearSamlSPBO;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.credenciales;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;
import es.pelvovio.agua.conector.credenciales.sp.bo.interfaz.ISamlSPBO;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPMensajeException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPValidacionException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPVigenciaException;
import es.pelvovio.agua.conector.credenciales.sp.vo.CredencialesSPVO;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Properties;

import org.joda.time.DateTime;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

public class SamlSPBOFactoriaTest {

    @Test
    public void creaUnBOConfiguradoConLosTresValores() throws Exception {
        assertTrue(crearSamlSPBO(configuracionSP()).isConfigurado());
    }

    @Test
    public void rechazaUnaConfiguracionIncompletaOConUnCertificadoQueNoEstaEnElAlmacen() throws Exception {
        for (String valor : new String[] {"uri.almacen.certificados", "password.almacen.certificados",
                "nombre.clave.publica"}) {
            // A new copy on each pass, so exactly one property is absent.
            final Properties configuracion = configuracionSP();
            configuracion.remove(valor);
            assertThrows(valor, SamlSPConfiguracionException.class, () -> crearSamlSPBO(configuracion));
        }
        final Properties configuracion = configuracionSP();
        // nombre.clave.publica is set to an alias the store does not hold.
        configuracion.setProperty("nombre.clave.publica", "otra");
        assertThrows(SamlSPConfiguracionException.class, () -> crearSamlSPBO(configuracion));
    }

    @Test
    public void devuelveLasCredencialesDeUnMensajeDelIdP() throws Exception {
        final CredencialesIdPVO enviadas = credenciales();
        // A non-ASCII value checks that attribute text survives encoding and signing unchanged.
        enviadas.getAtributos().put("apellidos", "Núñez");
        final String mensaje = crearSamlIdPBO(configuracionIdP()).generarMensajeSAMLBase64(enviadas);

        final CredencialesSPVO recibidas = crearSamlSPBO(configuracionSP()).procesarMensajeSaml(mensaje);
        assertEquals(enviadas.getIdUsuario(), recibidas.getIdUsuario());
        assertEquals(enviadas.getTipoAutenticacion(), recibidas.getTipoAutenticacion());
        // The IdP URL comes from the IdP's url.idp setting, not from the credentials.
        assertEquals(configuracionIdP().getProperty("url.idp"), recibidas.getUrlIdP());
        assertEquals(enviadas.getAtributos(), recibidas.getAtributos());
        assertEquals(enviadas.getDatosCertificado(), recibidas.getDatosCertificado());
    }

    @Test
    public void rechazaMensajesAlteradosVaciosOCaducados() throws Exception {
        final ISamlSPBO samlSPBO = crearSamlSPBO(configuracionSP());
        final String mensaje = crearSamlIdPBO(configuracionIdP()).generarMensajeSAMLBase64(credenciales());
        final String alterado = alterar(mensaje);
        // alterar changes the user text after signing, so validation must fail.
        assertThrows(SamlSPValidacionException.class, () -> samlSPBO.procesarMensajeSaml(alterado));

        // Empty input and Base64 of text that is not XML are message errors, not validation
        // errors.
        assertThrows(SamlSPMensajeException.class, () -> samlSPBO.procesarMensajeSaml(""));
        assertThrows(SamlSPMensajeException.class, () -> samlSPBO.procesarMensajeSaml(
                Base64.getEncoder().encodeToString("no es XML".getBytes())));

        final Properties caducado = configuracionIdP();
        // A negative validity yields a message that is already out of date when processed, which
        // must raise the vigencia exception.
        caducado.setProperty("segundos.validez.mensaje", "-1");
        final String mensajeCaducado = crearSamlIdPBO(caducado).generarMensajeSAMLBase64(credenciales());
        assertThrows(SamlSPVigenciaException.class, () -> samlSPBO.procesarMensajeSaml(mensajeCaducado));
    }

    @Test
    public void rechazaRespuestasFirmadasSinAssertionOSinConditions() throws Exception {
        final ISamlSPBO samlSPBO = crearSamlSPBO(configuracionSP());
        // A correctly signed Response with no assertion at all.
        final String sinAssertion = firmarRespuesta(null);
        assertThrows(SamlSPMensajeException.class, () -> samlSPBO.procesarMensajeSaml(sinAssertion));

        // An empty Assertion from the OpenSAML builder, so it has no Conditions.
        final String sinConditions = firmarRespuesta((Assertion) Configuration.getBuilderFactory()
                .getBuilder(Assertion.DEFAULT_ELEMENT_NAME).buildObject(Assertion.DEFAULT_ELEMENT_NAME));
        assertThrows(SamlSPMensajeException.class, () -> samlSPBO.procesarMensajeSaml(sinConditions));
    }

    /**
     * Una Response con la assertion dada (o ninguna), firmada con la clave del IdP, en Base64.
     */
    private static String firmarRespuesta(final Assertion assertion) throws Exception {
        final XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
        final Response response = (Response) builderFactory.getBuilder(Response.DEFAULT_ELEMENT_NAME)
                .buildObject(Response.DEFAULT_ELEMENT_NAME);
        // An ID is set because the enveloped signature refers to the Response by ID.
        response.setID("_respuesta");
        response.setIssueInstant(new DateTime());
        if (assertion != null) {
            response.getAssertions().add(assertion);
        }
        final Properties configuracion = configuracionIdP();
        // Reads the IdP keystore from the path in uri.almacen.certificados as a file, not as a
        // classpath resource.
        final char[] password = configuracion.getProperty("password.almacen.certificados").toCharArray();
        // The store type is the JVM default, so the file must be in that format.
        final KeyStore almacen = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream entrada = new FileInputStream(configuracion.getProperty("uri.almacen.certificados"))) {
            almacen.load(entrada, password);
        }
        final BasicX509Credential credential = new BasicX509Credential();
        // Only the private key is set on the credential; that is all signing needs.
        credential.setPrivateKey((PrivateKey) almacen.getKey(configuracion.getProperty("nombre.clave.privada"),
                configuracion.getProperty("password.clave.privada").toCharArray()));
        final Signature signature = (Signature) builderFactory.getBuilder(Signature.DEFAULT_ELEMENT_NAME)
                .buildObject(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        response.setSignature(signature);
        // Marshalling must come first: it builds the DOM holding the empty Signature element, and
        // signObject then computes and fills in the value.
        final Element element = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);
        // Serialises the signed DOM and encodes it as UTF-8 Base64, the same form that the IdP BO
        // produces.
        return Base64.getEncoder().encodeToString(XMLHelper.nodeToString(element).getBytes(StandardCharsets.UTF_8));
    }
}
