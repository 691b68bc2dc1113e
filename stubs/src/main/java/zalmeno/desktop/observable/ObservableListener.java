// Stand-in for the desktop UI toolkit's change listener of an ObservableObject.
package zalmeno.desktop.observable;

/**
 * Called with the new value whenever an {@link ObservableObject} changes.
 */
public abstract class ObservableListener {

    /**
     * @param value the new value
     */
    protected abstract void run(Object value);
}
