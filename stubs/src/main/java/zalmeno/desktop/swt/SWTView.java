// Stand-in for the desktop UI toolkit's UI thread entry point: the Swing event thread.
package zalmeno.desktop.swt;

import zalmeno.desktop.View;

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
        View.onEventThread(runnable);
    }
}
