/*
 * Builds the screen shown after a successful CNS renewal: the holder's name, the card serial and
 * the expiry of the newly issued certificate, all taken from CnsRenewData. It works like the
 * failure panel. draw stores the view and host element, registers with the controller, sizes the
 * window, and builds every element between startBuffering and stopBuffering. show, hide and
 * sendMessage rely on that stored state, so draw must run first.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewData;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

public class RenewSuccessOutcomeCnsPanel extends CGTraversablePanel {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

	private DivContainer mainContainer;
	private Button closeButton;

	/**
	 * Filled in by the renewal steps. The text suppliers read the personal data, the card and the
	 * new certificate from it and expect them to be non-null when they run.
	 */
	private final CnsRenewData renewData;

	private View view;
	private String elementId;

	public RenewSuccessOutcomeCnsPanel(CGTraversablePanel parent, CnsRenewData renewData, BaseController controller) {
		super(parent, controller);
		this.renewData = renewData;
	}

	@Override
	public void draw(DOMElement domElement, View view) {
		this.draw(domElement.getId(), view);
	}

	@Override
	public void draw(String elementId, View view) {
		this.view = view;
		this.elementId = elementId;
		((CGTraversablePanelController) controller).setContent(this);

		// window creation
		view.setWindowDimension(690, 430);
		view.centerOnScreen();
		view.startBuffering();

		// MainContainer
		mainContainer = new DivContainer("renewSuccessOutcomePanel_mainContainer", elementId, view);
		mainContainer.addClass("enrollContentContainer");

		DivContainer infoContainer = new DivContainer("renewSuccessOutcomePanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("renewSuccessOutcomePanel_infoContainer");

		DivContainer renewSuccessContainer = new DivContainer("renewSuccessOutcomePanel_renewSuccessContainer",
				infoContainer, view);
		Image successIcon = new Image("outcomePanel_outcomeImage", renewSuccessContainer, view);
		successIcon.setSource(ImageHandler.retrieveBase64Image("success.svg"));
		Paragraph successTitle = new Paragraph("renewSuccessOutcomePanel_success_label", renewSuccessContainer, view, () -> {
			return i18n.get("enroll__renew_success__title__label");
		});

		DivContainer textSuccessContainer = new DivContainer("renewSuccessOutcomePanel_textSuccessContainer",
				infoContainer, view);
		Paragraph subject_label = new Paragraph("renewSuccessOutcomePanel_subject_label", textSuccessContainer, view,
				() -> {
					String userName = renewData.getpData().getNome() + " " + renewData.getpData().getCognome();
					// Names longer than 30 characters are cut to their first 30 and given an
					// ellipsis, so a 35-character name becomes 33 characters. A name of exactly 30
					// characters is kept whole.
					if (userName.length() > 30) {
						userName = userName.substring(0, 30);
						userName = userName.concat("...");
					}
					return i18n.get("enroll__issued_by__label", userName);
				});
		

		Paragraph cardSerial_label = new Paragraph("renewFailOutcomePanel_cardSerial_label", textSuccessContainer,
				view, () -> {
					return renewData.getCard().getSerial();
				});
		
		
		Paragraph expiration_label = new Paragraph("renewSuccessOutcomePanel_expiration_label", textSuccessContainer,
				view, () -> {
					try {
						// The expiry comes from the newly issued certificate, not the renewed one,
						// and is shown as dd/MM/yyyy. A CapiException is logged and leaves the
						// date empty.
						String expirationString = renewData.getNewCertificate().getValidityNotAfter("dd/MM/yyyy");
						return i18n.get("enroll__expiring__label", expirationString);
					} catch (CapiException e) {
						logger.error(e.getMessage(), e);
						return i18n.get("enroll__expiring__label", "");
					}
				});

		closeButton = new Button("renewSuccessOutcomePanel_close_button", mainContainer, view, () -> {
			return i18n.get("enroll__close__button");
		});
		closeButton.addClass("cg-button-secondary");
		closeButton.addClass("renewSuccessOutcomePanel_close_button");
		// Clicking the button closes the whole view.
		closeButton.onClick((Event event) -> {
			view.close();
		});


		view.stopBuffering();
	}

	@Override
	public void show() {
		((CGTraversablePanelController) controller).setContent(this);
		// Reapplies this panel's 690x430 size whenever it is shown again; the failure panel uses
		// 458 for the height.
		view.setWindowDimension(690, 430);
		view.centerOnScreen();
		mainContainer.setVisible(true);

	}

	@Override
	public void hide() {
		mainContainer.setVisible(false);

	}

	@Override
	public void sendMessage(Message message) {
		// Only showSettings is handled. The panel hides itself and draws a SettingsPanel, with
		// itself as parent, into the stored element id and view.
		if (EnrollMessageType.showSettings.equals(message.getType())) {
			hide();
			SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			settingsPanel.draw(elementId, view);
		}
	}

}
