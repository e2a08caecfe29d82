/*
 * Validates a signed, Base64-encoded SAML 2.0 Response on the service-provider side and turns its
 * first assertion into a CredencialesSPVO. Setup comes first: the three setters supply a keystore
 * path, its password and a certificate alias, then inicializar loads that certificate's public key
 * and bootstraps OpenSAML. procesarMensajeSaml then decodes and parses the message, checks the
 * Response signature against the stored key and checks the first assertion's
 * NotBefore/NotOnOrAfter window. Only after those checks does it copy the issuer, subject,
 * authentication class and attribute statements into the result, and it reports each failure as a
 * SamlSP exception.
 */
package es.pelvovio.agua.conector.credenciales.sp.bo.impl;

import es.pelvovio.agua.conector.credenciales.sp.bo.interfaz.ISamlSPBO;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPMensajeException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPValidacionException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPVigenciaException;
import es.pelvovio.agua.conector.credenciales.sp.vo.CredencialesSPVO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementación de la lógica del Servicio Provider para obtener las
 * credenciales SAML.
 * 
 */
public class SamlSPBOImpl implements ISamlSPBO {

	private static final long serialVersionUID = 3126923675663773443L;

	private final Log log = LogFactory.getLog(SamlSPBOImpl.class);

	public static final String URI_ALMACEN_CERTIFICADOS = "uri.almacen.certificados";
	public static final String PASSWORD_ALMACEN_CERTIFICADOS = "password.almacen.certificados";
	public static final String NOMBRE_CLAVE_PUBLICA = "nombre.clave.publica";

	private String uriAlmacenCertificados;
	private String passwordAlmacenCertificados;
	private String nombreClavePublica;

	/**
	 * Set only by obtenerClavePublica; validarFirmaCredencial checks every signature against it,
	 * so inicializar must succeed before any message is processed.
	 */
	private PublicKey clavePublica;
	/**
	 * Static, so one flag serves every instance in the class loader: once any instance has
	 * bootstrapped OpenSAML, the others skip DefaultBootstrap.bootstrap().
	 */
	private static boolean openSamlInicializado = false;

	/**
	 * Inicializa el componente. Se debe llamar a este metodo tras incluir la
	 * configuracion con los métodos <code>setXXXX(...)</code>. Si no se ha
	 * configurado el bean correctamente lanzará una <code>
	 * SamlSPConfiguracionException</code> y no se podra validar ninguna credencial
	 * hasta que este correctamente configurado.
	 * 
	 * @throws SamlSPConfiguracionException Si no se ha configurado correctamente.
	 */
	public void inicializar() throws SamlSPConfiguracionException {
		// The key is loaded before OpenSAML is bootstrapped. If loading throws, the bootstrap step
		// does not run, so calling inicializar again after correcting the settings retries both
		// steps.
		if (isConfiguradoCorrecto()) {
			obtenerClavePublica();
			inicializarOpenSaml();
		} else {
			String msgs = "Alguno de los valores de la configuración es nulo.";
			log.error(msgs);
			throw new SamlSPConfiguracionException(msgs);
		}
	}

	private void obtenerClavePublica() throws SamlSPConfiguracionException {
		FileInputStream inputStrAlmacen = null;

		try {
			log.debug("Obteniendo el almacen de certificados de " + this.uriAlmacenCertificados);
			inputStrAlmacen = new FileInputStream(this.uriAlmacenCertificados);

			// Uses the JVM's default keystore type, so the file must be in that format. The
			// password cannot be null here because isConfiguradoCorrecto has already rejected that
			// case.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(inputStrAlmacen, this.passwordAlmacenCertificados.toCharArray());

			log.debug("Obteniendo la clave publica " + this.nombreClavePublica + " del almacen de certificados");
			// KeyStore.getCertificate returns null for an unknown alias; that case is reported as
			// a configuration error instead of leaving clavePublica null.
			Certificate certificate = keyStore.getCertificate(this.nombreClavePublica);
			if (certificate == null) { // No habra encontrado el certificado
				String msgs = "Error obteniendo el KeyStore, no se ha podido obtener la clave pública.";
				log.error(msgs);
				throw new SamlSPConfiguracionException(msgs);
			}
			clavePublica = certificate.getPublicKey();
		} catch (FileNotFoundException ex) {
			String msgs = "Error leyendo el almacén de certificados.";
			log.error(msgs, ex);
			throw new SamlSPConfiguracionException(msgs, ex);
		} catch (KeyStoreException ex) {
			String msgs = "Error obteniendo el KeyStore";
			log.error(msgs, ex);
			throw new SamlSPConfiguracionException(msgs, ex);
		} catch (CertificateException ex) {
			String msgs = "Error cargando el almacén de certificados.";
			log.error(msgs, ex);
			throw new SamlSPConfiguracionException(msgs, ex);
		} catch (NoSuchAlgorithmException ex) {
			String msgs = "Error cargando el almacén de certificados.";
			log.error(msgs, ex);
			throw new SamlSPConfiguracionException(msgs, ex);
		} catch (IOException ex) {
			String msgs = "Error cargando el almacén de certificados.";
			log.error(msgs, ex);
			throw new SamlSPConfiguracionException(msgs, ex);
		} finally {
			closeInputStreamAlmacen(inputStrAlmacen);
		}
	}

