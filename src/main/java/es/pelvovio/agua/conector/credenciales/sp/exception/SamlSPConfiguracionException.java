package es.pelvovio.agua.conector.credenciales.sp.exception;

/**
 * Problema con la configuración del BO.
 * 
 * 
 */
public class SamlSPConfiguracionException extends SamlSPException {

	/**
	 * Thrown by the factory when a required property is missing, and by the servlet when no
	 * configured BO is available. The servlet creates it itself, so none of its catch blocks
	 * handle this type.
	 */
	private static final long serialVersionUID = 128641198960251612L;

	/**
	 * Constructor por defecto.
	 */
	public SamlSPConfiguracionException() {
		// Sin especificar detalles.
	}

	/**
	 * Constructor con el mensaje indicado.
	 * 
	 * @param mensaje
	 *            El mensaje que explica el detalle de la excepción.
	 */
	public SamlSPConfiguracionException(String mensaje) {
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
	public SamlSPConfiguracionException(String mensaje, Throwable throwable) {
		super(mensaje, throwable);
	}

	/**
	 * Constructor con la excepción origen indicada.
	 * 
	 * @param throwable
	 *            La excepción original que ha provocado este mensaje de error.
	 */
	public SamlSPConfiguracionException(Throwable throwable) {
		super(throwable);
	}
}
