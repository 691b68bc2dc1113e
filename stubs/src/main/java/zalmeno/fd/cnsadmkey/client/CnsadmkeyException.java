// Stand-in for the CNS admin-key service client: refusal by the service.
package zalmeno.fd.cnsadmkey.client;

/**
 * The service refused the request.
 */
public class CnsadmkeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public CnsadmkeyException(String message) {
        super(message);
    }

    public CnsadmkeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
