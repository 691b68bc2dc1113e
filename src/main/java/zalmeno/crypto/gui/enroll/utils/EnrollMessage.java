/*
 * Pairs an EnrollMessageType with an optional string payload and exposes both through the Message
 * interface.
 */
package zalmeno.crypto.gui.enroll.utils;

import zalmeno.crypto.gui.utils.Message;

public class EnrollMessage implements Message {
    private EnrollMessageType type;
    private String data;

    public EnrollMessage(EnrollMessageType type) {
        // Delegates with a null payload, so getData returns null.
        this(type, null);
    }

    public EnrollMessage(EnrollMessageType type, String data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public EnrollMessageType getType() {
        return this.type;
    }

    @Override
    public String getData() {
        return this.data;
    }
}
