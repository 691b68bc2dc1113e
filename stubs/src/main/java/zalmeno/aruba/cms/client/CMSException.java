// Stand-in for the card-management service client: error raised by every service call.
package zalmeno.aruba.cms.client;

/**
 * Service call failure; {@link #getError()} is null when the service sent no error object.
 */
public class CMSException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CMSError error;

    public CMSException(CMSError error, String message) {
        super(message);
        this.error = error;
    }

    /**
     * Creates the exception for a refusal with the given code.
     */
    public CMSException(CMSErrorCode code, String message) {
        this(new CMSError(code.getCode(), message), message);
    }

    public CMSError getError() {
        return error;
    }
}
