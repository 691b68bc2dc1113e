/*
 * Collects the card PIN for a certificate renewal, checks it by opening a session on the card
 * token, and then picks the next step by renewal state. In state AC the Next button reads the
 * card's certificates into renewData and calls handleVerifyResponse directly. Otherwise
 * startDiagnostic hands LoadingPanel a background task: in state AS it first runs the key
 * diagnostic, then it signs a timestamp with a card key, sends it to verify_token and caches the
 * response in a file named after the renewal id. handleVerifyResponse and handleDiagnosticFailure
 * are passed to LoadingPanel as its callbacks, and the second reads the diagnosticFailed and
 * atrBlacklisted flags that the task sets. draw must run first, since it stores elementId and view
 * and creates the widgets every other method uses.
 */
package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.RenewState;
import zalmeno.aruba.cms.client.renew.bean.Contact;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.data.RenewFailureState;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.panels.LoadingPanel;
import zalmeno.crypto.gui.enroll.properties.EnrollProperties;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessage;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.FallibleTask;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.InternalController;
import zalmeno.desktop.View;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.cms.CadesSignatureGenerator;
import it.actalis.ellips.capi.cms.CadesSignatureOptions;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.core.Util;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.provider.ActalisKeyStoreParameters;
import it.actalis.ellips.capi.provider.ActalisProvider;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.util.NTPDateUtils;
import it.actalis.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;

import secretstoreutils.SecretStore;

/**
 * A traversable step whose predecessor is shown again on Back or after a diagnostic or ATR
 * failure; renewData carries the PIN, certificates, verify_token response and failure state
 * between steps.
 */
public class PINCodeEntryPanel extends CGTraversablePanel {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(it.actalis.vol.utils.Constants.CAPI_LOGGER_NAME);
	private static final I18N messages = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

	private DivContainer mainContainer;
	private Button previousButton;
	private Button nextButton;
	private Paragraph pinErrorLabel;
	private PasswordInput pinInput;
	private String elementId;
	private View view;
	private final RenewData renewData;
	/**
	 * Set only inside the background task; handleDiagnosticFailure reads both flags to choose
	 * between going back to the predecessor and showing the failure outcome.
	 */
	private boolean diagnosticFailed = false;
	private boolean atrBlacklisted = false;
	/**
	 * Re-entry guard for the Back and Next handlers, checked before and again inside the lock and
	 * always reset in a finally block.
	 */
	private boolean navigating = false;
	/**
	 * Static, so clicks on every instance of this panel serialize on the same monitor.
	 */
	private static final Object lock = new Object();

	public PINCodeEntryPanel(CGTraversablePanel predecessor, RenewData renewData, BaseController controllerBase) {
		super(predecessor, controllerBase);
		this.renewData = renewData;
	}

