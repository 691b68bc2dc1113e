// Stand-in for the desktop UI toolkit's window: a Swing JFrame showing the page's element tree.
package zalmeno.desktop;

import zalmeno.desktop.dom.DOMElement;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One window showing one page. Its elements are registered by id. Every method may be called from
 * any thread: changes go to the Swing event thread, getters answer at once.
 */
public class View {

    private static final List<View> OPEN_VIEWS = new CopyOnWriteArrayList<>();
    private final JFrame frame = new JFrame();
    private final JPanel page = new JPanel();
    private final JScrollPane content;
    private final Map<String, DOMElement> elements = new ConcurrentHashMap<>();
    private final List<Listener<View>> closeListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> resizeListeners = new CopyOnWriteArrayList<>();
    private final List<InternalController> internalControllers = new CopyOnWriteArrayList<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile int width = 800;
    private volatile int height = 600;

    static {
        // plain label text, so that <b> shows
        UIManager.put("swing.boldMetal", Boolean.FALSE);
    }

    /**
     * Made by {@link ViewBuilder} on the event thread; the window is not shown yet.
     */
    View(String title, boolean resizable, byte[] image) {
        OPEN_VIEWS.add(this);
        page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
        page.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel top = new JPanel(new BorderLayout());
        top.add(page, BorderLayout.NORTH);
        content = new JScrollPane(top, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        content.setBorder(null);
        content.getVerticalScrollBar().setUnitIncrement(16);
        content.setPreferredSize(new Dimension(width, height));
        content.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                width = content.getWidth();
                height = content.getHeight();
                resizeListeners.forEach(Runnable::run);
            }
        });
        frame.setContentPane(content);
        frame.setTitle(title);
        frame.setResizable(resizable);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                closed();
            }
        });
        if (image != null) {
            try {
                BufferedImage icon = ImageIO.read(new ByteArrayInputStream(image));
                if (icon != null) {
                    frame.setIconImage(icon);
                }
            } catch (IOException e) {
                // an unreadable icon leaves the default one
            }
        }
    }

    /**
     * Sets the size of the window's inner area.
     */
    public void setWindowDimension(int width, int height) {
        this.width = width;
        this.height = height;
        ui(() -> {
            content.setPreferredSize(new Dimension(width, height));
            frame.pack();
        });
    }

    public void centerOnScreen() {
        ui(() -> frame.setLocationRelativeTo(null));
    }

    /**
     * Starts a batch of changes; the stand-in draws every change as it comes.
     */
    public void startBuffering() {
    }

    /**
     * Ends a batch of changes (also without a start, or twice).
     */
    public void stopBuffering() {
        ui(() -> {
            page.revalidate();
            page.repaint();
        });
    }

    /**
     * Closes the window and then runs the close listeners.
     */
    public void close() {
        ui(() -> {
            frame.dispose();
            closed();
        });
    }

    /**
     * Opens the window; does not wait.
     */
    public void show() {
        setVisible(true);
    }

    public void setVisible(boolean visible) {
        ui(() -> {
            if (visible && !frame.isDisplayable()) {
                frame.pack();
            }
            frame.setVisible(visible);
        });
    }

    public int getInnerCurrentWidth() {
        return width;
    }

    public int getInnerCurrentHeight() {
        return height;
    }

    /**
     * @param listener called with this view after the window is closed
     */
    public void onClose(Listener<View> listener) {
        closeListeners.add(listener);
    }

    /**
     * @param listener run after every change of the window's size
     */
    public void onResize(Runnable listener) {
        resizeListeners.add(listener);
    }

    /**
     * Size of the drag area of an undecorated window; the stand-in keeps the system frame.
     */
    public void setDraggableBarDimension(int width, int height) {
    }

    /**
     * Looks an element up by id (for tests, and for the element wrappers).
     *
     * @return the element, or null
     */
    public DOMElement getElement(String id) {
        return elements.get(id);
    }

    /**
     * @return the views built and not closed yet, oldest first (for tests)
     */
    public static List<View> getOpenViews() {
        return OPEN_VIEWS;
    }

    /**
     * Registers an element under its id, in place of an earlier one (used by the element wrappers).
     */
    public void register(DOMElement element) {
        elements.put(element.getId(), element);
    }

    /**
     * Drops an element from the registry, unless its id now belongs to another (used by the element wrappers).
     */
    public void unregister(DOMElement element) {
        elements.remove(element.getId(), element);
    }

    /**
     * @return the panel holding the page's root containers (used by the element wrappers)
     */
    public JPanel getPage() {
        return page;
    }

    void title(String title) {
        ui(() -> frame.setTitle(title));
    }

    void keep(InternalController controller) {
        internalControllers.add(controller);
    }

    private void closed() {
        if (closed.compareAndSet(false, true)) {
            OPEN_VIEWS.remove(this);
            closeListeners.forEach(listener -> listener.notify(this));
        }
    }

    /**
     * Runs the change on the event thread: at once when already there, else later, in order (used by
     * the toolkit's other classes).
     */
    public static void ui(Runnable change) {
        if (SwingUtilities.isEventDispatchThread()) {
            change.run();
        } else {
            SwingUtilities.invokeLater(change);
        }
    }

    /**
     * Runs the task on the event thread and waits for it (used by the toolkit's other classes).
     */
    public static void onEventThread(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        }
    }
}
