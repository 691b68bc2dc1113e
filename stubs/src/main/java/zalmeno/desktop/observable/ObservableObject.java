// Stand-in for the desktop UI toolkit's observable value holder.
package zalmeno.desktop.observable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Value holder that tells its listeners of every change, on the thread that makes it.
 *
 * @param <T> type of the value
 */
public class ObservableObject<T> {

    private final List<ObservableListener> listeners = new CopyOnWriteArrayList<>();
    private volatile T value;

    public T getValue() {
        return value;
    }

    /**
     * Sets the value and runs every listener with it.
     */
    public void setValue(T value) {
        this.value = value;
        for (ObservableListener listener : listeners) {
            listener.run(value);
        }
    }

    public void addListener(ObservableListener listener) {
        listeners.add(listener);
    }
}
