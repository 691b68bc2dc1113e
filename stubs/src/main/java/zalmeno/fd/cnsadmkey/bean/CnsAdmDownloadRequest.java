// Stand-in for the CNS admin-key service client: request of a new CNS certificate.
package zalmeno.fd.cnsadmkey.bean;

import it.arubapec.ca.driver.UserData;

/**
 * Authorisation token, the holder's data and the PEM certificate request.
 */
public class CnsAdmDownloadRequest {

    private String authorizeToken;
    private UserData data;
    private byte[] certRequest;

    public String getAuthorizeToken() {
        return authorizeToken;
    }

    public void setAuthorizeToken(String authorizeToken) {
        this.authorizeToken = authorizeToken;
    }

    public UserData getData() {
        return data;
    }

    public void setData(UserData data) {
        this.data = data;
    }

    public byte[] getCertRequest() {
        return certRequest;
    }

    public void setCertRequest(byte[] certRequest) {
        this.certRequest = certRequest;
    }
}
