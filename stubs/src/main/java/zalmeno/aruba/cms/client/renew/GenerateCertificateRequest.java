// Stand-in for the card-management service client: request of the renewal service's generateCertificate call.
package zalmeno.aruba.cms.client.renew;

import java.util.List;

import zalmeno.aruba.cms.client.renew.bean.CertificateToGenerateBean;

/**
 * The certificates to issue, DS first.
 */
public class GenerateCertificateRequest extends SessionRequest {

    private List<CertificateToGenerateBean> cert;

    public List<CertificateToGenerateBean> getCert() {
        return cert;
    }

    public void setCert(List<CertificateToGenerateBean> cert) {
        this.cert = cert;
    }
}
