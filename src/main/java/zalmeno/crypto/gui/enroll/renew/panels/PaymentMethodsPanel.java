/*
 * Offers the payment options for a renewal. When both a card URL and a PayPal URL are given, it
 * draws buttons that open them, plus two more methods shown on request; otherwise it draws a
 * warning and a service error message in their place. draw builds the DOM once inside a buffering
 * block and registers the panel with the controller, after which hide and show only toggle
 * visibility of the info area. The bollettino instructions are built inside the same main
 * container, and the previousButton field also tells show whether they are open. A settings
 * request hides the panel and draws SettingsPanel into the same container, with this panel as its
 * back panel.
 */
package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.GUIUtils;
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

public class PaymentMethodsPanel extends CGTraversablePanel{

	/**
	 * Shared resource bundle: every label below is passed as a supplier that looks its key up
	 * here.
	 */
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
	
	private Button closeButton;
	private Button cardButton;
	private Button paypalButton;
	private Button bollettinoButton;
	private Button previousButton;
	private Button bankTransferButton;
	
	/**
	 * Kept from draw so sendMessage can draw SettingsPanel into the same container and window.
	 */
	private String containerId;
	
	private View view;
	
	private DivContainer mainContainer;
	private DivContainer infoContainer;
	private Paragraph errorLabel;
	
	/**
	 * If either is null when draw runs, the panel uses the error layout instead of the payment
	 * buttons.
	 */
	private String paypalUrl;
	private String cardUrl;
	
	/**
	 * Stores only the URLs and builds no DOM, so show, hide and sendMessage must not run before
	 * draw, since they use fields that draw sets.
	 */
	public PaymentMethodsPanel(CGTraversablePanel backPanel, BaseController controller, String paypalUrl, String cardUrl) {
		super(backPanel, controller);
		this.paypalUrl = paypalUrl;
		this.cardUrl = cardUrl;
	}

	@Override
	public void draw(DOMElement container, View view) {
		// Delegates by id, so both overloads build the same tree.
		draw(container.getId(), view);
	}

