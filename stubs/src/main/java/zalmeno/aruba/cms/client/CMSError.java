// Stand-in for the card-management service client: error object sent by the service.
package zalmeno.aruba.cms.client;

/**
 * Service error: a code and a message.
 */
public class CMSError {

    private String code;
    private CMSErrorMessage message;

    public CMSError() {
    }

    public CMSError(String code, String text) {
        this.code = code;
        this.message = new CMSErrorMessage(text);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public CMSErrorMessage getMessage() {
        return message;
    }
}
