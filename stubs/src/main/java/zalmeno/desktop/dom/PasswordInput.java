// Stand-in for the desktop UI toolkit's password input element: a Swing password field.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import javax.swing.JPasswordField;

/**
 * A text input that hides what is typed.
 */
public class PasswordInput extends TextInput {

    public PasswordInput(String id, DOMElement parent, View view) {
        super(id, parent, view, new JPasswordField());
    }
}