	private void startDiagnostic() {

		try {
			// Verifico validità pin
			if (!checkPin())
				return;
		

			// Stored only after checkPin accepted it; createSignedToken later reads the PIN from
			// renewData, not from the input.
			renewData.setPin(pinInput.getText());

			// Only logs the anomaly of equal DS and CNS serials; the flow continues.
			if (renewData != null && renewData.getDsCertificateInfoBean() != null && renewData.getCnsCertificateInfoBean() != null
					&& renewData.getDsCertificateInfoBean().getSeriale().equals(renewData.getCnsCertificateInfoBean().getSeriale()))
				logger.warn("Anomalia : seriale del certificato ds uguale al seriale del certificato cns");

			// Hidden before the loading panel is drawn into the same elementId.
			hide();

			LoadingPanel loadingPanel = new LoadingPanel(this, new FallibleTask() {
				private final ObservableObject<String> currentInfo = new ObservableObject<>();

				@Override
				public boolean exec() {
					try {
						
						// A response already held (for example when the user returns to this step)
						// counts as success without touching the card or server, so
						// handleVerifyResponse reuses it.
						if(renewData.getVerifyTokenResponse()!=null)
						{
							return true;
						}

						// The key diagnostic runs only for renewals in state AS; a negative result
						// sets diagnosticFailed so the failure callback returns to the
						// predecessor.
						if (RenewState.AS.equals(renewData.getCurrentRenew().getStatoRinnovo())) {
							if (!EnrollUtils.keyDiagnostic(renewData)) {
								diagnosticFailed = true;
								return false;
							}
						}

						if (renewData.getSignedTokenFile() == null) { // Se signedTokenFile è valorizzato significa che è
																		// già stata effettuata un'operazione di
																		// verifica

							// L'ATR della carta deve essere disponibile
							if (renewData.getCard().getAtr() == null) {
								logger.error("ATR non recuperato per la carta: " + renewData.getCard().getSerial());

								return false;
							}

							// Invocazione di verify_token
							try {
								// A CMSException carrying an error goes to the outer catch; one
								// without an error gets exactly one retry with a newly signed
								// token and a fresh timestamp, and a second failure propagates.
								Renew.verifyToken(renewData, createSignedToken());
							} catch (CMSException ex) {
								if(ex.getError()!=null) {
									throw ex;
								}
								else {
									logger.debug("No error received from CMS, retry verifyToken");
									// Pulisco lo stato di fallimento per non avere residui dell'ultimo errore
									renewData.setFailureState(null);
									Renew.verifyToken(renewData, createSignedToken());
								}
							}

							// saveSignedTokenFile reads the response stored by verifyToken, so it
							// must come after the call; the saved file marks verify_token as done
							// for later runs.
							File signedTokenFile = saveSignedTokenFile();
							renewData.setSignedTokenFile(signedTokenFile);

							return true;
						} else { // verify_token già chiamato
							try {
								// Rebuilds the response from the cached file; an IOException fails
								// the task without setting either flag.
								renewData.reloadVerifyTokenResponse();

								return true;
							} catch (IOException e) {
								logger.error(e.getMessage(), e);
								return false;
							}
						}

					} catch (Throwable t) {

						// For CMS errors the server's message text is logged in addition to the
						// exception itself.
						if (t instanceof CMSException) {
							if (((CMSException) t).getError() != null && ((CMSException) t).getError().getMessage() != null)
								logger.error(((CMSException) t).getError().getMessage().getText(), t);
						}

						logger.error(t.getMessage(), t);

						// Both ATR_BLACKLIST and ATR_WHITELIST set atrBlacklisted, which sends the
						// atrBlacklist message to the predecessor.
						if (RenewFailureState.ATR_BLACKLIST.equals(renewData.getFailureState()) || RenewFailureState.ATR_WHITELIST.equals(renewData.getFailureState()))
							atrBlacklisted = true;

						return false;
					}
				}

				@Override
				public ObservableObject<String> getCurrentInfo() {
					return currentInfo;
				}

				@Override
				public String getTaskInfo() {
					return messages.get("enroll__pin_entry__diagnostic_operation__label");
				}

			}, PINCodeEntryPanel.this::handleVerifyResponse, PINCodeEntryPanel.this::handleDiagnosticFailure, controller);
			// The task runs under the loading panel, which is drawn where this panel was.
			loadingPanel.draw(elementId, view);
			
		} catch (Throwable t)
		{
			// Failures while preparing the task go straight to the failure path with the flags as
			// they are, normally ending on RenewFailOutcomePanel.
			logger.error(t.getMessage(), t);
			handleDiagnosticFailure();
		}
	}

	@Override
	public void draw(final DOMElement container, final View view) {
		draw(container.getId(), view);
	}

