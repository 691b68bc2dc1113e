package zalmeno.crypto.gui.utils;

import zalmeno.desktop.observable.ObservableObject;

/**
 * A long operation that succeeds or fails, with a title and an optional progress text.
 */
public interface FallibleTask {

    /**
     * Runs the operation.
     *
     * @return true on success
     */
    boolean exec();

    /**
     * @return the progress text, or null when the task publishes none
     */
    ObservableObject<String> getCurrentInfo();

    /**
     * @return the task title, or null
     */
    String getTaskInfo();
}
