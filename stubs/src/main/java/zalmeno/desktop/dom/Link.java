// Stand-in for the desktop UI toolkit's <a> element: a clickable Swing label.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import javax.swing.JLabel;
import java.awt.Color;

/**
 * A link: underlined text that takes clicks. Anchors with an id in HTML given to an element are
 * made into links too.
 */
public class Link extends DOMElement {

    public Link(String id, DOMElement parent, View view) {
        super(id, parent, view, new JLabel());
        takeClicks();
        update();
    }

    @Override
    void render() {
        ((JLabel) comp).setText("<html><u>" + html + "</u></html>");
        comp.setForeground(Color.BLUE);
    }
}
