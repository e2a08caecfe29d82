/*
 * Abstract checked base shared by the three failure kinds, so callers can catch each kind
 * separately or all together, as tratarError's parameter does.
 */
package es.pelvovio.agua.conector.credenciales.idp.exception;

public abstract class SamlIdPException extends Exception {

    private static final long serialVersionUID = 8394513932468240127L;

    public SamlIdPException() {
        super();
    }

    public SamlIdPException(final String mensaje) {
        super(mensaje);
    }
    
    public SamlIdPException(final String mensaje, final Throwable causa) {
        super(mensaje, causa);
    }

    public SamlIdPException(final Throwable causa) {
        super(causa);
    }
}