	@Override
	public void draw(String containerId, View view) {
		this.containerId = containerId;
		this.view = view;
		((CGTraversablePanelController)controller).setContent(this);
		
		view.setWindowDimension(690, 430);
		view.centerOnScreen();

		// Groups all element creation into one update; each branch below ends with stopBuffering,
		// and the bollettino handler opens and closes its own block.
		view.startBuffering();
		
		mainContainer = new DivContainer("paymentMethodsPanel_mainContainer", containerId, view);
		mainContainer.addClass("enrollContentContainer");

		closeButton = new Button("paymentMethodsPanel_close_button", mainContainer, view, ()->i18n.get("enroll__close__button"));
		closeButton.addClass("cg-button-secondary");
		closeButton.addClass("paymentMethodsPanel_close_button");
		closeButton.onClick((event)->view.close());
		
		infoContainer = new DivContainer("paymentMethodsPanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("paymentMethodsPanel_infoContainer");


		// Both URLs must be present: with, for example, cardUrl set and paypalUrl null, neither
		// button is drawn and the else branch shows the error.
		if(paypalUrl != null && cardUrl != null) {
			DivContainer titleContainer = new DivContainer("paymentMethodsPanel_titleContainer", infoContainer, view);
			Paragraph title = new Paragraph("paymentMethodsPanel_title", titleContainer, view, ()->i18n.get("enroll__payment_methods__immediate_payments__label"));
			title.addClass("enroll_title");

			DivContainer buttonsContainer = new DivContainer("paymentMethodsPanel_buttonsContainer", infoContainer, view);
			DivContainer cardButtonContainer = new DivContainer("paymentMethodsPanel_cardButtonContainer", buttonsContainer, view);
			cardButtonContainer.addClass("paymentMethodsPanel_padding_container");
			cardButton = new Button("paymentMethodsPanel_card_button", cardButtonContainer, view, ()->i18n.get("enroll__payment_methods_card__button__label"));
			cardButton.addClass("cg-button");
			cardButton.addClass("paymentMethodsPanel_cardPaypal_buttonsPaymentMethods");
			// Opens the URL passed to the constructor; the field is not reassigned anywhere in
			// this class.
			cardButton.onClick(event->{
				GUIUtils.openUrl(cardUrl);
			});
			
			DivContainer paypalButtonContainer = new DivContainer("paymentMethodsPanel_paypalButtonContainer", buttonsContainer, view);
			paypalButtonContainer.addClass("paymentMethodsPanel_padding_container");
			paypalButton = new Button("paymentMethodsPanel_paypal_button", paypalButtonContainer, view, ()->i18n.get("enroll__payment_methods_paypal__button__label"));
			paypalButton.addClass("cg-button");
			paypalButton.addClass("paymentMethodsPanel_cardPaypal_buttonsPaymentMethods");
			paypalButton.onClick(event->{
				GUIUtils.openUrl(paypalUrl);
			});
			
			
			DivContainer bankTransferButtonContainer = new DivContainer("paymentMethodsPanel_bankTransferButtonContainer", buttonsContainer, view);
			bankTransferButtonContainer.addClass("paymentMethodsPanel_padding_container");
			bankTransferButton = new Button("paymentMethodsPanel_bankTransferButton_button", bankTransferButtonContainer, view, 
					()->i18n.get("enroll__payment_methods_bank_transfer_button__label"));
			bankTransferButton.addClass("cg-button");
			bankTransferButton.addClass("paymentMethodsPanel_bankTransfer_buttonsPaymentMethods");
			// Starts hidden; only the show-other paragraph below makes this button and the
			// bollettino button visible.
			bankTransferButton.setVisible(false);
			
			DivContainer bollettinoButtonContainer = new DivContainer("paymentMethodsPanel_bollettinoButtonContainer", buttonsContainer, view);
			bollettinoButtonContainer.addClass("paymentMethodsPanel_padding_container");
			bollettinoButton = new Button("paymentMethodsPanel_bollettino_button", bollettinoButtonContainer, view, 
					()->i18n.get("enroll__payment_methods_bollettino_button__label"));
			bollettinoButton.addClass("cg-button");
			bollettinoButton.addClass("paymentMethodsPanel_bollettino_buttonsPaymentMethods");
			bollettinoButton.setVisible(false);
			
			Paragraph hideShowOtherPaymentMethods = new Paragraph("paymentMethodsPanel_hideShowOtherPaymentMethods", infoContainer, view, 
					()->i18n.get("enroll__payment_methods__show_other_payment_methods__label"));
			hideShowOtherPaymentMethods.addClass("paymentMethodsPanel_hideShowOtherPaymentMethods");
			// One-way reveal: the link hides itself after showing both extra buttons, and nothing
			// here hides them again or brings the link back, not even show().
			hideShowOtherPaymentMethods.onClick(event->{
				bankTransferButton.setVisible(true);
				bollettinoButton.setVisible(true);
				hideShowOtherPaymentMethods.setVisible(false);
			});
			
			// Opens a fixed guide page, unlike the card and PayPal buttons, which use the
			// constructor URLs.
			bankTransferButton.onClick(event->{
				GUIUtils.openUrl("https://guide.certmail.example/pagamenti/bonifico.aspx");
			});
			
			bollettinoButton.onClick(event->{
				// Swaps the info area for the bollettino instructions inside its own buffering
				// block; hide() hides only infoContainer, so the close button stays and the new
				// container is appended to mainContainer beside it.
				view.startBuffering();
				this.hide();
			
				DivContainer bollettinoContainer = new DivContainer("paymentMethodsPanel_bulletinContainer", mainContainer, view);
				bollettinoContainer.addClass("enroll_infoContainer");
				bollettinoContainer.addClass("paymentMethodsPanel_bollettinoContainer");
			
				Paragraph paragraph1 = new Paragraph("paymentMethodsPanel_bulletin_paragraph1", bollettinoContainer, view, ()->i18n.get("enroll__payment_methods__what_do__label"));
				paragraph1.addClass("paymentMethodsPanel_bollettino_text1PaymentMethods");
				Paragraph paragraph2 = new Paragraph("paymentMethodsPanel_bulletin_paragraph2", bollettinoContainer, view, ()->i18n.get("enroll__payment_methods__pay_order_to_renew__label"));
				paragraph2.addClass("paymentMethodsPanel_bollettino_text2PaymentMethods");
				Paragraph paragraph3 = new Paragraph("paymentMethodsPanel_bulletin_paragraph3", bollettinoContainer, view, ()->i18n.get("enroll__payment_methods__email_instructions__label"));
				paragraph3.addClass("paymentMethodsPanel_bollettino_text3PaymentMethods");
				
				// Stored in the field so show() can tell the instructions are open and keep
				// infoContainer hidden; its click handler reverses the swap.
				previousButton = new Button("pinCodeEntryPanel_previous_button", mainContainer, view, ()->i18n.get("enroll__previous__button"));
				previousButton.addClass("cg-button-secondary");
				previousButton.addClass("panel_navigation_button");
				previousButton.addClass("previous_button");
				// Removes the container and the button and nulls the field, which restores the
				// state show() checks; clicking bollettino again then builds a fresh container
				// with the same ids.
				previousButton.onClick((previousEvent)->{
					bollettinoContainer.remove();
					infoContainer.setVisible(true);
					previousButton.remove();
					previousButton = null;
				});
				view.stopBuffering();
			});
			view.stopBuffering();
		}else {
			// Error layout: a warning image and a service error message take the place of the
			// payment area, and the button fields stay null because no buttons are created.
			infoContainer.addClass("paymentMethodsPanel_div_bollettino_error");
			
			Image conclusionImage = new Image("paymentMethodsPanel_conclusionImage", infoContainer, view);
			conclusionImage.setSource(ImageHandler.retrieveBase64Image("warning.svg"));
			conclusionImage.addClass("paymentMethodsPanel_alert_image");
			
			errorLabel = new Paragraph("paymentMethodsPanel_closeProcedure_label", infoContainer, view, 
					()->i18n.get("enroll__payment_methods_getStatoRinnovo_error__service"));
			errorLabel.addClass("paymentMethodsPanel_getStatoRinnovo_error_label");
			
			view.stopBuffering();
		}
	}

	/**
	 * Registers this panel as the controller content again and restores its own window size, since
	 * a panel drawn in between, such as SettingsPanel, may have changed both; shows again the info
	 * area that hide() hid, unless the bollettino view (with its previous button) is open.
	 */
	@Override
	public void show() {
		((CGTraversablePanelController)controller).setContent(this);
		view.setWindowDimension(690, 430);
		view.centerOnScreen();
		mainContainer.setVisible(true);
		// A non-null previousButton means the instructions are open, so the info area must stay
		// hidden to avoid showing both at once.
		if (previousButton == null) {
			infoContainer.setVisible(true);
		}
	}

	@Override
	public void hide() {
		// Hides only the info area; the close button and any open bollettino container are left as
		// they are.
		infoContainer.setVisible(false);
	}
	
	@Override
	public void sendMessage(Message message) {
		// Only showSettings is handled and other types are ignored; SettingsPanel gets this panel
		// as its back panel and draws into the stored container, so draw must already have run.
		if (EnrollMessageType.showSettings.equals(message.getType())) {
			this.hide();
			SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			settingsPanel.draw(containerId, view);
		}
	}
}
