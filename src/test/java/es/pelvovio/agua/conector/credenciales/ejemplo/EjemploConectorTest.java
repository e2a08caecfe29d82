/*
 * Starts the example server once for the whole class on a free port and drives it over HTTP. A GET
 * to /idp must return a form whose SAMLRequest, when posted on to /sp, yields the original user
 * and attributes. A request without a user must get a 400.
 */
package es.pelvovio.agua.conector.credenciales.ejemplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EjemploConectorTest {

    private static final HttpClient CLIENTE = HttpClient.newHttpClient();
    private static Server servidor;
    private static String base;

    @BeforeClass
    public static void arrancar() throws Exception {
        // With port 0, the bound port is known only after start, so base is built from getURI.
        servidor = EjemploConector.iniciar(0);
        base = "http://127.0.0.1:" + servidor.getURI().getPort();
    }

    @AfterClass
    public static void parar() throws Exception {
        servidor.stop();
    }

    private static HttpResponse<String> enviar(final HttpRequest.Builder peticion) throws Exception {
        return CLIENTE.send(peticion.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void llevaLasCredencialesDelIdPAlSP() throws Exception {
        final String formulario = enviar(HttpRequest.newBuilder(URI.create(base + "/idp?idUsuario=ana&tipoAutenticacion="
                + CredencialesIdPVO.AUTH_PASSWORD + "&nombre=Ana"))).body();
        // Captures the form action and the hidden SAMLRequest value. The pattern requires the
        // input to follow the action attribute with only whitespace between them, so markup
        // changes there break the match.
        final Matcher campos = Pattern.compile("action=\"([^\"]*)\">\\s*<input type=\"hidden\" name=\"SAMLRequest\""
                + " value=\"([^\"]*)\"").matcher(formulario);
        assertTrue(formulario, campos.find());
        assertEquals(base + "/sp", campos.group(1));

        // The value is URL-encoded because Base64 can contain +, which a form body would otherwise
        // decode as a space.
        final HttpResponse<String> respuesta = enviar(HttpRequest.newBuilder(URI.create(campos.group(1)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("SAMLRequest="
                        + URLEncoder.encode(campos.group(2), StandardCharsets.UTF_8))));
        assertEquals(200, respuesta.statusCode());
        assertTrue(respuesta.body(), respuesta.body().startsWith("idUsuario: ana\t"));
        assertTrue(respuesta.body(), respuesta.body().contains("Atributos: {nombre=Ana}"));
    }

    @Test
    public void respondeUnErrorSinUsuario() throws Exception {
        final HttpResponse<String> respuesta = enviar(HttpRequest.newBuilder(
                URI.create(base + "/idp?tipoAutenticacion=" + CredencialesIdPVO.AUTH_PASSWORD)));
        assertEquals(400, respuesta.statusCode());
        // Only the message prefix is checked; the 400 status and the body come from
        // responderError.
        assertTrue(respuesta.body(), respuesta.body().startsWith("Las credenciales con las que se quiere componer"));
    }
}
