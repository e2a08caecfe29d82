/*
 * Builds a signed SAML 2.0 Response carrying one Assertion about a user and returns it Base64
 * encoded, acting as the identity provider side. The object is configured through setters. Then
 * inicializar checks that configuration, loads the signing private key from a key store file into
 * an instance field, and bootstraps OpenSAML once per class through a static flag. Each call to
 * generarMensajeSAMLBase64 validates the credentials and builds the Response and the Assertion
 * with one shared timestamp. It then attaches a Signature that uses the loaded key, marshals the
 * Response to DOM, signs it and serialises it. inicializar must succeed before messages are
 * generated, because both the builder factories and the key depend on it.
 */
package es.pelvovio.agua.conector.credenciales.idp.bo.impl;

import es.pelvovio.agua.conector.credenciales.idp.bo.interfaz.ISamlIdPBO;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPCredencialesException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPGeneracionMensajeException;
import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.RandomIdentifierGenerator;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.OneTimeUse;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.OneTimeUseBuilder;
import org.opensaml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * After configuration its state is the six setter values plus the loaded key, and message
 * generation only reads that state, so one initialised instance can produce many messages.
 */
public class SamlIdPBOImpl implements ISamlIdPBO {

    private static final long serialVersionUID = 6901435987913888918L;

    private final Log log = LogFactory.getLog(SamlIdPBOImpl.class);

    /**
     * Public key names whose text mirrors the configurable fields below; the shown methods take
     * their values only from the setters.
     */
    public static final String URI_ALMACEN_CERTIFICADOS = "uri.almacen.certificados";

    public static final String PASSWORD_ALMACEN_CERTIFICADOS = "password.almacen.certificados";

    public static final String NOMBRE_CLAVE_PRIVADA = "nombre.clave.privada";

    public static final String PASSWORD_CLAVE_PRIVADA = "password.clave.privada";

    public static final String SEGUNDOS_VALIDEZ_MENSAJE = "segundos.validez.mensaje";

    public static final String URL_IDP = "url.idp";

    private String uriAlmacenCertificados;

    private String passwordAlmacenCertificados;

    private String nombreClavePrivada;

    private String passwordClavePrivada;

    private String urlIdP;

    /**
     * Lifetime of each assertion in seconds, added to the issue instant after multiplying by 1000;
     * for 300 the assertion expires 300000 ms after issue. Zero counts as unconfigured.
     */
    private long segundosValidezMensaje;

    /**
     * Filled by obtenerClavePrivada during inicializar and read by generarSignature; it stays null
     * until inicializar has succeeded.
     */
    private PrivateKey clavePrivada;

    /**
     * Static, so it is shared by every instance in the class loader: once any instance has
     * bootstrapped OpenSAML, later instances skip the bootstrap.
     */
    private static boolean openSamlInicializado = false;

    /**
     * Inicializar los elementos necesarios.
     *
     * @throws es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPConfiguracionException La configuración no es correcta.
     */
    @Override
    public void inicializar() throws SamlIdPConfiguracionException {
        // The configuration check comes first so the key store is never opened with a null path or
        // password; the key is loaded before bootstrapping, so a key store error leaves the static
        // flag untouched.
        if(isConfiguradoCorrecto()){
            obtenerClavePrivada();
            inicializarOpenSaml();
        } else {
            // Reached when any string value is null, when the path, alias or issuer URL is empty,
            // or when the validity is zero; the message does not say which value failed.
            String msgs = "Algún valor de la configuración es nulo.";
            log.error(msgs);
            throw new SamlIdPConfiguracionException(msgs);
        }
    }

