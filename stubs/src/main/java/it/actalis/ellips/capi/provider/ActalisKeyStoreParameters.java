// Stand-in for the signature library's key store load parameters: the card token to read.
package it.actalis.ellips.capi.provider;

import it.actalis.ellips.capi.core.TokenSpi;

import java.security.KeyStore;

/**
 * Loads an "ActalisKeyStore" from a token.
 */
public class ActalisKeyStoreParameters implements KeyStore.LoadStoreParameter {

    private final TokenSpi token;

    public ActalisKeyStoreParameters(TokenSpi token) {
        this.token = token;
    }

    public TokenSpi getToken() {
        return token;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
