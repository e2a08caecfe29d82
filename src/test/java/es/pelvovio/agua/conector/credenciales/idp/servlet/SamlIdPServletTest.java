/*
 * Tests the abstract IdP servlet with a mocked request and response. A subclass hands it a real BO
 * and records whatever reaches tratarError, and the response's output stream is redirected into a
 * byte buffer. With valid credentials in the request attribute, the servlet must write an HTML
 * form that posts SAMLRequest to the credentials' SP URL, and the SP BO must accept that message.
 * With bad credentials or no BO, the error must reach tratarError and nothing may be written.
 */
package es.pelvovio.agua.conector.credenciales.idp.servlet;

import static es.pelvovio.agua.conector.credenciales.DatosPrueba.URL_SP;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.configuracionIdP;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.configuracionSP;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.crearSamlIdPBO;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.crearSamlSPBO;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.credenciales;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import es.pelvovio.agua.conector.credenciales.idp.bo.interfaz.ISamlIdPBO;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPCredencialesException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPException;
import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class SamlIdPServletTest {

    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    /**
     * Collects everything the servlet writes through getOutputStream, so the form can be inspected
     * as text.
     */
    private final ByteArrayOutputStream salida = new ByteArrayOutputStream();
    private final ServletPrueba servlet = new ServletPrueba();

    /**
     * Servlet de la aplicación web: da el BO y guarda el error recibido.
     */
    private static class ServletPrueba extends SamlIdPServlet {
        private static final long serialVersionUID = 1L;
        /**
         * Set by the test; null simulates a missing BO.
         */
        private ISamlIdPBO samlIdPBO;
        /**
         * Last exception received; each call overwrites it.
         */
        private SamlIdPException error;

        @Override
        protected ISamlIdPBO getSamlIdPBOConfigurado(final ServletContext servletContext) {
            return samlIdPBO;
        }

        @Override
        protected void tratarError(final SamlIdPException excepcion, final HttpServletRequest request,
                final HttpServletResponse response) {
            error = excepcion;
        }
    }

    @Before
    public void inicializar() throws Exception {
        final ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(mock(ServletContext.class));
        // GenericServlet.getServletContext reads from the config that init stores, so the servlet
        // gets the mocked context.
        servlet.init(config);
        servlet.samlIdPBO = crearSamlIdPBO(configuracionIdP());
        // Only write(int) is overridden; OutputStream's bulk writes fall back to it one byte at a
        // time.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(final int b) {
                salida.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(final WriteListener writeListener) {
            }
        });
    }

    @Test
    public void respondeUnFormularioQueEnviaElMensajeAlSP() throws Exception {
        when(request.getAttribute(SamlIdPServlet.CREDENCIALES)).thenReturn(credenciales());
        servlet.doPost(request, response);

        verify(response).setContentType("text/html; charset=UTF-8");
        final String formulario = salida.toString();
        final Matcher accion = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(formulario);
        assertTrue(formulario, accion.find());
        // The action must be the SP URL carried in the credentials.
        assertEquals(URL_SP, accion.group(1));
        final Matcher mensaje = Pattern.compile("name=\"SAMLRequest\" value=\"([^\"]*)\"").matcher(formulario);
        assertTrue(formulario, mensaje.find());
        // Round trip: a real SP BO accepts the message from the form and returns user ana.
        assertEquals("ana", crearSamlSPBO(configuracionSP()).procesarMensajeSaml(mensaje.group(1)).getIdUsuario());
    }

    @Test
    public void pasaLosErroresDeCredencialesYDeConfiguracionATratarError() throws Exception {
        // An empty credentials object has no user, so generating the message must fail with a
        // credentials error.
        when(request.getAttribute(SamlIdPServlet.CREDENCIALES)).thenReturn(new CredencialesIdPVO());
        servlet.doPost(request, response);
        assertTrue(servlet.error instanceof SamlIdPCredencialesException);

        // With no BO, the failure is a configuration error instead.
        servlet.samlIdPBO = null;
        servlet.doPost(request, response);
        assertTrue(servlet.error instanceof SamlIdPConfiguracionException);
        // Neither failing call wrote anything, so no partial form is produced.
        assertEquals(0, salida.size());
    }
}
