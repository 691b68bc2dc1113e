// Stand-in for the card-management service client: text of a service error.
package zalmeno.aruba.cms.client;

/**
 * Error text.
 */
public class CMSErrorMessage {

    private final String text;

    public CMSErrorMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
