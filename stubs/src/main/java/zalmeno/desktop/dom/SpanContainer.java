// Stand-in for the desktop UI toolkit's <span> element: a Swing panel stacking its children vertically.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/**
 * A span.
 */
public class SpanContainer extends DOMElement {

    public SpanContainer(String id, DOMElement parent, View view) {
        super(id, parent, view);
        update();
    }
}
