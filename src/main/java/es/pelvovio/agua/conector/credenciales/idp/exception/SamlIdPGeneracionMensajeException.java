/*
 * Checked failure raised when the SAML message cannot be built from otherwise accepted
 * credentials; the servlet logs it with its cause before passing it to tratarError.
 */
package es.pelvovio.agua.conector.credenciales.idp.exception;

public class SamlIdPGeneracionMensajeException extends SamlIdPException {

    private static final long serialVersionUID = -6617319682936554801L;

    public SamlIdPGeneracionMensajeException() {
        super();
    }

    public SamlIdPGeneracionMensajeException(final String mensaje) {
        super(mensaje);
    }

    public SamlIdPGeneracionMensajeException(final String mensaje, final Throwable causa) {
        super(mensaje, causa);
    }

    public SamlIdPGeneracionMensajeException(final Throwable causa) {
        super(causa);
    }
}