    /**
     * Obtener la clave privada a partir del almacén de certificados.
     *
     * @throws SamlIdPConfiguracionException No se puede obtener la clave privada porque hay error con la configuración.
     */
    private void obtenerClavePrivada() throws SamlIdPConfiguracionException{
        // Declared outside the try so the finally block can close it even when loading fails part
        // way.
        FileInputStream inputStrAlmacen = null;
        try{
            log.debug("Obteniendo el almacen de certificados de " + uriAlmacenCertificados);
            inputStrAlmacen = new FileInputStream(uriAlmacenCertificados);
            // Uses the JVM default key store type, so the file at uriAlmacenCertificados must be
            // in that format; another format fails in load and surfaces as one of the wrapped
            // exceptions below.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(inputStrAlmacen, passwordAlmacenCertificados.toCharArray());
            // Checking the alias first turns a missing entry into an explicit configuration error
            // before getKey is called.
            validarAliasEnKeyStore(keyStore, nombreClavePrivada);
            log.debug("Obteniendo la clave privada " + nombreClavePrivada + " del almacen de certificados");
            // The key password is separate from the store password. The cast expects the alias to
            // name a private key entry.
            clavePrivada = (PrivateKey) keyStore.getKey(nombreClavePrivada, passwordClavePrivada.toCharArray());
        } catch (FileNotFoundException ex) {
            String msgs = "Error leyendo el almacén de certificados.";
            log.error(msgs, ex);
            throw new SamlIdPConfiguracionException(msgs, ex);
        } catch (KeyStoreException ex) {
            String msgs = "Error obteniendo el KeyStore";
            log.error(msgs, ex);
            throw new SamlIdPConfiguracionException(msgs, ex);
        } catch (CertificateException ex) {
            String msgs = "Error cargando el almacén de certificados.";
            log.error(msgs, ex);
            throw new SamlIdPConfiguracionException(msgs, ex);
        } catch (NoSuchAlgorithmException ex) {
            String msgs = "Error cargando el almacén de certificados.";
            log.error(msgs, ex);
            throw new SamlIdPConfiguracionException(msgs, ex);
        } catch (IOException ex) {
            String msgs = "Error obteniendo la clave privada.";
            log.error(msgs, ex);
            throw new SamlIdPConfiguracionException(msgs, ex);
        } catch (UnrecoverableKeyException ex) {
            String msgs = "Error obteniendo la clave privada.";
            log.error(msgs, ex);
            throw new SamlIdPConfiguracionException(msgs, ex);
        } finally {
            // Runs on success and failure alike. Because closing can itself throw, an exception
            // from here replaces whichever exception the try block was already propagating.
            closeInputStreamAlmacen(inputStrAlmacen);
        }
    }

    /**
     * Throws a configuration exception when the alias is absent; a KeyStoreException from
     * containsAlias passes up to the caller's catch block.
     */
    private void validarAliasEnKeyStore(KeyStore keyStore, String nombreClavePrivada) throws SamlIdPConfiguracionException, KeyStoreException {

        if (!keyStore.containsAlias(nombreClavePrivada)) {
            String msgs = "Error obteniendo el KeyStore, no existe el nombre proporcionado";
            log.error(msgs);
            throw new SamlIdPConfiguracionException(msgs);
        }

    }

    /**
     * Accepts null so it can be called from finally even when the FileInputStream constructor
     * threw. A close failure is logged at warn level but still thrown as a configuration error.
     */
    private void closeInputStreamAlmacen(FileInputStream inputStrAlmacen) throws SamlIdPConfiguracionException {
        if (inputStrAlmacen != null) {
            try {
                inputStrAlmacen.close();
            } catch (IOException ex) {
                String msgs = "Error al cerrar el inputStream del almacen de certificados";
                log.warn(msgs, ex);
                throw new SamlIdPConfiguracionException(msgs, ex);
            }
        }
    }

    /**
     * Inicializar OpenSaml.
     *
     * @throws SamlIdPConfiguracionException No se puede inicializar OpenSaml.
     */
    private void inicializarOpenSaml() throws SamlIdPConfiguracionException {
        // The flag is set only after bootstrap returns, so a failed bootstrap leaves it false and
        // the next inicializar call tries again.
        if(!openSamlInicializado) {
            log.info("Inicializando OpenSaml...");
            try {
                DefaultBootstrap.bootstrap();
            } catch (ConfigurationException ex) {
                String msgs = "Error inicializando OpenSaml";
                log.error(msgs, ex);
                throw new SamlIdPConfiguracionException(msgs, ex);
            }
            openSamlInicializado = true;
            log.info("OpenSaml inicializado");
        }
    }

