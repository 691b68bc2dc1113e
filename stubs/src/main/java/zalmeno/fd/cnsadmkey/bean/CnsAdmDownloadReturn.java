// Stand-in for the CNS admin-key service client: new CNS certificate.
package zalmeno.fd.cnsadmkey.bean;

/**
 * The issued certificate, DER.
 */
public class CnsAdmDownloadReturn {

    private final byte[] cert;

    public CnsAdmDownloadReturn(byte[] cert) {
        this.cert = cert;
    }

    public byte[] getCert() {
        return cert;
    }
}
