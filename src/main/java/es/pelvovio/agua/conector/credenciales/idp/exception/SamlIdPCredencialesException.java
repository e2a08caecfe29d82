/*
 * Checked failure for a credentials object that the message generator rejects; the servlet logs
 * only a fixed text for it, not the stack trace, then calls tratarError.
 */
package es.pelvovio.agua.conector.credenciales.idp.exception;

public class SamlIdPCredencialesException extends SamlIdPException {

    private static final long serialVersionUID = -726793100514783750L;

    public SamlIdPCredencialesException() {
        super();
    }

    public SamlIdPCredencialesException(final String mensaje) {
        super(mensaje);
    }

    public SamlIdPCredencialesException(final String mensaje, final Throwable causa) {
        super(mensaje, causa);
    }

    public SamlIdPCredencialesException(final Throwable causa) {
        super(causa);
    }
}
