package es.pelvovio.agua.conector.credenciales.sp.exception;

/**
 * Clase base para trabajar con excepciones del responsable SAML.
 * 
 */
public abstract class SamlSPException extends Exception {

	/**
	 * Checked, so every throw must be declared or caught. Abstract, so only the specific
	 * subclasses are thrown; tratarError takes this base type to handle all of them alike.
	 */
	private static final long serialVersionUID = -6450692981826473176L;

	/**
	 * Constructor por defecto.
	 */
	public SamlSPException() {
		// Sin especificar detalles.
	}

	/**
	 * Constructor con el mensaje indicado.
	 * 
	 * @param mensaje
	 *            El mensaje que explica el detalle de la excepción.
	 */
	public SamlSPException(String mensaje) {
		super(mensaje);
	}

	/**
	 * Constructor con el mensaje y la excepción origen indicados.
	 * 
	 * @param mensaje
	 *            El mensaje que explica el detalle de la excepción.
	 * @param throwable
	 *            La excepción original que ha provocado este mensaje de error.
	 */
	public SamlSPException(String mensaje, Throwable throwable) {
		super(mensaje, throwable);
	}

	/**
	 * Constructor con la excepción origen indicada.
	 * 
	 * @param throwable
	 *            La excepción original que ha provocado este mensaje de error.
	 */
	public SamlSPException(Throwable throwable) {
		super(throwable);
	}
}
