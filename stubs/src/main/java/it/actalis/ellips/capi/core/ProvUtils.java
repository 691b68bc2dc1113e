// Stand-in for the signature library's providers: BouncyCastle and the card key store provider.
package it.actalis.ellips.capi.core;

import it.actalis.ellips.capi.provider.ActalisProvider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Security providers.
 */
public final class ProvUtils {

    /** BouncyCastle provider (not registered globally). */
    public static final Provider bcProvider = new BouncyCastleProvider();

    /** Card key store provider. */
    public static final Provider actalisProvider = new ActalisProvider();

    private ProvUtils() {
    }
}
