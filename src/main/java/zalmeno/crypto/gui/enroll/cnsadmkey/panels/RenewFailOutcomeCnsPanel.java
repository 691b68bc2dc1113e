/*
 * Builds the screen shown when a CNS renewal fails, reading the failure stage, certificate, card
 * and personal data from the shared CnsRenewData. draw(DOMElement) only passes the element id on
 * to draw(String). That method registers the panel with the controller, sizes and centers the
 * window, and builds the whole element tree. draw must run before show, hide or sendMessage,
 * because it sets the view, elementId and mainContainer those methods use. A showSettings message
 * replaces this panel with a SettingsPanel drawn into the same host element.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewData;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewFailureState;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DOMEvent;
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

import java.io.IOException;
import java.util.Date;

public class RenewFailOutcomeCnsPanel extends CGTraversablePanel {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

	private DivContainer mainContainer;
	private Button closeButton;

	/**
	 * Renewal outcome recorded by earlier steps. Here it is only read, both for the title and
	 * inside the text suppliers passed to the paragraphs.
	 */
	private final CnsRenewData renewData;

	/**
	 * Kept from draw so show and sendMessage can reuse the same window and host element; it stays
	 * null until draw runs.
	 */
	private View view;
	private String elementId;

	public RenewFailOutcomeCnsPanel(CGTraversablePanel parent, CnsRenewData renewData, BaseController controller) {
		super(parent, controller);
		this.renewData = renewData;

	}

	@Override
	public void draw(DOMElement domElement, View view) {
		this.draw(domElement.getId(), view);
	}

	@Override
	public void draw(String elementId, View view) {
		// Stored first because the settings panel opened by sendMessage is drawn into this same
		// element and view.
		this.view = view;
		this.elementId = elementId;
		((CGTraversablePanelController) controller).setContent(this);

		// window creation
		view.setWindowDimension(690, 458);
		view.centerOnScreen();
		// Every element below is created between startBuffering and the stopBuffering call at the
		// end of the method, so stopBuffering has to stay last.
		view.startBuffering();

		// MainContainer
		mainContainer = new DivContainer("renewFailOutcomePanel_mainContainer", elementId, view);
		mainContainer.addClass("enrollContentContainer");

		DivContainer infoContainer = new DivContainer("renewFailOutcomePanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("renewFailOutcomePanel_infoContainer");

		DivContainer renewFailContainer = new DivContainer("renewFailOutcomePanel_renewFailContainer", infoContainer,
				view);
		Image failIcon = new Image("outcomePanel_outcomeImage", renewFailContainer, view);
		failIcon.setSource(ImageHandler.retrieveBase64Image("error.svg"));
		Paragraph failStage = new Paragraph("renewFailOutcomePanel_fail_label", renewFailContainer, view);
		// When no failure stage was recorded, the panel falls back to the generic translated
		// title.
		if (renewData.getFailureState() == null) {
			failStage.setInnerHTML(i18n.get("enroll__renew_fail__title__label"));
		} else {
			String renewFailMessage;
			// Card login and signing share one message, and so do the three card-writing stages.
			// Any stage not listed reaches the default branch, maps to null and also gets the
			// generic title.
			switch (renewData.getFailureState()) {
			case CARD_LOGIN:
			case SIGN:
				renewFailMessage = "Errore accesso carta";
				break;
			case AUTH_SERVER_ERROR:
				renewFailMessage = "Errore verifica certificato da rinnovare";
				break;
			case NEW_CERTIFICATE_INSTALLATION:
			case KEY_GENERATION:
			case FILE_SYSTEM_CREATION:
				renewFailMessage = "Errore aggiornamento carta";
				break;
			case DOWNLOAD_NEW_CERTIFICATE:
				renewFailMessage = "Errore generazione nuovo certificato";
				break;
			case SERVER_CONNECTION:
				// The message is set as inner HTML, so the br tag inside it renders as a line
				// break.
				renewFailMessage = "Errore di connessione al server.<br>Riprova più tardi";
				break;
			default:
				renewFailMessage = null;
				break;
			}
			if (renewFailMessage == null) {
				failStage.setInnerHTML(i18n.get("enroll__renew_fail__title__label"));
			} else {
				failStage.setInnerHTML(renewFailMessage);
			}
		}

		// The subject, card serial and expiry lines appear only when the certificate being renewed
		// is known. The suppliers below expect it, the personal data and the card to be non-null.
		if (renewData.getCnsCertificate() != null) {
			DivContainer textFailContainer = new DivContainer("renewFailOutcomeCnsPanel_textFailContainer",
					infoContainer, view);

			Paragraph subject_label = new Paragraph("renewFailOutcomePanel_subject_label", textFailContainer, view,
					() -> {
						String userName = renewData.getpData().getNome() + " " + renewData.getpData().getCognome();
						return i18n.get("enroll__issued_by__label", userName);
					});

			Paragraph cardSerial_label = new Paragraph("renewFailOutcomePanel_cardSerial_label", textFailContainer,
					view, () -> {
						return renewData.getCard().getSerial();
					});
			Paragraph expiration_label = new Paragraph("renewFailOutcomePanel_expiration_label", textFailContainer,
					view, () -> {
						try {
							// Compares the certificate's notAfter with the current time. A date
							// already past, such as yesterday, selects the expired label; a
							// notAfter still ahead of now selects the expiring label. Both show
							// the date as dd/MM/yyyy.
							if (renewData.getCnsCertificate().getValue().getInternalCert().getNotAfter()
									.before(new Date())) {
								String expirationString = renewData.getCnsCertificate().getValue()
										.getValidityNotAfter("dd/MM/yyyy");
								return i18n.get("enroll__expired_cert__label", expirationString);
							} else {
								String expirationString = renewData.getCnsCertificate().getValue()
										.getValidityNotAfter("dd/MM/yyyy");
								return i18n.get("enroll__expiring__label", expirationString);
							}
						} catch (CapiException e) {
							logger.error(e.getMessage(), e);
							return i18n.get("enroll__expiring__label", "");
						}
					});
		}
		
		// The assistance and log-saving lines are skipped only for SERVER_CONNECTION. Calling
		// equals on the constant keeps this check valid when the failure state is null, and in
		// that case the lines are shown.
		if (!CnsRenewFailureState.SERVER_CONNECTION.equals(renewData.getFailureState())) {
			DivContainer textConclusionContainer = new DivContainer("renewFailOutcomeCnsPanel_renewConclusionContainer",
					infoContainer, view);
			Paragraph callAssistance = new Paragraph("renewFailOutcomePanel_callAssistance",
					textConclusionContainer, view, () -> {
						return i18n.get("enroll__renew_fail_outcome_cns__sogei_assistance");
					});
			callAssistance.addClass("renewFailOutcomePanel_callAssistance");

			DivContainer textContainer = new DivContainer("renewFailOutcomePanel_textConclusionContainer",
					textConclusionContainer, view);
			Paragraph closeProcedure_label = new Paragraph("renewFailOutcomePanel_closeProcedure_label", textContainer,
					view, () -> {
						return i18n.get("enroll__renew_fail_outcome_cns_assistance_1__label");
					});

			Paragraph closeProcedure2_label = new Paragraph("renewFailOutcomePanel_closeProcedure2_label", textContainer,
					view, () -> {
						return i18n.get("enroll__renew_fail_outcome_cns_assistance_2__label");
					});

			Paragraph closeProcedure3_label = new Paragraph("renewFailOutcomePanel_closeProcedure3_label", textContainer,
					view, () -> {
						return i18n.get("enroll__renew_fail_outcome_cns_assistance_3__label");
					});
			closeProcedure3_label.addClass("enroll_link");
			closeProcedure3_label.setStyle("marginLeft", "4px");
			// Clicking the third assistance line saves the log through GUIUtils.saveClearLog. An
			// IOException is only logged.
			closeProcedure3_label.addJavaEventListener(DOMEvent.CLICK, (Event e) -> {
				try {
					GUIUtils.saveClearLog(logger, view);
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}, true);
		}

		closeButton = new Button("renewFailOutcomePanel_close_button", mainContainer, view, () -> {
			return i18n.get("enroll__close__button");
		});
		closeButton.addClass("cg-button-secondary");
		closeButton.addClass("renewFailOutcomePanel_close_button");
		// The close button closes the whole view rather than moving to another panel.
		closeButton.onClick((Event event) -> {
			view.close();
		});

		view.stopBuffering();
	}

	@Override
	public void show() {
		((CGTraversablePanelController) controller).setContent(this);
		// Reapplies draw's 690x458 size and centering whenever the panel is shown again.
		view.setWindowDimension(690, 458);
		view.centerOnScreen();
		mainContainer.setVisible(true);
	}

	@Override
	public void hide() {
		// Only hides the main container. The elements stay built, so show can make them visible
		// again.
		mainContainer.setVisible(false);
	}
	
	@Override
	public void sendMessage(Message message) {
		// Other message types are ignored. For showSettings, the panel hides itself and becomes
		// the parent of a SettingsPanel drawn into the stored element id and view.
		if (EnrollMessageType.showSettings.equals(message.getType())) {
			hide();
			SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			settingsPanel.draw(elementId, view);
		}
	}

}
