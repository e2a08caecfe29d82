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

import java.util.Base64;
import java.util.Properties;

import org.junit.Test;

public class SamlSPBOFactoriaTest {

    @Test
    public void creaUnBOConfiguradoConLosTresValores() throws Exception {
        assertTrue(crearSamlSPBO(configuracionSP()).isConfigurado());
    }

    @Test
    public void rechazaUnaConfiguracionIncompletaOConUnCertificadoQueNoEstaEnElAlmacen() throws Exception {
        for (String valor : new String[] {"uri.almacen.certificados", "password.almacen.certificados",
                "nombre.clave.publica"}) {
            final Properties configuracion = configuracionSP();
            configuracion.remove(valor);
            assertThrows(valor, SamlSPConfiguracionException.class, () -> crearSamlSPBO(configuracion));
        }
        final Properties configuracion = configuracionSP();
        configuracion.setProperty("nombre.clave.publica", "otra");
        assertThrows(SamlSPConfiguracionException.class, () -> crearSamlSPBO(configuracion));
    }

    @Test
    public void devuelveLasCredencialesDeUnMensajeDelIdP() throws Exception {
        final CredencialesIdPVO enviadas = credenciales();
        final String mensaje = crearSamlIdPBO(configuracionIdP()).generarMensajeSAMLBase64(enviadas);

        final CredencialesSPVO recibidas = crearSamlSPBO(configuracionSP()).procesarMensajeSaml(mensaje);
        assertEquals(enviadas.getIdUsuario(), recibidas.getIdUsuario());
        assertEquals(enviadas.getTipoAutenticacion(), recibidas.getTipoAutenticacion());
        assertEquals(configuracionIdP().getProperty("url.idp"), recibidas.getUrlIdP());
        assertEquals(enviadas.getAtributos(), recibidas.getAtributos());
        assertEquals(enviadas.getDatosCertificado(), recibidas.getDatosCertificado());
    }

    @Test
    public void rechazaMensajesAlteradosVaciosOCaducados() throws Exception {
        final ISamlSPBO samlSPBO = crearSamlSPBO(configuracionSP());
        final String mensaje = crearSamlIdPBO(configuracionIdP()).generarMensajeSAMLBase64(credenciales());
        final String alterado = alterar(mensaje);
        assertThrows(SamlSPValidacionException.class, () -> samlSPBO.procesarMensajeSaml(alterado));

        assertThrows(SamlSPMensajeException.class, () -> samlSPBO.procesarMensajeSaml(""));
        assertThrows(SamlSPMensajeException.class, () -> samlSPBO.procesarMensajeSaml(
                Base64.getEncoder().encodeToString("no es XML".getBytes())));

        final Properties caducado = configuracionIdP();
        caducado.setProperty("segundos.validez.mensaje", "-1");
        final String mensajeCaducado = crearSamlIdPBO(caducado).generarMensajeSAMLBase64(credenciales());
        assertThrows(SamlSPVigenciaException.class, () -> samlSPBO.procesarMensajeSaml(mensajeCaducado));
    }
}
