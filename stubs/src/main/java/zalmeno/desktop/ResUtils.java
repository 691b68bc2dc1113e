// Stand-in for the desktop UI toolkit's page resource helpers: the Swing stand-in has no CSS.
package zalmeno.desktop;

import java.util.Map;

/**
 * Page-wide resources.
 */
public final class ResUtils {

    private ResUtils() {
    }

    /**
     * Sets CSS custom properties of every page. The Swing stand-in draws no CSS, so they are not used.
     */
    public static void setCssVariables(Map<?, ?> variables) {
    }
}
