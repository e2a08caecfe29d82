package es.pelvovio.agua.conector.credenciales.sp.exception;

/**
 * Excepción lanzada en caso de que la petición no tenga fecha válida o
 * simplemente haya caducado.
 * 
 * 
 */
public class SamlSPVigenciaException extends SamlSPException {

	/**
	 * Declared by procesarMensajeSaml for an expired or undated message; the servlet logs it
	 * without the stack trace.
	 */
	private static final long serialVersionUID = 8879011456497810751L;

	public SamlSPVigenciaException() {
	}

	public SamlSPVigenciaException(String string) {
		super(string);
	}

	public SamlSPVigenciaException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public SamlSPVigenciaException(Throwable throwable) {
		super(throwable);
	}
}
