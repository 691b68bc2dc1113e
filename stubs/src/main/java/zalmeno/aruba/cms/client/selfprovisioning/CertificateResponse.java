// Stand-in for the card-management service client (self-provisioning): answer of enrollCertificate and
// retrieveCertificate.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Issued certificates (Base64 DER, null when the procedure has none) and the card's new codes.
 */
public class CertificateResponse {

    String certificato_fd;
    String certificato_cns;
    String encryptedPIN;
    String encryptedPUK;

    public String getCertificato_fd() {
        return certificato_fd;
    }

    public String getCertificato_cns() {
        return certificato_cns;
    }

    public String getEncryptedPIN() {
        return encryptedPIN;
    }

    public String getEncryptedPUK() {
        return encryptedPUK;
    }
}
