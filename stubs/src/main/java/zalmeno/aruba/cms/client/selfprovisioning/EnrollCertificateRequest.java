// Stand-in for the card-management service client (self-provisioning): request of enrollCertificate.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Request of enrollCertificate: Base64 DER PKCS#10 requests and the card labels of their keys.
 */
public class EnrollCertificateRequest extends PracticeRequest {

    String csr_fd;
    String idkey_fd;
    String csr_cns;
    String idkey_cns;

    public void setCsr_fd(String csr_fd) {
        this.csr_fd = csr_fd;
    }

    public void setIdkey_fd(String idkey_fd) {
        this.idkey_fd = idkey_fd;
    }

    public void setCsr_cns(String csr_cns) {
        this.csr_cns = csr_cns;
    }

    public void setIdkey_cns(String idkey_cns) {
        this.idkey_cns = idkey_cns;
    }
}