    /**
     * Generar el mensaje con las credenciales completo en Base64.
     *
     * @param credenciales Las credenciales con las que generar el mensaje con el formato definido.
     *
     * @return El mensaje con las credenciales en formato Base 64.
     *
     * @throws es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPCredencialesException    Las credenciales con las que se quiere
     *                                                                                                      componer el credenciales no son válidas.
     * @throws es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPGeneracionMensajeException
     *                                                                                                      Error generando el mensaje con las
     *                                                                                                      credenciales.
     */
    @Override
    public String generarMensajeSAMLBase64 (CredencialesIdPVO credenciales) throws SamlIdPCredencialesException,
            SamlIdPGeneracionMensajeException{
        // Validation runs before anything is built, so invalid credentials never reach the
        // builders.
        validarCredenciales(credenciales);
        // The global factory is populated by DefaultBootstrap.bootstrap, so inicializar must have
        // run first for the builder lookups below to find their builders.
        XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
        // One instant is shared by the Response, the Assertion, the AuthnStatement and the
        // validity window, so every timestamp in the message agrees.
        DateTime issueInstant = new DateTime();

        Response response = generarResponse(credenciales, builderFactory, issueInstant);

        //Assertion generation
        Assertion assertion = generarAssertion(credenciales, builderFactory, issueInstant);
        // The Assertion gets no signature of its own; only the enclosing Response receives a
        // Signature.
        response.getAssertions().add(assertion);

        //Generar la firma
        Signature signature = generarSignature(builderFactory);
        // The signature must be attached before marshalling so the marshaller emits the Signature
        // element that Signer fills in afterwards.
        response.setSignature(signature);

        //Evaluar el mensaje generado para firmarlo
        String mensajeFirmado = obtenerMensajeFirmado(response, signature);
        log.debug("Mensaje SAML: ");
        log.debug(mensajeFirmado);
        // The XML is turned into UTF-8 bytes and then into Base64 without line breaks, giving one
        // unbroken line of text.
        return Base64.encodeBytes(mensajeFirmado.getBytes(StandardCharsets.UTF_8), Base64.DONT_BREAK_LINES);
    }

    /**
     * Validar las credenciales.
     *
     * @param credenciales Las credenciales a validar.
     *
     * @throws SamlIdPCredencialesException    Las credenciales con las que se quiere componer el credenciales no son válidas.
     */
    private void validarCredenciales(CredencialesIdPVO credenciales) throws SamlIdPCredencialesException {
        // Null and invalid credentials raise the same exception; only the invalid case appends the
        // credentials' toString. Validity itself is decided by CredencialesIdPVO.isValida, not
        // here.
        if (credenciales == null) {
            StringBuilder msgs = new StringBuilder("Las credenciales con las que se quiere componer el mensaje SAML no son válidas.");
            msgs.append(" Credenciales: ");
            log.error(msgs.toString());
            throw new SamlIdPCredencialesException(msgs.toString());
        }
        if(!credenciales.isValida()) {
            StringBuilder msgs = new StringBuilder("Las credenciales con las que se quiere componer el mensaje SAML no son válidas.");
            msgs.append(" Credenciales: ");
            msgs.append(credenciales.toString());
            log.error(msgs.toString());
            throw new SamlIdPCredencialesException(msgs.toString());
        }
        // On success the credentials are logged at debug level only.
        StringBuilder msgs = new StringBuilder("Credenciales válidas: ");
        msgs.append(credenciales.toString());
        log.debug(msgs.toString());
    }

