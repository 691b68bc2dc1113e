package zalmeno.crypto.gui;

import org.junit.jupiter.api.Test;
import zalmeno.crypto.gui.enroll.ArubaEnrollController;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.swt.SWTView;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start: the window with its menu bar and the card list; the guide menu and the info panel; exit.
 * A window whose controller has no content yet still opens the info panel.
 */
class StartTest {

    @Test
    void windowOpensWithCardListAndInfoGoesBackToIt() throws Exception {
        Wizard w = Wizard.prepare();
        for (File card : new File(w.work, "cards").listFiles()) {
            assertTrue(card.delete());
        }
        w.open();

        // menu bar and the card list, which says no card was found
        w.waitForText("enrollMainContainer_menuBar_title", "Security");
        w.element("enroll_optIcon");
        w.waitForText("cardManagementPanel_title", "Gestione smart card");
        w.waitForText("cardManagementPanel_DeviceNotFoundLabel", "Nessuna smart card trovata");
        DOMElement list = w.element("cardManagementPanel_mainContainer");

        // the guide icon shows and hides its menu
        DOMElement menu = w.view().getElement("enroll_guideMenuContainer");
        assertFalse(menu.isDisplayed());
        w.click("enroll_guideIcon");
        w.element("enroll_guideMenuContainer_openGuide");
        w.click("enroll_guideIcon");
        w.waitUntil(() -> !menu.isDisplayed());

        // Info shows Java and OS in place of the list; back and the panel's X return to the list
        for (String close : new String[] {"enroll_infoPanel_backButton", "enroll_infoPanel_menuBar_exit"}) {
            w.click("enroll_guideIcon");
            w.click("enroll_guideMenuContainer_openInfo");
            w.waitForText("enroll_infoPanel_infoJavaVersionValue", System.getProperty("java.version"));
            w.waitForText("enroll_infoPanel_infoOSValue", System.getProperty("os.name"));
            assertFalse(w.element("enroll_infoPanel_infoVersionValue").getInnerHTML().isEmpty());
            assertFalse(list.isDisplayed() || menu.isDisplayed());
            w.click(close);
            w.waitUntil(list::isDisplayed);
            assertNull(w.view().getElement("enroll_infoPanel_mainContainer"));
        }

        // exit closes the window
        w.click("enrollMainContainer_menuBar_exit");
        w.waitUntil(() -> View.getOpenViews().isEmpty());
    }

    @Test
    void infoOpensInAWindowWithoutContent() throws Exception {
        Wizard w = Wizard.prepare();
        View[] view = new View[1];
        SWTView.startUIThread(() -> {
            view[0] = new ViewBuilder(new ArubaEnrollController("enrollMainContainer", null, "Security",
                    "/zalmeno/crypto/gui/enroll/panels/Enroll.html")).build();
            view[0].show();
        });
        try {
            w.click("enroll_optIcon");
            w.click("enroll_guideIcon");
            w.click("enroll_guideMenuContainer_openInfo");
            w.waitForText("enroll_infoPanel_infoJavaVersionValue", System.getProperty("java.version"));
            w.click("enroll_infoPanel_backButton");
            w.waitUntil(() -> w.view().getElement("enroll_infoPanel_mainContainer") == null);
        } finally {
            view[0].close();
        }
        w.waitUntil(() -> View.getOpenViews().isEmpty());
    }
}