	/**
	 * Runs from the finally block of obtenerClavePublica, so a close failure thrown here replaces
	 * any exception already leaving that try block.
	 */
	private void closeInputStreamAlmacen(FileInputStream inputStrAlmacen) throws SamlSPConfiguracionException {
		if (inputStrAlmacen != null) {
			try {
				inputStrAlmacen.close();
			} catch (IOException ex) {
				String msgs = "Error al cerrar el inputStream del almacen de certificados";
				log.warn(msgs, ex);
				throw new SamlSPConfiguracionException(msgs, ex);
			}
		}
	}

	private void inicializarOpenSaml() throws SamlSPConfiguracionException {
		// The flag is set only after bootstrap returns normally, so a failed bootstrap is
		// attempted again on the next call.
		if (!openSamlInicializado) {
			log.info("Inicializando OpenSaml...");
			try {
				DefaultBootstrap.bootstrap();
			} catch (ConfigurationException ex) {
				String msgs = "Error inicializando OpenSaml";
				log.error(msgs, ex);
				throw new SamlSPConfiguracionException(msgs, ex);
			}
			openSamlInicializado = true;
			log.info("OpenSaml inicializado");
		}
	}

	/**
	 * Procesa el mensaje SAML. Parsea el b64MensajeSaml, y crea un objeto
	 * CredencialesSPVO. Valida la firma y la vigencia del mensaje. La
	 * CredencialesSPVO devuelta no es necesariamente válida
	 * 
	 * @param b64MensajeSaml Mensaje SAML firmado en Base64.
	 * @return CredencialesSPVO con los atributos parseados y validados. No es
	 *         necesariamente válida. Comprobar mediante
	 *         CredencialesSPVO.isValida().
	 * @throws SamlSPMensajeException
	 * @throws SamlSPValidacionException
	 * @throws SamlSPVigenciaException
	 */
	public CredencialesSPVO procesarMensajeSaml(String b64MensajeSaml) throws SamlSPMensajeException, SamlSPValidacionException, SamlSPVigenciaException {
		log.debug("Procesando mensaje SAML...");
		// Null and "" are both rejected here, before any decoding is attempted.
		if (StringUtils.isEmpty(b64MensajeSaml)) {
			String msgs = "Mensaje vacío.";
			log.warn(msgs);
			throw new SamlSPMensajeException(msgs);
		}

		// The bytes become a String in UTF-8, the encoding the IdP writes. The XML is then parsed from a
		// StringReader, so its encoding declaration does not apply.
		String samlResponse = new String(Base64.decode(b64MensajeSaml), StandardCharsets.UTF_8);
		log.debug("Mensaje SAML recibido:");
		log.debug(samlResponse);

		Response response = obtenerResponse(samlResponse);
		log.debug("Estructura del mensaje correcta.");

		// The signature is verified before the validity window or any field is read, so no data
		// from an unverified message reaches the returned credential.
		validarFirmaCredencial(response);
		log.debug("Firma validada correctamente.");

		validarVigenciaMensaje(response);
		log.debug("Vigencia del mensaje validada correctamente.");

		CredencialesSPVO credencial = obtenerCredenciales(response);
		if (log.isDebugEnabled()) {
			log.debug("Credencial obtenida: " + credencial);
		}
		return credencial;
	}

