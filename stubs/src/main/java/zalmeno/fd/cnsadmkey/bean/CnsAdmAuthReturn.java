// Stand-in for the CNS admin-key service client: authentication answer.
package zalmeno.fd.cnsadmkey.bean;

/**
 * Token that authorises the next requests for the authenticated card.
 */
public class CnsAdmAuthReturn {

    private final String authToken;

    public CnsAdmAuthReturn(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
