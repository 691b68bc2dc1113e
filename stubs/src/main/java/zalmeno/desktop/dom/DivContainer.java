// Stand-in for the desktop UI toolkit's <div> element: a Swing panel stacking its children vertically.
package zalmeno.desktop.dom;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

import javax.swing.JPanel;

/**
 * A div. Without a parent (or with a parent id not in the view) it is a root container of the page.
 */
public class DivContainer extends DOMElement {

    /**
     * @param parentId id of the parent element or page container
     */
    public DivContainer(String id, String parentId, View view) {
        this(id, view.getElement(parentId), view);
    }

    public DivContainer(String id, DOMElement parent, View view) {
        super(id, parent, view);
        if (parent == null) {
            View.ui(() -> {
                JPanel page = view.getPage();
                page.add(comp);
                page.revalidate();
                page.repaint();
            });
        }
        update();
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    /**
     * @param listener run with every key pressed while the div has the focus
     */
    public void onKeyPress(Listener<Event> listener) {
        onKey(listener, false);
    }
}
