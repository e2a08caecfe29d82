/*
 * Abstract servlet that answers a request with an HTML form carrying a generated SAML message.
 * init configures Velocity to load templates from the classpath and caches the form template in a
 * static field. GET and POST both take the CredencialesIdPVO stored as a request attribute, ask
 * the subclass for an ISamlIdPBO, generate the message and merge it, together with the service
 * provider URL from the credentials, into the template. Subclasses supply the ISamlIdPBO and
 * decide how every failure is answered through tratarError.
 */
package es.pelvovio.agua.conector.credenciales.idp.servlet;

import es.pelvovio.agua.conector.credenciales.idp.bo.interfaz.ISamlIdPBO;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPCredencialesException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPGeneracionMensajeException;
import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public abstract class SamlIdPServlet extends HttpServlet {

    private static final long serialVersionUID = 4218950576193317110L;
    /**
     * Public so that the code forwarding the request can store the credentials under this exact
     * attribute key.
     */
    public static final String CREDENCIALES = "conector.credenciales.idp.credenciales";
    /**
     * The two context keys must match the variable names used inside the form template.
     */
    private static final String URL_SERVICE_PROVIDER = "urlServiceProvider";
    private static final String MENSAJE_SAML_BASE64 = "mensajeSamlb64";
    /**
     * Resolved through the classpath resource loader configured in init, so the template must be
     * packaged on the classpath.
     */
    private static final String UBICACION_TEMPLATE_FORMULARIO = "es/pelvovio/agua/conector/credenciales/idp/vm/formularioSaml.vm";
    private static final String VELOCITY_RESOURCE_LOADER_PROPERTY = "resource.loader";
    private static final String VELOCITY_RESOURCE_LOADER_VALUE = "class";
    private static final String VELOCITY_RESOURCE_LOADER_CLASS_PROPERTY = "class.resource.loader.class";
    private static final String VELOCITY_RESOURCE_LOADER_CLASS_VALUE = "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader";
    private static final String VELOCITY_LOGSYSTEM_CLASS_PROPERTY = "runtime.log.logsystem.class";
    private static final String VELOCITY_LOGSYSTEM_CLASS_VALUE = "org.apache.velocity.runtime.log.SimpleLog4JLogSystem";
    private static final String VELOCITY_LOGSYSTEM_CATEGORY_PROPERTY = "runtime.log.logsystem.log4j.category";
    private static final String VELOCITY_LOGSYSTEM_CATEGORY_VALUE = "velocity";
    private final Log log = LogFactory.getLog(SamlIdPServlet.class);
    /**
     * Static, so it is shared by all instances of the servlet; each init call reassigns it, and
     * generarHttpServletResponse relies on init having filled it.
     */
    private static Template formularioSAMLTemplate;

    /**
     * Inicializar el formulario SAML preparado por velocity
     */
    @Override
    public void init() throws ServletException {
        // Velocity is configured with the classpath loader and a log4j log system before the
        // template is fetched; getTemplate depends on that loader to find the file.
        try {
            Properties properties = new Properties();
            properties.setProperty(VELOCITY_RESOURCE_LOADER_PROPERTY,
                    VELOCITY_RESOURCE_LOADER_VALUE);
            properties.setProperty(VELOCITY_RESOURCE_LOADER_CLASS_PROPERTY,
                    VELOCITY_RESOURCE_LOADER_CLASS_VALUE);
            properties.setProperty(VELOCITY_LOGSYSTEM_CLASS_PROPERTY,
                    VELOCITY_LOGSYSTEM_CLASS_VALUE);
            properties.setProperty(VELOCITY_LOGSYSTEM_CATEGORY_PROPERTY,
                    VELOCITY_LOGSYSTEM_CATEGORY_VALUE);
            Velocity.init(properties);
            formularioSAMLTemplate = Velocity.getTemplate(UBICACION_TEMPLATE_FORMULARIO);
        } catch (final Exception ex) {
            final String msgs = "No fue posible obtener el template del formulario SAML";
            this.log.error(msgs);
            throw new ServletException(msgs, ex);
        }
        super.init();
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // GET is handled exactly like POST.
        this.doPost(request, response);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        final ServletContext servletContext = this.getServletConfig().getServletContext();
        // A value of another type under this key fails the cast with ClassCastException.
        final CredencialesIdPVO credenciales = (CredencialesIdPVO) request.getAttribute(CREDENCIALES);
        final ISamlIdPBO samlIdPBO = getSamlIdPBOConfigurado(servletContext);
        // When the object is missing or not set up, the failure goes to tratarError and the method
        // returns, so no form is written.
        if (samlIdPBO == null || !samlIdPBO.isConfigurado()) {
            final String msgs = "No se ha inicializado correctamente el objeto de tipo ISamlIdPBO antes de su utilización.";
            this.log.error(msgs);
            tratarError(new SamlIdPConfiguracionException(msgs), request, response);
            return;
        }
        try {
            // The message is generated first; the context is built and the response written only
            // if generation succeeds.
            final String mensajeSamlBase64 = samlIdPBO.generarMensajeSAMLBase64(credenciales);
            final VelocityContext context = new VelocityContext();
            context.put(URL_SERVICE_PROVIDER, credenciales.getUrlSamlSPServlet());
            context.put(MENSAJE_SAML_BASE64, mensajeSamlBase64);
            generarHttpServletResponse(response, context);
        } catch (final SamlIdPCredencialesException ex) {
            // Unlike the generation failure below, this log entry does not include the exception.
            this.log.error("El objeto con las credenciales no es válido");
            tratarError(ex, request, response);
        } catch (final SamlIdPGeneracionMensajeException ex) {
            this.log.error("El Mensaje SAML no se ha podido construir correctamente.", ex);
            tratarError(ex, request, response);
        }
    }

    /**
     * The subclass may return null; doPost treats that like an unconfigured object.
     */
    protected abstract ISamlIdPBO getSamlIdPBOConfigurado(final ServletContext servletContext);

    /**
     * Receives configuration, credentials or generation failures and must write the whole error
     * response itself.
     */
    protected abstract void tratarError(SamlIdPException excepcion, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException;

    private void generarHttpServletResponse(final HttpServletResponse response,
            final VelocityContext context) throws IOException {
        // The declared charset matches the UTF-8 encoding used when the merged text is turned into
        // bytes below.
        response.setContentType("text/html; charset=UTF-8");
        final OutputStream outputStream = response.getOutputStream();
        final StringWriter writer = new StringWriter();
        // The template is merged into a string first, so the full HTML can be logged and a merge
        // failure happens before any byte reaches the response.
        formularioSAMLTemplate.merge(context, writer);
        // At debug level the logged form includes the generated message.
        this.log.debug("Formulario SAML: " + writer.toString());
        outputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        // Closing the stream completes the response, so nothing can be written to it afterwards.
        outputStream.close();
    }
}
