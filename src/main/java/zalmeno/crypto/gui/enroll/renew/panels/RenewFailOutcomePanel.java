/*
 * Shows the outcome of a failed renewal: an error image and message, details of the card
 * certificate when a DS certificate is present, and ways to contact assistance or save a log. Most
 * text comes from suppliers that read RenewData custom messages or i18n labels, so the data object
 * must hold the needed messages, card and current renewal when they are read. draw builds
 * everything once inside a buffering block and registers the panel with the controller, while hide
 * and show toggle the whole main container. A settings request hides the panel and draws
 * SettingsPanel into the same container, with this panel as its back panel.
 */
package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CMSCustomMessage;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.GUIUtils;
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
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.util.Date;

public class RenewFailOutcomePanel extends CGTraversablePanel{
	
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
	
	private DivContainer mainContainer;
	
	private Button closeButton;
	private Button contactAssistanceButton;
	
	/**
	 * Read by the text suppliers and click handlers rather than copied, so the card, certificates
	 * and renewal are looked up from it whenever those run.
	 */
	private final RenewData renewData;
	private View view;
	private String containerId;
	
	/**
	 * Only stores the arguments; show, hide and sendMessage use view, containerId and
	 * mainContainer, which only draw sets.
	 */
	public RenewFailOutcomePanel(CGTraversablePanel backPanel, RenewData renewData, BaseController controller) {
		super(backPanel, controller);
		this.renewData = renewData;
	}

	@Override
	public void draw(DOMElement container, View view) {
		draw(container.getId(), view);
	}

