// Stand-in for the desktop UI toolkit's text input element: a Swing text field.
package zalmeno.desktop.dom;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.Color;

/**
 * A one-line text input. Its text is kept in the element, so it can be read from any thread.
 */
public class TextInput extends DOMElement {

    private volatile String text = "";
    /**
     * True while the field is being set from the element (event thread only)
     */
    private boolean rendering;

    public TextInput(String id, DOMElement parent, View view) {
        this(id, parent, view, new JTextField());
    }

    TextInput(String id, DOMElement parent, View view, JTextField field) {
        super(id, parent, view, field);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                typed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                typed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                typed();
            }
        });
        update();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        update();
    }

    public void setDisable(boolean disable) {
        disabled = disable;
        update();
    }

    /**
     * @param listener run with every key released in the field; Enter is "13"
     */
    public void onChange(Listener<Event> listener) {
        onKey(listener, true);
    }

    @Override
    void render() {
        JTextField field = (JTextField) comp;
        if (!field.getText().equals(text)) {
            rendering = true;
            field.setText(text);
            rendering = false;
        }
        field.setEnabled(!disabled);
        field.setColumns(24);
        field.setMaximumSize(field.getPreferredSize());
        field.setBorder(error() ? BorderFactory.createLineBorder(Color.RED, 2) : UIManager.getBorder("TextField.border"));
    }

    private void typed() {
        if (!rendering) {
            text = ((JTextField) comp).getText();
        }
    }
}
