// Stand-in for the desktop UI toolkit's DOM element wrapper: one Swing component per element,
// registered by id in its view.
package zalmeno.desktop.dom;

import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One element of a view's page. The element keeps its state (classes, visibility, content,
 * listeners) in fields, so it may be made, changed and read from any thread; its Swing component
 * follows the state on the event thread. Panel elements stack their children vertically under a
 * label showing their HTML; anchors with an id in that HTML become clickable {@link Link}s
 * registered under their id. Classes ending in "_hidden" hide the element (unless one ending in
 * "_visible" is also set; "enroll_hidden" always hides), the other classes and styles are ignored.
 */
public class DOMElement {

    private static final Pattern ANCHOR = Pattern.compile("<a\\b([^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ID_ATTR = Pattern.compile("(?:^|\\s)id\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    final String id;
    final View view;
    /**
     * Component drawing the element; null for a wrapper made by id
     */
    final JComponent comp;
    /**
     * Label showing the HTML of a panel element (before its children); null for the others
     */
    private final JLabel label;
    volatile DOMElement parent;
    final List<DOMElement> children = new CopyOnWriteArrayList<>();
    private final Set<String> classes = ConcurrentHashMap.newKeySet();
    private final List<Listener<Event>> clickListeners = new CopyOnWriteArrayList<>();
    /**
     * Content: the HTML (anchor tags taken out), or the text of a leaf
     */
    volatile String html = "";
    volatile boolean disabled;
    /**
     * True once the component takes mouse clicks
     */
    volatile boolean mouse;
    private volatile boolean displayed = true;

    /**
     * Wraps the element with that id, made by HTML given to another element.
     *
     * @param jsReference script expression of the node (not used)
     */
    public DOMElement(String jsReference, View view, String id) {
        this.id = id;
        this.view = view;
        this.comp = null;
        this.label = null;
    }

    /**
     * Panel element: children stacked vertically.
     */
    DOMElement(String id, DOMElement parent, View view) {
        this(id, parent, view, new JPanel(), new JLabel());
        comp.setLayout(new BoxLayout(comp, BoxLayout.Y_AXIS));
        comp.setOpaque(false);
    }

    /**
     * Leaf element drawn by the given component.
     */
    DOMElement(String id, DOMElement parent, View view, JComponent comp) {
        this(id, parent, view, comp, null);
    }

    private DOMElement(String id, DOMElement parent, View view, JComponent comp, JLabel label) {
        this.id = id;
        this.view = view;
        this.comp = comp;
        this.label = label;
        comp.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (label != null) {
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        view.register(this);
        if (parent != null) {
            this.parent = parent;
            parent.children.add(this);
            parent.update();
        }
    }

    public String getId() {
        return id;
    }

    public void addClass(String cssClass) {
        DOMElement node = node();
        node.classes.add(cssClass);
        node.update();
        if (node.parent != null && node.menuBar()) {
            node.parent.update();
        }
    }

    public void removeClass(String cssClass) {
        DOMElement node = node();
        node.classes.remove(cssClass);
        node.update();
    }

    /**
     * Adds a class to the element with that id, if there is one.
     */
    public static void addClass(String id, String cssClass, View view) {
        DOMElement element = view.getElement(id);
        if (element != null) {
            element.addClass(cssClass);
        }
    }

    public void setVisible(boolean visible) {
        DOMElement node = node();
        node.displayed = visible;
        node.update();
    }

    /**
     * @return whether the element itself is shown (by setVisible and its classes)
     */
    public boolean isDisplayed() {
        DOMElement node = node();
        return node.displayed && !node.hiddenByClass();
    }

    /**
     * @return whether the element is disabled, so that clicks do nothing (for tests)
     */
    public boolean isDisabled() {
        return node().disabled;
    }

    /**
     * @return the element's HTML or text, anchor tags taken out (for tests)
     */
    public String getInnerHTML() {
        return node().html;
    }

    /**
     * Replaces the content with the HTML; "" removes the children.
     */
    public void setInnerHTML(String html) {
        node().content(html == null ? "" : html);
    }

    /**
     * Inline style; ignored by the stand-in.
     */
    public void setStyle(String property, String value) {
    }

    public void onClick(Listener<Event> listener) {
        DOMElement node = node();
        node.clickListeners.add(listener);
        if (!node.mouse && node.comp != null) {
            node.takeClicks();
        }
    }

    /**
     * @param type  the event (only CLICK)
     * @param flag  not used
     */
    public void addJavaEventListener(DOMEvent type, Listener<Event> listener, boolean flag) {
        onClick(listener);
    }

    /**
     * Adds a listener to the element with that id, if there is one.
     */
    public static void addJavaEventListener(View view, String id, DOMEvent type, Listener<Event> listener, boolean flag) {
        DOMElement element = view.getElement(id);
        if (element != null) {
            element.addJavaEventListener(type, listener, flag);
        }
    }

    /**
     * Attaches page-script code; the stand-in runs no page script.
     */
    public void addJavascriptEventListener(String domEvent, String jsFunctionSource) {
    }

    public void focus() {
        DOMElement node = node();
        if (node.comp != null) {
            View.ui(() -> {
                node.comp.setFocusable(true);
                node.comp.requestFocusInWindow();
            });
        }
    }

    /**
     * Takes the element and its children out of the page; their ids may be used again.
     */
    public void remove() {
        DOMElement node = node();
        if (node.comp == null) {
            return;
        }
        node.forget();
        DOMElement parent = node.parent;
        if (parent != null) {
            parent.children.remove(node);
            parent.update();
        } else {
            View.ui(() -> {
                Container container = node.comp.getParent();
                if (container != null) {
                    container.remove(node.comp);
                    container.revalidate();
                    container.repaint();
                }
            });
        }
    }

    /**
     * Removes the element with that id, if there is one.
     */
    public static void remove(String id, View view) {
        DOMElement element = view.getElement(id);
        if (element != null) {
            element.remove();
        }
    }

    /**
     * For tests: clicks the element as the mouse does (the nearest element that takes clicks, this
     * one or an ancestor, runs its click listeners on the event thread); returns when they have run.
     */
    public void click() {
        View.onEventThread(clickTarget()::fireClick);
    }

    /**
     * For tests: whether the element that takes a click has a listener yet (a panel drawn on a worker
     * thread adds its listeners after making its elements).
     */
    public boolean hasClickListener() {
        return !clickTarget().clickListeners.isEmpty();
    }

    private DOMElement clickTarget() {
        DOMElement target = node();
        while (!target.mouse && target.parent != null) {
            target = target.parent;
        }
        return target;
    }

    /**
     * Sets the content: drops the children, keeps the HTML with the anchors' text (anchor tags
     * dropped), and adds one {@link Link} per anchor that has an id. Leaf elements keep the text as it is.
     */
    void content(String html) {
        if (label == null) {
            this.html = html;
            update();
            return;
        }
        children.forEach(DOMElement::forget);
        children.clear();
        StringBuilder text = new StringBuilder();
        List<String[]> anchors = new ArrayList<>();
        Matcher anchor = ANCHOR.matcher(html);
        int last = 0;
        while (anchor.find()) {
            text.append(html, last, anchor.start());
            Matcher anchorId = ID_ATTR.matcher(anchor.group(1));
            if (anchorId.find()) {
                anchors.add(new String[] {anchorId.group(1), anchor.group(2)});
            }
            // the anchor's text stays in the sentence; the link below it is the clickable copy
            text.append(anchor.group(2));
            last = anchor.end();
        }
        text.append(html.substring(last));
        this.html = text.toString().trim();
        for (String[] a : anchors) {
            new Link(a[0], this, view).setInnerHTML(a[1]);
        }
        update();
    }

    /**
     * Brings the component in line with the state, on the event thread.
     */
    void update() {
        if (comp != null) {
            View.ui(this::refresh);
        }
    }

    /**
     * Draws the element's own content (event thread); panel elements show their HTML in the label.
     */
    void render() {
        label.setText(htmlText(html));
        label.setForeground(error() ? Color.RED : UIManager.getColor("Label.foreground"));
    }

    /**
     * @return whether an error class is set (drawn in red)
     */
    boolean error() {
        return classes.stream().anyMatch(c -> c.endsWith("-Error") || c.endsWith("-error") || c.endsWith("error_label"));
    }

    /**
     * @return the HTML as label text, wrapped to the window's width when long
     */
    String htmlText(String html) {
        if (html.length() <= 60) {
            return "<html>" + html + "</html>";
        }
        return "<html><body style='width:" + Math.max(200, view.getInnerCurrentWidth() - 40) + "'>" + html + "</body></html>";
    }

    /**
     * Makes the component take mouse clicks, which run the click listeners.
     */
    void takeClicks() {
        mouse = true;
        View.ui(() -> {
            comp.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    fireClick();
                }
            });
            comp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        });
    }

    void fireClick() {
        if (disabled) {
            return;
        }
        Event event = new Event(null);
        for (Listener<Event> listener : clickListeners) {
            listener.notify(event);
        }
    }

    /**
     * Runs the listener with every key pressed (or released) on the component; Enter is "13".
     */
    void onKey(Listener<Event> listener, boolean released) {
        View.ui(() -> comp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (!released) {
                    listener.notify(keyEvent(e));
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (released) {
                    listener.notify(keyEvent(e));
                }
            }
        }));
    }

    private static Event keyEvent(KeyEvent e) {
        return new Event(String.valueOf(e.getKeyCode() == KeyEvent.VK_ENTER ? 13 : e.getKeyCode()));
    }

    /**
     * The element this one stands for: itself, or for a wrapper the element now registered under its id.
     */
    private DOMElement node() {
        if (comp != null) {
            return this;
        }
        DOMElement element = view.getElement(id);
        return element != null ? element : this;
    }

    private boolean hiddenByClass() {
        boolean hidden = false;
        boolean visible = false;
        for (String c : classes) {
            hidden |= c.endsWith("_hidden");
            visible |= c.endsWith("_visible");
        }
        return classes.contains("enroll_hidden") || hidden && !visible;
    }

    private boolean menuBar() {
        return classes.contains("cg-menuBar");
    }

    private void forget() {
        view.unregister(this);
        children.forEach(DOMElement::forget);
    }

    private void refresh() {
        comp.setVisible(displayed && !hiddenByClass());
        render();
        if (label != null) {
            // a menu bar is drawn as a row, above its siblings (as its style places it)
            boolean row = classes.stream().anyMatch(c -> c.startsWith("cg-menuBar"));
            if (row != comp.getLayout() instanceof FlowLayout) {
                comp.setLayout(row ? new FlowLayout(FlowLayout.LEFT, 8, 2) : new BoxLayout(comp, BoxLayout.Y_AXIS));
            }
            List<Component> wanted = new ArrayList<>();
            if (!html.isEmpty()) {
                wanted.add(label);
            }
            children.stream().filter(DOMElement::menuBar).forEach(child -> wanted.add(child.comp));
            children.stream().filter(child -> !child.menuBar()).forEach(child -> wanted.add(child.comp));
            if (!wanted.equals(Arrays.asList(comp.getComponents()))) {
                comp.removeAll();
                wanted.forEach(comp::add);
            }
        }
        comp.revalidate();
        comp.repaint();
    }
}