	private Response obtenerResponse(String samlResponse) throws SamlSPMensajeException {
		// A new pool is built for each call, so no parser state is shared between messages;
		// namespace awareness lets OpenSAML map SAML elements to its types.
		BasicParserPool basicParserPool = new BasicParserPool();
		basicParserPool.setNamespaceAware(true);
		// Un mensaje SAML no necesita DTD: se rechazan para evitar entidades externas
		basicParserPool.setExpandEntityReferences(false);
		Map<String, Boolean> features = new HashMap<String, Boolean>();
		// This Xerces feature makes the parser fail on any DOCTYPE declaration, and that failure
		// surfaces as the XMLParserException handled below.
		features.put("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
		basicParserPool.setBuilderFeatures(features);
		try {
			Document document = basicParserPool.parse(new StringReader(samlResponse));
			Element element = document.getDocumentElement();

			// The unmarshaller is chosen by the root element's name from the registry that
			// DefaultBootstrap fills, so inicializar must have run. The root element is expected
			// to be a SAML protocol Response for the cast to hold.
			Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(element);
			return (Response) unmarshaller.unmarshall(element);
		} catch (XMLParserException ex) {
			String msgs = "Error parseando el mensaje SAML";
			log.warn(msgs, ex);
			throw new SamlSPMensajeException(msgs, ex);
		} catch (UnmarshallingException ex) {
			String msgs = "Error interpretando el mensaje SAML";
			log.warn(msgs, ex);
			throw new SamlSPMensajeException(msgs, ex);
		}
	}

	private void validarFirmaCredencial(Response response) throws SamlSPValidacionException {

		// The signature checked is the one on the Response element itself.
		Signature signature = response.getSignature();
		BasicX509Credential credential = new BasicX509Credential();
		credential.setPublicKey(this.clavePublica);
		SignatureValidator signatureValidator = new SignatureValidator(credential);
		try {
			// A missing signature is raised as a ValidationException so it takes the same logging
			// and SamlSPValidacionException path as an invalid one.
			if (signature == null) {
				throw new ValidationException("El mensaje SAML no está firmado");
			}
			// The SAML profile check on the signature's structure runs first, then the
			// cryptographic check against clavePublica.
			new SAMLSignatureProfileValidator().validate(signature);
			signatureValidator.validate(signature);
		} catch (ValidationException ex) {
			String msgs = "La firma del mensaje no es válida";
			log.warn(msgs, ex);
			throw new SamlSPValidacionException(msgs, ex);
		}
	}

	private void validarVigenciaMensaje(Response response) throws SamlSPMensajeException, SamlSPVigenciaException {
		List<Assertion> assertions = response.getAssertions();
		// Only the first assertion is examined; if it has no Conditions, the message is rejected
		// as malformed rather than as out of date.
		if (assertions.isEmpty() || (assertions.get(0).getConditions() == null)) {
			String msgs = "El mensaje SAML no incluye ninguna assertion con Conditions";
			log.warn(msgs);
			throw new SamlSPMensajeException(msgs);
		}
		Assertion assertion = assertions.get(0); // Se usa la primera assertion
		Conditions conditions = assertion.getConditions();
		DateTime notBefore = conditions.getNotBefore();
		DateTime notOnOrAfter = conditions.getNotOnOrAfter();
		// Both bounds are required, and each is compared strictly with the current time. For
		// NotBefore 10:00 and NotOnOrAfter 10:05, a message processed at 10:03 passes, while one
		// processed at 09:59 or at exactly 10:05 fails.
		if ((notBefore == null) || (notOnOrAfter == null) || !notBefore.isBeforeNow() || !notOnOrAfter.isAfterNow()) {
			StringBuilder msgs = new StringBuilder("El mensaje SAML se ha procesado fuera de su plazo de validez: ");
			msgs.append("notBefore: ").append(notBefore);
			msgs.append("\tnotOnOrAfter: ").append(notOnOrAfter);
			throw new SamlSPVigenciaException(msgs.toString());
		}
	}

	private CredencialesSPVO obtenerCredenciales(Response response) throws SamlSPMensajeException {
		CredencialesSPVO credenciales = new CredencialesSPVO();
		List<Assertion> assertions = response.getAssertions();
		if ((assertions != null) && (!assertions.isEmpty())) {
			Assertion assertion = assertions.get(0); // Se usa la primera assertion
			credenciales.setUrlIdP(obtenerUrlIdP(assertion));
			credenciales.setIdUsuario(obtenerIdUsuario(assertion));
			credenciales.setTipoAutenticacion(obtenerTipoAutenticacion(assertion));
			List<AttributeStatement> listAttributeStm = assertion.getAttributeStatements();
			// The first AttributeStatement fills the attributes and the second, if present, fills
			// the certificate data; any further statements are ignored. With a single statement,
			// setDatosCertificado is never called.
			if (!listAttributeStm.isEmpty()) {
				Map<String, String> atributosCredencial = obtenerAtributos(listAttributeStm.get(0));
				credenciales.setAtributos(atributosCredencial);
				if (listAttributeStm.size() > 1) {
					Map<String, String> datosCertificado = obtenerAtributos(listAttributeStm.get(1));
					credenciales.setDatosCertificado(datosCertificado);
				}
			}
		} else {
			String msgs = "El mensaje SAML no incluye ninguna assertion";
			log.warn(msgs);
			throw new SamlSPMensajeException(msgs);
		}
		return credenciales;
	}

	/**
	 * Expects the assertion to carry an Issuer, whose text value becomes the IdP URL.
	 */
	private String obtenerUrlIdP(Assertion assertion) {
		Issuer issuer = assertion.getIssuer();
		return issuer.getValue();
	}

	/**
	 * Expects a Subject with a NameID, whose text value becomes the user id.
	 */
	private String obtenerIdUsuario(Assertion assertion) {
		Subject subject = assertion.getSubject();
		NameID nameId = subject.getNameID();
		return nameId.getValue();
	}

	private String obtenerTipoAutenticacion(Assertion assertion) throws SamlSPMensajeException{
		
		// Only the first AuthnStatement is read. Its AuthnContextClassRef URI, the same kind of
		// value as the AUTH_* constants of CredencialesIdPVO, becomes the authentication type.
		List<AuthnStatement> authnStatements = assertion.getAuthnStatements();
		if (authnStatements != null && !authnStatements.isEmpty()) {
			AuthnStatement authnStatement = authnStatements.get(0);
			AuthnContext authnContext = authnStatement.getAuthnContext();
			AuthnContextClassRef authnContextClassRef = authnContext.getAuthnContextClassRef();
			return  authnContextClassRef.getAuthnContextClassRef();
		}
		else
			throw new SamlSPMensajeException("La assertion no contiene authnStatements");
	}

	private Map<String, String> obtenerAtributos(AttributeStatement attributeStatement) throws SamlSPMensajeException {
		List<Attribute> attributes = attributeStatement.getAttributes();
		Map<String, String> atrib = new HashMap<String, String>();
		// Each attribute contributes only its first value, which must be an xs:string; an
		// attribute with no values or with a non-string value aborts the whole message. When two
		// Attributes share the name "A", the later one's value overwrites the earlier one in the
		// map.
		for (Attribute attribute : attributes) {

			String nombreAtributo = attribute.getName();
			List<XMLObject> attributeValues = attribute.getAttributeValues();
			if (attributeValues != null && !attributeValues.isEmpty()) {
				XMLObject xmlObject = attributeValues.get(0);
				if (xmlObject instanceof XSString) {

					String valorAtributo = ((XSString) xmlObject).getValue();
					atrib.put(nombreAtributo, valorAtributo);
				} else {
					StringBuilder msgs = new StringBuilder("Error en el formato del mensaje. El tipo del atributo '");
					msgs.append(nombreAtributo);
					msgs.append("' no es un XSString.");
					log.warn(msgs);
					throw new SamlSPMensajeException(msgs.toString());
				}
			} else {
				StringBuilder msgs = new StringBuilder("Error en el formato del mensaje. Atributo '");
				msgs.append(nombreAtributo);
				msgs.append("' sin valor");
				log.warn(msgs);
				throw new SamlSPMensajeException(msgs.toString());
			}
		}
		return atrib;
	}

	public boolean isConfigurado() {
		// Combines this instance's settings with the class-wide bootstrap flag; it does not check
		// whether clavePublica was loaded.
		return (isConfiguradoCorrecto() && openSamlInicializado);
	}

	private boolean isConfiguradoCorrecto() {
		// The password may be "" because only null is refused, while the path and alias must both
		// be non-empty.
		return (StringUtils.isNotEmpty(this.uriAlmacenCertificados) && this.passwordAlmacenCertificados != null && StringUtils
				.isNotEmpty(this.nombreClavePublica));
	}

////////////////////////////////////// Setters varios //////////////////////////////

	/**
	 * Setter del path del almacen de certificados.
	 * 
	 * @param uriAlmacenCertificados
	 */
	public void setUriAlmacenCertificados(String uriAlmacenCertificados) {
		this.uriAlmacenCertificados = uriAlmacenCertificados;
	}

	/**
	 * Setter de la password del almacen de certificados.
	 * 
	 * @param passwordAlmacenCertificados
	 */
	public void setPasswordAlmacenCertificados(String passwordAlmacenCertificados) {
		this.passwordAlmacenCertificados = passwordAlmacenCertificados;
	}

	/**
	 * Setter del nombre del certificado que contendrá la clave pública
	 * 
	 * @param nombreClavePublica
	 */
	public void setNombreClavePublica(String nombreClavePublica) {
		this.nombreClavePublica = nombreClavePublica;
	}

}
