// Stand-in for the desktop UI toolkit's bridge from page script to Java (@JSFunction methods).
package zalmeno.desktop;

/**
 * Exposes its {@link zalmeno.desktop.annotation.JSFunction} methods to the page's script. The
 * instance is kept by its view. The Swing stand-in runs no page script, so nothing calls them.
 */
public class InternalController {

    public InternalController(BaseController controller, View view) {
        view.keep(this);
    }
}
