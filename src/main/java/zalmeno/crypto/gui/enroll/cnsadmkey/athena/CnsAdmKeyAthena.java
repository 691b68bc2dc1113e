package zalmeno.crypto.gui.enroll.cnsadmkey.athena;

import zalmeno.fd.cnsadmkey.bean.CnsAdmKeyRequest;
import zalmeno.fd.cnsadmkey.bean.CnsAdmKeyReturn;
import zalmeno.fd.cnsadmkey.client.CnsAdmKey;
import zalmeno.fd.cnsadmkey.enums.CommandType;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pkcs11.card.athena.AthenaAdmClient;

/**
 * Implementazione di AthenaAdmClient che inoltra le richieste al server ADM.
 */
public class CnsAdmKeyAthena implements AthenaAdmClient {

	private static final EllipsLogger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	/** Client del server ADM per la funzione speciale Athena */
	private CnsAdmKey client;

	/** authorizeToken */
	private final String authorizeToken;

	/**
	 * Costruttore
	 * 
	 * @param client
	 *            Client del server ADM per la funzione speciale Athena
	 * @param authorizeToken
	 *            authorizeToken
	 */
	public CnsAdmKeyAthena(final CnsAdmKey client, final String authorizeToken) {
		this.authorizeToken = authorizeToken;
		this.client = client;
	}

	/**
	 * Invia una richiesta al server ADM
	 * 
	 * @param dfType
	 *            DF di destinazione ("DF-DS" oppure DF2)
	 * @param command
	 *            Azione da eseguire ("D" per decifrare, altrimenti autenticazione)
	 * @param inputData
	 *            Dati di input
	 * @return il risultato restituito dal server, o null in caso di errore
	 */
	@Override
	public byte[] serverReq(String dfType, String command, byte[] inputData) {
		// Every failure path yields null, so callers must treat null as an error.
		byte[] result = null;

		try {
			CnsAdmKeyRequest request = new CnsAdmKeyRequest();
			request.setAuthorizeToken(authorizeToken);
			request.setInputData(inputData);
			// Any dfType other than "DF-DS" is sent as DF2, and any command other than "D" as
			// authentication. A null dfType or command throws, is caught below and yields
			// null.
			if (dfType.equals("DF-DS")) {
				if (command.equals("D")) {
					request.setCommandType(CommandType.DECRYPT_DF_DS);
				} else {
					request.setCommandType(CommandType.AUTH_DF_DS);
				}
			} else {
				if (command.equals("D")) {
					request.setCommandType(CommandType.DECRYPT_DF2);
				} else {
					request.setCommandType(CommandType.AUTH_DF2);
				}
			}
			CnsAdmKeyReturn response = this.client.key(request);
			// A null response from the server also yields null.
			if (response == null)
				return result;

			result = response.getResult();

		} catch (Exception e) {
			// Any exception, including one from the client, is logged and not rethrown.
			logger.error("Errore nel dialogo con il server ADM ", e);
			result = null;
		}
		return result;
	}

}
