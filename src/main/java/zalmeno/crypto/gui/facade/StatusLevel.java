package zalmeno.crypto.gui.facade;

/**
 * Outcome of an operation.
 */
public enum StatusLevel {
    /** The operation succeeded. */
    SUCCESS,
    /** The operation failed. */
    ERROR
}
