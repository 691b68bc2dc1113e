package zalmeno.crypto.gui.utils;

/**
 * A message sent to a panel: a type and an optional text payload.
 */
public interface Message {

    MessageType getType();

    String getData();
}
