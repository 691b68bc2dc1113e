package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkbox with an HTML label; starts unchecked. Ids: the checkbox's id for the whole, id + "_box"
 * for the clickable box, id + "_label" for the label.
 */
public class CGCheckBox {

    private static final String UNCHECKED = "\u2610";
    private static final String CHECKED = "\u2611";

    private final DivContainer container;
    private final Paragraph box;
    private final DivContainer label;
    private final List<Runnable> changeListeners = new ArrayList<>();
    private boolean checked;

    public CGCheckBox(String id, DOMElement parent, View view, String labelHtml) {
        container = new DivContainer(id, parent, view);
        container.addClass("cg-checkbox");
        box = new Paragraph(id + "_box", container, view, () -> UNCHECKED);
        box.addClass("cg-checkbox-box");
        box.onClick(e -> {
            checked = !checked;
            box.setInnerHTML(checked ? CHECKED : UNCHECKED);
            changeListeners.forEach(Runnable::run);
        });
        label = new DivContainer(id + "_label", container, view);
        label.addClass("cg-checkbox-label");
        label.setInnerHTML(labelHtml);
    }

    public void addClass(String cssClass) {
        container.addClass(cssClass);
    }

    public void addCbLabelClass(String cssClass) {
        label.addClass(cssClass);
    }

    /**
     * @return the element holding the label
     */
    public DivContainer getCbInnerDiv() {
        return label;
    }

    /**
     * @param listener run when the user ticks or unticks the box
     */
    public void onChange(Runnable listener) {
        changeListeners.add(listener);
    }

    public boolean isChecked() {
        return checked;
    }
}
