// Stand-in for the signature library's token helpers (login, logout, certificate reading).
package it.actalis.ellips.capi.core;

import java.util.Base64;

/**
 * Static helpers over a token.
 */
public final class TokenHelper {

    private TokenHelper() {
    }

    /** User login with the PIN. */
    public static void login(TokenSpi token, String pin) throws CapiException {
        token.openSession(false, pin);
    }

    /** Logout: closes the session. */
    public static void logout(TokenSpi token) throws CapiException {
        token.closeSession();
    }

    /** Releases the token; it can be opened again. */
    public static void destroy(TokenSpi token) throws CapiException {
        token.closeSession();
    }

    /** Opens a session without a PIN. */
    public static void openPublicSession(TokenSpi token) throws CapiException {
        token.openPublicSession();
    }

    /** @return labels of the objects of that kind (18 = certificates, 0xFF = all) */
    public static String[] listObjects(TokenSpi token, String label, byte kind) throws CapiException {
        return token.listObjects(label, kind);
    }

    /** @return the certificate under the label, Base64 of its DER encoding */
    public static String getCertificate(TokenSpi token, String label) throws CapiException {
        return Base64.getEncoder().encodeToString(token.readCertificate(label).getEncoded());
    }
}
