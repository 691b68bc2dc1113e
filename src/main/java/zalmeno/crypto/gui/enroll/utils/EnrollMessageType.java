/*
 * Lists the kinds of message an EnrollMessage can carry.
 */
package zalmeno.crypto.gui.enroll.utils;

import zalmeno.crypto.gui.utils.MessageType;

public enum EnrollMessageType implements MessageType {
    diagnosticFail,
    showSettings,
    atrNotFound,
    atrBlacklist;
}
