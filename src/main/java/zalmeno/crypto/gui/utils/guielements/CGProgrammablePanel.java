package zalmeno.crypto.gui.utils.guielements;

import zalmeno.crypto.gui.utils.FallibleTask;
import zalmeno.desktop.BaseController;

/**
 * A panel that runs a FallibleTask and then the success or the failure callback.
 */
public abstract class CGProgrammablePanel extends CGTraversablePanel {

    /**
     * The task to run
     */
    protected FallibleTask fallibleTask;

    /**
     * Run when the task succeeds
     */
    protected Runnable onSuccess;

    /**
     * Run when the task fails
     */
    protected Runnable onFail;

    public CGProgrammablePanel(CGTraversablePanel panel, FallibleTask task, Runnable onSucceded, Runnable onFailed,
            BaseController controller) {
        super(panel, controller);
        this.fallibleTask = task;
        this.onSuccess = onSucceded;
        this.onFail = onFailed;
    }
}
