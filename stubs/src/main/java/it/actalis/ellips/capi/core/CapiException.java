// Stand-in for the signature library's checked exception: a message plus a numeric error code.
package it.actalis.ellips.capi.core;

/**
 * Checked exception of the card and crypto layer, carrying an error code.
 */
public class CapiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public CapiException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public CapiException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }
}
