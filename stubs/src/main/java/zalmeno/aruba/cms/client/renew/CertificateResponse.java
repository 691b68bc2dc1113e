// Stand-in for the card-management service client: answer of the renewal service's generateCertificate and
// getCertificate calls.
package zalmeno.aruba.cms.client.renew;

import java.util.List;

import zalmeno.aruba.cms.client.renew.bean.GeneratedCertificateBean;

/**
 * The issued certificates and, for CNS procedures, the new PDATA (Base64) with Base64(SHA-1(PDATA)).
 */
public class CertificateResponse {

    private List<GeneratedCertificateBean> cert;
    private String pdata_b64;
    private String hpdata;

    public CertificateResponse(List<GeneratedCertificateBean> cert, String pdata_b64, String hpdata) {
        this.cert = cert;
        this.pdata_b64 = pdata_b64;
        this.hpdata = hpdata;
    }

    public List<GeneratedCertificateBean> getCert() {
        return cert;
    }

    public String getPdata_b64() {
        return pdata_b64;
    }

    public String getHpdata() {
        return hpdata;
    }
}
