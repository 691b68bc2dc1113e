package zalmeno.crypto.gui.utils;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;

/**
 * A panel that can be closed, also with the Esc key.
 */
public abstract class ClosablePanel {

    /**
     * Run when the panel closes, or null
     */
    protected Runnable onClose;

    /**
     * Key listener that closes the panel on Esc
     */
    protected Listener<Event> closeOnEsc = event -> {
        if ("27".equals(event.getKeyCode())) {
            closeInternal();
            if (onClose != null) {
                onClose.run();
            }
        }
    };

    /**
     * The panel's own work when it closes.
     */
    protected abstract void closeInternal();
}