    /**
     * Generar los datos del Response del mensaje.
     *
     * @param credenciales    Las credenciales con las que se quiere componer el mensaje.
     * @param builderFactory  Para componer el mensaje.
     * @param issueInstant    Para establecer momento en el mensaje.
     *
     * @return El Response generado.
     */
    private Response generarResponse(CredencialesIdPVO credenciales, XMLObjectBuilderFactory builderFactory,
            DateTime issueInstant){
        // Builders are looked up by element name and cast to their concrete builder types.
        ResponseBuilder responseBuilder = (ResponseBuilder) builderFactory
                .getBuilder(Response.DEFAULT_ELEMENT_NAME);
        Response response = responseBuilder.buildObject();
        // The Response and the Assertion each get a separate random ID from getRandomID.
        response.setID(getRandomID());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setIssueInstant(issueInstant);
        // Destination URL of this response
        response.setDestination(credenciales.getUrlSamlSPServlet());
        IssuerBuilder issuerBuilder = (IssuerBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
        Issuer issuer = issuerBuilder.buildObject();
        // Issuer of this response
        issuer.setValue(urlIdP);
        response.setIssuer(issuer);

        // Status is Success
        StatusCodeBuilder statusCodeBuilder = (StatusCodeBuilder) builderFactory.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = statusCodeBuilder.buildObject();
        // The status is always the SAML 2.0 Success code; this method has no path that reports
        // failure.
        statusCode.setValue("urn:oasis:names:tc:SAML:2.0:status:Success");
        StatusBuilder statusBuilder = (StatusBuilder) builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
        Status status = statusBuilder.buildObject();
        status.setStatusCode(statusCode);
        response.setStatus(status);

        return response;
    }

    /**
     * Generar los datos del Assertion del mensaje.
     *
     * @param credenciales    Las credenciales con las que se quiere componer el mensaje.
     * @param builderFactory  Para componer el mensaje.
     * @param issueInstant    Para establecer momento en el mensaje.
     *
     * @return El Assertion generado.
     */
    private Assertion generarAssertion(CredencialesIdPVO credenciales, XMLObjectBuilderFactory builderFactory,
            DateTime issueInstant) {

        //Assertion generation
        AssertionBuilder assertionBuilder = (AssertionBuilder) builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
        Assertion assertion = assertionBuilder.buildObject();
        assertion.setID(getRandomID());
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(issueInstant);

        IssuerBuilder issuerBuilder = (IssuerBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
        Issuer issuer = issuerBuilder.buildObject();
        // Issuer of this assertion
        issuer.setValue(urlIdP);
        assertion.setIssuer(issuer);

        // Identify the logging-in user
        NameIDBuilder nameIDBuilder = (NameIDBuilder) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
        NameID nameID = nameIDBuilder.buildObject();
        // The unspecified name format tells the receiver to treat the user id as an opaque string.
        nameID.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        nameID.setValue(credenciales.getIdUsuario());
        SubjectBuilder subjectBuilder = (SubjectBuilder) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
        Subject subject = subjectBuilder.buildObject();
        subject.setNameID(nameID);
        assertion.setSubject(subject);

        ConditionsBuilder conditionsBuilder = (ConditionsBuilder) builderFactory
                .getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
        Conditions conditions = conditionsBuilder.buildObject();

        // NotBefore and NotAfter conditions
        DateTime notBefore = issueInstant.minus(60000);
        conditions.setNotBefore(notBefore);
        // Example: with segundosValidezMensaje 120 and issue at T, the window runs from T minus 60
        // s to T plus 120 s, 180 s in total. The product is computed as a long because the field
        // is long.
        DateTime notOnOrAfter = issueInstant.plus(1000 * segundosValidezMensaje);
        conditions.setNotOnOrAfter(notOnOrAfter);
        //Añadir la condición de One Time use.
        OneTimeUseBuilder oneTimeUseBuilder = (OneTimeUseBuilder) builderFactory
                .getBuilder(OneTimeUse.DEFAULT_ELEMENT_NAME);
        OneTimeUse oneTimeUse = oneTimeUseBuilder.buildObject();
        // OneTimeUse tells the receiver the assertion may be used only once.
        conditions.getConditions().add(oneTimeUse);
        assertion.setConditions(conditions);

        AuthnStatementBuilder authnStatementBuilder = (AuthnStatementBuilder) builderFactory
                .getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
        AuthnStatement authnStatement = authnStatementBuilder.buildObject();
        authnStatement.setAuthnInstant(issueInstant);
        AuthnContextBuilder authnContextBuilder = (AuthnContextBuilder) builderFactory
                .getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
        AuthnContext authnContext = authnContextBuilder.buildObject();
        AuthnContextClassRefBuilder authnContextClassRefBuilder = (AuthnContextClassRefBuilder) builderFactory
                .getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        AuthnContextClassRef authnContextClassRef = authnContextClassRefBuilder.buildObject();
        // The authentication context class reference is copied as given from the credentials; no
        // check is made on its value here.
        authnContextClassRef.setAuthnContextClassRef(credenciales.getTipoAutenticacion());
        authnContext.setAuthnContextClassRef(authnContextClassRef);
        authnStatement.setAuthnContext(authnContext);
        assertion.getAuthnStatements().add(authnStatement);
        // Set attributes
        AttributeStatement attributeStatementAtributos = getAttributeStatement(credenciales.getAtributos(), builderFactory);
        assertion.getAttributeStatements().add(attributeStatementAtributos);

        AttributeStatement attributeStatementDatosCertificado = getAttributeStatement(credenciales.getDatosCertificado(), builderFactory);
        assertion.getAttributeStatements().add(attributeStatementDatosCertificado);

        return assertion;
    }

    /**
     * Obtener el AttributeStatement necesario para las credenciales.
     *
     * @param atributos       Los atributos a component el AttributeStatement.
     * @param builderFactory  Para construir los datos.
     *
     * @return El AttributeStatement para incluir las credenciales en el Assertion.
     */
    private AttributeStatement getAttributeStatement(Map<String, String> atributos, XMLObjectBuilderFactory builderFactory){

        AttributeStatementBuilder attributeStatementBuilder = (AttributeStatementBuilder) builderFactory
                .getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
        AttributeBuilder attributeBuilder = (AttributeBuilder) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);

        AttributeStatement attributeStatement = attributeStatementBuilder.buildObject();

        // Produces one Attribute per map key, each with one AttributeValue; a map with two entries
        // yields two Attribute elements. Order follows the map's key iteration, an empty map
        // yields an empty statement, and a null map throws NullPointerException here.
        Set<String> claves = atributos.keySet();
        for(String nombrePropiedad : claves){
            String valorPropiedad = atributos.get(nombrePropiedad);

            Attribute attribute = attributeBuilder.buildObject();
            attribute.setName(nombrePropiedad);
            // The value is wrapped as an xs:string-typed AttributeValue element, so every value is
            // sent as text whatever it holds.
            XSStringBuilder xsStringBuilder = (XSStringBuilder) builderFactory.getBuilder(XSString.TYPE_NAME);
            XSString xsString = xsStringBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xsString.setValue(valorPropiedad);
            attribute.getAttributeValues().add(xsString);
            attributeStatement.getAttributes().add(attribute);
        }

        return attributeStatement;
    }

    /**
     * Generar la firma con la clave privada.
     *
     * @param builderFactory  Para generar la firma.
     *
     * @return La firma generada.
     */
    private Signature generarSignature(XMLObjectBuilderFactory builderFactory){

        SignatureBuilder signatureBuilder = (SignatureBuilder) builderFactory.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
        Signature signature = signatureBuilder.buildObject();

        // The credential carries only the private key loaded by inicializar; if inicializar did
        // not succeed, this key is null.
        BasicX509Credential credential = new BasicX509Credential();
        credential.setPrivateKey(clavePrivada);

        signature.setSigningCredential(credential);
        // RSA with SHA-1 needs clavePrivada to be an RSA key; exclusive canonicalization is
        // applied to the signed content.
        signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");

        return signature;
    }

    /**
     * Generar el XML firmado del mensaje.
     *
     * @param response   EL Response con el mensaje.
     * @param signature  La firma digital del mensaje.
     *
     * @return El XML firmado del mensaje.
     *
     * @throws SamlIdPGeneracionMensajeException    Error generando el mensaje con las
     *                                              credenciales.
     */
    private String obtenerMensajeFirmado(Response response, Signature signature) throws SamlIdPGeneracionMensajeException{

        // Get apropriate Marshaller.
        MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();
        // The marshaller is chosen by the Response's element name from the factory that bootstrap
        // filled.
        Marshaller marshaller = marshallerFactory.getMarshaller(response);
        try {
            // Marshalling must come before signObject, because signing computes digests over the
            // DOM that marshalling creates and writes the signature value into it.
            Element element = marshaller.marshall(response);

            Signer.signObject(signature);

            StringWriter responseWriter = new StringWriter();
            // The element is serialised only after signing so the written XML contains the
            // signature value.
            XMLHelper.writeNode(element, responseWriter);
            return responseWriter.toString();

        } catch (MarshallingException ex) {
            String msgs = "Error generando el XML del mensaje.";
            log.error(msgs, ex);
            throw new SamlIdPGeneracionMensajeException(msgs, ex);
        } catch (SignatureException ex) {
            String msgs = "Error firmando el mensaje.";
            log.error(msgs, ex);
            throw new SamlIdPGeneracionMensajeException(msgs, ex);
        }
    }

    /**
     * Obtener el ID a usar en los elementos.
     *
     * @return El ID a usar en los elementos.
     */
    private String getRandomID() {
        // A new generator is created on each call, and each call returns a fresh identifier.
        RandomIdentifierGenerator randomGenerator = new RandomIdentifierGenerator();
        return randomGenerator.generateIdentifier();
    }

    /**
     * Indicar si está configurada (con todos los valores y se ha inicializado).
     *
     * @return true si está configurada, false en otro caso.
     */
    @Override
    public boolean isConfigurado(){
        // Because the flag is static, this combines this instance's settings with whether any
        // instance has bootstrapped OpenSAML; it does not look at clavePrivada.
        return isConfiguradoCorrecto() && openSamlInicializado;
    }

    /**
     * Indica que los elementos de configuración no son nulos.
     *
     * @return true si los valores de configuración no son nulos.
     */
    private boolean isConfiguradoCorrecto(){
        // isNotEmpty rejects both null and empty strings, while the two passwords are only checked
        // for null. Any non-zero validity passes.
        boolean configurado = StringUtils.isNotEmpty(uriAlmacenCertificados) && passwordAlmacenCertificados != null
                && StringUtils.isNotEmpty(nombreClavePrivada);
        configurado = configurado && passwordClavePrivada != null && StringUtils.isNotEmpty(urlIdP)
                && segundosValidezMensaje != 0;
        return configurado;
    }
    /**
     * @param uriAlmacenCertificados el uriAlmacenCertificados a establecer.
     */
    public void setUriAlmacenCertificados(String uriAlmacenCertificados) {
        // Read only by inicializar, so a new path takes effect only when inicializar runs again;
        // the same holds for the alias and both passwords.
        this.uriAlmacenCertificados = uriAlmacenCertificados;
    }

    /**
     * @param passwordAlmacenCertificados el passwordAlmacenCertificados a establecer.
     */
    public void setPasswordAlmacenCertificados(String passwordAlmacenCertificados) {
        this.passwordAlmacenCertificados = passwordAlmacenCertificados;
    }

    /**
     * @param nombreClavePrivada el nombreClavePrivada a establecer.
     */
    public void setNombreClavePrivada(String nombreClavePrivada) {
        this.nombreClavePrivada = nombreClavePrivada;
    }

    /**
     * @param passwordClavePrivada el passwordClavePrivada a establecer.
     */
    public void setPasswordClavePrivada(String passwordClavePrivada) {
        this.passwordClavePrivada = passwordClavePrivada;
    }

    /**
     * @param urlIdP el urlIdP a establecer.
     */
    public void setUrlIdP(String urlIdP) {
        // Read each time a message is built, so a change affects the next generated message
        // without reinitialising.
        this.urlIdP = urlIdP;
    }

    /**
     * @param segundosValidezMensaje el segundosValidezMensaje a establecer.
     */
    public void setSegundosValidezMensaje(long segundosValidezMensaje) {
        // The value is in seconds and is read each time an assertion is built; inicializar rejects
        // zero.
        this.segundosValidezMensaje = segundosValidezMensaje;
    }
}
