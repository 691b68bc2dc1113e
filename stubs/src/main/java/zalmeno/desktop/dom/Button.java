// Stand-in for the desktop UI toolkit's button element: a Swing JButton.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import javax.swing.JButton;
import java.util.function.Supplier;

/**
 * A button; its label is text or HTML.
 */
public class Button extends DOMElement {

    /**
     * Button without label, set by setInnerHTML.
     */
    public Button(String id, DOMElement parent, View view) {
        super(id, parent, view, new JButton());
        mouse = true;
        ((JButton) comp).addActionListener(e -> fireClick());
        update();
    }

    /**
     * @param label gives the label, read once
     */
    public Button(String id, DOMElement parent, View view, Supplier<String> label) {
        this(id, parent, view);
        setInnerHTML(label.get());
    }

    public void setDisable(boolean disable) {
        disabled = disable;
        update();
    }

    @Override
    void render() {
        JButton button = (JButton) comp;
        button.setText(html.contains("<") ? "<html>" + html + "</html>" : html);
        button.setEnabled(!disabled);
    }
}