	@Override
	public void draw(final String elementId, final View view) {
		this.elementId = elementId;
		this.view = view;

		// Registers the JavaScript-callable controller so that installCertificateJS can start the
		// diagnostic from the page.
		new PinCodeEntryController(controller, view);
		((CGTraversablePanelController) controller).setContent(this);
		// The same size and centering are reapplied in show when this step is revisited.
		view.setWindowDimension(690, 430);
		view.centerOnScreen();

		// Buffering brackets every widget creation below and ends at stopBuffering after the
		// button handlers.
		view.startBuffering();

		mainContainer = new DivContainer("pinCodeEntryPanel_mainContainer", elementId, view);
		mainContainer.addClass("enrollContentContainer");

		DivContainer infoContainer = new DivContainer("pinCodeEntryPanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("pinCodeEntryPanel_infoContainer");

		final Paragraph title = new Paragraph("pinCodeEntryPanel_title", infoContainer, view, () -> messages.get("enroll__pin_entry__title__label"));
		title.addClass("enroll_title");

		final DivContainer titleSeparator = new DivContainer("pinCodeEntryPanel_titleSeparator", infoContainer, view);
		titleSeparator.addClass("enroll_titleSeparator");

		final Paragraph insertPinLabel = new Paragraph("pinCodeEntryPanel_insertPinLabel", infoContainer, view, () -> messages.get("enroll__pin_entry__insert_pin__label"));
		insertPinLabel.addClass("pinCodeEntryPanel_insertPinLabel");

		final Paragraph pinLabel = new Paragraph("pinCodeEntryPanel_pinLabel", infoContainer, view, () -> messages.get("enroll__pin_entry__pin_code__label"));
		pinLabel.addClass("pinCodeEntryPanel_pinLabel");

		// PIN Input
		pinInput = new PasswordInput("pinCodeEntryPanel_pinInput", infoContainer, view);
		pinInput.addClass("cg-textInput");
		pinInput.addClass("pinCodeEntryPanel_pinInput");
		// The script receives the element ids of the input and the error label, so these strings
		// must match the ids used for pinInput and pinErrorLabel.
		pinInput.addJavascriptEventListener("keyup", "function(evt){pinInputEnrollKeyUp(evt, \"pinCodeEntryPanel_pinInput\", \"pinCodeEntryPanel_pinError\");}");
		pinInput.focus();

		final SpanContainer showHideIcon = new SpanContainer("pinInputEntryPanel_HideIcon", infoContainer, view);
		showHideIcon.addClass("enroll_showHideIcon");
		showHideIcon.addClass("cg-show-icon");
		// Toggles the icon and the PIN input by id; renaming either element requires changing this
		// string too.
		showHideIcon.addJavascriptEventListener("click", "function() {toggleShowHideIcon(\"pinInputEntryPanel_HideIcon\", \"pinCodeEntryPanel_pinInput\");}");

		pinErrorLabel = new Paragraph("pinCodeEntryPanel_pinError", infoContainer, view);
		pinErrorLabel.addClass("cg-label-error");
		// The error label starts hidden; checkPin swaps the hidden class for the visible one on
		// error.
		pinErrorLabel.addClass("pinCodeEntryPanel_pinError_hidden");

		previousButton = new Button("pinCodeEntryPanel_previous_button", mainContainer, view, () -> messages.get("enroll__previous__button"));
		previousButton.addClass("cg-button-secondary");
		previousButton.addClass("panel_navigation_button");
		previousButton.addClass("previous_button");
		previousButton.onClick(event -> {
			if (navigating)
				return;
			synchronized (lock) {
				if (navigating)
					return;
				try {
					navigating = true;
					// This panel's DOM is removed, not hidden, so returning here needs a new draw;
					// with no predecessor nothing is shown.
					mainContainer.remove();
					if (predecessor != null)
						predecessor.show();
				} finally {
					navigating = false;
				}
			}
		});

		nextButton = new Button("pinCodeEntryPanel_next_button", mainContainer, view, () -> messages.get("enroll__next__button"));
		nextButton.addClass("cg-button");
		nextButton.addClass("panel_next_button");
		nextButton.onClick(event -> {
			if (navigating)
				return;
			synchronized (lock) {
				if (navigating)
					return;

				// In state AC no verify_token call is made here; handleVerifyResponse relies on a
				// response already present in renewData.
				if (RenewState.AC.equals(renewData.getCurrentRenew().getStatoRinnovo())) {
					// In caso di rinnovo in AC verifico il pin e assegno i certificati della carta

					if (!checkPin())
						return;

					// Each certificate whose CNS-authentication check returns true becomes the CNS
					// certificate and every other one the DS certificate; a check that throws
					// counts as DS, and with several of one kind the last in map order wins.
					Map<String, Certificate> certs = EnrollUtils.getCardCertificates(renewData.getCard());

					for (Map.Entry<String, Certificate> entry : certs.entrySet()) {
						boolean isCns = false;

						try {
							isCns = entry.getValue().isCNSAuthentication();
						} catch (Throwable t) {
							logger.error(t.getMessage(), t);
						}

						if (isCns) {
							renewData.setCnsCertificate(entry.getValue());
						} else {
							renewData.setDsCertificate(entry.getValue());
						}
					}

					
					handleVerifyResponse();
				} else {

					try {
						// startDiagnostic returns once the loading panel is drawn, so the flag
						// covers only that setup, not the background task.
						navigating = true;
						startDiagnostic();
					} finally {
						navigating = false;
					}
				}
			}
		});

		view.stopBuffering();
	}

	@Override
	public void show() {
		((CGTraversablePanelController) controller).setContent(this);
		// Re-registers this panel as the controller's content, since a following step may have
		// replaced it.
		view.setWindowDimension(690, 430);
		view.centerOnScreen();
		mainContainer.setVisible(true);
	}

	@Override
	public void hide() {
		mainContainer.setVisible(false);
	}

	/**
	 * Produces the Base64 of an enveloping CAdES-BES signature over the current time in
	 * milliseconds, made with the card key, which verify_token receives.
	 */
	private String createSignedToken() throws CapiException, CertificateException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, URISyntaxException,
			UnrecoverableKeyException {

		String signedTokenBase64 = null;
		TokenSpi token = renewData.getCard().getToken();
		ByteArrayOutputStream bos = null;

		try {
			// The session is opened with the stored PIN and closed in the finally block, even when
			// signing fails.
			token.openSession(false, renewData.getPin());
			// The key store is bound to the open token, so the signing key is taken from the card.
			final KeyStore keyStore = KeyStore.getInstance("ActalisKeyStore", new ActalisProvider());
			final ActalisKeyStoreParameters keyStoreParams = new ActalisKeyStoreParameters(token);
			keyStore.load(keyStoreParams);
			
			// The timestamp comes from network time rather than the local clock.
			long actualTimestamp = NTPDateUtils.getTimestamp();

			// With the system property time.back set to true, the timestamp moves back one
			// calendar month in the Rome time zone; for example 31 March becomes the last day of
			// February, because Calendar clamps the day.
			if ("true".equals(System.getProperty("time.back", "false"))) {
				Date date = new Date(actualTimestamp);

				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
				sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);

				String dateStr = sdf.format(date);

				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"), Locale.ITALY);
				calendar.setTime(date);
				calendar.add(Calendar.MONTH, -1);

				Date newDate = calendar.getTime();
				actualTimestamp = newDate.getTime();

				logger.debug("token date time is forced back from %s to %s", dateStr, sdf.format(newDate));
			}

			// The signed content is the decimal millisecond count, for example 1700000000000
			// becomes 13 ASCII digit bytes.
			byte[] contentBytes = Long.toString(actualTimestamp).getBytes();

			bos = new ByteArrayOutputStream();

			final CadesSignatureOptions signatureOptions = new CadesSignatureOptions();
			// Enveloping mode puts the timestamp inside the signature, so the server can read it
			// from the token alone.
			signatureOptions.setSignatureMode(SignatureMode.ENVELOPING);
			signatureOptions.setSignatureLevel(SignatureLevel.BES);

			// The DS key is preferred; the CNS key is used only when no DS certificate is set on
			// the card data.
			if (renewData.getCardDsCertificate() != null) {
				logger.debug("Create SignedToken with DS Key : {}", renewData.getCardDsCertificate().getKey());
				signatureOptions.setAlias(renewData.getCardDsCertificate().getKey());
			} else {
				logger.debug("Create SignedToken with CNS Key : {}", renewData.getCardCnsCertificate().getKey());
				signatureOptions.setAlias(renewData.getCardCnsCertificate().getKey());
			}

			signatureOptions.setInput(DataHandlerBuilder.get().setBytes(contentBytes).buildInput());
			signatureOptions.setOutput(DataHandlerBuilder.get().setOutputStream(bos).buildOutput());
			signatureOptions.setKeyStore(keyStore);
			// The PIN also serves as the key store password for reaching the private key.
			signatureOptions.setKeyStorePassword(renewData.getPin());

			signatureOptions.setNetworkConfig(ClientProperties.getInstance().getNetworkConfig());

			final CadesSignatureGenerator signatureGenerator = new CadesSignatureGenerator();
			signatureGenerator.sign(signatureOptions);

			// The whole signature structure written to bos is encoded, not just the signature
			// value.
			signedTokenBase64 = Base64.getEncoder().encodeToString(bos.toByteArray());

		} finally {
			Util.closeQuietly(bos);
			if (token != null)
				token.closeSession();
		}

		return signedTokenBase64;
	}

