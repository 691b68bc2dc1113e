// Stand-in for the desktop UI toolkit's UI thread entry point: the Swing event thread.
package zalmeno.desktop.swt;

import javax.swing.SwingUtilities;
import java.lang.reflect.InvocationTargetException;

/**
 * Entry point of the UI thread.
 */
public final class SWTView {

    private SWTView() {
    }

    /**
     * Runs the runnable on the UI thread and returns when it is done. The program stays alive while
     * a window is open and ends when the last one is closed.
     */
    public static void startUIThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        }
    }
}
