// Stand-in for the signature library's local TLS root builder: only its RSA key pair generation.
package it.actalis.ellips.capi.https;

import it.actalis.ellips.capi.core.CapiException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Key pairs for local certificates.
 */
public final class LocalSSLRootBuilder {

    private LocalSSLRootBuilder() {
    }

    /** @return a new RSA 2048 key pair */
    public static KeyPair createKeyPair() throws CapiException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            return kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new CapiException("RSA not available", 1003, e);
        }
    }
}
