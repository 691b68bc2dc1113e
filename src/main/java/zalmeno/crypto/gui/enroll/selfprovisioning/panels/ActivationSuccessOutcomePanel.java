/*
 * Shows the final screen of a successful self-provisioning activation. It displays a success
 * image, two custom messages from the activation data, the holder's common name and the expiry
 * date from a certificate, the card serial, and a close button that shuts the window. draw must
 * run before show, hide or sendMessage, because it builds mainContainer and stores the view and
 * container id those methods use. A settings message hides this screen and draws a SettingsPanel
 * in the same container, with this panel as its predecessor.
 */
package zalmeno.crypto.gui.enroll.selfprovisioning.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CMSCustomMessage;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

public class ActivationSuccessOutcomePanel extends CGTraversablePanel {

  /**
   * Logger for this class
   */
  private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  /**
   * I18N Object for operations with translations text files
   */
  private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

  private DivContainer mainContainer;
  private Button closeButton;

  private final NewActivationData activationData;

  /**
   * Set by draw and reused by show and sendMessage; both stay null until draw has run.
   */
  private View view;
  private String containerId;

  public ActivationSuccessOutcomePanel(CGTraversablePanel predecessor, NewActivationData activationData, BaseController controller) {
    // The predecessor only goes to the superclass; this screen has no back button, and its single
    // button closes the window.
    super(predecessor, controller);
    this.activationData = activationData;
  }

  /**
   * Inserts the panel in the given DOMElement
   */
  @Override
  public void draw(DOMElement container, View view) {
    this.draw(container.getId(), view);
  }

  /**
   * Inserts the panel in html page
   *
   * @param containerId
   *          Id of html DOM element
   * @param view
   *          Browser view object
   */
  @Override
  public void draw(String containerId, View view) {
    this.view = view;
    this.containerId = containerId;
    ((CGTraversablePanelController) controller).setContent(this);
    // Fixed size for this screen; show repeats the same size and centring, so the window matches
    // this screen each time it is shown again.
    view.setWindowDimension(690, 342);
    view.centerOnScreen();
    // Every element below is created between this call and stopBuffering at the end of draw.
    view.startBuffering();

    mainContainer = new DivContainer("activationSuccessOutcomePanel_mainContainer", containerId, view);
    mainContainer.addClass("enrollContentContainer");

    final DivContainer infoContainer = new DivContainer("activationSuccessOutcomePanel_infoContainer", mainContainer, view);
    infoContainer.addClass("enroll_infoContainer");
    infoContainer.addClass("activationSuccessOutcomePanel_infoContainer");

    final DivContainer successContainer = new DivContainer("activationSuccessOutcomePanel_successContainer", infoContainer, view);

    final Image okImage = new Image("outcomePanel_outcomeImage", successContainer, view);
    okImage.setSource(ImageHandler.retrieveBase64Image("success.svg"));

    new Paragraph("activationSuccessOutcomePanel_success_label", successContainer, view, () -> activationData.getCustomMessage(CMSCustomMessage.MSG_ACTIVATION_SUCCESS_01));

    final DivContainer textContainer = new DivContainer("activationSuccessOutcomePanel_textContainer", infoContainer, view);

    // The ds certificate is used when present, otherwise the cns one. If both are null, the
    // subject and expiry labels get an empty argument. The choice is made once per draw and
    // captured by both label suppliers.
    Certificate certificate = activationData.getDsCertificate() != null ? activationData.getDsCertificate() : activationData.getCnsCertificate();

    // If reading the common name throws a CapiException, it is logged and the text falls back to
    // the same empty-argument form used when there is no certificate.
    new Paragraph("activationSuccessOutcomePanel_subject_label", textContainer, view, () -> {
      if (certificate != null) {
        try {
          return i18n.get("enroll__issued_by__label", certificate.getSubjectCommonName());
        } catch (CapiException e) {
          logger.error(e.getMessage(), e);
        }
      }
      return i18n.get("enroll__issued_by__label", "");
    });

    new Paragraph("activationSuccessOutcomePanel_cardSerial_label", textContainer, view, () -> activationData.getCard().getSerial());

    new Paragraph("activationSuccessOutcomePanel_expiration_label", textContainer, view, () -> {
      if (certificate != null) {
        try {
          // Pattern dd/MM/yyyy gives a two-digit day and month, then a four-digit year.
          return i18n.get("enroll__expiring__label", certificate.getValidityNotAfter("dd/MM/yyyy"));
        } catch (CapiException e) {
          logger.error(e.getMessage(), e);
        }
      }
      return i18n.get("enroll__expiring__label", "");
    });

    new Paragraph("activationSuccessOutcomePanel_disclaimer_label", textContainer, view, () -> activationData.getCustomMessage(CMSCustomMessage.MSG_ACTIVATION_SUCCESS_02));

    closeButton = new Button("activationSuccessOutcomePanel_close_button", mainContainer, view, () -> i18n.get("enroll__close__button"));
    closeButton.addClass("cg-button-secondary");
    closeButton.addClass("activationSuccessOutcomePanel_close_button");
    // Closing the view ends the whole window rather than moving to another panel.
    closeButton.onClick((e) -> view.close());

    view.stopBuffering();
  }

  /**
   * Show panel if hide.
   */
  @Override
  public void show() {
    ((CGTraversablePanelController) controller).setContent(this);
    view.setWindowDimension(690, 342);
    view.centerOnScreen();
    mainContainer.setVisible(true);
  }

  /**
   * Hide panel if show.
   */
  @Override
  public void hide() {
    mainContainer.setVisible(false);
  }

  @Override
  public void sendMessage(Message message) {
    // Only the settings message type is handled; any other message is ignored.
    if (EnrollMessageType.showSettings.equals(message.getType())) {
      hide();
      final SettingsPanel settingsPanel = new SettingsPanel(this, controller);
      settingsPanel.draw(containerId, view);
    }
  }

}
