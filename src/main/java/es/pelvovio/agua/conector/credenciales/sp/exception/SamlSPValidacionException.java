package es.pelvovio.agua.conector.credenciales.sp.exception;

/**
 * Excepción lanzada en caso de que no se haya podido realizar correctamente la
 * validación de un elemento firmado.
 * 
 * 
 */
public class SamlSPValidacionException extends SamlSPException {

	/**
	 * Declared by procesarMensajeSaml when the signature check fails; the servlet logs it with its
	 * stack trace.
	 */
	private static final long serialVersionUID = 7207113267486186462L;

	public SamlSPValidacionException() {
	}

	public SamlSPValidacionException(String string) {
		super(string);
	}

	public SamlSPValidacionException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public SamlSPValidacionException(Throwable throwable) {
		super(throwable);
	}
}
