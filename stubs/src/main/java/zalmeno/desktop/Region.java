// Stand-in for the desktop UI toolkit's window region (drag and view areas; the Swing stand-in draws none).
package zalmeno.desktop;

/**
 * Rectangle of a window, in pixels.
 */
public class Region {

    public Region(int x, int y, int width, int height) {
    }
}
