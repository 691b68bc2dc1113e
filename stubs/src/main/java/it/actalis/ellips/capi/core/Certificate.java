// Stand-in for the signature library's X.509 certificate wrapper, over the JDK X509Certificate.
// CNS rule (fixed by the project's contracts): isCNSAuthentication = digitalSignature set, nonRepudiation
// not set, CertificatePolicies contains 1.3.76.16.2.1; isCNSLikeAuthentication = the same without that policy.
package it.actalis.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * X.509 certificate read from a card or received from a service.
 */
public class Certificate {

    /** Certificate policy of the CNS authentication certificates. */
    public static final String CNS_POLICY = "1.3.76.16.2.1";

    private final X509Certificate cert;

    /**
     * @param data DER bytes, PEM text or Base64 text of the DER encoding
     * @throws CapiException if the data is not a certificate
     */
    public Certificate(byte[] data) throws CapiException {
        try {
            byte[] der = data;
            if (data.length > 0 && data[0] != 0x30) {
                String text = new String(data, StandardCharsets.US_ASCII);
                if (!text.contains("-----BEGIN")) {
                    der = Base64.getMimeDecoder().decode(text.trim());
                }
            }
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException | IllegalArgumentException e) {
            throw new CapiException("Invalid certificate: " + e.getMessage(), 1003, e);
        }
    }

    /** @return the JDK certificate */
    public X509Certificate getInternalCert() {
        return cert;
    }

    /** @return DER encoding */
    public byte[] getEncoded() throws CapiException {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new CapiException("Certificate encoding failed", 1003, e);
        }
    }

    /** @return true for a CNS authentication certificate */
    public boolean isCNSAuthentication() throws CapiException {
        return isAuthentication() && hasCnsPolicy();
    }

    /** @return true for an authentication certificate without the CNS policy */
    public boolean isCNSLikeAuthentication() throws CapiException {
        return isAuthentication() && !hasCnsPolicy();
    }

    private boolean isAuthentication() {
        boolean[] ku = cert.getKeyUsage();
        return ku != null && ku[0] && !ku[1];
    }

    private boolean hasCnsPolicy() throws CapiException {
        byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
        if (ext == null) {
            return false;
        }
        CertificatePolicies policies = CertificatePolicies
                .getInstance(ASN1OctetString.getInstance(ext).getOctets());
        for (PolicyInformation pi : policies.getPolicyInformation()) {
            if (CNS_POLICY.equals(pi.getPolicyIdentifier().getId())) {
                return true;
            }
        }
        return false;
    }

    /** @return RSA modulus length in bits */
    public int getKeyLength() throws CapiException {
        if (!(cert.getPublicKey() instanceof RSAPublicKey)) {
            throw new CapiException("Not an RSA key", 1003);
        }
        return ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength();
    }

    /** @return the subject common name, or null */
    public String getSubjectCommonName() throws CapiException {
        String[] cn = getSubjectDNAttribute("commonName");
        return cn.length > 0 ? cn[0] : null;
    }

    /**
     * @param name RFC 4519 attribute name; "commonName", which BouncyCastle knows only as "cn", is taken too
     * @return values of one subject attribute; empty if absent
     */
    public String[] getSubjectDNAttribute(String name) {
        X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        ASN1ObjectIdentifier oid = RFC4519Style.INSTANCE.attrNameToOID("commonName".equals(name) ? "cn" : name);
        return Arrays.stream(subject.getRDNs(oid)).map(RDN::getFirst)
                .map(tv -> IETFUtils.valueToString(tv.getValue())).toArray(String[]::new);
    }

    /** @return issuer DN text */
    public String getIssuerDN() {
        return cert.getIssuerX500Principal().getName();
    }

    /** @return subject DN text */
    public String getSubjectDN() {
        return cert.getSubjectX500Principal().getName();
    }

    /** @return serial number */
    public BigInteger getSerialNumber() throws CapiException {
        return cert.getSerialNumber();
    }

    /** @return notAfter formatted with the given SimpleDateFormat pattern */
    public String getValidityNotAfter(String pattern) throws CapiException {
        return Util.formatDate(cert.getNotAfter(), pattern);
    }

    /** @return true for a CA certificate */
    public boolean getBasicConstraints() {
        return cert.getBasicConstraints() >= 0;
    }

    @Override
    public boolean equals(Object o) {
        try {
            return o instanceof Certificate && Arrays.equals(cert.getEncoded(), ((Certificate) o).cert.getEncoded());
        } catch (CertificateEncodingException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        try {
            return Arrays.hashCode(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            return 0;
        }
    }
}
