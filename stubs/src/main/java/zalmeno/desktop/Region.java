// Stand-in for the desktop UI toolkit's window region (drag and view areas; the Swing stand-in draws none).
package zalmeno.desktop;

/**
 * Rectangle of a window, in pixels.
 */
public class Region {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Region(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
