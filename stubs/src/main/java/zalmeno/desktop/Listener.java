// Stand-in for the desktop UI toolkit's event listener type.
package zalmeno.desktop;

/**
 * Callback of the toolkit's events.
 *
 * @param <T> type of the event
 */
@FunctionalInterface
public interface Listener<T> {

    /**
     * @param event the event, may be null
     */
    void notify(T event);
}
