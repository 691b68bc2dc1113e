package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;

/**
 * Show/hide button of a password input: while shown, the typed text appears under the button. Ids:
 * the button's id for the clickable button, id + "_text" for the shown text.
 */
public class CGRevealPasswordButton {

    private static final String SHOW = "Mostra";
    private static final String HIDE = "Nascondi";

    private final PasswordInput input;
    private final Paragraph button;
    private final Paragraph text;
    private boolean shown;

    public CGRevealPasswordButton(String id, PasswordInput input, DOMElement parent, View view, String cssClass) {
        this.input = input;
        button = new Paragraph(id, parent, view, () -> SHOW);
        button.addClass(cssClass);
        text = new Paragraph(id + "_text", parent, view);
        text.setVisible(false);
        button.onClick(e -> {
            shown = !shown;
            button.setInnerHTML(shown ? HIDE : SHOW);
            showText();
            text.setVisible(shown);
        });
        input.onChange(e -> showText());
    }

    /**
     * @param inputElementId id of the password input, which must already be in the view
     */
    public CGRevealPasswordButton(String id, String inputElementId, DOMElement parent, View view, String cssClass) {
        this(id, (PasswordInput) view.getElement(inputElementId), parent, view, cssClass);
    }

    private void showText() {
        if (shown) {
            text.setInnerHTML(input.getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
    }
}
