package es.pelvovio.agua.conector.credenciales.sp.exception;

/**
 * Excepción lanzada en caso de que se produzca algún error en la lectura de uno
 * o más atributos recibidos en la llamada.
 * 
 * 
 */
public class SamlSPAtributosException extends SamlSPException {

	/**
	 * Raised from procesarCrendenciales; the servlet logs it without the stack trace, then passes
	 * it to tratarError.
	 */
	private static final long serialVersionUID = -7418036135011587791L;

	public SamlSPAtributosException() {
	}

	public SamlSPAtributosException(String string) {
		super(string);
	}

	public SamlSPAtributosException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public SamlSPAtributosException(Throwable throwable) {
		super(throwable);
	}
}
