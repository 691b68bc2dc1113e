/*
 * Builds the enrollment window's chrome under the element with id parentId: a menu bar with a
 * settings icon and a guide icon, a hidden drop-down menu with an optional guide entry and an info
 * entry, and then the held panel. The constructors differ only in whether Renew and
 * SelfProvisioning are initialized from the client network configuration: the four-argument one
 * never does, the filtered one always does, and the guideHidden one does only when the guide is
 * shown. menuBar is assigned only in documentOnLoad, so setTitle must not be called before it. On
 * exit, closeHandler runs first, then the inherited onClose tasks, then the view closes.
 */
package zalmeno.crypto.gui.enroll;

import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.functionality.SelfProvisioning;
import zalmeno.crypto.gui.enroll.panels.InfoPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessage;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.core.Version;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ArubaEnrollController extends CGTraversablePanelController {

    /**
     * Shared by all instances; labels pass it inside a supplier, so Paragraph itself calls
     * translator.get for the text.
     */
    private static final I18N translator = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

    /**
     * Id of the DOM element that the guide menu, info panel, menu bar and panel are all attached
     * to.
     */
    private final String parentId;
    private CGTraversablePanel panel;
    private String title;
    private CGMenuBar menuBar;

    /**
     * Null until setVersion or setBuild is called, or until the info entry is first clicked; after
     * that the fetched value is reused.
     */
    private String version;
    private String build;

    /**
     * Single handler that setOnClose replaces; it is kept apart from the inherited onClose list
     * and runs before it.
     */
    private Runnable closeHandler;

    /**
     * When true, the guide entry is not built and the sixth constructor skips network
     * initialization.
     */
    private boolean guideHidden = false;

    /**
     * Does no Renew or SelfProvisioning initialization; the base constructor supplies an empty
     * filter list and a null parent controller.
     */
    public ArubaEnrollController(String parentId, CGTraversablePanel panel, String title, String page) {
        super(page, null);
        this.parentId = parentId;
        this.panel = panel;
        this.title = title;
    }

    public ArubaEnrollController(String parentId, CGTraversablePanel panel, String title, String page, List<String> filters) {
        super(page, filters, null);
        this.parentId = parentId;
        this.panel = panel;
        this.title = title;

        // A failure is only logged, and construction continues, so the controller exists even when
        // initialization threw.
        try {
            Renew.initialize(ClientProperties.getInstance().getNetworkConfig(), EnrollConstants.CMS_USER, EnrollConstants.CMS_PASSWORD);
            SelfProvisioning.initialize(ClientProperties.getInstance().getNetworkConfig(), EnrollConstants.CMS_USER, EnrollConstants.CMS_PASSWORD);
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public ArubaEnrollController(String parentId, CGTraversablePanel panel, String title, String page, List<String> filters, boolean guideHidden) {
        super(page, filters, null);
        this.parentId = parentId;
        this.panel = panel;
        this.title = title;
        this.guideHidden = guideHidden;

        if(!guideHidden) {
            try {
                Renew.initialize(ClientProperties.getInstance().getNetworkConfig(), EnrollConstants.CMS_USER, EnrollConstants.CMS_PASSWORD);
                SelfProvisioning.initialize(ClientProperties.getInstance().getNetworkConfig(), EnrollConstants.CMS_USER, EnrollConstants.CMS_PASSWORD);
            } catch (IOException | KeyStoreException | NoSuchAlgorithmException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Stores into this controller's own panel field, not the inherited content field, so
     * documentOnLoad and the click handlers use it; a panel set after documentOnLoad is not drawn
     * by this call.
     */
    @Override
    public void setContent(CGTraversablePanel panel) {
        this.panel = panel;
    }

    @Override
    protected void documentOnLoad() {

        // Starts hidden; only the guide icon toggles it, and each entry hides it again when
        // clicked.
        DivContainer guideMenu = new DivContainer("enroll_guideMenuContainer", parentId, view);
        guideMenu.addClass("enroll_guideMenuContainer");
        guideMenu.setVisible(false);

        // open stays null when the guide is hidden; dummy and openLabel are reused below for the
        // info entry.
        DivContainer open = null;
        DivContainer dummy;
        Paragraph openLabel;

        if (!guideHidden) {
            open = new DivContainer("enroll_guideMenuContainer_openGuide", guideMenu, view);
            open.addClass("enroll_guideMenuContainer_entry");
            open.onClick(e -> {
                guideMenu.setVisible(false);
                GUIUtils.openUrl(EnrollConstants.GUIDE_URL);
            });

            dummy = new DivContainer("enroll_guideMenuContainer_openGuide_dummy", open, view);
            dummy.addClass("dummy");

            openLabel = new Paragraph("enroll_guideMenuContainer_openGuide_label", open, view, () -> translator.get("enroll__open_guide"));
            openLabel.addClass("enroll_guideMenuContainer_openGuide_label");
        }

        DivContainer info = new DivContainer("enroll_guideMenuContainer_openInfo", guideMenu, view);
        info.addClass("enroll_guideMenuContainer_entry");
        info.onClick(e -> {
            guideMenu.setVisible(false);

            // The main panel, if any, stays hidden until the info panel is closed.
            if (panel != null)
                panel.hide();

            // Version is queried only for fields still null; for example, after setVersion("2.0")
            // only the build is fetched.
            if (version == null)
                version = Version.getVersion();
            if (build == null)
                build = Version.getBuild();
            // Each click builds a new InfoPanel; its close handler removes it and shows the main
            // panel again.
            InfoPanel infoPanel = new InfoPanel(parentId, version, build, view);
            infoPanel.onClose(() -> {
                infoPanel.remove();
                if (panel != null)
                    panel.show();
            });
        });

        dummy = new DivContainer("enroll_guideMenuContainer_openInfo_dummy", info, view);
        dummy.addClass("dummy");

        openLabel = new Paragraph("enroll_guideMenuContainer_openInfo_label", info, view, () -> translator.get("enroll__open_info"));
        openLabel.addClass("enroll_guideMenuContainer_openGuide_label");

        // li aggiungo al menu
        List<CGMenuBar.AppIcon> appIcons = new ArrayList<>();
        // Sends a showSettings message to the panel; with no panel the click does nothing.
        CGMenuBar.AppIcon optIcon = new CGMenuBar.AppIcon(ImageHandler.retrieveBase64Image("settings.svg"), "enroll_optIcon", e -> {
            if (panel != null)
                panel.sendMessage(new EnrollMessage(EnrollMessageType.showSettings));
        });
        // Flips visibility based on what isDisplayed reports, so the icon both opens and closes
        // the drop-down.
        CGMenuBar.AppIcon guideIcon = new CGMenuBar.AppIcon(ImageHandler.retrieveBase64Image("enroll_guide.svg"), "enroll_guideIcon", e -> guideMenu.setVisible(!guideMenu.isDisplayed()));
        appIcons.add(optIcon);
        appIcons.add(guideIcon);

        // menuBar is only assigned here, which is why setTitle needs documentOnLoad to have run
        // first.
        this.menuBar = CGMenuBar
                .getFullMenuBarBuilder()
                .setAppIcon(appIcons)
                .setAppTitle(title)
                .setIsMaximizable(false)
                .setIsMinimizable(true)
                .setParent(parentId)
                .setView(view)
                .setOnExitClick(e -> {
                    // closeHandler, then every registered onClose task, runs before the view closes.
                    if (closeHandler != null) {
                        closeHandler.run();
                    }
                    onClose.forEach(Runnable::run);
                    view.close();
                })
                .build();

        // The panel is drawn last, after the menu bar, directly under parentId.
        if (panel != null) {
            panel.draw(parentId, view);
        }

    }

    /**
     * Updates the menu bar too, so it throws NullPointerException if called before documentOnLoad.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
        menuBar.setTitle(title);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    /**
     * Replaces any earlier handler instead of adding to the inherited onClose list.
     */
    public void setOnClose(Runnable onClose) {
        this.closeHandler = onClose;
    }
}
