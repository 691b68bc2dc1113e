package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/**
 * Title bar of an undecorated window: title, app icons, minimise and exit buttons. Its id is the
 * parent's id + "_menuBar"; the parts are that id + "_title", "_icons", "_minimize", "_exit", and
 * each app icon keeps the id it is given.
 */
public class CGMenuBar {

    private final DivContainer menuBar;
    private final Paragraph title;

    /**
     * An icon of the menu bar that runs a listener when clicked.
     */
    public static class AppIcon {
        private final String base64Image;
        private final String id;
        private final Listener<Event> onClick;

        /**
         * @param base64Image the image, Base64
         * @param id          the icon's element id
         * @param onClick     run on click
         */
        public AppIcon(String base64Image, String id, Listener<Event> onClick) {
            this.base64Image = base64Image;
            this.id = id;
            this.onClick = onClick;
        }
    }

    /**
     * Builds a menu bar; every setter returns the builder.
     */
    public static class Builder {
        private final boolean withIcons;
        private String appTitle = "";
        private List<AppIcon> appIcons = new ArrayList<>();
        private boolean minimizable;
        private String parentId;
        private DOMElement parent;
        private View view;
        private Listener<Event> onExitClick;

        private Builder(boolean withIcons) {
            this.withIcons = withIcons;
        }

        public Builder setAppIcon(List<AppIcon> appIcons) {
            this.appIcons = appIcons;
            return this;
        }

        public Builder setAppTitle(String appTitle) {
            this.appTitle = appTitle;
            return this;
        }

        /**
         * Windows are never maximised; the value is ignored.
         */
        public Builder setIsMaximizable(boolean maximizable) {
            return this;
        }

        public Builder setIsMinimizable(boolean minimizable) {
            this.minimizable = minimizable;
            return this;
        }

        public Builder setParent(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder setParent(DOMElement parent) {
            this.parent = parent;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setOnExitClick(Listener<Event> onExitClick) {
            this.onExitClick = onExitClick;
            return this;
        }

        public CGMenuBar build() {
            return new CGMenuBar(this);
        }
    }

    /**
     * @return a builder for a menu bar with app icons
     */
    public static Builder getFullMenuBarBuilder() {
        return new Builder(true);
    }

    /**
     * @return a builder for a menu bar with title and buttons only
     */
    public static Builder getMinimalMenuBarBuilder() {
        return new Builder(false);
    }

    private CGMenuBar(Builder b) {
        View view = b.view;
        String id = (b.parent != null ? b.parent.getId() : b.parentId) + "_menuBar";
        menuBar = b.parent != null ? new DivContainer(id, b.parent, view) : new DivContainer(id, b.parentId, view);
        menuBar.addClass("cg-menuBar");

        title = new Paragraph(id + "_title", menuBar, view, () -> b.appTitle);
        title.addClass("cg-menuBar-title");

        if (b.withIcons && !b.appIcons.isEmpty()) {
            DivContainer icons = new DivContainer(id + "_icons", menuBar, view);
            icons.addClass("cg-menuBar-icons");
            for (AppIcon icon : b.appIcons) {
                Image image = new Image(icon.id, icons, view);
                image.addClass("cg-menuBar-icon");
                image.setSource(icon.base64Image);
                image.onClick(icon.onClick);
            }
        }

        if (b.minimizable) {
            Button minimize = new Button(id + "_minimize", menuBar, view, () -> "-");
            minimize.addClass("cg-menuBar-minimize");
            minimize.onClick(e -> minimize());
        }

        Button exit = new Button(id + "_exit", menuBar, view, () -> "X");
        exit.addClass("cg-menuBar-exit");
        if (b.onExitClick != null) {
            exit.onClick(b.onExitClick);
        }
    }

    /**
     * Iconifies the active window (the one whose button was clicked).
     */
    private static void minimize() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (window instanceof Frame) {
            ((Frame) window).setExtendedState(Frame.ICONIFIED);
        }
    }

    public void setTitle(String text) {
        title.setInnerHTML(text);
    }

    /**
     * Removes the menu bar.
     */
    public void close() {
        menuBar.remove();
    }
}
