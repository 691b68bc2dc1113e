package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.Paragraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Radio button: checking one unchecks the others of the same group name in the same view. The
 * whole radio (mark and label) is one clickable element with the radio's id.
 */
public class CGRadioButton {

    private static final String UNCHECKED = "\u25CB ";
    private static final String CHECKED = "\u25CF ";

    /** The radios of each group, per view. */
    private static final Map<View, Map<String, List<CGRadioButton>>> GROUPS = new HashMap<>();

    private final String id;
    private final String label;
    private final List<CGRadioButton> group;
    private final Paragraph radio;
    private final List<Runnable> changeListeners = new ArrayList<>();
    private boolean checked;

    public CGRadioButton(String id, DOMElement parent, View view, String label, String groupName) {
        this.id = id;
        this.label = label;
        radio = new Paragraph(id, parent, view, () -> UNCHECKED + label);
        radio.addClass("cg-radioButton");
        radio.onClick(e -> {
            if (!checked) {
                check(true);
            }
        });
        synchronized (GROUPS) {
            group = GROUPS.computeIfAbsent(view, v -> new HashMap<>()).computeIfAbsent(groupName, g -> new ArrayList<>());
            // a radio drawn again under the same id replaces the old one
            group.removeIf(other -> other.id.equals(id));
            group.add(this);
        }
    }

    public void addClass(String cssClass) {
        radio.addClass(cssClass);
    }

    /**
     * @param listener run when the radio gets checked
     */
    public void onChange(Runnable listener) {
        changeListeners.add(listener);
    }

    /**
     * Checks this radio and unchecks the others of its group.
     *
     * @param notify true to run the change listeners
     */
    public void check(boolean notify) {
        List<CGRadioButton> others;
        synchronized (GROUPS) {
            others = new ArrayList<>(group);
        }
        for (CGRadioButton other : others) {
            if (other != this && other.checked) {
                other.setChecked(false);
            }
        }
        setChecked(true);
        if (notify) {
            changeListeners.forEach(Runnable::run);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Removes the radio from the page and from its group.
     */
    public void remove() {
        radio.remove();
        synchronized (GROUPS) {
            group.remove(this);
        }
    }

    private void setChecked(boolean checked) {
        this.checked = checked;
        radio.setInnerHTML((checked ? CHECKED : UNCHECKED) + label);
    }
}
