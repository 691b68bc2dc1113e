/*
 * Shows a progress screen while a FallibleTask runs on a background daemon thread. When the task
 * ends, the screen removes itself and starts the success or failure callback on a fresh thread.
 * The title shows the task info, and the current info observable, if present, keeps a second line
 * updated. draw stores the view and creates mainContainer, so it must run before show or hide.
 */
package zalmeno.crypto.gui.enroll.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.utils.FallibleTask;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGProgrammablePanel;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.observable.ObservableListener;

public class LoadingPanel extends CGProgrammablePanel {
    private DivContainer mainContainer;
    private Paragraph titleParagraph;
    private Paragraph taskInfoParagraph;
    private View view;

    public LoadingPanel(CGTraversablePanel panel, FallibleTask task, Runnable onSucceded, Runnable onFailed, BaseController controller) {
        super(panel, task, onSucceded, onFailed, controller);
    }

    @Override
    public void draw(DOMElement element, View view) {
        // Delegates to the id-based overload using the element's id.
        draw(element.getId(), view);
    }

    @Override
    public void draw(String parentId, View view) {
        this.view = view;
        ((CGTraversablePanelController)controller).setContent(this);
        // Fixed 690 by 380 window, centered; show applies the same size again.
        view.setWindowDimension(690, 380);
        view.centerOnScreen();
        view.startBuffering();
        mainContainer = new DivContainer("loadingPanel_mainContainer", parentId, view);
        mainContainer.addClass("enrollContentContainer");

        DivContainer infoContainer = new DivContainer("loadingPanel_infoContainer", mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("loadingPanel_infoContainer");

        titleParagraph = new Paragraph("loadingPanel_title", infoContainer, view, ()->{
            // Returns an empty string when there is no task info, so the paragraph never receives
            // null.
            if(fallibleTask.getTaskInfo() != null) {
                return fallibleTask.getTaskInfo();
            } else {
                return "";
            }
        });
        titleParagraph.addClass("enroll_title");

        DivContainer pBar = new DivContainer("loadingPanel_progressBar", infoContainer, view);
        pBar.addClass("loadingPanel_progressBar");

        // Without an observable for current info there is no second paragraph and no listener.
        if(fallibleTask.getCurrentInfo() != null) {
            taskInfoParagraph = new Paragraph("loadingPanel_taskInfo", infoContainer, view);
            taskInfoParagraph.addClass("loadingPanel_taskInfo");
            fallibleTask.getCurrentInfo().addListener(new ObservableListener() {
                @Override
                protected final void run(Object value) {
                    // Ignores the passed value and rereads the observable's current value.
                    taskInfoParagraph.setInnerHTML(fallibleTask.getCurrentInfo().getValue());
                }
            });
        }

        view.stopBuffering();

        // Run the task in the background and continue with the matching callback
        Thread thread = new Thread(()->{
            // Blocks only this background thread; the boolean result picks the callback.
            boolean exec = fallibleTask.exec();
            // Removed whether the task succeeded or failed, before either callback starts.
            mainContainer.remove();
            if (exec) {
                new Thread(onSuccess).start();
            } else {
                new Thread(onFail).start();
            }
        });
        // Daemon, so a long task does not keep the JVM alive if the application exits.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void sendMessage(Message message) {

    }

    @Override
    public void show() {
        ((CGTraversablePanelController)this.controller).setContent(this);
        view.setWindowDimension(690, 380);
        view.centerOnScreen();
        mainContainer.setVisible(true);
    }

    @Override
    public void hide() {
        // Only hides the container; a running task keeps going.
        mainContainer.setVisible(false);
    }
}
