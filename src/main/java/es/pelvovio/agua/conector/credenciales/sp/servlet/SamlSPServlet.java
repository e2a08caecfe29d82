package es.pelvovio.agua.conector.credenciales.sp.servlet;

import es.pelvovio.agua.conector.credenciales.sp.bo.interfaz.ISamlSPBO;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPAtributosException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPMensajeException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPValidacionException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPVigenciaException;
import es.pelvovio.agua.conector.credenciales.sp.vo.CredencialesSPVO;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * Emula el comportamiento de un Service Provider del mensaje de comunicación
 * vía navegador SAML2.
 * </p>
 * <p/>
 * El navegador recibe un mensaje de autenticación, que va a trasladar al
 * middleware mediante un parámetro SAMLRequest.
 * </p>
 * 
 */
public abstract class SamlSPServlet extends HttpServlet {

	/**
	 * Nombre del atributo que contiene el mensaje SAML en las peticiones HTTP
	 * realizadas al SP.
	 */
	public static final String ATRIBUTO_MENSAJE_SAML = "SAMLRequest";

	/**
	 * Logger de la clase.
	 */
	private static Log log = LogFactory.getLog(SamlSPServlet.class);

	/**
	 * Id de serie genérica.
	 */
	private static final long serialVersionUID = 3063684208213121073L;

	/**
	 * Redirige a la función doPost.
	 * 
	 * @param request
	 *            Con el mensaje Saml recibido.
	 * @param response
	 *            Con la respuesta de credenciales.
	 * @throws ServletException
	 *             Si hay un error en el procesamiento del servlet.
	 * @throws IOException
	 *             Si hay un error en la recepción y el envío de los datos.
	 */
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		// GET is handled exactly like POST, so SAMLRequest may come in the query string or the
		// form body. Both methods are final; subclasses act only through the three abstract hooks.
		doPost(request, response);
	}

	/**
	 * Acepta los mensajes SAML entrantes para procesarlos. La validación del
	 * mensaje se realiza con métodos protegidos específicos para cada paso de
	 * la llamada.
	 * 
	 * @param request
	 *            Con el mensaje Saml recibido.
	 * @param response
	 *            Con la respuesta de credenciales.
	 * @throws ServletException
	 *             Si hay un error en el procesamiento del servlet.
	 * @throws IOException
	 *             Si hay un error en la recepción y el envío de los datos.
	 */
	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {

		ISamlSPBO samlSPBO = getSamlSPBOConfigurado();

		// A missing or unconfigured BO is reported through tratarError and the request ends here,
		// before SAMLRequest is read.
		if ((samlSPBO == null) || !samlSPBO.isConfigurado()) {
			String msgs = "No se ha inicializado correctamente el objeto de tipo ISamlSPBO antes de su utilización.";
			log.error(msgs);
			tratarError(new SamlSPConfiguracionException(msgs), request, response);
			// Without this return, a null BO would be dereferenced below.
			return;
		}

		// Recuperar el parámetro SAMLRequest
		String b64MensajeSaml = request.getParameter(ATRIBUTO_MENSAJE_SAML);

		// getParameter returns null when SAMLRequest is absent, and that null goes unchanged to
		// procesarMensajeSaml. Any exception outside the four caught below, including
		// ServletException and IOException from procesarCrendenciales, propagates to the container
		// without reaching tratarError.
		try {
			// Realizar el proceso de recepción del mensaje y recuperación de credenciales
			CredencialesSPVO credenciales = samlSPBO.procesarMensajeSaml(b64MensajeSaml);
			// Procesar las credenciales obtenidas.
			procesarCrendenciales(credenciales, request, response);
		}
		catch (SamlSPMensajeException ex) {
			// The four types are siblings under SamlSPException, so catch order does not matter;
			// each has its own block only for its own log message.
			log.warn("El Mensaje SAML no está formado correctamente.", ex);
			tratarError(ex, request, response);
		}
		catch (SamlSPValidacionException ex) {
			log.warn("El Mensaje SAML no está correctamente firmado.", ex);
			tratarError(ex, request, response);
		}
		catch (SamlSPVigenciaException ex) {
			// Expired messages are logged without the stack trace, as are attribute errors below.
			log.warn("El Mensaje SAML ha caducado.");
			tratarError(ex, request, response);
		}
		catch (SamlSPAtributosException ex) {
			// Only procesarCrendenciales declares this type, so it arrives after the credentials
			// were already extracted.
			log.warn("Error en los atributos recibidos dentro de las credenciales.");
			tratarError(ex, request, response);
		}

	}

	/**
	 * Los clientes del servicio pueden configurar directamente el SamlSPBO, o
	 * el servlet puede obtenerlo de alguna manera internamente.
	 * 
	 * @return El objeto ya inicializado listo para recibir peticiones.
	 */
	protected abstract ISamlSPBO getSamlSPBOConfigurado();

	/**
	 * Una vez obtenidas las credenciales dentro del mensaje de autenticación, el
	 * servlet seguirá procesándolas.
	 * 
	 * @param credenciales
	 *            Referencia a las credenciales procesadas en el mensaje Saml.
	 * @param request
	 *            Con el mensaje Saml recibido.
	 * @param response
	 *            Con la respuesta de credenciales.
	 * @throws SamlSPAtributosException
	 *             Excepción lanzada en caso de ocurrir algún error en los
	 *             atributos recibidos dentro de las credenciales.
	 * @throws ServletException
	 *             Si hay un error en el procesamiento del servlet.
	 * @throws IOException
	 *             Si hay un error en la recepción y el envío de los datos.
	 */
	protected abstract void procesarCrendenciales(CredencialesSPVO credenciales, HttpServletRequest request,
	        HttpServletResponse response) throws SamlSPAtributosException, ServletException, IOException;

	/**
	 * En caso de algún error a la llamada al servicio del responsable.
	 * 
	 * @param excepcion
	 *            La excepción asociada al error.
	 * @param request
	 *            Con el mensaje Saml recibido.
	 * @param response
	 *            Con la respuesta de credenciales.
	 * @throws ServletException
	 *             Si hay un error en el procesamiento del servlet.
	 * @throws IOException
	 *             Si hay un error en la recepción y el envío de los datos.
	 */
	protected abstract void tratarError(SamlSPException excepcion, HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException;
}
