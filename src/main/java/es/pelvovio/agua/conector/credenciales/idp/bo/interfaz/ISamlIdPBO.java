/*
 * Contract for an object that is set up once through inicializar and then turns a
 * CredencialesIdPVO into a SAML message string; isConfigurado lets callers check readiness before
 * asking for a message.
 */
package es.pelvovio.agua.conector.credenciales.idp.bo.interfaz;

import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPConfiguracionException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPCredencialesException;
import es.pelvovio.agua.conector.credenciales.idp.exception.SamlIdPGeneracionMensajeException;
import es.pelvovio.agua.conector.credenciales.idp.vo.CredencialesIdPVO;

import java.io.Serializable;

public interface ISamlIdPBO extends Serializable {

    public void inicializar() throws SamlIdPConfiguracionException;

    /**
     * Credential problems and message-building problems raise separate exception types, so callers
     * such as the servlet can log and handle each one differently.
     */
    public String generarMensajeSAMLBase64(CredencialesIdPVO credenciales)
            throws SamlIdPCredencialesException,
            SamlIdPGeneracionMensajeException;

    public boolean isConfigurado();
}
