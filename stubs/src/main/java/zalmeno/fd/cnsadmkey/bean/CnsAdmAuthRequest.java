// Stand-in for the CNS admin-key service client: authentication request.
package zalmeno.fd.cnsadmkey.bean;

/**
 * CAdES-BES enveloping signature, made with the card's CNS key, of the renewal request text.
 */
public class CnsAdmAuthRequest {

    private byte[] request;

    public byte[] getRequest() {
        return request;
    }

    public void setRequest(byte[] request) {
        this.request = request;
    }
}
