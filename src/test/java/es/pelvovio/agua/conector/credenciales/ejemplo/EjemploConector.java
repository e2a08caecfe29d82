package es.pelvovio.agua.conector.credenciales.ejemplo;

import es.pelvovio.agua.conector.credenciales.idp.bo.interfaz.ISamlIdPBO;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPException;
import es.pelvovio.agua.conector.credenciales.idp.factoria.SamlIdPBOFactoria;
import es.pelvovio.agua.conector.credenciales.idp.servlet.SamlIdPServlet;
import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;
import es.pelvovio.agua.conector.credenciales.sp.bo.interfaz.ISamlSPBO;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPException;
import es.pelvovio.agua.conector.credenciales.sp.factoria.SamlSPBOFactoria;
import es.pelvovio.agua.conector.credenciales.sp.servlet.SamlSPServlet;
import es.pelvovio.agua.conector.credenciales.sp.vo.CredencialesSPVO;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Ejemplo de aplicación web que usa el conector: un IdP en /idp y un SP en /sp, servidos por
 * Jetty en 127.0.0.1. El puerto se toma de la propiedad de sistema ejemplo.puerto (8080 por
 * defecto).
 */
public class EjemploConector {

    public static final String PROPIEDAD_PUERTO = "ejemplo.puerto";
    /**
     * Context attribute keys under which iniciar stores the BOs; each servlet's lookup method must
     * use the same key.
     */
    private static final String SAML_IDP_BO = "ejemplo.samlIdPBO";
    private static final String SAML_SP_BO = "ejemplo.samlSPBO";

    public static void main(final String[] args) throws Exception {
        // Integer.getInteger reads a system property, not an environment variable; a missing or
        // non-numeric value falls back to 8080.
        final int puerto = Integer.getInteger(PROPIEDAD_PUERTO, 8080);
        final Server servidor = iniciar(puerto);
        System.out.println("Abrir http://127.0.0.1:" + puerto + "/idp?idUsuario=ana&tipoAutenticacion="
                + CredencialesIdPVO.AUTH_PASSWORD + "&nombre=Ana");
        // Blocks the main thread until the server stops.
        servidor.join();
    }

    /**
     * Crear los dos BO a partir de su configuración y arrancar Jetty con los dos servlets.
     */
    public static Server iniciar(final int puerto) throws Exception {
        final SamlIdPBOFactoria factoriaIdP = new SamlIdPBOFactoria();
        factoriaIdP.setConfiguracionSamlIdP(cargarPropiedades("/samlIdP.properties"));
        final SamlSPBOFactoria factoriaSP = new SamlSPBOFactoria();
        factoriaSP.setConfiguracionSamlSP(cargarPropiedades("/samlSP.properties"));

        final ServletContextHandler contexto = new ServletContextHandler();
        // Both BOs are stored before the servlets are added and before start, so they exist when
        // the first request arrives. If crearInstancia throws, iniciar fails before Jetty starts.
        contexto.setAttribute(SAML_IDP_BO, factoriaIdP.crearInstancia());
        contexto.setAttribute(SAML_SP_BO, factoriaSP.crearInstancia());
        contexto.addServlet(EjemploIdPServlet.class, "/idp");
        contexto.addServlet(EjemploSPServlet.class, "/sp");
        // Port 0 lets the system choose a free port; the test reads the real port back from
        // getURI.
        final Server servidor = new Server(new InetSocketAddress("127.0.0.1", puerto));
        servidor.setHandler(contexto);
        servidor.start();
        return servidor;
    }

    /**
     * The path is resolved against the classpath, where a leading slash means the root.
     * try-with-resources closes the stream even if load throws.
     */
    public static Properties cargarPropiedades(final String recurso) throws IOException {
        final Properties propiedades = new Properties();
        try (InputStream entrada = EjemploConector.class.getResourceAsStream(recurso)) {
            propiedades.load(entrada);
        }
        return propiedades;
    }

    private static void responderError(final Exception excepcion, final HttpServletResponse response)
            throws IOException {
        // Every handled error becomes HTTP 400, with the exception message as the only body text.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().println(excepcion.getMessage());
    }

    /**
     * Construye las credenciales con los parámetros de la petición: idUsuario, tipoAutenticacion
     * y el resto como atributos.
     */
    public static class EjemploIdPServlet extends SamlIdPServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
                throws ServletException, IOException {
            final CredencialesIdPVO credenciales = new CredencialesIdPVO();
            // Only the first value of a repeated parameter is kept.
            for (Map.Entry<String, String[]> parametro : request.getParameterMap().entrySet()) {
                credenciales.getAtributos().put(parametro.getKey(), parametro.getValue()[0]);
            }
            // idUsuario and tipoAutenticacion are moved out of the attribute map, so only the
            // remaining parameters, such as nombre=Ana, travel as attributes. A missing parameter
            // leaves null; the test expects a missing user to end in a 400 reply.
            credenciales.setIdUsuario(credenciales.getAtributos().remove("idUsuario"));
            credenciales.setTipoAutenticacion(credenciales.getAtributos().remove("tipoAutenticacion"));
            credenciales.setUrlSamlSPServlet(request.getScheme() + "://" + request.getServerName() + ":"
                    + request.getServerPort() + request.getContextPath() + "/sp");
            // The base doPost gets its credentials from this request attribute, the same way the
            // servlet test supplies them, so it must be set before the call.
            request.setAttribute(CREDENCIALES, credenciales);
            super.doPost(request, response);
        }

        @Override
        protected ISamlIdPBO getSamlIdPBOConfigurado(final ServletContext servletContext) {
            return (ISamlIdPBO) servletContext.getAttribute(SAML_IDP_BO);
        }

        @Override
        protected void tratarError(final SamlIdPException excepcion, final HttpServletRequest request,
                final HttpServletResponse response) throws IOException {
            responderError(excepcion, response);
        }
    }

    /**
     * Responde con las credenciales recibidas en texto plano.
     */
    public static class EjemploSPServlet extends SamlSPServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected ISamlSPBO getSamlSPBOConfigurado() {
            return (ISamlSPBO) getServletContext().getAttribute(SAML_SP_BO);
        }

        @Override
        protected void procesarCrendenciales(final CredencialesSPVO credenciales,
                final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            response.setContentType("text/plain; charset=UTF-8");
            // Relies on the credentials' toString; the end-to-end test checks that the text starts
            // with idUsuario: ana followed by a tab.
            response.getWriter().println(credenciales);
        }

        @Override
        protected void tratarError(final SamlSPException excepcion, final HttpServletRequest request,
                final HttpServletResponse response) throws IOException {
            responderError(excepcion, response);
        }
    }
}