	/**
	 * Exposes installCertificateJS to page scripts through the JSFunction annotation.
	 */
	@SuppressWarnings("unused")
	public class PinCodeEntryController extends InternalController {

		private PINCodeEntryPanel owner;

		public PinCodeEntryController(final BaseController controllerBase, View view) {
			super(controllerBase, view);
			this.owner = PINCodeEntryPanel.this;
		}

		@JSFunction
		public void installCertificateJS() {
			owner.startDiagnostic();
		}

	}

	@Override
	public void sendMessage(final Message message) {

		// Only showSettings is handled; every other message type is ignored.
		if (EnrollMessageType.showSettings.equals(message.getType())) {
			hide();
			SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			// Settings is drawn in this panel's element with this panel as predecessor, so it can
			// come back here.
			settingsPanel.draw(elementId, view);
		}
	}

	private boolean checkPin() {
		// An empty or null PIN is rejected before touching the card and shows the empty-PIN
		// message.
		if (pinInput.getText() == null || pinInput.getText().isEmpty()) {
			view.startBuffering();
			pinInput.addClass("cg-textInput-Error");
			pinInput.removeClass("cg-textInput");
			pinErrorLabel.setInnerHTML(messages.get("enroll__pin__error__empty"));
			pinErrorLabel.addClass("pinCodeEntryPanel_pinError_visible");
			pinErrorLabel.removeClass("pinCodeEntryPanel_pinError_hidden");
			view.stopBuffering();
			return false;
		} else {
			try {
				TokenSpi token = renewData.getCard().getToken();

				// Opening and closing a session is the PIN test; any CapiException is reported as
				// a wrong PIN.
				token.openSession(false, pinInput.getText());

				token.closeSession();

				return true;
			} catch (CapiException e) {
				logger.error(e.getMessage(), e);

				view.startBuffering();
				pinInput.addClass("cg-textInput-Error");
				pinInput.removeClass("cg-textInput");
				pinErrorLabel.setInnerHTML(messages.get("enroll__pin__error__wrong"));
				pinErrorLabel.addClass("pinCodeEntryPanel_pinError_visible");
				pinErrorLabel.removeClass("pinCodeEntryPanel_pinError_hidden");
				view.stopBuffering();
				return false;
			}
		}
	}

