// Stand-in for the desktop UI toolkit's window builder: makes a Swing window for a controller's page.
package zalmeno.desktop;

import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the {@link View} of a controller: one root container per element id of the controller's
 * page, then {@link BaseController#documentOnLoad()} on the event thread.
 */
public class ViewBuilder {

    private static final Pattern ID = Pattern.compile("\\sid\\s*=\\s*\"([^\"]+)\"");

    private final BaseController controller;
    private String title = "";
    private boolean resizable = true;
    private byte[] image;

    public ViewBuilder(BaseController controller) {
        this.controller = controller;
    }

    /**
     * Without the OS frame. The stand-in always keeps the system frame, as it has no drag area.
     */
    public ViewBuilder setDecorated(boolean decorated) {
        return this;
    }

    public ViewBuilder setResizable(boolean resizable) {
        this.resizable = resizable;
        return this;
    }

    /**
     * @param image window icon (PNG bytes)
     */
    public ViewBuilder setImage(byte[] image) {
        this.image = image;
        return this;
    }

    public ViewBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Drag area of an undecorated window; not used by the stand-in.
     */
    public ViewBuilder setDragArea(Region region) {
        return this;
    }

    /**
     * Area of the window showing the page; not used by the stand-in.
     */
    public ViewBuilder setViewArea(Region region) {
        return this;
    }

    /**
     * Makes the window (not shown yet), registers the page's root containers, sets the controller's
     * view and runs its documentOnLoad; returns when that is done.
     */
    public View build() {
        View[] view = new View[1];
        View.onEventThread(() -> view[0] = new View(title, resizable, image));
        try (InputStream in = controller.getClass().getResourceAsStream(controller.page)) {
            if (in != null) {
                Matcher ids = ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (ids.find()) {
                    new DivContainer(ids.group(1), (DOMElement) null, view[0]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        controller.view = view[0];
        View.onEventThread(controller::documentOnLoad);
        return view[0];
    }
}
