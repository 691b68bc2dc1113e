// Stand-in for the signature library's DN comparison: BouncyCastle X500Name equality under BCStyle
// (attribute names and values compared case- and space-insensitively).
package it.actalis.ellips.capi.util;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Distinguished name utilities.
 */
public final class RFC4519Utils {

    private RFC4519Utils() {
    }

    /** @return true if the two DNs are equal; false also if either is null or not a DN */
    public static boolean compareDN(String dn1, String dn2) {
        try {
            return BCStyle.INSTANCE.areEqual(new X500Name(BCStyle.INSTANCE, dn1), new X500Name(BCStyle.INSTANCE, dn2));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