	private void handleVerifyResponse() {

		// OK on contacts moves forward by renewal state; any other value means duplicated contacts
		// need changing.
		if ("OK".equals(renewData.getVerifyTokenResponse().getEsitoRecapiti())) {

			if (RenewState.AS.equals(renewData.getCurrentRenew().getStatoRinnovo())) { //Se il rinnovo è in AS proseguo con la modifica dati titolare
				HolderDataModificationPanel holderDataModificationPanel = new HolderDataModificationPanel(this, renewData, controller);
				holderDataModificationPanel.draw(elementId, view);
			} else if (RenewState.AC.equals(renewData.getCurrentRenew().getStatoRinnovo())) { //Se il rinnovo è in AC lancio finalize e visualizzo la pagina di esito
				try {
					// Same retry rule as verify_token: one retry only when the CMSException
					// carries no error.
					try {
						Renew.finalizeRenew(renewData);
					} catch (CMSException ex) {
						if(ex.getError() != null) 
						{
							throw ex;
						}
						else
						{
							Renew.finalizeRenew(renewData);
						}
					}
				} catch (Exception e) {
					// On finalize failure the failure outcome is drawn and the cached token file
					// is kept.
					logger.error("error recovering finalize_renew: " + e.getMessage(), e);
					
					RenewFailOutcomePanel renewFailOutcomePanel = new RenewFailOutcomePanel(this, renewData, controller);
					renewFailOutcomePanel.draw(elementId, view);
					return;
				}

				// The cached token file is removed only after finalize succeeds.
				EnrollUtils.deleteSignedTokenFile(renewData.getSignedTokenFile());

				hide();

				RenewSuccessOutcomePanel renewSuccessOutcomePanel = new RenewSuccessOutcomePanel(this, renewData, controller);
				renewSuccessOutcomePanel.draw(elementId, view);

			} else {
				// States other than AS and AC continue to the conditions panel.
				ConditionsPanel conditionsPanel = new ConditionsPanel(this, renewData, controller);
				conditionsPanel.draw(elementId, view);

			}
		} else { // Gestione recapiti duplicati

			List<Contact> contattiEccezioni = renewData.getVerifyTokenResponse().getEccezioni();
			List<Contact> contattiDeroghe = renewData.getVerifyTokenResponse().getDeroghe();

			boolean isEccezioneMobile = false;
			boolean isEccezioneEmail = false;
			boolean isDerogaMobile = false;
			boolean isDerogaEmail = false;

			// Lettura recapiti con eccezione
			for (Contact eccezioniRecapiti : contattiEccezioni) {
				if ("MOBILE".equals(eccezioniRecapiti.getKey()))
					isEccezioneMobile = true;
				else if ("EMAIL".equals(eccezioniRecapiti.getKey()))
					isEccezioneEmail = true;

				// Lettura recapiti in deroga
				if (contattiDeroghe != null) {
					for (Contact derogaRecapiti : contattiDeroghe) {
						if ("MOBILE".equals(derogaRecapiti.getKey()))
							isDerogaMobile = true;
						else if ("EMAIL".equals(derogaRecapiti.getKey()))
							isDerogaEmail = true;
					}
				}
			}

			DuplicatedContactModificationPanel duplicatedContactModificationPanel = new DuplicatedContactModificationPanel(this, renewData, controller,
					EnrollUtils.getContactException(isEccezioneEmail, isEccezioneMobile), EnrollUtils.getContactDerogation(isDerogaEmail, isDerogaMobile), true);
			duplicatedContactModificationPanel.draw(elementId, view);
		}
	}

