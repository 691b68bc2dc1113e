// Stand-in for the card library's parameters of the Athena signature file system creation.
package it.arubapec.ca.pkcs11.card.athena;

/**
 * PIN, PUK and admin client for PKCS11Token.createDsFs.
 */
public class AthenaFsStrategyParameters {

    private final String pin;
    private final String puk;
    private final AthenaAdmClient admClient;

    public AthenaFsStrategyParameters(String pin, String puk, AthenaAdmClient admClient) {
        this.pin = pin;
        this.puk = puk;
        this.admClient = admClient;
    }

    public String getPin() {
        return pin;
    }

    public String getPuk() {
        return puk;
    }

    public AthenaAdmClient getAdmClient() {
        return admClient;
    }
}