	@Override
	public void draw(String containerId, View view) {
		this.view = view;
		this.containerId = containerId;
		((CGTraversablePanelController)controller).setContent(this);
		
		// The same 690x458 size is set again in show, so the window returns to it after another
		// panel has resized it.
		view.setWindowDimension(690, 458);
		view.centerOnScreen();
		
		view.startBuffering();
		
		mainContainer = new DivContainer("renewFailOutcomePanel_mainContainer", containerId, view);
		mainContainer.addClass("enrollContentContainer");
		
		DivContainer infoContainer = new DivContainer("renewFailOutcomePanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("renewFailOutcomePanel_infoContainer");
		
		DivContainer renewFailContainer = new DivContainer("renewFailOutcomePanel_renewFailContainer", infoContainer, view);
		Image errorImage = new Image("outcomePanel_outcomeImage", renewFailContainer, view);
		errorImage.setSource(ImageHandler.retrieveBase64Image("error.svg"));
	
		new Paragraph("renewFailOutcomePanel_fail_label", renewFailContainer, view, 
				()->renewData.getCustomMessage(CMSCustomMessage.MSG_RENEW_02));	
		
		// The details block is drawn only when a DS certificate is present; with only a CNS
		// certificate it is skipped.
		if(renewData.getCardDsCertificate() != null) {
			DivContainer textFailContainer = new DivContainer("renewFailOutcomePanel_textFailContainer", infoContainer, view);
			
			// Tries the DS certificate first, then the CNS one, which is used only if the DS
			// lookup returns null when the supplier runs. A CapiException is logged, and the label
			// is filled with an empty name instead of failing.
			new Paragraph("renewFailOutcomePanel_subject_label", textFailContainer, view, ()->{
				try {
					if(renewData.getCardDsCertificate() != null) {
						return i18n.get("enroll__issued_by__label", renewData.getCardDsCertificate().getValue().getSubjectCommonName());
					}
					if(renewData.getCardCnsCertificate() != null) {
						return i18n.get("enroll__issued_by__label", renewData.getCardCnsCertificate().getValue().getSubjectCommonName());
					}
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
				return i18n.get("enroll__issued_by__label", "");
			}); 
			// The serial is read without a null check, so getCard() must return a card whenever
			// this block is drawn.
			new Paragraph("renewFailOutcomePanel_cardSerial_label", textFailContainer, view, ()->renewData.getCard().getSerial());
			// Chooses the label by comparing notAfter with the current time. For example, a
			// certificate that ended yesterday gets the expired label with its date as dd/MM/yyyy,
			// and one ending next month gets the expiring label. It follows the same DS-then-CNS
			// order and the same logged fallback.
			new Paragraph("renewFailOutcomePanel_expiration_label", textFailContainer, view, ()-> {
				try {
					if(renewData.getCardDsCertificate() != null) {
						if(renewData.getCardDsCertificate().getValue().getInternalCert().getNotAfter().before(new Date())) {
							return i18n.get("enroll__expired_cert__label", renewData.getCardDsCertificate().getValue().getValidityNotAfter("dd/MM/yyyy"));
						} else {
							return i18n.get("enroll__expiring__label", renewData.getCardDsCertificate().getValue().getValidityNotAfter("dd/MM/yyyy"));
						}
					}
					if(renewData.getCardCnsCertificate() != null) {
						if(renewData.getCardCnsCertificate().getValue().getInternalCert().getNotAfter().before(new Date())) {
							return i18n.get("enroll__expired_cert__label", renewData.getCardCnsCertificate().getValue().getValidityNotAfter("dd/MM/yyyy"));
						} else {
							return i18n.get("enroll__expiring__label", renewData.getCardCnsCertificate().getValue().getValidityNotAfter("dd/MM/yyyy"));
						}
					}
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
				return i18n.get("enroll__expiring__label", "");
			});
		}
		
		DivContainer renewConclusionContainer = new DivContainer("renewFailOutcomePanel_renewConclusionContainer", infoContainer, view);
		
		DivContainer textConclusionContainer = new DivContainer("renewFailOutcomePanel_textConclusionContainer", renewConclusionContainer, view);
		new Paragraph("renewFailOutcomePanel_closeProcedure3_label", textConclusionContainer, view, 
				()->renewData.getCustomMessage(CMSCustomMessage.MSG_CONTACT_ASSISTANCE_01));
		new Paragraph("renewFailOutcomePanel_closeProcedure4_label", textConclusionContainer, view, 
				()->renewData.getCustomMessage(CMSCustomMessage.MSG_CONTACT_ASSISTANCE_02));
		Paragraph closeProcedure5 = new Paragraph("renewFailOutcomePanel_closeProcedure5_label", textConclusionContainer, view, 
				()->renewData.getCustomMessage(CMSCustomMessage.MSG_CONTACT_ASSISTANCE_03));
		closeProcedure5.addClass("enroll_link");
		// Saves the crypto log through GUIUtils with this panel's view; an IOException is only
		// logged, so this handler shows the user nothing.
		closeProcedure5.onClick((event)->{
			try {
				GUIUtils.saveCryptLog(logger, this.view);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		});
		
		contactAssistanceButton = new Button("renewFailOutcomePanel_contactAssistance_button", renewConclusionContainer, view, 
				()->renewData.getCustomMessage(CMSCustomMessage.MSG_CONTACT_ASSISTANCE_04));
		contactAssistanceButton.addClass("cg-button-secondary");
		contactAssistanceButton.addClass("activationFailOutcomePanel_contactAssistance_button");
		contactAssistanceButton.onClick((event) -> {
			// The sales channel picks the support page: exactly "SPA" opens the first page and any
			// other value, including null, opens the second, since equals is called on the
			// constant.
			if("SPA".equals(renewData.getCurrentRenew().getCanaleDiVendita())) {
				GUIUtils.openUrl("https://assistenza.vendor.example/it");
			} else {
				GUIUtils.openUrl("https://enterprise.vendor.example/richiesta-supporto.aspx");
			}
		});

		// Added directly to mainContainer, outside the info area, so it stays at panel level.
		closeButton = new Button("renewFailOutcomePanel_close_button", mainContainer, view, ()->i18n.get("enroll__close__button"));
		closeButton.addClass("cg-button-secondary");
		closeButton.addClass("renewFailOutcomePanel_close_button");
		closeButton.onClick((event)->view.close());
		
		view.stopBuffering();
	}

	@Override
	public void show() {
		((CGTraversablePanelController)controller).setContent(this);
		view.setWindowDimension(690, 458);
		view.centerOnScreen();
		mainContainer.setVisible(true);

	}
	
	@Override
	public void hide() {
		// Hides the whole main container, close button included, unlike the payment panel, which
		// hides only its info area.
		mainContainer.setVisible(false);
	}
	
	@Override
	public void sendMessage(Message message) {
		// Only showSettings is acted on and other message types are ignored; SettingsPanel draws
		// into the container that draw stored.
		if (EnrollMessageType.showSettings.equals(message.getType())) {
			this.hide();
			SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			settingsPanel.draw(containerId, view);
		}
	}
}
