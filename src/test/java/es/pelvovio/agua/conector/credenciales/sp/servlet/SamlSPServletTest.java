/*
 * Tests the abstract SP servlet with a mocked request that carries a message from the real IdP BO.
 * A subclass supplies the SP BO and records either the credentials passed to procesarCrendenciales
 * or the exception passed to tratarError. A valid message must deliver ana's credentials with no
 * error. An altered message or a missing BO must reach tratarError without delivering credentials.
 */
package es.pelvovio.agua.conector.credenciales.sp.servlet;

import static es.pelvovio.agua.conector.credenciales.DatosPrueba.alterar;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.configuracionIdP;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.configuracionSP;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.crearSamlIdPBO;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.crearSamlSPBO;
import static es.pelvovio.agua.conector.credenciales.DatosPrueba.credenciales;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import es.pelvovio.agua.conector.credenciales.sp.bo.interfaz.ISamlSPBO;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPValidacionException;
import es.pelvovio.agua.conector.credenciales.sp.vo.CredencialesSPVO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class SamlSPServletTest {

    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final ServletPrueba servlet = new ServletPrueba();
    /**
     * Signed Base64 message for the fixed credentials, rebuilt before each test.
     */
    private String mensaje;

    /**
     * Servlet de la aplicación web: da el BO y guarda las credenciales o el error recibidos.
     */
    private static class ServletPrueba extends SamlSPServlet {
        private static final long serialVersionUID = 1L;
        /**
         * Set by the test; null simulates an unconfigured application.
         */
        private ISamlSPBO samlSPBO;
        /**
         * These stay null until the servlet hands over credentials or an error; each call
         * overwrites the matching field.
         */
        private CredencialesSPVO credenciales;
        private SamlSPException error;

        @Override
        protected ISamlSPBO getSamlSPBOConfigurado() {
            return samlSPBO;
        }

        @Override
        protected void procesarCrendenciales(final CredencialesSPVO credenciales, final HttpServletRequest request,
                final HttpServletResponse response) {
            this.credenciales = credenciales;
        }

        @Override
        protected void tratarError(final SamlSPException excepcion, final HttpServletRequest request,
                final HttpServletResponse response) {
            error = excepcion;
        }
    }

    @Before
    public void inicializar() throws Exception {
        servlet.samlSPBO = crearSamlSPBO(configuracionSP());
        mensaje = crearSamlIdPBO(configuracionIdP()).generarMensajeSAMLBase64(credenciales());
    }

    @Test
    public void pasaLasCredencialesDelMensajeAProcesarCredenciales() throws Exception {
        // The message arrives as the request parameter named ATRIBUTO_MENSAJE_SAML, as it would
        // from a form post.
        when(request.getParameter(SamlSPServlet.ATRIBUTO_MENSAJE_SAML)).thenReturn(mensaje);
        servlet.doPost(request, response);
        assertNull(servlet.error);
        assertEquals("ana", servlet.credenciales.getIdUsuario());
        // Compared with a new copy of the fixture attributes, which here is just nombre=Ana.
        assertEquals(credenciales().getAtributos(), servlet.credenciales.getAtributos());
    }

    @Test
    public void pasaLosMensajesAlteradosYLaFaltaDeBOATratarError() throws Exception {
        when(request.getParameter(SamlSPServlet.ATRIBUTO_MENSAJE_SAML)).thenReturn(alterar(mensaje));
        servlet.doPost(request, response);
        // The tampered user text fails validation.
        assertTrue(servlet.error instanceof SamlSPValidacionException);

        servlet.samlSPBO = null;
        // Same request, but with no BO the error becomes a configuration error.
        servlet.doPost(request, response);
        assertTrue(servlet.error instanceof SamlSPConfiguracionException);
        // Neither call delivered credentials.
        assertNull(servlet.credenciales);
    }
}
