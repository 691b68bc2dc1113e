// Stand-in for the card library's Athena admin client: the card sends its admin challenges through it to
// the ADM server (protocol: see the header of PKCS11Token).
package it.arubapec.ca.pkcs11.card.athena;

/**
 * Forwards the card's admin requests to the server.
 */
public interface AthenaAdmClient {

    /**
     * @param dfType "DF-DS" or "DF2"
     * @param command "A" to authenticate, "D" to decrypt
     * @param inputData challenge or cipher text
     * @return the server's answer, or null on error
     */
    byte[] serverReq(String dfType, String command, byte[] inputData);
}
