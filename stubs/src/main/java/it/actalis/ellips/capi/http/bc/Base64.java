// Stand-in for the signature library's Base64 helper (same API as BouncyCastle's encoder).
package it.actalis.ellips.capi.http.bc;

/**
 * Base64.
 */
public final class Base64 {

    private Base64() {
    }

    public static String toBase64String(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
