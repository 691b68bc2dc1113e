/*
 * Controller variant that always initializes Renew and SelfProvisioning when constructed. On load
 * it builds, inside view buffering, a menu bar with no app icons and no minimize or maximize
 * button, plus nested windowArea and internalArea containers. The panel is drawn into internalArea
 * once buffering stops. Exit closes the menu bar and runs the onClose tasks but does not close the
 * view. remove drops the element with id parentId from the view.
 */
package zalmeno.crypto.gui.enroll.arubasign;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.functionality.SelfProvisioning;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ArubaEnrollControllerAS extends CGTraversablePanelController {

    private final String parentId;
    private CGTraversablePanel panel;
    private String title;
    private CGMenuBar menuBar;

    public ArubaEnrollControllerAS(String parentId, CGTraversablePanel panel, String title, String page) {
        super(page, null);
        this.parentId = parentId;
        this.panel = panel;
        this.title = title;

        // Failure is only logged; the controller is still built.
        try {
            Renew.initialize(ClientProperties.getInstance().getNetworkConfig(), EnrollConstants.CMS_USER, EnrollConstants.CMS_PASSWORD);
            SelfProvisioning.initialize(ClientProperties.getInstance().getNetworkConfig(), EnrollConstants.CMS_USER, EnrollConstants.CMS_PASSWORD);
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void setContent(CGTraversablePanel panel) {
        this.panel = panel;
    }

    @Override
    protected void documentOnLoad() {
        // Buffering brackets the menu bar and containers; panel.draw runs after stopBuffering,
        // outside the buffered block.
        view.startBuffering();

        this.menuBar = CGMenuBar
                .getFullMenuBarBuilder()
                .setAppTitle(title)
                .setIsMaximizable(false)
                .setIsMinimizable(false)
                .setAppIcon(new ArrayList<>())
                .setParent(parentId)
                .setView(view)
                .setOnExitClick(e -> {
                    // Unlike the other controller, no view.close here; closing is left to the
                    // registered onClose tasks.
                    menuBar.close();
                    for (Runnable task : this.onClose)
                        task.run();
                }).build();

        DivContainer windowArea = new DivContainer("enroll_windowArea", parentId, view);
        windowArea.addClass("enroll_windowArea");

        DivContainer internalArea = new DivContainer("enroll_internalArea", windowArea, view);
        internalArea.addClass("enroll_internalArea");

        view.stopBuffering();

        if (panel != null) {
            // Drawn into internalArea, not directly under parentId.
            panel.draw(internalArea, view);
        }

    }

    /**
     * Requires documentOnLoad first, since menuBar is assigned only there.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
        menuBar.setTitle(title);
    }

    /**
     * Removes the element with id parentId from the view.
     */
    public void remove() {
        DOMElement.remove(parentId, view);
    }
}
