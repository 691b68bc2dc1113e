/*
 * Shows a warning screen before renewal, with a title, a text, a link that opens a fixed help
 * page, and two buttons. The renew button removes this panel and draws a PINCodeEntryPanel in the
 * same place, while the close button closes the whole view. draw stores the element id and view,
 * and show, sendMessage and the renew handler all reuse them, so draw must run before any of
 * those. A showSettings message hides this panel and draws a SettingsPanel on top that can come
 * back to it.
 */
package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Link;
import zalmeno.desktop.dom.Paragraph;

public class CypherDisclaimerPanel extends CGTraversablePanel {

    /**
     * One bundle shared by every instance. Paragraphs and buttons receive a supplier for their
     * text, but the link text is fetched only once, in draw.
     */
    private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

    private DivContainer mainContainer;

    private Button closeButton;
    private Button renewButton;

    /**
     * Both stay null until draw runs and are read later by show, sendMessage and the renew
     * handler.
     */
    private String elementId;
    private View view;

    /**
     * Built once in the constructor, so it captures the constructor's predecessor, data and
     * controller and not values from draw. The PIN panel receives this panel's own predecessor
     * rather than this panel.
     */
    private final Listener renewListener;

    /**
     * The flag belongs to each instance, but the lock is static and shared by all instances of
     * this class. The first test skips the lock while work is running. The test inside the lock
     * stops two presses that both passed the first test. The finally block clears the flag even if
     * drawing the next panel throws.
     */
    private boolean inProgress = false;
    private final static Object lock = new Object();

    public CypherDisclaimerPanel(final CGTraversablePanel predecessor, final RenewData data, final BaseController controller) {
        super(predecessor, controller);

        this.renewListener = event -> {
            if (!this.inProgress) {
                synchronized (lock) {
                    if (!this.inProgress) {
                        try {
                            this.inProgress = true;
                            // Removed before the PIN panel is drawn into the same element id, so
                            // the new panel takes its place instead of being stacked below it.
                            this.mainContainer.remove();

                            final var panel = new PINCodeEntryPanel(predecessor, data, controller);
                            panel.draw(this.elementId, this.view);
                        } finally {
                            this.inProgress = false;
                        }
                    }
                }
            }
        };
    }

    @Override
    public void draw(final DOMElement element, final View view) {
        // Reduces an element to its id, so both overloads end in the same drawing path.
        this.draw(element.getId(), view);
    }

    @Override
    public void draw(final String elementId, final View view) {
        this.elementId = elementId;
        this.view = view;

        ((CGTraversablePanelController) this.controller).setContent(this);
        // 690 by 374 must match the size in show(), which applies it again when this panel comes
        // back.
        view.setWindowDimension(690, 374);
        view.centerOnScreen();

        // Everything from here to stopBuffering is created while the view buffers.
        view.startBuffering();
        this.mainContainer = new DivContainer("cypherDisclaimerPanel_mainContainer", elementId, view);
        this.mainContainer.addClass("enrollContentContainer");

        final DivContainer infoContainer;
        infoContainer = new DivContainer("cypherDisclaimerPanel_infoContainer", this.mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("cypherDisclaimerPanel_infoContainer");

        final Image warningImage;
        warningImage = new Image("cypherDisclaimerPanel_warningImage", infoContainer, view);
        warningImage.addClass("cypherDisclaimerPanel_warningImage");
        warningImage.setSource(ImageHandler.retrieveBase64Image("warning.svg"));

        final DivContainer disclaimerContainer;
        disclaimerContainer = new DivContainer("cypherDisclaimerPanel_disclaimerContainer", infoContainer, view);
        disclaimerContainer.addClass("cypherDisclaimerPanel_disclaimerContainer");

        final Paragraph titleParagraph;
        titleParagraph = new Paragraph("cypherDisclaimerPanel_title", disclaimerContainer, view, () -> i18n.get("enroll__cypher_disclaimer__title"));
        titleParagraph.addClass("cypherDisclaimerPanel_disclaimerTitle");

        final Paragraph textParagraph;
        textParagraph = new Paragraph("cypherDisclaimerPanel_disclaimerLabel", disclaimerContainer, view, () -> i18n.get("enroll__cypher_disclaimer__label"));

        final Link disclaimerLink;
        disclaimerLink = new Link("cypherDisclaimerPanel_disclaimerLabel_link", disclaimerContainer, view);
        disclaimerLink.addClass("cypherDisclaimerPanel_link");
        disclaimerLink.setInnerHTML(i18n.get("enroll__cypher_disclaimer__label_link"));

        // Only opens a fixed address through GUIUtils.openUrl; it does not change panel state or
        // the in-progress flag.
        disclaimerLink.onClick(event -> {
            GUIUtils.openUrl("https://guide.example/soluzioni-firma-digitale/firma-digitale/faq-firma-digitale/faq-firma-digitale.aspx#a_1610446599005");
        });

        this.renewButton = new Button("cypherDisclaimerPanel_renew_button", this.mainContainer, view, () -> i18n.get("enroll__renew__button"));
        this.renewButton.addClass("cg-button");
        this.renewButton.addClass("panel_navigation_button");
        this.renewButton.addClass("cypherDisclaimerPanel_renew_button");

        // Uses the listener built in the constructor, so redrawing reuses the same handler and the
        // same in-progress flag.
        this.renewButton.onClick(this.renewListener);

        this.closeButton = new Button("cypherDisclaimerPanel_close_button", this.mainContainer, view, () -> i18n.get("enroll__close__button"));

        this.closeButton.addClass("cg-button-secondary");
        this.closeButton.addClass("panel_navigation_button");
        this.closeButton.addClass("cypherDisclaimerPanel_close_button");

        // Closes the whole view instead of going back to the predecessor.
        this.closeButton.onClick(event -> view.close());

        view.stopBuffering();
    }

    /**
     * Registers again and applies the window size again, because another panel may have changed
     * both while this one was hidden.
     */
    @Override
    public void show() {
        ((CGTraversablePanelController) this.controller).setContent(this);
        this.view.setWindowDimension(690, 374);
        this.view.centerOnScreen();

        this.mainContainer.setVisible(true);
    }

    @Override
    public void hide() {
        this.mainContainer.setVisible(false);
    }

    /**
     * Only showSettings is handled and other message types are ignored. This panel is hidden, not
     * removed, and passed as the predecessor, so the settings panel can show it again.
     */
    @Override
    public void sendMessage(final Message message) {
        if (EnrollMessageType.showSettings.equals(message.getType())) {
            this.hide();

            final SettingsPanel panel = new SettingsPanel(this, this.controller);
            panel.draw(this.elementId, this.view);
        }
    }
}
