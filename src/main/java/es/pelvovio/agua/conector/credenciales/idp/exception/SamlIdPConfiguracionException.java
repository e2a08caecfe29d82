/*
 * Checked failure signalling bad or incomplete setup: the factory throws it for missing
 * properties, and the servlet wraps an unready ISamlIdPBO in it before handing off to tratarError.
 */
package es.pelvovio.agua.conector.credenciales.idp.exception;

public class SamlIdPConfiguracionException extends SamlIdPException {

    private static final long serialVersionUID = 2692587127116598468L;

    public SamlIdPConfiguracionException() {
        super();
    }

    public SamlIdPConfiguracionException(final String mensaje) {
        super(mensaje);
    }

    public SamlIdPConfiguracionException(final String mensaje, final Throwable causa) {
        super(mensaje, causa);
    }

    public SamlIdPConfiguracionException(final Throwable causa) {
        super(causa);
    }
}
