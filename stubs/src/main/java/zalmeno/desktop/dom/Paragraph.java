// Stand-in for the desktop UI toolkit's <p> element: a Swing label showing its text or HTML.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import java.util.function.Supplier;

/**
 * A paragraph showing text or HTML.
 */
public class Paragraph extends DOMElement {

    /**
     * Empty paragraph, filled by setInnerHTML.
     */
    public Paragraph(String id, DOMElement parent, View view) {
        super(id, parent, view);
        update();
    }

    /**
     * @param text gives the text (or HTML), read once
     */
    public Paragraph(String id, DOMElement parent, View view, Supplier<String> text) {
        super(id, parent, view);
        setInnerHTML(text.get());
    }
}
