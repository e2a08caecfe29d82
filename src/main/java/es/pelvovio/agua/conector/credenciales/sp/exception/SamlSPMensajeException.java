package es.pelvovio.agua.conector.credenciales.sp.exception;

/**
 * Excepción lanzada en caso de que el mensaje no sea un mensaje de petición de
 * credenciales válido.
 * 
 * 
 */
public class SamlSPMensajeException extends SamlSPException {

	/**
	 * Declared by procesarMensajeSaml for a malformed or incomplete message; the servlet logs it
	 * with its stack trace.
	 */
	private static final long serialVersionUID = 7496527748972189732L;

	public SamlSPMensajeException() {
		// Constructor por defecto.
	}

	public SamlSPMensajeException(String string) {
		super(string);
	}

	public SamlSPMensajeException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public SamlSPMensajeException(Throwable throwable) {
		super(throwable);
	}
}
