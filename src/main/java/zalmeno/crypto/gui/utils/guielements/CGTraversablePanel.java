package zalmeno.crypto.gui.utils.guielements;

import zalmeno.crypto.gui.utils.Message;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;

/**
 * A step of a wizard drawn into one host element. Steps chain through their predecessor, which a
 * step shows again when the user goes back.
 */
public abstract class CGTraversablePanel {

    /**
     * The controller of the window the panel is drawn in
     */
    protected BaseController controller;

    /**
     * The previous step, or null
     */
    protected CGTraversablePanel predecessor;

    public CGTraversablePanel(CGTraversablePanel predecessor, BaseController controller) {
        this.predecessor = predecessor;
        this.controller = controller;
    }

    /**
     * Builds the panel inside the element with that id.
     */
    public abstract void draw(String containerId, View view);

    /**
     * Builds the panel inside that element.
     */
    public abstract void draw(DOMElement container, View view);

    /**
     * Shows the panel again after hide().
     */
    public abstract void show();

    public abstract void hide();

    /**
     * Delivers a message to the panel.
     */
    public abstract void sendMessage(Message message);
}
