/*
 * Lists the smart cards found by the card service and shows one row for each card: renewable with
 * a renew button, already renewed, expired, or without a renewable certificate. Card discovery
 * runs off the UI thread: once after drawing, again on each reader event, and when the reload
 * button is clicked. Each pass holds cardListLock and ends in showCards, which clears and rebuilds
 * the rows. Certificates are classified by issuer DN text, validity dates, two system properties
 * and a same-subject lookup among the card's own certificates. Choosing renew hands a CnsRenewData
 * to a CnsAdmKeyDisclaimerPanel drawn into the same parent.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewData;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

public class CardManagementCnsPanel extends CGTraversablePanel {
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

	/**
	 * Certificates whose issuer DN lacks "actalis" must have a notBefore earlier than this instant
	 * to be renewable; the instant is built in the CET time zone.
	 */
	private static final Date renewCutoffDate;
	/**
	 * Epoch milliseconds; a certificate must expire before this instant to be renewable. It is
	 * read once at class load, so later changes to the property have no effect.
	 */
	private static long renewDateLimit;
	static {
		Calendar renewCutoffCalendar = Calendar.getInstance(TimeZone.getTimeZone("CET"));
		renewCutoffCalendar.set(2021, Calendar.FEBRUARY, 1, 0, 0, 0);
		renewCutoffDate = renewCutoffCalendar.getTime();
		
		try {
			long defaultValue = 1703977199000l; //Sat Dec 30 2023 23:59:59 GMT+0100
			
			String prop = System.getProperty("enroll.sogei.renewdatelimit", defaultValue+"");
			
			// A value that does not parse, for example "abc", falls into the catch and gets the
			// same default as an unset property.
			renewDateLimit = Long.parseLong(prop);
		} catch(Throwable th) {
			logger.error("Unable to parse enroll.sogei.renewdatelimit");
			renewDateLimit = 1703977199000l;
		}
	}
	
	private DivContainer mainContainer;
	
	private DivContainer cardContainers;
	private DivContainer deviceNotFoundArea;
	private Paragraph titleLabel;
	private DivContainer diagnosticAlertContainer;
	private DivContainer cardsContainer;
	private DivContainer cardsDataContainer;
	private DivContainer loadingAreaContainer;
	private String parentId;
	private View view;
	
	private final CardService cardService = CardService.getInstance();
	private ReaderListener readerListener;
	private List<Card> cardList;
	/**
	 * Serialises every card-list refresh (the first search, reader events and the reload button)
	 * so that retrievals and rebuilds do not interleave.
	 */
	private final Object cardListLock = new Object();
	/**
	 * Set by the reload click and cleared in its worker's finally block, so further clicks are
	 * ignored while a reload is pending.
	 */
	private boolean isRetrieving = false;
	
	public CardManagementCnsPanel(CGTraversablePanel parent, BaseController baseController) {
		super(parent, baseController);
	}
	
	@Override
	public void draw(DOMElement parent, View view) {
		draw(parent.getId(), view);
	}

	@Override
	public void draw(String parentId, View view) {
		this.parentId = parentId;
		this.view = view;
		
		((CGTraversablePanelController)controller).setContent(this);
		
		// show applies the same size and centering again, so the two must be changed together.
		view.setWindowDimension(690, 600);
		view.centerOnScreen();
		
		// The element tree below is created between startBuffering and stopBuffering; showCards
		// uses the same pairing for its rebuilds.
		view.startBuffering();
		
		mainContainer = new DivContainer("cardManagementCnsPanel_mainContainer", parentId, view);
		mainContainer.addClass("enrollContentContainer");
		
		DivContainer infoContainer = new DivContainer("cardManagementCnsPanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("cardManagementCnsPanel_infoContainer");
		
		titleLabel = new Paragraph("cardManagementCnsPanel_title", infoContainer, view, () -> i18n.get("enroll__card_management__info__label"));		
		titleLabel.addClass("enroll_title");
		
		DivContainer titleSeparator = new DivContainer("cardManagementCnsPanel_titleSeparator", infoContainer, view);
		titleSeparator.addClass("enroll_titleSeparator");

		Paragraph codeInfoParagraph = new Paragraph("cardManagementCnsPanel_codeInfo", infoContainer, view, ()-> i18n.get("enroll__card_management_cns__code_info"));
		codeInfoParagraph.addClass("cardManagementCnsPanel_codeInfo");
		
		diagnosticAlertContainer = new DivContainer("cardManagementCnsPanel_diagnosticAlertContainer", infoContainer, view);
		
		new Paragraph("cardManagementCnsPanel_diagnosticAlertLabel", diagnosticAlertContainer, view, ()-> i18n.get("enroll__card_management__diagnostic_failed__label"));
		// The alert starts hidden and becomes visible only through sendMessage with
		// diagnosticFail.
		diagnosticAlertContainer.setVisible(false);
		
		DivContainer cardHeaderContainer = new DivContainer("cardManagementCnsPanel_cardHeaderContainer", infoContainer, view);		
		cardHeaderContainer.addClass("cardManagementCnsPanel_cardHeaderContainer");
		
		Paragraph detectedCardLabel = new Paragraph("cardManagementCnsPanel_detectedCardLabel", cardHeaderContainer, view, () -> i18n.get("enroll__card_management__detected_card__label"));
		detectedCardLabel.addClass("cardManagementCnsPanel_detectedCardLabel");
		
		Button reloadCardButton = new Button("cardManagementCnsPanel_reloadCardButton", cardHeaderContainer, view, () -> i18n.get("enroll__card_management__reload_card__button"));
		reloadCardButton.addClass("cg-button-secondary");
		reloadCardButton.addClass("cardManagementCnsPanel_reloadCardButton");
		// The handler reads deviceNotFoundArea and loadingAreaContainer. They are assigned further
		// down in draw and are only read when a click runs.
		reloadCardButton.onClick((event) -> {
			if(!isRetrieving) {
				isRetrieving = true;
				deviceNotFoundArea.setVisible(false);
				loadingAreaContainer.removeClass("enroll_hidden");
				
				// Retrieval runs on a new thread. A failure becomes an empty list, so showCards
				// still runs, shows the not-found area and hides the loading indicator.
				new Thread(() -> {
					synchronized (cardListLock) {
						try {
							cardList = cardService.retrieveCardList();
							showCards();
						} catch(Throwable th) {						
							logger.error(th.getMessage(), th);
							cardList = new ArrayList<Card>();
							showCards();
						} finally {
							// Cleared on failure too, so the button works again.
							isRetrieving = false;
						}						
					}
				}).start();
				
				
			} 
		});
		
		loadingAreaContainer = new DivContainer("cardManagementCnsPanel_loadingAreaContainer", infoContainer, view);
		// Hidden until a search starts; showCards adds enroll_hidden back when it finishes.
		loadingAreaContainer.addClass("enroll_hidden");
		
		Paragraph cardDetectedLabel = new Paragraph("cardManagementCnsPanel_cardDetected_label", loadingAreaContainer, view, () -> i18n.get("enroll__card_management__reloading_card__label"));
		
		DivContainer progressBarContainer = new DivContainer("cardManagementCnsPanel_progressBar", loadingAreaContainer, view); 
		progressBarContainer.addClass("cardManagementCnsPanel_progressBar");
				
		deviceNotFoundArea = new DivContainer("cardManagementCnsPanel_DeviceNotFoundArea", infoContainer, view);
		deviceNotFoundArea.addClass("cardManagementCnsPanel_DeviceNotFoundArea");
					
		Paragraph deviceNotFoundLabel = new Paragraph("cardManagementCnsPanel_DeviceNotFoundLabel", deviceNotFoundArea, view, () -> i18n.get("enroll__card_management__no_card_found__label"));
		deviceNotFoundLabel.addClass("cardManagementCnsPanel_DeviceNotFoundLabel");
		
		cardsDataContainer = new DivContainer("cardManagementCnsPanel_cardsDataContainer", infoContainer, view);
		cardsDataContainer.addClass("cardManagementCnsPanel_cardsDataContainer");
		
		cardContainers = new DivContainer("cardManagementCnsPanel_cardContainers", cardsDataContainer, view);
		cardContainers.addClass("cardManagementCnsPanel_cardContainers");
		
		// Only this container is cleared and refilled by showCards; everything above it is built
		// once.
		cardsContainer = new DivContainer("cardManagementCnsPanel_cards", cardContainers, view);
	
		view.stopBuffering();
	
		// The first search runs off the drawing thread. The reader listener is registered only
		// after that search completes, so reader events are handled only once cardList has been
		// filled.
		new Thread(() -> {
			deviceNotFoundArea.setVisible(false);
			loadingAreaContainer.removeClass("enroll_hidden");
			
			synchronized (cardListLock) {
				searchCards();
			}

			readerListener = event -> {
				deviceNotFoundArea.setVisible(false);
				loadingAreaContainer.removeClass("enroll_hidden");

				try {
					// Before refreshing, logs a notice for each card whose PKCS#11 module already
					// has references. Any failure in this check is logged and does not stop the
					// search.
					for (Card cardToCheck : cardList) {
						if (cardToCheck.getCardFamily().getPKCS11(false).getReferenceCount() > 0) {
							logger.info("Potrebbe non essere possibile caricare tutte le carte");
						}
					}
				} catch (Throwable th) {
					logger.error(th.getMessage(), th);
				}

				synchronized (cardListLock) {
					searchCards();
				}
			};

			cardService.addListener(readerListener);
			
		}).start();

	}
	
	/**
	 * Callers hold cardListLock, as every call in this class does. A retrieval failure yields an
	 * empty list, so the not-found area replaces the previous rows instead of leaving them in
	 * place.
	 */
	private void searchCards() {
		logger.debug("[RicercaCarte] Inizio ricerca carte");

		try {
			cardList = cardService.retrieveCardList();
		} catch (Throwable th) {
			logger.error(th.getMessage(), th);
			cardList = new ArrayList<Card>();
		}
		
		showCards();
		
		logger.debug("[RicercaCarte] Fine ricerca carte");
	}
	
	/**
	 * Rebuilds all rows from cardList and then hides the loading indicator. It is synchronized on
	 * the panel itself, which is a separate lock from cardListLock.
	 */
	private synchronized void showCards() {
		view.startBuffering();
		cardsContainer.setInnerHTML("");
		
		if (cardList != null && !cardList.isEmpty()) {
			logger.debug("[RicercaCarte] Numero di carte trovate {}", cardList.size());
			
			for (Card card : cardList) {
				logger.debug("[RicercaCarte] Verifica carta {}", card.getSerial());
								
				// cert ends as the last certificate assigned, whether it was expired, renewable or
				// a replacement. The hasRenewed and expired flags are never reset within a card,
				// so the row type follows the flags while the certificate shown is the last one
				// assigned.
				Entry<String, Certificate> cert = null;
				
				// Without pData the card's certificates are not examined at all; the renewable row
				// also needs the holder's name from pData.
				if(card.getpData() == null) {
					logger.debug("[RicercaCarte] PDATA non presente, impossibile rinnovare");
					addNoRenewableCard(card);
					continue;
				}
				
				Map<String, Certificate> certificatesMap = getCertificates(card);
				
				boolean hasRenewed = false;
				boolean expired = false;
				
				for(Entry<String, Certificate> certEntry : certificatesMap.entrySet()) {
					try {
						logger.debug("[RicercaCarte] Verifica certificato {}", certEntry.getValue().getSubjectCommonName());
						// The CNS-authentication flag is the starting point, and the checks below
						// can only narrow it.
						boolean renewable = certEntry.getValue().isCNSAuthentication();
						
						// These checks apply unless enroll.sogei.ignoreSogei is set to a value
						// other than "false". With it set to "true", only the CNS-authentication
						// flag decides.
						if(System.getProperty("enroll.sogei.ignoreSogei") == null || System.getProperty("enroll.sogei.ignoreSogei").equals("false")) {
							if(!certEntry.getValue().getIssuerDN().toLowerCase().contains("actalis"))
								renewable = renewable && certEntry.getValue().getInternalCert().getNotBefore().before(renewCutoffDate);
							
							renewable = renewable && (certEntry.getValue().getInternalCert().getNotAfter().before(new Date(renewDateLimit)));
							
							// Example: an issuer DN "CN=Regione Esempio CA Cittadini" lower-cases
							// to text containing "ca cittadini" and "regione", so it passes this
							// check and the next one.
							renewable = renewable && (certEntry.getValue().getIssuerDN().toLowerCase().contains("ca cittadini"));
							
							renewable = renewable && (certEntry.getValue().getIssuerDN().toLowerCase().contains("regione") || certEntry.getValue().getIssuerDN().toLowerCase().contains("provincia autonoma"));
						}
						if(!renewable) {
							logger.debug("[RicercaCarte] Certificato non rinnovabile");
							continue;
						}
						
						// la scadenza non viene verificata se enroll.sogei.ignoreSogei è attivo
						boolean notExpired = (System.getProperty("enroll.sogei.ignoreSogei") != null && !System.getProperty("enroll.sogei.ignoreSogei").equals("false"))
								|| certEntry.getValue().getInternalCert().getNotAfter().after(new Date());
						// An expired candidate is remembered but is not checked for a same-subject
						// replacement.
						if(!notExpired) {
							logger.debug("[RicercaCarte] Certificato scaduto");
							expired = true;
							cert = certEntry;
							continue;
						}
						
						// Controllo se esiste nella carta un altro certificato valido con lo stesso soggetto
						Entry<String, Certificate> renewedCertificate = findSameSubjectCertificate(certEntry.getValue(), certificatesMap);
						// When a replacement exists, the replacement becomes the shown
						// certificate, so the already-renewed row displays its expiry date.
						if(renewedCertificate == null) {
							logger.debug("[RicercaCarte] Certificato rinnovabile");
							cert = certEntry;
						} else {
							logger.debug("[RicercaCarte] Certificato già rinnovato");
							hasRenewed = true;
							cert = renewedCertificate;
						}
						
					} catch (CapiException cE) {
						// Only this certificate is skipped; the card is still classified from its
						// other certificates.
						logger.error("[RicercaCarte] " + cE.getMessage(), cE);
					}
				}
				
				// Outcomes take priority in this order: already renewed, then expired, then
				// renewable. With no candidate at all the card gets the non-renewable row.
				if(cert == null) {
					addNoRenewableCard(card);
				} else {
					if(hasRenewed) {
						addAlreadyRenewedCard(card, cert.getValue());
					} else if(expired) {
						addExpiredCard(card, cert.getValue());
					} else {
						addRenewableCard(card, cert);
					}
				}
				
			}
			// This is reached with at least one card, so the not-found area stays hidden even when
			// every row is non-renewable.
			deviceNotFoundArea.setVisible(false);
		} else {
			logger.debug("[RicercaCarte] Nessuna carta trovata");
			deviceNotFoundArea.setVisible(true);
		}
		
		// Runs on both branches, so the loading indicator started by a search or reload is always
		// hidden at the end.
		loadingAreaContainer.addClass("enroll_hidden");
		view.stopBuffering();
		
	}
	
	/**
	 * Returns the first other certificate, in the map's iteration order, that is still valid now
	 * and whose subject DN matches under RFC4519Utils.compareDN, or null if there is none. The
	 * equals check keeps the input certificate from matching itself.
	 */
	private static Map.Entry<String, Certificate> findSameSubjectCertificate(Certificate certificate, Map<String, Certificate> certificateMap) {
		String certSubject = certificate.getSubjectDN();
		for (Map.Entry<String,Certificate> entry: certificateMap.entrySet()) {
			if(!entry.getValue().equals(certificate) && entry.getValue().getInternalCert().getNotAfter().after(new Date()) && RFC4519Utils.compareDN(certSubject, entry.getValue().getSubjectDN())) {
				return entry;
			}
		}
		
		return null;
	}
	/**
	 * Builds a row keyed by the certificate serial number, with the holder's name from pData, the
	 * card serial, the expiry text and a renew button. A CapiException raised while building the
	 * row is logged and stops the rest of the row.
	 */
	private void addRenewableCard(Card card, Entry<String, Certificate> cert) {
		
		try {
			String certSerial = (cert.getValue().getSerialNumber().toString());
			String issuedBy = card.getpData().getNome() + " " + card.getpData().getCognome();
			
			DivContainer cardContainer = new DivContainer("cardManagementCnsPanel_cardContainer_" + certSerial, cardsContainer, view);       
		    cardContainer.addClass("cardManagementCnsPanel_cardContainer");
	        
	        DivContainer cardInfoContainer = new DivContainer("cardManagementCnsPanel_cardInfo_" + certSerial, cardContainer, view);
	        cardInfoContainer.addClass("cardManagementCnsPanel_cardInfo");
	        
	        Paragraph subjectLabel = new Paragraph("cardManagementCnsPanel_subject_" + certSerial, cardInfoContainer, view, () -> i18n.get("enroll__issued_by__label", issuedBy));
	        subjectLabel.addClass("cardManagementCnsPanel_subject");
	        
	        new Paragraph("cardManagementCnsPanel_cardSerial_" + card.getSerial() + certSerial, cardInfoContainer, view, () -> card.getSerial());

	        Paragraph expDateLabel = new Paragraph("cardManagementCnsPanel_expiration_" + certSerial, cardInfoContainer, view);
	        try {
	        	// A past notAfter normally reaches here only when ignoreSogei skips the expiry
	        	// check; it is then shown in error style with the expired wording.
	        	if(cert.getValue().getInternalCert().getNotAfter().before(new Date())) {
	        		expDateLabel.addClass("cg-label-error");
	        		expDateLabel.setInnerHTML(i18n.get("enroll__expired_card__label", cert.getValue().getValidityNotAfter("dd/MM/yyyy")));
	        	} else {
					expDateLabel.setInnerHTML(i18n.get("enroll__expiring__label", cert.getValue().getValidityNotAfter("dd/MM/yyyy")));
	        	}
			} catch (CapiException cE) {
				logger.error(cE.getMessage(), cE);
			}
					     	
			DivContainer cardButtonContainer = new DivContainer("cardManagementCnsPanel_cardButtonContainer_" + certSerial, cardContainer, view);
	       	cardButtonContainer.addClass("cardManagementCnsPanel_cardButtonContainer");
	       	
	       	Button renew_button = new Button("cardManagementCnsPanel_renew_button_" + certSerial, cardButtonContainer, view, ()->i18n.get("enroll__renew__button"));
	       	renew_button.addClass("cg-button");
	       	renew_button.addClass("cardManagementCnsPanel_renew_button");
	       	
	       	// Hides this panel and resets the alert and title that sendMessage may have changed.
	       	// It then starts a CnsRenewData with the card, its pData and the chosen certificate
	       	// entry; the disclaimer panel gets this panel as parent and draws into the same
	       	// parentId.
	       	renew_button.onClick(event -> {
		   		// avvia la procedura di rinnovo del certificato
		   		
		   		try {
					logger.debug("[Rinnovo] Inizio procedura di rinnovo");
					logger.debug("[Rinnovo] Carta {}", card.getSerial());
					logger.debug("[Rinnovo] Certificato {}", cert.getValue().getSubjectCommonName());
				} catch (CapiException cE) {
					logger.error(cE.getMessage(), cE);
				}
		   		
		   		// hide this panel and set wizard title
		   		hide();
               	diagnosticAlertContainer.setVisible(false);
               	titleLabel.setInnerHTML(i18n.get("enroll__card_management__info__label"));
               	
               	controller.setTitle(i18n.get("enroll__card_management__renew_certificate__title"));
		   		
		   		
		   		CnsRenewData cnsRenewData = new CnsRenewData();
		   		
		   		cnsRenewData.setpData(card.getpData());
		   		cnsRenewData.setCard(card);
		   		cnsRenewData.setCnsCertificate(cert);
		   		
		   		CnsAdmKeyDisclaimerPanel disclaimerPanel = new CnsAdmKeyDisclaimerPanel(this, cnsRenewData, super.controller);
		   		disclaimerPanel.draw(parentId, view);	
			});  		
	        
		} 
		catch (CapiException cE) {
			logger.error(cE.getMessage(), cE);
		}        
	}
	
	/**
	 * Row for a card with no pData or no qualifying certificate; its element ids are keyed by the
	 * card serial instead of a certificate serial.
	 */
	private void addNoRenewableCard(Card card) {
		
		String cardSerial = card.getSerial();
        
		DivContainer cardContainer = new DivContainer("cardManagementCnsPanel_cardContainer_" + cardSerial, cardsContainer, view);       
	    cardContainer.addClass("cardManagementCnsPanel_cardContainer");
        
        DivContainer cardInfoContainer = new DivContainer("cardManagementCnsPanel_cardInfo_" + cardSerial, cardContainer, view);
        cardInfoContainer.addClass("cardManagementCnsPanel_cardInfo");
        
        Paragraph subjectLabel = new Paragraph("cardManagementCnsPanel_subject_" + cardSerial, cardInfoContainer, view, () -> "Nessun certificato rinnovabile presente nella carta:");
        subjectLabel.addClass("cardManagementCnsPanel_subject");
        
        new Paragraph("cardManagementCnsPanel_cardSerial_" + card.getSerial(), cardInfoContainer, view, () -> card.getSerial());
  
	}
	
	/**
	 * Row for a card whose renewable certificate already has a valid same-subject replacement;
	 * certificate is that replacement.
	 */
	private void addAlreadyRenewedCard(Card card, Certificate certificate) {
		
		String cardSerial = card.getSerial();
        
		DivContainer cardContainer = new DivContainer("cardManagementCnsPanel_cardContainer_" + cardSerial, cardsContainer, view);       
	    cardContainer.addClass("cardManagementCnsPanel_cardContainer");
        
        DivContainer cardInfoContainer = new DivContainer("cardManagementCnsPanel_cardInfo_" + cardSerial, cardContainer, view);
        cardInfoContainer.addClass("cardManagementCnsPanel_cardInfo");
        
        Paragraph subjectLabel = new Paragraph("cardManagementCnsPanel_already_renewed_" + cardSerial, cardInfoContainer, view, () -> "Certificato già rinnovato per la carta:");
       subjectLabel.addClass("cardManagementCnsPanel_subject");
       
       new Paragraph("cardManagementCnsPanel_cardSerial_" + card.getSerial(), cardInfoContainer, view, () -> card.getSerial());
  
       new Paragraph("cardManagementCnsPanel_subject_" + card.getSerial(), cardInfoContainer, view, () -> i18n.get("enroll__issued_by__label", ""));
		new Paragraph("cardManagementCnsPanel_subject_label_" + card.getSerial(), cardInfoContainer, view, () -> card.getpData().getNome() + " " + card.getpData().getCognome());
		new Paragraph("cardManagementCnsPanel_newExpDate_" + cardSerial, cardInfoContainer, view, ()-> "Scadenza certificato:");
	
		// The label's initial text is replaced by the formatted expiry date and remains only if
		// formatting throws.
		Paragraph expDateLabel = new Paragraph("cardManagementCnsPanel_expDate_" + card.getSerial(), cardInfoContainer, view, () -> i18n.get("enroll__expiring__label"));
        try {
			expDateLabel.setInnerHTML(certificate.getValidityNotAfter("dd/MM/yyyy"));
		} catch (CapiException cE) {
			logger.error(cE.getMessage(), cE);
		}
		
	}
	
	/**
	 * Row for a card where at least one candidate certificate had expired and none had been
	 * renewed; the expiry text is styled as an error.
	 */
	private void addExpiredCard(Card card, Certificate certificate) {
		
		String cardSerial = card.getSerial();
        
		DivContainer cardContainer = new DivContainer("cardManagementCnsPanel_cardContainer_" + cardSerial, cardsContainer, view);       
	    cardContainer.addClass("cardManagementCnsPanel_cardContainer");
        
        DivContainer cardInfoContainer = new DivContainer("cardManagementCnsPanel_cardInfo_" + cardSerial, cardContainer, view);
        cardInfoContainer.addClass("cardManagementCnsPanel_cardInfo");
        
        Paragraph subjectLabel = new Paragraph("cardManagementCnsPanel_already_renewed_" + cardSerial, cardInfoContainer, view, ()->"Certificato non rinnovabile presente nella carta:");
       subjectLabel.addClass("cardManagementCnsPanel_subject");
       new Paragraph("cardManagementCnsPanel_cardSerial_" + card.getSerial(), cardInfoContainer, view, () -> card.getSerial());
       new Paragraph("cardManagementCnsPanel_subject_" + card.getSerial(), cardInfoContainer, view, () -> i18n.get("enroll__issued_by__label", ""));
		new Paragraph("cardManagementCnsPanel_subject_label_" + card.getSerial(), cardInfoContainer, view, () -> card.getpData().getNome() + " " + card.getpData().getCognome());
		
		Paragraph expDateTextLabel = new Paragraph("cardManagementCnsPanel_expirationDate_" + cardSerial, cardInfoContainer, view, ()-> "Certificato scaduto il:");
	
		expDateTextLabel.addClass("cg-label-error");
		
		Paragraph expDateLabel = new Paragraph("cardManagementCnsPanel_expDate_" + card.getSerial(), cardInfoContainer, view, () -> i18n.get("enroll__expiring__label"));
		expDateLabel.addClass("cg-label-error");
		try {
			// Same replace-on-success pattern as the already-renewed row, so the i18n text remains
			// only if formatting throws.
			expDateLabel.setInnerHTML(certificate.getValidityNotAfter("dd/MM/yyyy"));
		} catch (CapiException cE) {
			logger.error(cE.getMessage(), cE);
		}
		
	}
	
	/**
	 * Delegates to EnrollUtils.getCardCertificates and logs how many certificates were found for
	 * the card.
	 */
	public Map<String,Certificate> getCertificates(Card card) {
		logger.debug("[RicercaCarte] Inizio caricamento certificati");

		Map<String,Certificate> certMap = EnrollUtils.getCardCertificates(card);

		logger.debug("[RicercaCarte] Numero di certificati trovati {}", certMap.size());
		logger.debug("[RicercaCarte] Fine caricamento certificati");
		return certMap;
	}
	
	/**
	 * Makes this panel the controller content again with the same window size as draw. draw must
	 * have run first, because mainContainer and view are set there.
	 */
	@Override
	public void show() {
		((CGTraversablePanelController)controller).setContent(this);
		
		view.setWindowDimension(690, 600);
		view.centerOnScreen();
		
		mainContainer.setVisible(true);
	}

	@Override
	public void hide() {
		mainContainer.setVisible(false);
	}

	
	/**
	 * diagnosticFail switches to the warning title, shows the alert and moves the card list to a
	 * top offset of 180px. showSettings hides this panel and draws a SettingsPanel with this panel
	 * as parent, and other message types are ignored.
	 */
	@Override
	public void sendMessage(Message message) {
		if (EnrollMessageType.diagnosticFail.equals(message.getType())) {
			titleLabel.setInnerHTML(i18n.get("enroll__card_management__warning_title__label"));
			diagnosticAlertContainer.setVisible(true);
			cardContainers.setStyle("top", "180px");
		} else if (EnrollMessageType.showSettings.equals(message.getType())) {
			this.hide();
			SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			settingsPanel.draw(parentId, view);

		}
	}

}