	private void handleDiagnosticFailure() {
		if (diagnosticFailed || atrBlacklisted) {
			mainContainer.remove();

			if (predecessor != null) {
				// When both flags are set the ATR message wins; the card serial is sent, or null
				// without a card.
				if (!atrBlacklisted)
					predecessor.sendMessage(new EnrollMessage(EnrollMessageType.diagnosticFail, renewData.getCard() != null ? renewData.getCard().getSerial() : null));
				else
					predecessor.sendMessage(new EnrollMessage(EnrollMessageType.atrBlacklist, renewData.getCard() != null ? renewData.getCard().getSerial() : null));

				predecessor.show();
			}
		} else {
			// Any other failure, including a failed verify_token, ends on the failure outcome
			// panel.
			RenewFailOutcomePanel renewFailOutcomePanel = new RenewFailOutcomePanel(this, renewData, controller);
			renewFailOutcomePanel.draw(elementId, view);
		}
	}

	private File saveSignedTokenFile() {

		// Creo il signed token file
		Properties signedTokenProperties = new Properties();

		// The folder defaults to an empty string, so the path becomes a separator followed by the
		// renewal id, for example "/12345" on Unix.
		String signedTokenFolder = ClientProperties.getInstance().get(EnrollProperties.SIGNED_TOKEN_CACHE, "");
		File signedTokenFile = new File(signedTokenFolder + File.separator + renewData.getCurrentRenew().getIdPraticaRinnovo());

		// The session token is encrypted with SecretStore before it is written to disk.
		signedTokenProperties.setProperty("sessionToken", SecretStore.CryptByPassword(zalmeno.crypto.gui.utils.Constants.USER_NAME, zalmeno.crypto.gui.utils.Constants.CRYPT_SALT, renewData.getVerifyTokenResponse().getSessionToken()));
		// Error messages are stored as code:msgB64 pairs joined by semicolons, for example two
		// errors become "E1:abc;E2:def"; an empty list gives an empty value.
		signedTokenProperties
				.setProperty(
						"messaggiErrore", renewData.getVerifyTokenResponse().getMessaggiErrore().stream().map(messageError -> messageError.getCodice() + ":" + messageError.getMsgB64())
								.collect(Collectors.joining(";")));
		signedTokenProperties.setProperty("esitoRecapiti", renewData.getVerifyTokenResponse().getEsitoRecapiti());

		try (FileOutputStream signedTokenStream = new FileOutputStream(signedTokenFile)) {
			signedTokenProperties.store(signedTokenStream, "");
		} catch (IOException e) {
			logger.error("errore durante la creazione del signedTokenFile");
			// A write error becomes an unchecked exception that the task's catch turns into a
			// failure.
			throw new RuntimeException();
		}

		return signedTokenFile;

	}

}
