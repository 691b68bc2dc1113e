/*
 * Lists the smart cards the card service finds and, for each one, offers a first activation, a
 * purchase link or the renewal procedures returned by the remote renewal-status service. draw
 * builds the fixed layout once. A background thread then loads the card list, renders it and
 * registers a reader listener that reloads and re-renders on later reader events; the reload
 * button does the same on demand. renderCards picks a path per card: cards without certificates
 * try the signed-token cache, then activation or purchase, while cards with certificates go
 * through renderCardCertificates, which matches certificate serials against renewal records. The
 * cards list (guarded by cardsLock), excludedSerials (filled by sendMessage) and the URL-schema
 * mode and token (read in the constructor) are shared by these paths; action buttons hide this
 * panel and draw the next panel into the same container, and show() brings it back.
 */
package zalmeno.crypto.gui.enroll.panels;

import com.sun.jna.Platform;

import zalmeno.aruba.cms.client.CMSError;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.RenewState;
import zalmeno.aruba.cms.client.renew.GetStatoRinnovoResponse;
import zalmeno.aruba.cms.client.renew.bean.CertificateInfoBean;
import zalmeno.aruba.cms.client.renew.bean.Message;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.properties.EnrollProperties;
import zalmeno.crypto.gui.enroll.renew.panels.CypherDisclaimerPanel;
import zalmeno.crypto.gui.enroll.renew.panels.PINCodeEntryPanel;
import zalmeno.crypto.gui.enroll.selfprovisioning.panels.CertificateActivationCodePanel;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessage;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.util.RFC4519Utils;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pkcs11.card.Card;
import it.arubapec.ca.pkcs11.card.CardService;
import it.arubapec.ca.pkcs11.card.ReaderListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CardManagementPanel extends CGTraversablePanel {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N messages = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

	/**
	 * True from the moment an empty-card activation thread is about to start until show() runs
	 * again. The click handler reads it both before and after taking newActivationLock, so
	 * repeated clicks start a single activation.
	 */
	private boolean newActivationRunning = false;
	/**
	 * Static, so the lock is shared by every instance of this panel, not only by this one.
	 */
	private static final Object newActivationLock = new Object();

	private DivContainer mainContainer;
	private DivContainer cardContainers;
	private DivContainer deviceNotFoundArea;
	private Paragraph titleParagraph;
	private DivContainer diagnosticAlertContainer;
	private DivContainer newBuyAlertContainer;
	private DivContainer newBuyRenewAlertContainer;
	private DivContainer atrBlacklistAlertContainer;
	private DivContainer dataNotFoundAlertContainer;
	private DivContainer cardListContainer;
	private DivContainer cardsDataContainer;
	private DivContainer loadingAreaContainer;
	/**
	 * Id of the host element given to draw; each following panel (activation, renewal, settings)
	 * is drawn into this same container.
	 */
	private String containerId;
	private View view;

	private final CardService cardService;
	private ReaderListener readerListener;
	/**
	 * Latest list from the card service. It is null until the first load finishes and becomes an
	 * empty list when a load throws. Reassignment happens under cardsLock.
	 */
	private List<Card> cards;
	private final Object cardsLock;
	/**
	 * Set while a reload started by the button is running, so further clicks are ignored until the
	 * load ends.
	 */
	private boolean reloading = false;

	/**
	 * Both are set only by parseUrlSchema. A mode equal to the activation constant sends new
	 * activations to UrlSchemaActivationPanel together with the token.
	 */
	private String urlSchemaMode;
	private String urlSchemaToken;

	/**
	 * Serials reported through sendMessage; renderRenewals shows a card in this list as not
	 * renewable. Entries are only ever added, in sendMessage.
	 */
	private List<String> excludedSerials = new ArrayList<String>();

	/**
	 * Gets the card service singleton, makes sure the HID converter executable is on disk and
	 * reads any URL-schema parameters from the client properties.
	 */
	public CardManagementPanel(CGTraversablePanel parent, BaseController controller) {
		super(parent, controller);

		cardService = CardService.getInstance();
		cards = null;
		cardsLock = new Object();

		// Extraction happens only while the system property is null or empty. After the first
		// successful extraction the property holds the file's absolute path, so later instances
		// reuse it.
		if (System.getProperty("hidtoccid.converter.path") == null || System.getProperty("hidtoccid.converter.path").isEmpty()) {
			try {
				logger.info("extract HID convert resources to temp folder");
				// estraggo i binari del convertitore HID sul path temporaneo
				File converterFile = null;
				// Each OS gets its own bundled resource and file name; on macOS the file has no
				// .exe suffix.
				if (Platform.isWindows()) {
					converterFile = EnrollUtils.extractToFile("zalmeno/crypto/gui/enroll/hidConvert/win64/convert.exe", "convert.exe", null);
				}
				else if (Platform.isLinux()) {
					converterFile = EnrollUtils.extractToFile("zalmeno/crypto/gui/enroll/hidConvert/linux64/convert.exe", "convert.exe", null);
				}
				else if (Platform.isMac()) {
					converterFile = EnrollUtils.extractToFile("zalmeno/crypto/gui/enroll/hidConvert/osx/convert", "convert", null);
				}

				System.setProperty("hidtoccid.converter.path", converterFile.getAbsolutePath());
			}
			catch (IOException e) {
				// An IOException only gets logged. The property stays unset, so the next panel
				// constructed tries the extraction again.
				logger.error("unable to extract HID converter resources. " + e.getMessage(), e);
			}
		}

		// With no URL_SCHEMA property, the mode and token stay null and new activations use
		// CertificateActivationCodePanel.
		String urlSchemaParams = ClientProperties.getInstance().get(EnrollProperties.URL_SCHEMA);
		if (urlSchemaParams != null) {

			logger.debug("urlschema: {}", urlSchemaParams);

			parseUrlSchema(urlSchemaParams);
		}
	}

	@Override
	public void draw(DOMElement container, View view) {
		// Passes the element's id to the String overload, which does the real work.
		draw(container.getId(), view);
	}

	@Override
	public void draw(String container, View view) {
		// Stores the container id and view, which the render methods and the panels opened later
		// depend on. It also registers this panel as the controller's current content.
		this.containerId = container;
		this.view = view;

		((CGTraversablePanelController) controller).setContent(this);

		view.setWindowDimension(690, 600);
		view.centerOnScreen();
		// The whole static layout is built between this call and the stopBuffering call after the
		// card list container. All card rendering happens later, on background threads.
		view.startBuffering();

		mainContainer = new DivContainer("cardManagementPanel_mainContainer", container, view);
		mainContainer.addClass("enrollContentContainer");

		DivContainer infoContainer = new DivContainer("cardManagementPanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("cardManagementPanel_infoContainer");

		titleParagraph = new Paragraph("cardManagementPanel_title", infoContainer, view, () -> {
			return messages.get("enroll__card_management__info__label");
		});

		titleParagraph.addClass("enroll_title");

		// riga di separazione
		DivContainer separator = new DivContainer("cardManagementPanel_titleSeparator", infoContainer, view);
		separator.addClass("enroll_titleSeparator");

		// visualizzo il messaggio di avviso per il fallimento della diagnostica
		diagnosticAlertContainer = new DivContainer("cardManagementPanel_diagnosticAlertContainer", infoContainer, view);
		new Paragraph("cardManagementPanel_diagnosticAlertLabel", diagnosticAlertContainer, view, () -> {
			return messages.get("enroll__card_management__diagnostic_failed__label");
		});

		// Each alert box starts hidden. resetAlerts, sendMessage and showCmsError are the only
		// places that toggle them.
		diagnosticAlertContainer.setVisible(false);

		// visualizzo il messaggio di avviso per smartcard necessaria
		newBuyAlertContainer = new DivContainer("cardManagementPanel_newBuyAlertContainer", infoContainer, view);
		new Paragraph("cardManagementPanel_newBuyAlertLabel", newBuyAlertContainer, view, () -> {
			return messages.get("enroll__card_management__new_buy__label");
		});

		newBuyAlertContainer.setVisible(false);
		
		newBuyRenewAlertContainer = new DivContainer("cardManagementPanel_newBuyRenewAlertContainer", infoContainer, view);
		new Paragraph("cardManagementPanel_newBuyRenewAlertLabel", newBuyRenewAlertContainer, view, () -> {
			return messages.get("enroll__card_management__new_buy_renew__label");
		});

		newBuyRenewAlertContainer.setVisible(false);		

		// visualizzo il messaggio di avviso per la smartcard in blacklist
		atrBlacklistAlertContainer = new DivContainer("cardManagementPanel_atrBlacklistAlertContainer", infoContainer, view);
		new Paragraph("cardManagementPanel_atrBlacklistAlertLabel", atrBlacklistAlertContainer, view, () -> {
			return messages.get("enroll__card_management__atr_blacklist__label");
		});

		atrBlacklistAlertContainer.setVisible(false);
		atrBlacklistAlertContainer.addClass("enroll_atrBlacklistAlertContainer_text");

		// visualizzo il messaggio di avviso per il codice 193
		dataNotFoundAlertContainer = new DivContainer("cardManagementPanel_dataNotFoundAlertContainer", infoContainer, view);
		new Paragraph("cardManagementPanel_dataNotFoundAlertLabel", dataNotFoundAlertContainer, view, () -> {
			return messages.get("enroll__card_management__data_not_found__label");
		});
		dataNotFoundAlertContainer.setVisible(false);

		// preparo l'intestazione con un titolo per elecnco carte inserite
		DivContainer cardHeader = new DivContainer("cardManagementPanel_cardHeaderContainer", infoContainer, view);
		cardHeader.addClass("cardManagementPanel_cardHeaderContainer");

		Paragraph detectedCardLabel = new Paragraph("cardManagementPanel_detectedCardLabel", cardHeader, view, () -> {
			return messages.get("enroll__card_management__detected_card__label");
		});

		detectedCardLabel.addClass("cardManagementPanel_detectedCardLabel");

		// preparo il bottone di ricerca manuale
		Button reloadCardButton = new Button("cardManagementPanel_reloadCardButton", cardHeader, view, () -> {
			return messages.get("enroll__card_management__reload_card__button");
		});
		reloadCardButton.addClass("cg-button-secondary");
		reloadCardButton.addClass("cardManagementPanel_reloadCardButton");

		// A click while a reload is still running does nothing. A click that is accepted clears
		// the alerts, hides the no-card message and shows the loading area before the thread
		// starts.
		reloadCardButton.onClick(event -> {

			if (!reloading) {

				resetAlerts();
				reloading = true;
				deviceNotFoundArea.setVisible(false);
				loadingAreaContainer.removeClass("enroll_hidden");

				// The load runs off the click thread and holds cardsLock, so it can't interleave
				// with the initial load or the reader listener. Any Throwable from the card
				// service becomes an empty list, and the "no card found" area is then shown.
				Thread t = new Thread(() -> {

					synchronized (cardsLock) {

						try {
							cards = cardService.retrieveCardList();
						}
						catch (Throwable t1) {
							logger.error(t1.getMessage(), t1);
							cards = new ArrayList<Card>();
						}
						finally {
							// The flag is cleared in finally, before rendering. A click during
							// renderCards can therefore start another load, which waits on
							// cardsLock.
							reloading = false;
						}

						renderCards();
					}

				});
				// A daemon thread doesn't keep the JVM running if the application exits while a
				// load is in progress.
				t.setDaemon(true);
				t.start();
			}
		});

		// preparo l'area di caricamento della lista cards (nascosta)
		loadingAreaContainer = new DivContainer("cardManagementPanel_loadingAreaContainer", infoContainer, view);
		// The enroll_hidden class keeps the loading area hidden. Loads remove the class, and
		// renderCards adds it back when it finishes.
		loadingAreaContainer.addClass("enroll_hidden");

		new Paragraph("cardManagementPanel_cardDetected_label", loadingAreaContainer, view, () -> {
			return messages.get("enroll__card_management__reloading_card__label");
		});

		DivContainer loader = new DivContainer("cardManagementPanel_progressBar", loadingAreaContainer, view);
		loader.addClass("cardManagementPanel_progressBar");

		// preparo l'area del messaggio per device assente
		deviceNotFoundArea = new DivContainer("cardManagementPanel_DeviceNotFoundArea", infoContainer, view);
		deviceNotFoundArea.addClass("cardManagementPanel_DeviceNotFoundArea");

		Paragraph deviceNotFoundLabel = new Paragraph("cardManagementPanel_DeviceNotFoundLabel", deviceNotFoundArea, view, () -> {
			return messages.get("enroll__card_management__no_card_found__label");
		});
		deviceNotFoundLabel.addClass("cardManagementPanel_DeviceNotFoundLabel");

		// preparo l'area di visualizzazione dati card e pratiche di rinnovo
		cardsDataContainer = new DivContainer("cardManagementPanel_cardsDataContainer", infoContainer, view);
		cardsDataContainer.addClass("cardManagementPanel_cardsDataContainer");

		cardContainers = new DivContainer("cardManagementPanel_cardContainers", cardsDataContainer, view);
		cardContainers.addClass("cardManagementPanel_cardContainers");

		cardListContainer = new DivContainer("cardManagementPanel_cards", cardContainers, view);

		view.stopBuffering();

		// Runs once per draw, after the layout is complete: it performs the initial load and
		// render, and only then creates and registers the reader listener.
		Thread t = new Thread(() -> {

			deviceNotFoundArea.setVisible(false);
			loadingAreaContainer.removeClass("enroll_hidden");
			resetAlerts();

			synchronized (cardsLock) {

				try {
					cards = cardService.retrieveCardList();
				}
				catch (Throwable t1) {
					logger.error(t1.getMessage(), t1);
					cards = new ArrayList<Card>();
				}
				renderCards();
			}

			// Called by the card service on each reader event. It shows the loading area, clears
			// the alerts, then reloads and re-renders under cardsLock, the same way the reload
			// button does.
			readerListener = (readerEvent) -> {

				deviceNotFoundArea.setVisible(false);
				loadingAreaContainer.removeClass("enroll_hidden");

				resetAlerts();

				try {
					for (Card card : cards) {
						// Only logs when a card family's PKCS#11 module still has references; any
						// Throwable here is logged, and the reload goes ahead either way.
						if (card.getCardFamily().getPKCS11(false).getReferenceCount() > 0) {
							logger.info("Potrebbe non essere possibile caricare tutte le carte");
						}
					}
				}
				catch (Throwable t1) {
					logger.error(t1.getMessage(), t1);
				}

				synchronized (cardsLock) {

					try {
						cards = cardService.retrieveCardList();
					}
					catch (Throwable t1) {
						logger.error(t1.getMessage(), t1);
						cards = new ArrayList<Card>();
					}

					renderCards();
				}
			};

			// The listener is added only after the first load and render have finished.
			cardService.addListener(readerListener);

		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Clears the card list container and rebuilds it from cards. The method is synchronized on the
	 * panel, because sendMessage calls it without holding cardsLock. A null or empty list shows
	 * the "no card found" area; every card gets its own box, built by one of the rendering paths.
	 */
	private synchronized void renderCards() {

		view.startBuffering();

		cardListContainer.setInnerHTML("");

		if (cards == null || cards.isEmpty()) {
			logger.debug("CardList is empty");
			deviceNotFoundArea.setVisible(true);
		}
		else {

			deviceNotFoundArea.setVisible(false);
			logger.debug("Cards found: {}", cards.size());

			for (Card card : cards) {

				// The renew.atr.not.exist system property, read for each card on each render,
				// clears the card's ATR. The card then takes the no-ATR paths: purchase, or the
				// atrNotFound message in renderRenewals.
				if ("true".equals(System.getProperty("renew.atr.not.exist", "false"))) {
					card.setAtr(null);
				}

				Map<String, Certificate> certs = EnrollUtils.getCardCertificates(card);

				if (certs.isEmpty()) {

					logger.debug("No certificate found in card");

					// SMART CARDS EMPTIES

					List<GetStatoRinnovoResponse> renews = fetchRenewals(card);

					// A null result means the service call failed, and fetchRenewals has already
					// handled the error. An empty list gets to matchSignedTokenFile but can't
					// match, because that method has no renewal to compare file names with.
					if (renews != null) {

						Map<GetStatoRinnovoResponse, RenewData> renewalMap = new HashMap<GetStatoRinnovoResponse, RenewData>();

						if (matchSignedTokenFile(renews, renewalMap, card)) {
							renderRenewals(card, renewalMap, null, null);
							// A cached signed token found for an empty card replaces the
							// activation or purchase box. No certificate entries are passed, so
							// the renewal box has no issuer line.
							continue;
						}
					}

					if (card.getAtr() != null) { // renderizzo l'attivazione

						final Card smartCard = card;
						String serial = smartCard.getSerial();

						// Element ids carry the card serial, so each inserted card gets distinct
						// ids inside cardListContainer.
						DivContainer cardContainer = new DivContainer("cardManagementPanel_cardContainer_" + serial, cardListContainer, view);
						cardContainer.addClass("cardManagementPanel_cardContainer");

						DivContainer cardInfo = new DivContainer("cardManagementPanel_cardInfo_" + serial, cardContainer, view);
						cardInfo.addClass("cardManagementPanel_cardInfo");

						new Paragraph("cardManagementPanel_cardSerial_" + serial, cardInfo, view, () -> {
							return messages.get("enroll__card_management__smart_card_label") + serial;
						});

						new Paragraph("cardManagementPanel_noCert_" + serial, cardInfo, view, () -> {
							return messages.get("enroll__card_management__no_cert__label");
						});

						DivContainer buttonContainer = new DivContainer("cardManagementPanel_cardButtonContainer_" + serial, cardContainer, view);

						Button button = new Button("cardManagementPanel_newActivation_button_" + serial, buttonContainer, view, () -> {
							return messages.get("enroll__card_management__new_activation__button");
						});

						button.addClass("cg-button");
						button.addClass("cardManagementPanel_newActivation_button");

						// The outer check avoids taking the lock while an activation is already
						// running. The inner check, made under the lock, stops two clicks from
						// both starting a thread. The thread hides this panel and draws either the
						// URL-schema activation panel or the activation-code panel, with
						// hasOldCertificate false because the card holds no certificate.
						button.onClick(event -> {
							if (!newActivationRunning) {
								synchronized (newActivationLock) {
									if (!newActivationRunning) {
										try {
											newActivationRunning = true;
											new Thread(() -> {

												logger.debug("New activation clicked for empty card {}", smartCard.getSerial());

												resetAlerts();
												hide();
												controller.setTitle(messages.get("enroll__card_management__new_activation__title"));

												NewActivationData data = new NewActivationData();
												data.setCard(smartCard);
												data.setHasOldCertificate(false);

												if (urlSchemaMode != null && EnrollConstants.URL_SCHEMA_MODE_ACTIVATION.equals(urlSchemaMode)) {
													data.setUrlSchemaToken(urlSchemaToken);
													UrlSchemaActivationPanel nextPanel = new UrlSchemaActivationPanel(this, data, controller);
													nextPanel.draw(containerId, view);
												}
												else {
													CertificateActivationCodePanel nextPanel = new CertificateActivationCodePanel(this, data, controller);
													nextPanel.draw(containerId, view);
												}
											}).start();
										}
										catch (RuntimeException | Error e) {
											// Cleared only if the thread does not start; otherwise
											// show() clears it when the list comes back.
											newActivationRunning = false;
											throw e;
										}
									}
								}
							}
						});

					}
					else {

						// A card with no certificates and no ATR only gets a purchase button,
						// which opens the external shop page, and the new-buy alert is shown.
						Button button = renderNewBuyCard(card);
						button.onClick(event -> {
							GUIUtils.openUrl("https://www.shop.example/acquista-firma-digitale.aspx");
						});

						newBuyAlertContainer.setVisible(true);
					}

				}
				else {
					// A card with at least one certificate is matched against its renewal
					// procedures in renderCardCertificates.
					renderCardCertificates(card, certs);
				}

			} // end of cards render
		}
		loadingAreaContainer.addClass("enroll_hidden");
		view.stopBuffering();
	}

	/**
	 * Sorts the card's certificates into CNS and DS, fetches the renewal procedures and then picks
	 * the view. With no renewal data it shows the activation view. When any card serial matches a
	 * renewal certificate it shows the matched renewals. Otherwise it tries the signed-token
	 * cache, and failing that falls back to activation.
	 */
	private void renderCardCertificates(Card card, Map<String, Certificate> certs) {
		// carta piena di certificati (AUTH, CNS, DS)

		logger.debug("The card contains certificates");

		logger.debug("Certificates found: {}", certs.size());

		Entry<String, Certificate> dsCert = null;
		Entry<String, Certificate> cnsCert = null;
		String cnsIdKey = null;

		List<GetStatoRinnovoResponse> renews = fetchRenewals(card);
		
		// A certificate whose isCNSAuthentication is true counts as CNS, and any other counts as
		// DS, including one whose check throws. With several certificates of the same kind, the
		// last one in the map's iteration order is kept.
		for (Map.Entry<String, Certificate> entry : certs.entrySet()) {

			boolean isCNS = false;

			try {
				isCNS = entry.getValue().isCNSAuthentication();
			}
			catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}

			if (isCNS) {
				cnsCert = entry;
				cnsIdKey = entry.getKey();
			}
			else {
				dsCert = entry;
			}
		}

		// A null list, meaning the service failed, goes straight to the activation view; the 193
		// alert may already be visible by then.
		if (renews == null) {// Risposta non recuperata da contratto
			renderCardActivation(card, dsCert, cnsCert, cnsIdKey);
		}
		else {

			Map<GetStatoRinnovoResponse, RenewData> renewalMap = new HashMap<GetStatoRinnovoResponse, RenewData>();

			boolean trovato = false;

			for (GetStatoRinnovoResponse renew : renews) {
				logger.debug("Processo la pratica : {}", renew.getIdPraticaRinnovo());

				// Procedures in state CF or CR are skipped and never reach renewalMap.
				if (RenewState.CF.equals(renew.getStatoRinnovo())) {
					logger.debug("Pratica in stato CF, passo alla prossima");
					continue;
				}

				if (RenewState.CR.equals(renew.getStatoRinnovo())) {
					logger.debug("Pratica in stato CR completed renew");
					continue;
				}

				boolean match = false;

				RenewData renewData = new RenewData();
				renewData.setCard(card);
				renewData.setCurrentRenew(renew);

				logger.debug("Trovati {} certificati", renew.getCert().size());

				// Compares each renewal certificate's serial with each card certificate's serial
				// as strings, and stops both loops at the first equal pair. If a serial can't be
				// read, cSerial stays empty and can match only an empty serial from the service.
				// For example, card serial 123 against a renewal serial of 123 sets both match and
				// trovato.
				for (CertificateInfoBean cert : renew.getCert()) {
					for (Certificate c : certs.values()) {

						String cSerial = "";
						try {
							cSerial = c.getSerialNumber().toString();
						}
						catch (CapiException e) {
							logger.error(e.getMessage(), e);
						}

						logger.debug("Processo il certificato : {} di tipo {}", cSerial, cert.getTipo());

						if (cSerial.equals(cert.getSeriale())) {
							trovato = true;
							match = true;
							logger.debug("Trovato un certificato corrispondente!");
							break;
						}
					}
					if (match) {
						break;
					}
				}

				// Any type other than the DS constant is stored as the CNS bean. With several
				// certificates of one type, the last one wins.
				for (CertificateInfoBean cert : renew.getCert()) {
					switch (cert.getTipo()) {
					case EnrollConstants.CERT_TYPE_DS:
						renewData.setDsCertificateInfoBean(cert);
						break;
					default:
						renewData.setCnsCertificateInfoBean(cert);
					}
				}

				// A card certificate is attached to the renewal only when its serial equals the
				// bean's serial and compareDN finds the bean's CA equal to the certificate's
				// issuer DN. The same serial under a different issuer therefore leaves dsMatch or
				// cnsMatch null in renderRenewals.
				for (Entry<String, Certificate> ce : certs.entrySet()) {

					String cSerial = "";
					try {
						cSerial = ce.getValue().getSerialNumber().toString();
					}
					catch (CapiException e) {
						logger.error(e.getMessage(), e);
					}

					String dn = ce.getValue().getIssuerDN();

					if (renewData.getDsCertificateInfoBean() != null && cSerial.equals(renewData.getDsCertificateInfoBean().getSeriale())
							&& RFC4519Utils.compareDN(renewData.getDsCertificateInfoBean().getCa(), dn)) {
						renewData.setCardDsCertificate(ce);
					}
					if (renewData.getCnsCertificateInfoBean() != null && cSerial.equals(renewData.getCnsCertificateInfoBean().getSeriale())
							&& RFC4519Utils.compareDN(renewData.getCnsCertificateInfoBean().getCa(), dn)) {
						renewData.setCardCnsCertificate(ce);
					}
				}

				// Only procedures with a serial match are kept. trovato records whether any
				// procedure in the whole list matched.
				if (match) {
					renewalMap.put(renew, renewData);
				}

			}

			if (trovato) {

				logger.debug("Trovate {} pratiche di rinnovo", renewalMap.size());

				renderRenewals(card, renewalMap, dsCert, cnsCert);
			}
			else {
				// When no serial matched, renewalMap is still empty, so it holds at most the one
				// entry matchSignedTokenFile may add.
				if (matchSignedTokenFile(renews, renewalMap, card)) {
					renderRenewals(card, renewalMap, dsCert, cnsCert);
				}
				else {
					renderCardActivation(card, dsCert, cnsCert, cnsIdKey);
				}
			}
		}
	}

	/**
	 * Returns the renewal procedures for the card, or null after a failure. A CMSException that
	 * carries no error object is retried once. When that retry fails, or when the first failure
	 * does carry an error object, the error goes to showCmsError and null is returned. Callers
	 * read null as "no renewal data".
	 */
	private List<GetStatoRinnovoResponse> fetchRenewals(Card card) {

		try {
			return Renew.getStatoRinnovo(card);
		}
		catch (CMSException e) {

			logger.error(e.getMessage(), e);

			if (e.getError() == null) {
				// nessun errore dal servizio: riprovo una volta
				try {
					return Renew.getStatoRinnovo(card);
				}
				catch (CMSException e1) {
					logger.error(e1.getMessage(), e1);

					// Only the error from the second attempt is shown; the first one was only
					// logged.
					showCmsError(e1.getError());
					return null;
				}
			}
			else {

				showCmsError(e.getError());
			}
		}
		return null;
	}

	/**
	 * Error code "193" is the only case with a visible effect: a warning title, the data-not-found
	 * alert and a top margin on the card area. A null error or any other code shows nothing beyond
	 * the earlier log entry.
	 */
	private void showCmsError(CMSError cmsError) {

		// Codice 193: visualizzo il messaggio di dati non trovati
		if (cmsError != null && "193".equals(cmsError.getCode())) {
			titleParagraph.setInnerHTML(messages.get("enroll__card_management__warning_title__label"));

			dataNotFoundAlertContainer.setVisible(true);
			cardContainers.setStyle("marginTop", "20px");
		}
	}

	/**
	 * Looks in the signed-token cache folder for a file named exactly like a renewal's
	 * IdPraticaRinnovo. It stops at the first match and adds exactly one entry to renewalMap. It
	 * returns false when the folder can't be listed, is empty or holds no matching file. An
	 * IOException while reloading the token also gives false and ends the whole search.
	 */
	private static boolean matchSignedTokenFile(List<GetStatoRinnovoResponse> renewsList, Map<GetStatoRinnovoResponse, RenewData> renewalMap, Card card) {

		// The folder comes from the SIGNED_TOKEN_CACHE client property, with an empty default. A
		// null from list() covers a folder that doesn't exist or can't be read.
		File cacheDir = new File(ClientProperties.getInstance().get(EnrollProperties.SIGNED_TOKEN_CACHE, ""));

		String files[];

		if ((files = cacheDir.list()) == null || files.length == 0) {
			return false;
		}

		for (String f : files) {

			// Subfolders and other non-regular entries of the cache folder are skipped.
			File signedTokenFile = new File(cacheDir + File.separator + f);

			// L'elemento binario non è un file
			if (!signedTokenFile.isFile()) {
				continue;
			}

			String filename = signedTokenFile.getName();

			for (GetStatoRinnovoResponse r : renewsList) {

				// CF procedures never match a token file.
				if (RenewState.CF.equals(r.getStatoRinnovo())) {
					continue;
				}

				// A file qualifies when its name equals the procedure id and either the procedure
				// is in state AC, or it is a CNS procedure whose first certificate is of type CNS.
				// For example, a file named R1 matches an AC procedure with id R1 whatever its
				// type.
				if (filename.equals(r.getIdPraticaRinnovo()) && (r.getStatoRinnovo().equals(RenewState.AC) || (ProcedureType.CNS.equals(r.getTipoProcedura()) && EnrollConstants.CERT_TYPE_CNS.equals(r.getCert().get(0).getTipo()) ))) {

					RenewData data = new RenewData();
					data.setCard(card);
					data.setCurrentRenew(r);
					data.setSignedTokenFile(signedTokenFile);

					// Unlike renderCardCertificates, only the exact CNS and DS type constants are
					// stored here; certificates of any other type are ignored.
					for (CertificateInfoBean cert : r.getCert()) {
						if (cert.getTipo().equals(EnrollConstants.CERT_TYPE_CNS)) {
							data.setCnsCertificateInfoBean(cert);
						}
						if (cert.getTipo().equals(EnrollConstants.CERT_TYPE_DS)) {
							data.setDsCertificateInfoBean(cert);
						}
					}
					try {
						// The verify-token response is reloaded from the file before the entry is
						// stored, so a failed read leaves renewalMap unchanged.
						data.reloadVerifyTokenResponse();
					}
					catch (IOException e) {
						logger.error(e.getMessage(), e);

						return false;
					}

					renewalMap.put(r, data);

					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Builds the card box with the serial, then hands over to addNewBuyButton. The caller attaches
	 * the click action to the returned button.
	 */
	private Button renderNewBuyCard(Card smartCard) {

		String serial = smartCard.getSerial();

		DivContainer cardContainer = new DivContainer("cardManagementPanel_cardContainer_" + serial, cardListContainer, view);
		cardContainer.addClass("cardManagementPanel_cardContainer");
		cardContainer.addClass("cardManagementPanel_margin_top_20");

		DivContainer cardInfo = new DivContainer("cardManagementPanel_cardInfo_" + serial, cardContainer, view);
		cardInfo.addClass("cardManagementPanel_cardInfo");

		new Paragraph("cardManagementPanel_cardSerial_" + serial, cardInfo, view, () -> {
			return messages.get("enroll__card_management__smart_card_label") + serial;
		});

		return addNewBuyButton(serial, cardInfo, cardContainer);
	}

	/**
	 * Adds the "no certificate" note and a purchase button with no click handler. Its caller,
	 * renderNewBuyCard, passes the button on to the code that sets the action.
	 */
	private Button addNewBuyButton(String serial, DivContainer cardInfo, DivContainer cardContainer) {

		new Paragraph("cardManagementPanel_noCert_" + serial, cardInfo, view, () -> {
			return messages.get("enroll__card_management__no_cert__label");
		});

		DivContainer buttonContainer = new DivContainer("cardManagementPanel_cardButtonContainer_" + serial, cardContainer, view);

		Button button = new Button("cardManagementPanel_newBuy_button_" + serial, buttonContainer, view, () -> {
			return messages.get("enroll__card_management__new_buy__button");
		});
		button.addClass("cg-button");
		button.addClass("cardManagementPanel_newActivation_button");

		return button;
	}

	/**
	 * A card with an ATR gets its certificate details and an activation button that carries the
	 * CNS key and hasOldCertificate true. A card without one gets the purchase box and the new-buy
	 * alert.
	 */
	private void renderCardActivation(Card smartCard, Entry<String, Certificate> dsCert, Entry<String, Certificate> cnsCert, String cnsIdKey) {
		if (smartCard.getAtr() != null) { // renderizzo l'attivazione

			String serial = smartCard.getSerial();

			Certificate cert;

			// The DS certificate is preferred over the CNS one for the expiry and issuer details.
			if (dsCert != null) {
				cert = dsCert.getValue();
			}
			else {
				cert = cnsCert.getValue();
			}

			DivContainer cardContainer = new DivContainer("cardManagementPanel_cardContainer_" + serial, cardListContainer, view);
			cardContainer.addClass("cardManagementPanel_cardContainer");

			renderCertificateInfo(cardContainer, cert, serial);

			DivContainer buttonContainer = new DivContainer("cardManagementPanel_cardButtonContainer_" + serial, cardContainer, view);

			Button button = new Button("cardManagementPanel_newActivation_button_" + serial, buttonContainer, view, () -> {
				return messages.get("enroll__card_management__new_activation__button");
			});
			button.addClass("cg-button");
			button.addClass("cardManagementPanel_newActivation_button");
			// This handler starts a new thread on every click and doesn't use
			// newActivationRunning. The target panel depends on the URL-schema mode, exactly as
			// for empty cards.
			button.onClick(event -> {
				new Thread(() -> {

					logger.debug("New activation clicked for card {}", smartCard.getSerial());

					resetAlerts();
					hide();
					controller.setTitle(messages.get("enroll__card_management__new_activation__title"));

					NewActivationData data = new NewActivationData();
					data.setCard(smartCard);
					if (cnsIdKey != null) {
						data.setCnsIdKey(cnsIdKey);
					}
					data.setHasOldCertificate(true);

					if (urlSchemaMode != null && EnrollConstants.URL_SCHEMA_MODE_ACTIVATION.equals(urlSchemaMode)) {
						data.setUrlSchemaToken(urlSchemaToken);
						UrlSchemaActivationPanel nextPanel = new UrlSchemaActivationPanel(this, data, controller);
						nextPanel.draw(containerId, view);
					}
					else {
						CertificateActivationCodePanel nextPanel = new CertificateActivationCodePanel(this, data, controller);
						nextPanel.draw(containerId, view);
					}
				}).start();
			});

		}
		else { // renderizzo il nuovo acquisto

			Button button = renderNewBuyCard(smartCard);
			button.onClick(event -> {
				GUIUtils.openUrl("https://www.shop.example/acquista-firma-digitale.aspx");
			});

			newBuyAlertContainer.setVisible(true);
		}

	}

	/**
	 * Draws one box per card. Serials in excludedSerials get a not-renewable box, and every other
	 * card gets a renewable box with one sub-box per entry in renewalMap.
	 */
	private void renderRenewals(Card card, Map<GetStatoRinnovoResponse, RenewData> renewalMap, Entry<String, Certificate> dsCert, Entry<String, Certificate> cnsCert) {

		String serial = card.getSerial();

		// Sending atrNotFound adds the serial to excludedSerials before the check below. A card
		// without an ATR therefore always takes the not-renewable branch.
		if (card.getAtr() == null) {
			sendMessage(new EnrollMessage(EnrollMessageType.atrNotFound, card != null ? serial : null));
		}

		if (excludedSerials.contains(serial)) {

			boolean isSpa = false;
			boolean isConvention = false;
			// The first SPA-channel procedure (case-insensitive) found in the map's iteration
			// order decides whether there is a convention code; the loop stops there.
			for (GetStatoRinnovoResponse s : renewalMap.keySet()) {
				if ("SPA".equalsIgnoreCase(s.getCanaleDiVendita())) {
					isSpa = true;
					if (s.getCodiceConvenzione() != null) {
						isConvention = true;
					}
					break;
				}
			}

			// carta non rinnovabile

			Certificate cert = null;

			// The issuer line uses the DS certificate, or the CNS one when no DS is present. When
			// both are absent, as on the token path for empty cards, the line is left out.
			if (dsCert != null && dsCert.getValue() != null) {
				cert = dsCert.getValue();
			}
			else if (cnsCert != null && cnsCert.getValue() != null) {
				cert = cnsCert.getValue();
			}

			DivContainer cardContainer = new DivContainer("cardManagementPanel_cardNotRenewableContainer_" + serial, cardListContainer, view);
			cardContainer.addClass("cardManagementPanel_cardNotRenewableContainer");

			DivContainer cardInfo = new DivContainer("cardManagementPanel_cardNotRenewableContainer_cardInfo_" + serial, cardContainer, view);

			if (cert != null) {
				final Certificate c = cert;
				Paragraph nomeCa = new Paragraph("cardManagementPanel_subject_" + serial, cardInfo, view, () -> {
					return getIssuedByLabel(c);
				});
				nomeCa.addClass("cardManagementPanel_subject_convention_renew");
				nomeCa.addClass("enroll_bold_little");
			}

			Paragraph smartCardLabel = new Paragraph("cardManagementPanel_cardSerial_" + serial, cardInfo, view, () -> {
				return messages.get("enroll__card_management__smart_card_label") + serial;
			});
			smartCardLabel.addClass("cardManagementPanel_big_text");

			Paragraph notRenewableLabel = new Paragraph("cardManagementPanel_cardNotRenewable_" + serial, cardInfo, view, () -> {
				return "Smartcard non rinnovabile"; 
			});
			notRenewableLabel.addClass("enroll_bold_little");
			notRenewableLabel.addClass("enroll_error_label");

			// The buy button appears only for the SPA channel. A convention code sends it to the
			// conventions page, and otherwise it goes to the general signature page.
			if (isSpa) {
				
				DivContainer buttonContainer = new DivContainer("cardManagementPanel_cardNotRenewableButtonContainer_" + serial, cardContainer, view);
				
				Button button = new Button("cardManagementPanel_buyNew_button_" + serial, buttonContainer, view, () -> {
					return messages.get("enroll__card_management__buy_new_smart_card_label");
				});
				button.addClass("cg-button");
				button.addClass("cardManagementPanel_buyNewCardButton");
				
				if (isConvention) {
					button.onClick(event -> {
						GUIUtils.openUrl("https://manage.shop.example/Convenzioni.aspx");
					});
				}
				else {
					button.onClick(event -> {
						GUIUtils.openUrl("https://www.shop.example/firma-digitale.aspx");
					});					
				}
			}
		}
		else {
			Certificate cert = null;

			if (dsCert != null && dsCert.getValue() != null) {
				cert = dsCert.getValue();
			}
			else if (cnsCert != null && cnsCert.getValue() != null) {
				cert = cnsCert.getValue();
			}

			// box per la smart card
			DivContainer cardContainer = new DivContainer("cardManagementPanel_cardContainer_" + serial, cardListContainer, view);
			cardContainer.addClass("cardManagementPanel_cardRenewContainer");

			DivContainer cardInfo = new DivContainer("cardManagementPanel_cardContainer_cardInfo_" + serial, cardContainer, view);
			cardInfo.addClass("cardManagementPanel_cardContainer_cardInfo");

			if (cert != null) {
				final Certificate c = cert;
				Paragraph nomeCa = new Paragraph("cardManagementPanel_subject_" + serial, cardInfo, view, () -> {
					return getIssuedByLabel(c);
				});
				nomeCa.addClass("cardManagementPanel_subject_convention_renew");
				nomeCa.addClass("enroll_bold_little");
			}

			Paragraph smartCardLabel = new Paragraph("cardManagementPanel_cardSerial_" + serial, cardInfo, view, () -> {
				return messages.get("enroll__card_management__smart_card_label") + serial;
			});
			smartCardLabel.addClass("cardManagementPanel_big_text");

			for (Entry<GetStatoRinnovoResponse, RenewData> renew : renewalMap.entrySet()) {
				// box per una pratica
				logger.debug("Processo la visualizzazione per la pratica {}", renew.getKey().getIdPraticaRinnovo());

				// Ids combine the procedure id and the card serial, so procedures on different
				// cards don't collide.
				DivContainer renewalContainer = new DivContainer("cardManagementPanel_praticeContainer_" + renew.getKey().getIdPraticaRinnovo() + serial, cardContainer, view);
				renewalContainer.addClass("cardManagementPanel_praticeContainer");

				// certificatesContainer per contenere la lista dei
				// certificati
				DivContainer certificatesContainer = new DivContainer("cardManagementPanel_certsContainer_" + renew.getKey().getIdPraticaRinnovo() + serial, renewalContainer, view);

				Entry<String, Certificate> dsMatch = renew.getValue().getCardDsCertificate();
				Entry<String, Certificate> cnsMatch = renew.getValue().getCardCnsCertificate();

				Entry<String, Certificate> selectedCert = null;

				// The convention label appears only for SPA procedures that carry a convention
				// code.
				if ("SPA".equalsIgnoreCase(renew.getKey().getCanaleDiVendita()) && renew.getKey().getCodiceConvenzione() != null) {
					Paragraph conv = new Paragraph("cardManagementPanel_convention_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view);
					conv.setInnerHTML(messages.get("enroll__convention__label", new Object[] { renew.getKey().getCodiceConvenzione() }));
					conv.addClass("cardManagementPanel_subject_convention_renew");
				}

				// dsMatch is set only when renderCardCertificates bound a card certificate by
				// serial and issuer. A bound DS certificate becomes the source for the dates shown
				// in the CNS block.
				if (dsMatch != null) {
					logger.debug("visualizzo il certificato DS {}", renew.getValue().getDsCertificateInfoBean().getSeriale());

					selectedCert = dsMatch;

					Paragraph dsCertificate = new Paragraph("cardManagementPanel_dsCertificate_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view, () -> {
						return messages.get("enroll__card_management__cert_ds");
					});
					dsCertificate.addClass("cardManagementPanel_big_text");
					dsCertificate.addClass("cardManagementPanel_certificate_title");
					dsCertificate.addClass("cardManagementPanel_certificate");

					Paragraph dsCertificateInfo = new Paragraph("cardManagementPanel_dsCertificateInfo_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view, () -> {
						return messages.get("enroll__card_management__cert_ds_description");
					});
					dsCertificateInfo.addClass("cardManagementPanel_little_text");
					dsCertificateInfo.addClass("cardManagementPanel_certificate");
				}

				// The expiry and renewable dates are shown only inside this block, so a procedure
				// with only a bound DS certificate shows no dates. The dates come from the DS
				// certificate when one is bound, otherwise from the CNS one.
				if (cnsMatch != null) {
					boolean isAUTH = renew.getValue().isAUTH();

					if (selectedCert == null) {
						selectedCert = cnsMatch;
					}

					logger.debug("visualizzo il certificato " + (isAUTH ? "AUTH" : "CNS") + " {}", renew.getValue().getCnsCertificateInfoBean().getSeriale());

					try {
						Paragraph expirationLabel = new Paragraph("cardManagementPanel_expiration_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view);

						// Compares notAfter with the current time: an expired certificate gets the
						// error label, any other gets the expiring label. A CapiException skips
						// the rest of the date labels, but the CNS headings below are still added.
						if (selectedCert.getValue().getInternalCert().getNotAfter().before(new Date())) {
							expirationLabel.addClass("cg-label-error");
							expirationLabel.setInnerHTML(messages.get("enroll__expired_card__label", new Object[] { selectedCert.getValue().getValidityNotAfter("dd/MM/yyyy") }));
						}
						else {
							expirationLabel.setInnerHTML(messages.get("enroll__expiring__label", new Object[] { selectedCert.getValue().getValidityNotAfter("dd/MM/yyyy") }));
							expirationLabel.addClass("enroll_bold_little");
						}

						// aggiungo la label con la data di rinnovabilità
						Paragraph renewableLabel = new Paragraph("cardManagementPanel_renewable_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view);

						renewableLabel.addClass("cardManagementPanel_renewable_no_margin");
						renewableLabel.addClass("cardManagementPanel_little_text");

						// The renewable date is the certificate's end date less two months, plus one
						// day. It is passed in and returned as dd/MM/yyyy.
						renewableLabel.setInnerHTML(messages.get("enroll__renewable__label", new Object[] { EnrollUtils.subtractTwoMonthsAndAddOneDay(selectedCert.getValue().getValidityNotAfter("dd/MM/yyyy"), "dd/MM/yyyy") }));
					}
					catch (CapiException e) {

						logger.error(e.getMessage(), e);
					}

					Paragraph cnsCertificate = new Paragraph("cardManagementPanel_cnsCertificate_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view, () -> {
						if (isAUTH) {
							return messages.get("enroll__card_management__cert_auth");
						}
						else {
							return messages.get("enroll__card_management__cert_cns");
						}

					});
					cnsCertificate.addClass("cardManagementPanel_big_text");
					cnsCertificate.addClass("cardManagementPanel_certificate");
					cnsCertificate.addClass("cardManagementPanel_certificate_title");

					Paragraph cnsCertificateInfo = new Paragraph("cardManagementPanel_cnsCertificateInfo_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view, () -> {
						if (isAUTH) {
							return messages.get("enroll__card_management__cert_auth_description");
						}
						else {
							return messages.get("enroll__card_management__cert_cns_description");
						}
					});
					cnsCertificateInfo.addClass("cardManagementPanel_little_text");
					cnsCertificateInfo.addClass("cardManagementPanel_certificate");
				}

				// Token-based procedures in state AC have no bound card certificates, so their
				// heading comes from the procedure type: FD shows the DS heading, and any other
				// type shows the CNS or AUTH heading.
				if (renew.getValue().getSignedTokenFile() != null && renew.getValue().getCurrentRenew().getStatoRinnovo().equals(RenewState.AC)) {

					if (renew.getValue().getCurrentRenew().getTipoProcedura().equals(ProcedureType.FD)) {
						// rinnovo FD
						logger.debug("visualizzo il certificato DS {}", renew.getValue().getDsCertificateInfoBean().getSeriale());

						Paragraph dsCertificate = new Paragraph("cardManagementPanel_dsCertificate_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view, () -> {
							return messages.get("enroll__card_management__cert_ds");
						});
						dsCertificate.addClass("cardManagementPanel_big_text");
						dsCertificate.addClass("cardManagementPanel_certificate_title");
						dsCertificate.addClass("cardManagementPanel_certificate");

						Paragraph dsCertificateInfo = new Paragraph("cardManagementPanel_dsCertificateInfo_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view, () -> {
							return messages.get("enroll__card_management__cert_ds_description");
						});
						dsCertificateInfo.addClass("cardManagementPanel_little_text");
						dsCertificateInfo.addClass("cardManagementPanel_certificate");

					}
					else {
						// rinnovo CNS
						boolean isAUTH = renew.getValue().isAUTH();

						logger.debug("visualizzo il certificato " + (isAUTH ? "AUTH" : "CNS") + " corrispondente al file {}", renew.getValue().getSignedTokenFile().getAbsolutePath());

						Paragraph cnsCertificate = new Paragraph("cardManagementPanel_cnsCertificate_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view, () -> {
							if (isAUTH) {
								return messages.get("enroll__card_management__cert_auth");
							}
							else {
								return messages.get("enroll__card_management__cert_cns");
							}

						});
						cnsCertificate.addClass("cardManagementPanel_big_text");
						cnsCertificate.addClass("cardManagementPanel_certificate");
						cnsCertificate.addClass("cardManagementPanel_certificate_title");

						Paragraph cnsCertificateInfo = new Paragraph("cardManagementPanel_cnsCertificateInfo_" + renew.getKey().getIdPraticaRinnovo() + serial, certificatesContainer, view, () -> {
							if (isAUTH) {
								return messages.get("enroll__card_management__cert_auth_description");
							}
							else {
								return messages.get("enroll__card_management__cert_cns_description");
							}
						});
						cnsCertificateInfo.addClass("cardManagementPanel_little_text");
						cnsCertificateInfo.addClass("cardManagementPanel_certificate");
					}
				}

				DivContainer buttonContainer = new DivContainer("cardManagementPanel_cardButtonContainer_" + renew.getKey().getIdPraticaRinnovo() + serial, renewalContainer, view);
				buttonContainer.addClass("cardManagementPanel_cardButtonContainer");

				// Availability "0" replaces the renew button with an error label. The text is the
				// last message of type "4", Base64-decoded as UTF-8, or empty when there is none;
				// continue then skips the rest of this procedure.
				if ("0".equals(renew.getKey().getDisponibilita())) {
					String msg = "";
					for (Message m : renew.getKey().getMessaggi()) {
						if ("4".equals(m.getTipo())) {
							msg = new String(Base64.getDecoder().decode(m.getMsg()), Charset.forName("UTF-8"));
						}
					}

					final String message = msg;
					Paragraph renewNotAvailable = new Paragraph("cardManagementPanel_renew_noCertAvailable_" + renew.getKey().getIdPraticaRinnovo() + serial, buttonContainer, view, () -> {
						return message;
					});
					renewNotAvailable.addClass("cardManagementPanel_renew_noCertAvailable");
					renewNotAvailable.addClass("cg-label-error");

					continue;
				}
				else {

					Button button = new Button("cardManagementPanel_renew_button_" + renew.getKey().getIdPraticaRinnovo() + serial, buttonContainer, view, () -> {
						return messages.get("enroll__renew__button");
					});
					button.addClass("cg-button");
					button.addClass("cardManagementPanel_renew_button");

					button.setDisable(false);
					// Runs on the click thread and draws the next panel directly. State AC opens
					// PIN entry, and any other state opens the cipher disclaimer.
					button.onClick(event -> {

						hide();
						resetAlerts();
						controller.setTitle(messages.get("enroll__card_management__renew_certificate__title"));

						if (renew.getValue().getCurrentRenew().getStatoRinnovo().equals(RenewState.AC)) {
							PINCodeEntryPanel pinCode = new PINCodeEntryPanel(this, renew.getValue(), controller);
							pinCode.draw(containerId, view);
						}
						else {
							CypherDisclaimerPanel disclaimer = new CypherDisclaimerPanel(this, renew.getValue(), controller);
							disclaimer.draw(containerId, view);
						}
					});

					// The price, followed by "€ + IVA", is shown only for SPA procedures whose
					// payment isn't charged to the convention.
					if ("SPA".equalsIgnoreCase(renew.getKey().getCanaleDiVendita())) {
						if (! renew.getKey().isPaymentChargedToConvention()) {
							Paragraph price = new Paragraph("cardManagementPanel_priceRenew_" + renew.getKey().getIdPraticaRinnovo() + serial, buttonContainer, view, () -> {
								return renew.getKey().getPrezzoRinnovo() + " € + IVA";
							});
							price.addClass("cardManagementPanel_price_renew");
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the issuer line, the card serial and an expiry label to the box. A CapiException while
	 * reading the dates leaves the expiry label empty.
	 */
	private void renderCertificateInfo(DOMElement box, Certificate cert, String serial) {

		DivContainer cardInfo = new DivContainer("cardManagementPanel_cardInfo_" + serial, box, view);
		cardInfo.addClass("cardManagementPanel_cardInfo");

		Paragraph nomeCa = new Paragraph("cardManagementPanel_subject_" + serial, cardInfo, view, () -> {
			return getIssuedByLabel(cert);
		});
		nomeCa.addClass("cardManagementPanel_subject_convention_renew");
		nomeCa.addClass("enroll_bold_little");

		Paragraph cardSerialNumber = new Paragraph("cardManagementPanel_cardSerial_" + serial, cardInfo, view, () -> {
			return messages.get("enroll__card_management__smart_card_label") + serial;
		});
		cardSerialNumber.addClass("cardManagementPanel_big_text");

		Paragraph expirationLabel = new Paragraph("cardManagementPanel_expiration_" + serial, cardInfo, view);
		expirationLabel.addClass("cardManagementPanel_expiration");

		try {
			if (cert.getInternalCert().getNotAfter().before(new Date())) {
				expirationLabel.addClass("cg-label-error");
				expirationLabel.setInnerHTML(messages.get("enroll__expired_card__label", new Object[] { cert.getValidityNotAfter("dd/MM/yyyy") }));
			}
			else {
				expirationLabel.setInnerHTML(messages.get("enroll__expiring__label", new Object[] { cert.getValidityNotAfter("dd/MM/yyyy") }));
				// This class differs from the one the renewal boxes use for a certificate that
				// hasn't expired.
				expirationLabel.addClass("enroll_bold_little_no_bold");
			}
		}
		catch (CapiException e) {

			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Fills the issued-by message with the certificate's subject common name. If reading it
	 * throws, an empty string is used.
	 */
	private static String getIssuedByLabel(Certificate cert) {
		try {
			return messages.get("enroll__issued_by__label", new Object[] { cert.getSubjectCommonName() });
		}
		catch (CapiException e) {
			return messages.get("enroll__issued_by__label", new Object[] { "" });
		}
	}

	/**
	 * Removes every occurrence of the protocol constant, then splits the rest on '?'. Anything
	 * other than exactly two parts, such as a second '?' or nothing after it, is logged and
	 * ignored, and the mode and token stay null. For example, "m/?tok=ab&x=1", with tok as the
	 * token prefix, gives mode "m" and token "ab".
	 */
	private void parseUrlSchema(String urlSchemaParams) {

		String params = urlSchemaParams.replace(EnrollConstants.URL_SCHEMA_PROTOCOL, "");
		logger.debug("urlNoProtocol {}", params);

		String[] urlSchemaArray = params.split("\\?");

		if (urlSchemaArray.length != 2) {
			logger.error("error: wrong urlSchema parameters number, urlSchema is ignored");
			return;
		}

		urlSchemaMode = urlSchemaArray[0];
		// pulisco da barre eventuali
		urlSchemaMode = urlSchemaMode.replace("\\", "").replace("/", "");
		logger.debug("urlSchemaMode: {}", urlSchemaMode);

		String urlSchemaOptions = urlSchemaArray[1];
		String[] urlSchemaOptionsArray = urlSchemaOptions.split("&");

		// Each option starting with the token prefix overwrites the token, so the last one wins.
		// Without '=', indexOf returns -1 and the whole option becomes the token.
		for (String option : urlSchemaOptionsArray) {
			if (option.startsWith(EnrollConstants.URL_SCHEMA_PARAMETER_TOKEN)) {
				int indexOfEqualSpecChar = option.indexOf("=");
				urlSchemaToken = option.substring(indexOfEqualSpecChar + 1);
				logger.debug("urlSchemaToken: {}", urlSchemaToken);
			}
		}

	}

	/**
	 * Re-registers this panel as the controller content, lets a new activation start again and
	 * restores the same window size that draw sets.
	 */
	@Override
	public void show() {
		((CGTraversablePanelController) controller).setContent(this);
		newActivationRunning = false;

		view.setWindowDimension(690, 600);
		view.centerOnScreen();
		// Only makes the existing content visible again; the card list isn't reloaded here.
		mainContainer.setVisible(true);
	}

	@Override
	public void hide() {
		// Hides the content without clearing it, so show() can restore it as it was.
		mainContainer.setVisible(false);
	}

	@Override
	public void sendMessage(zalmeno.crypto.gui.utils.Message message) {

		if (EnrollMessageType.diagnosticFail.equals(message.getType())) {

			titleParagraph.setInnerHTML(messages.get("enroll__card_management__warning_title__label"));

			diagnosticAlertContainer.setVisible(true);
			cardContainers.setStyle("marginTop", "20px");

			if (message.getData() != null) {

				// The same serial can be added more than once; contains() in renderRenewals gives
				// the same result either way.
				excludedSerials.add(message.getData());

				// The re-render runs without cardsLock; renderCards being synchronized keeps it
				// from overlapping another render.
				renderCards();
			}
		}

		else if (EnrollMessageType.atrBlacklist.equals(message.getType())) {

			titleParagraph.setInnerHTML(messages.get("enroll__card_management__warning_title__label"));

			atrBlacklistAlertContainer.setVisible(true);
			cardContainers.setStyle("marginTop", "20px");

			if (message.getData() != null) {

				excludedSerials.add(message.getData());

				renderCards();
			}
		}
		else if (EnrollMessageType.atrNotFound.equals(message.getType())) {
			
			titleParagraph.setInnerHTML(messages.get("enroll__card_management__warning_title__label"));
			
			newBuyRenewAlertContainer.setVisible(true);
			cardContainers.setStyle("marginTop", "20px");
			
			if (message.getData() != null) {
				
				excludedSerials.add(message.getData());
				
				//non devo riderizzare le carte
			}
		}
		else if (EnrollMessageType.showSettings.equals(message.getType())) {
			hide();
			SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			settingsPanel.draw(containerId, view);
		}
	}

	/**
	 * Hides the diagnostic, blacklist and data-not-found alerts and restores the title and the
	 * margin. Once shown, the new-buy and new-buy-renew alerts are never hidden in this class.
	 */
	private void resetAlerts() {
		diagnosticAlertContainer.setVisible(false);
		atrBlacklistAlertContainer.setVisible(false);
		dataNotFoundAlertContainer.setVisible(false);

		titleParagraph.setInnerHTML(messages.get("enroll__card_management__info__label"));

		cardContainers.setStyle("marginTop", "0px");
	}
}
