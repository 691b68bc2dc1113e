// Stand-in for the enrolment library's certificate subject fields, parsed from a DN text (BouncyCastle).
package zalmeno.enroll.bean;

import it.actalis.ellips.capi.core.CapiException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Subject of a certificate request.
 */
public class CertificateFields {

    private final X500Name subject;

    /**
     * @param dn subject such as "C=IT, CN=..." (RFC 4514 escapes allowed)
     * @throws CapiException if it is not a DN
     */
    public CertificateFields(String dn) throws CapiException {
        try {
            subject = new X500Name(BCStyle.INSTANCE, dn);
        } catch (IllegalArgumentException e) {
            throw new CapiException("Invalid subject " + dn, 1003, e);
        }
    }

    public X500Name getSubject() {
        return subject;
    }
}
