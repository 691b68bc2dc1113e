// Stand-in for the desktop UI toolkit's DOM event, as given to Java listeners.
package zalmeno.desktop;

/**
 * A DOM event given to a Java listener.
 */
public class Event {

    private final String keyCode;

    /**
     * @param keyCode key code as a decimal string, null for events without a key
     */
    public Event(String keyCode) {
        this.keyCode = keyCode;
    }

    /**
     * @return the key code as a decimal string (Enter "13", Esc "27"), null for a click
     */
    public String getKeyCode() {
        return keyCode;
    }
}
