/*
 * Abstract base for controllers that host a CGTraversablePanel: it holds a public list of tasks
 * for subclasses to run on close and a content slot, and passes page, filters and parent
 * controller on to BaseController. The two-argument constructor supplies an empty filter list.
 */
package zalmeno.crypto.gui.enroll;

import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;

import java.util.ArrayList;
import java.util.List;

public abstract class CGTraversablePanelController extends BaseController {

    /**
     * funzioni da eseguire per il controller alla sua chiusura
     */
    public List<Runnable> onClose = new ArrayList<>();

    /**
     * Both subclasses in this document override setContent with their own field, so this stays
     * unset for them.
     */
    protected CGTraversablePanel content;

    public CGTraversablePanelController(String page, BaseController parentController) {
        super(page, new ArrayList<>(0), parentController);
    }

    public CGTraversablePanelController(String page, List<String> filters, BaseController parentController) {
        super(page, filters, parentController);
    }

    /**
     * Duplicates are allowed; removeOnClose removes only the first equal entry.
     */
    public void addOnClose(Runnable onClose) {
        this.onClose.add(onClose);
    }

    public void removeOnClose(Runnable onClose){
        this.onClose.remove(onClose);
    }

    public void setContent(CGTraversablePanel panel){
        this.content = panel;
    }

}
