package zalmeno.crypto.gui.utils;

/**
 * Marker for the kinds of Message.
 */
public interface MessageType {
}
