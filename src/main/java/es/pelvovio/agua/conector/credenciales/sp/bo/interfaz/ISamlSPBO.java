package es.pelvovio.agua.conector.credenciales.sp.bo.interfaz;

import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPMensajeException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPValidacionException;
import es.pelvovio.agua.conector.credenciales.sp.exception.SamlSPVigenciaException;
import es.pelvovio.agua.conector.credenciales.sp.vo.CredencialesSPVO;

import java.io.Serializable;

/**
 * Business Object para SAML que realiza las funciones de SP.
 * 
 * 
 */
public interface ISamlSPBO extends Serializable {

	/**
	 * Procesa el mensaje SAML de solicitud de credenciales devolviendo las
	 * credenciales encontradas en él.
	 * 
	 * @param mensajeSamlB64
	 *            Mensaje XML SAML firmado digitalmente.
	 * @return Credencial válida para realizar la autenticación según el
	 *         mensaje SAML recibido.
	 * @throws SamlSPMensajeException
	 *             El mensaje no es un mensaje de respuesta válida, está
	 *             incompleto o mal formado.
	 * @throws SamlSPValidacionException
	 *             El mensaje no ha sido generado por un proveedor de identidad
	 *             válido, o ha sido manipulado.
	 * @throws SamlSPVigenciaException
	 *             El tiempo de validez del mensaje ha expirado y no se puede
	 *             aceptar una petición de autenticación con el mismo.
	 */
	CredencialesSPVO procesarMensajeSaml(String mensajeSamlB64) throws SamlSPMensajeException,
	        SamlSPValidacionException, SamlSPVigenciaException;

	/**
	 * Comprueba que el Business Object esté inicializado.
	 * 
	 * @return <code>true</code> si el objeto está inicializado y configurado.
	 *         <code>false</code> en otro caso.
	 */
	boolean isConfigurado();
}
