// Stand-in for the signature library's security provider: supplies the KeyStore type "ActalisKeyStore",
// a key store over the objects of a card token (ActalisKeyStoreSpi).
package it.actalis.ellips.capi.provider;

import java.security.Provider;

/**
 * Provider of the card key store.
 */
public class ActalisProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public ActalisProvider() {
        super("ActalisProvider", "1.0", "Card key store stand-in");
        putService(new Service(this, "KeyStore", "ActalisKeyStore", ActalisKeyStoreSpi.class.getName(), null, null));
    }
}
