package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list: a button showing the selected option that opens and closes the list of option
 * buttons. Ids: the combo's id for the whole, id + "_selected" for the button, id + "_options" for
 * the list; each option keeps the id it is given.
 *
 * @param <T> type of the option values
 */
public class CGComboBox<T> {

    private final View view;
    private final DivContainer container;
    private final Button selectedButton;
    private final DivContainer optionsContainer;
    private final List<T> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<Button> options = new ArrayList<>();
    private final List<Runnable> changeListeners = new ArrayList<>();
    private String optionClassName;
    private T selected;

    /**
     * @param boundaryContainerId id of the container the drop-down must stay within (not needed here)
     */
    public CGComboBox(String id, DOMElement parent, View view, String boundaryContainerId) {
        this(id, parent, view, boundaryContainerId, null);
    }

    /**
     * @param boundaryContainerId id of the container the drop-down must stay within (not needed here)
     * @param dropDownCssClass    class of the option list
     */
    public CGComboBox(String id, DOMElement parent, View view, String boundaryContainerId, String dropDownCssClass) {
        this.view = view;
        container = new DivContainer(id, parent, view);
        container.addClass("cg-combobox");
        selectedButton = new Button(id + "_selected", container, view);
        selectedButton.addClass("cg-combobox-selected");
        optionsContainer = new DivContainer(id + "_options", container, view);
        selectedButton.onClick(e -> optionsContainer.setVisible(!optionsContainer.isDisplayed()));
        optionsContainer.addClass("cg-combobox-options");
        if (dropDownCssClass != null) {
            optionsContainer.addClass(dropDownCssClass);
        }
        optionsContainer.setVisible(false);
    }

    public void addOption(T value, String label, String optionId) {
        addOption(value, label, optionId, null);
    }

    public void addOption(T value, String label, String optionId, String optionCssClass) {
        Button option = new Button(optionId, optionsContainer, view);
        option.setInnerHTML(label);
        option.addClass("cg-combobox-option");
        if (optionClassName != null) {
            option.addClass(optionClassName);
        }
        if (optionCssClass != null) {
            option.addClass(optionCssClass);
        }
        option.onClick(e -> {
            optionsContainer.setVisible(false);
            select(value);
            changeListeners.forEach(Runnable::run);
        });
        values.add(value);
        labels.add(label);
        options.add(option);
    }

    /**
     * Selects the option with that value, without calling the change listeners.
     */
    public void setSelected(T value) {
        if (values.contains(value)) {
            select(value);
        }
    }

    /**
     * Selects the first option, without calling the change listeners.
     */
    public void selectFirst() {
        if (!values.isEmpty()) {
            select(values.get(0));
        }
    }

    /**
     * @return the selected value, or null when none is selected
     */
    public T getSelectedValue() {
        return selected;
    }

    public void setDisabled(boolean disabled) {
        selectedButton.setDisable(disabled);
        if (disabled) {
            optionsContainer.setVisible(false);
        }
    }

    /**
     * @param listener run when the user picks an option
     */
    public void onChange(Runnable listener) {
        changeListeners.add(listener);
    }

    public void addComboBoxClass(String cssClass) {
        container.addClass(cssClass);
    }

    /**
     * @param cssClass class of every option, also those added later
     */
    public void setOptionClassName(String cssClass) {
        optionClassName = cssClass;
        options.forEach(option -> option.addClass(cssClass));
    }

    public void removeAllOptions() {
        options.forEach(Button::remove);
        options.clear();
        values.clear();
        labels.clear();
        selected = null;
        selectedButton.setInnerHTML("");
    }

    /**
     * Removes the combo from the page.
     */
    public void remove() {
        container.remove();
    }

    private void select(T value) {
        selected = value;
        selectedButton.setInnerHTML(labels.get(values.indexOf(value)));
    }
}
