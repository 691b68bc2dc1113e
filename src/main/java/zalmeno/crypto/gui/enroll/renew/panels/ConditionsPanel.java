package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.RenewState;
import zalmeno.aruba.cms.client.renew.bean.Message;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.data.RenewFailureState;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.panels.LoadingPanel;
import zalmeno.crypto.gui.enroll.properties.EnrollProperties;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.pdf.PdfViewerFormController;
import zalmeno.crypto.gui.pdf.loader.PdfLoaderServer;
import zalmeno.crypto.gui.pdf.loader.PdfPagesLoader;
import zalmeno.crypto.gui.pdf.utils.PdfViewerButtonType;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.FallibleTask;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.Region;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.provider.ActalisKeyStoreParameters;
import it.actalis.ellips.capi.provider.ActalisProvider;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pannello con allegato il contenuto del file di condizioni di rinnovo.
 *
 */
public class ConditionsPanel extends CGTraversablePanel {

	private final static EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private final static I18N translator = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

	private final static Pattern linkPattern;

	private DivContainer mainContainer;

	private Button previousButton;

	private Button nextButton;

	private String contentId;

	private View view;

	private final RenewData renewData;

	private final Map<String, Boolean> checkedConditions = new HashMap<>();

	private volatile boolean busy = false;

	private static final Object lock = new Object();

	public ConditionsPanel(final CGTraversablePanel predecessor, final RenewData renewData,
			final BaseController controller) {
		super(predecessor, controller);
		this.renewData = renewData;
	}

	/*
	 * Draws the panel in the given parent element
	 */
	@Override
	public void draw(final DOMElement element, final View view) {
		this.draw(element.getId(), view);
	}

	@Override
	public void draw(final String contentId, final View view) {
		// Contiene il riferimento al modello DOM in cui stampare
		this.contentId = contentId;
		this.view = view;
		((CGTraversablePanelController) this.controller).setContent(this);
		view.setWindowDimension(690, 400);
		view.centerOnScreen();
		// Paired with stopBuffering at the end of draw.
		view.startBuffering();

		// Stampa il Main container
		mainContainer = new DivContainer("conditionsPanel_mainContainer", contentId, view);
		mainContainer.addClass("enrollContentContainer");

		final DivContainer infoContainer = new DivContainer("conditionsPanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("conditionsPanel_infoContainer");

		final Paragraph title = new Paragraph("conditionsPanel_title", infoContainer, view,
				() -> translator.get("enroll__conditions__title__label"));
		title.addClass("enroll_title");
		final DivContainer titleSeparator = new DivContainer("conditionsPanel_titleSeparator", infoContainer, view);
		titleSeparator.addClass("enroll_titleSeparator");

		final DivContainer dataContainer = new DivContainer("conditionsPanel_dataContainer", infoContainer, view);

		// Only messages of type "1", "2" or "3" become checkboxes.
		for (final Message m : renewData.getCurrentRenew().getMessaggi()) {
			if ("1".equals(m.getTipo()) || "2".equals(m.getTipo()) || "3".equals(m.getTipo())) {
				this.drawCondition(m, dataContainer);
			}
		}

		dataContainer.addClass("conditionsPanel_dataContainer");

		// STAMPA I BOTTONI DI NAVIGAZIONE
		this.previousButton = new Button("conditionsPanel_previous_button", this.mainContainer, this.view,
				() -> translator.get("enroll__previous__button"));
		this.previousButton.addClass("cg-button-secondary");
		this.previousButton.addClass("panel_navigation_button");
		this.previousButton.addClass("previous_button");

		this.previousButton.onClick(v -> {
			if (this.busy) {
				return;
			}
			// The lock is static, so it is shared by every instance of this panel; busy is checked
			// again inside it after the unlocked check.
			synchronized (lock) {
				if (this.busy) {
					return;
				}
				try {
					this.busy = true;
					mainContainer.remove();
					if (predecessor != null) {
						predecessor.show();
					}
				} finally {
					this.busy = false;
				}
			}
		});

		this.nextButton = new Button("conditionsPanel_next_button", this.mainContainer, this.view,
				() -> translator.get("enroll__next__button"));
		this.nextButton.addClass("cg-button");
		this.nextButton.addClass("panel_navigation_button");
		this.nextButton.addClass("next_button");

		this.nextButton.onClick(v -> {
			if (this.busy) {
				return;
			}
			synchronized (lock) {
				if (this.busy) {
					return;
				}
				// Busy is set inside the lock and cleared only in the worker's finally, so clicks
				// arriving meanwhile are ignored.
				this.busy = true;

				final Thread t = new Thread(() -> {
					try {
						// In state AS the renewal module must be downloaded, saved and signed
						// first. Each step gets one retry after the failure state is cleared.
						if (RenewState.AS.equals(this.renewData.getCurrentRenew().getStatoRinnovo())) {
							try {
								Renew.getPDFRinnovo(this.renewData);
							} catch (final CMSException e1) {
								this.renewData.setFailureState(null);
								Renew.getPDFRinnovo(this.renewData);
							}
							try {
								Renew.savePDFRinnovo(this.renewData);
							} catch (final IOException e1) {
								this.renewData.setFailureState(null);
								Renew.savePDFRinnovo(this.renewData);
							}
							this.showPdfViewer();

						} else {
							// Mostra la finestra di caricamento
							final LoadingPanel loadingPanel = new LoadingPanel(ConditionsPanel.this, new FallibleTask() {
								private final ObservableObject<String> currentInfo = new ObservableObject<>();

								/* (non-Javadoc)
								 * @see zalmeno.crypto.gui.utils.FallibleTask#exec()
								 */
								@Override
								public final boolean exec() {
									try {
										ConditionsPanel.completeRenew(ConditionsPanel.this);
										return true;
									} catch (final Throwable e) {
										logger.error(e.getMessage(), e);
										return false;
									}
								}

								/* (non-Javadoc)
								 * @see zalmeno.crypto.gui.utils.FallibleTask#getCurrentInfo()
								 */
								@Override
								public final ObservableObject<String> getCurrentInfo() {
									return currentInfo;
								}

								/* (non-Javadoc)
								 * @see zalmeno.crypto.gui.utils.FallibleTask#getTaskInfo()
								 */
								@Override
								public final String getTaskInfo() {
									return translator.get("enroll__conditions__renew_operation__label");
								}
							}, () -> { ConditionsPanel.this.showSuccessPanel(); }, () -> { ConditionsPanel.this.showFailPanel(); }, ConditionsPanel.this.controller);

							// Nasconde il pannello attivo
							ConditionsPanel.this.hide();
							// Stampa il pannello di caricamento
							loadingPanel.draw(ConditionsPanel.this.contentId, ConditionsPanel.this.view);
						}
					} catch (final Throwable e2) {
						logger.error(e2.getMessage(), e2);
						// Any failure in the worker, including the retries above, ends on the fail
						// panel.
						this.showFailPanel();
					} finally {
						this.busy = false;
					}
				}, "SignModuloRinnovo");
				// Daemon, so the worker does not keep the JVM alive on exit.
				t.setDaemon(true);
				t.start();
			}
		});

		// Next starts disabled while there are conditions to tick. With no conditions, no change
		// event ever fires, so it starts enabled.
		this.nextButton.setDisable(!this.checkedConditions.isEmpty());
		// Must be called only if this.view.startBuffering(); is called at the beginning
		view.stopBuffering();
	}

	/**
	 * Stampa la checkbox di una condizione; i link contenuti nel testo vengono aperti nel browser.
	 */
	private void drawCondition(final Message m, final DOMElement parentElement) {
		final DivContainer checkboxContainer = new DivContainer("conditionsPanel_condition_container_" + m.getTipo(), parentElement, view);
		checkboxContainer.addClass("conditionsPanel_condition_container");
		// Condition text arrives Base64-encoded and is decoded as UTF-8.
		String msg = new String(Base64.getDecoder().decode(m.getMsg()), Charset.forName("UTF-8"));

		final CGCheckBox checkbox = new CGCheckBox("conditionsPanel_condition_checkbox_" + m.getTipo(), checkboxContainer, view, msg);

		Matcher matcher = linkPattern.matcher(msg);
		final Map<DOMElement, String> linksMap = new HashMap<>();
		int i = 0;
		int startIndex = 0;
		// Each pass rewrites the attributes of one anchor into an id attribute, so the string
		// changes length and the matcher must be rebuilt. Example: replacing a 9-char group with a
		// 40-char id makes the string 31 chars longer, so the next search starts at the old match
		// end plus 31.
		while (matcher.find(startIndex)) {
			int oldEnd = matcher.end();
			String link = matcher.group(1);
			String id = "conditionsPanel_condition_link_" + m.getTipo() + "_" + i;
			i += 1;
			int oldLength = msg.length();
			msg = msg.substring(0, matcher.start(1)) + " id=\"" + id + "\" " + msg.substring(matcher.end(1));
			startIndex = oldEnd - (oldLength - msg.length());
			// Sets the whole rewritten text on every pass; after the last pass every link in it
			// carries its id.
			checkbox.getCbInnerDiv().setInnerHTML(msg);
			matcher = linkPattern.matcher(msg);
			// Assumes the URL is the first double-quoted value among the anchor attributes;
			// everything else in the attributes is dropped.
			final int s = link.indexOf("\"");
			link = link.substring(s + 1, link.indexOf("\"", s + 1));
			// Ids use the message type, so two messages with the same type would produce the same
			// element ids and share one entry in checkedConditions.
			linksMap.put(new DOMElement("document.getElementById(\"" + id + "\")", view, id), link);
		}

		for (final Map.Entry<DOMElement, String> e : linksMap.entrySet()) {
			e.getKey().addJavaEventListener(DOMEvent.CLICK, event -> {
				GUIUtils.openUrl(e.getValue());
			}, true);
		}

		checkbox.addCbLabelClass("conditionsPanel_checkbox");
		checkbox.onChange(() -> {
			this.checkedConditions.put(m.getTipo(), checkbox.isChecked());
			// Next stays disabled while any condition is unchecked.
			this.nextButton.setDisable(this.checkedConditions.values().stream().anyMatch(b -> {
				if (!b) {
					return true;
				}
				return false;
			}));
		});
		// Every condition starts unchecked, so all of them must be ticked before Next is enabled.
		this.checkedConditions.put(m.getTipo(), Boolean.FALSE);
	}

	/**
	 * Mostra il pdf preview del modulo
	 */
	private void showPdfViewer() {
		final FileToSign f = new FileToSign(renewData.getRenewModuleFile());
		f.setDestinationFileName(f.getName());
		f.setDestinationFileExtension(".pdf");
		final List<FileToSign> files = new ArrayList<>(1);
		files.add(f);

		final List<PdfViewerButtonType> buttons = new ArrayList<>();
		buttons.add(PdfViewerButtonType.PREVIOUS);
		buttons.add(PdfViewerButtonType.SIGN);

		// Oggetto utilizzato per eseguire codice in chiusura della Virtual Machine.
		// In questo caso viene utilizzato per la chiusura della pagina aperta da Node
		// per la visualizzazione di file pdf
		final Thread shutdownHook = new Thread(() -> {
			try {
				PdfLoaderServer.stop();
				PdfPagesLoader.shutDown();
				return;
			} catch (final Exception ex) {
				logger.error(ex.getMessage(), ex);
			}

		});
		// If the JVM exits while the viewer is open, the hook still stops the PDF loader server
		// and pages loader.
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// Crea una nuova istanza del controller della finestra che stampa i pdf.
		final PdfViewerFormController pdfViewerController = new PdfViewerFormController(null, files, buttons, false);

		try {
			PdfLoaderServer.start();
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Crea la finestra che stampa i files pdf
		final View pdfViewerWindow = new ViewBuilder(pdfViewerController)
				.setImage(ImageHandler.retrieveByteArrayImage("icon.png")).setTitle("Pdf Viewer")
				.setViewArea(new Region(0, 0, 0, 0))
				.setDecorated(
						"false".equals(ClientProperties.getInstance().get(EnrollProperties.IS_STANDALONE, "true")))
				.setDragArea(new Region(0, 0, 960, 35)).build();
		pdfViewerWindow.onClose(v -> {
			try {
				PdfLoaderServer.stop();
				// The viewer closed normally, so the hook is dropped after stopping the server.
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
				PdfPagesLoader.shutDown();
			} catch (final Throwable e) {
				logger.error(e.getMessage(), e);
			}
			// Mostra la finestra principale del client
			this.view.setVisible(true);
			// Any close other than through Sign returns to this panel without signing.
			if (!PdfViewerButtonType.SIGN.equals(pdfViewerController.getResultButton())) {
				this.show();
				return;
			}
			// Mostra la finestra di caricamento
			final LoadingPanel loadingPanel = new LoadingPanel(this, new FallibleTask() {
				private final ObservableObject currentInfo = new ObservableObject();
				/* (non-Javadoc)
				 * @see zalmeno.crypto.gui.utils.FallibleTask#exec()
				 */
				@Override
				public final boolean exec() {
					try {
						final OperationResult operationResult = ConditionsPanel.this.signDocument(
								pdfViewerController.getFileToSign(), ConditionsPanel.this.renewData.getRenewModuleFile().getParentFile());

						if (!StatusLevel.SUCCESS.equals(operationResult.getStatus().getLevel())) {
							logger.error(new StringBuilder("Errore in fase di firma ")
									.append(operationResult.getStatus().getDescription()).toString());
							return false;
						}

						final String moduloFirmato;

						// Legge il file pdf firmato e lo codifica in base64
						try {
							final List<FileToSign> files = operationResult.getProcessedFiles();
							// Only the first processed file is read back; its path is the
							// destination folder plus its name and extension.
							final File resultFile = new File(operationResult.getDestinationFolder() + File.separator + files.get(0).getDestinationFileName() + files.get(0).getDestinationFileExtension());

							final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							final byte[] buf = new byte[8192];
							try (FileInputStream fis = new FileInputStream(resultFile)) {
								// read returns -1 at end of file, which ends the loop. The whole
								// signed file is held in memory before Base64 encoding.
								for (int n = fis.read(buf); n > 0; n = fis.read(buf)) {
									byteArrayOutputStream.write(buf, 0, n);
								}
								moduloFirmato = Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
							}

						} catch (final Throwable t) {
							// The failure state is set before rethrowing so the fail panel can
							// report that the signed module could not be loaded.
							ConditionsPanel.this.renewData.setFailureState(RenewFailureState.LOAD_SIGNED_MODULE);
							throw t;
						}

						try {
							// The upload gets one retry after a CMSException, with the failure
							// state cleared first.
							Renew.uploadModuloFirmato(ConditionsPanel.this.renewData, moduloFirmato);
						} catch (final CMSException e1) {
							// In caso di errore riprovo ad eseguire l'upload
							ConditionsPanel.this.renewData.setFailureState(null);
							Renew.uploadModuloFirmato(ConditionsPanel.this.renewData, moduloFirmato);
						}

						// The module is signed and uploaded before the rest of the renewal runs.
						ConditionsPanel.completeRenew(ConditionsPanel.this);
						return true;
					} catch (final Throwable e) {
						logger.error(e.getMessage(), e);
						return false;
					}
				}
				/* (non-Javadoc)
				 * @see zalmeno.crypto.gui.utils.FallibleTask#getCurrentInfo()
				 */
				@Override
				public final ObservableObject<String> getCurrentInfo() {
					return currentInfo;
				}
				/* (non-Javadoc)
				 * @see zalmeno.crypto.gui.utils.FallibleTask#getTaskInfo()
				 */
				@Override
				public final String getTaskInfo() {
					return translator.get("enroll__conditions__renew_operation__label");
				}
			}, this::showSuccessPanel, this::showFailPanel, this.controller);

			// Stampa il pannello di caricamento
			loadingPanel.draw(this.contentId, this.view);
		});
		pdfViewerWindow.onResize(() -> pdfViewerWindow.setDraggableBarDimension(pdfViewerWindow.getInnerCurrentWidth() - 120, 42));
		pdfViewerWindow.show();
		// Nasconde il pannello attuale
		this.hide();

		// The main window stays hidden while the PDF viewer is open; it is shown again when the
		// viewer closes.
		this.view.setVisible(false);
	}

	/**
	 * Firma i documenti passati.
	 * @param files i file da firmare.
	 * @param destinationFolder il folder di destinazione del file firmato.
	 * @return un oggetto di tipo OperationResult che contiene tutte le informazioni relative all'esito dell'operazione.
	 * @throws CapiException lanciata qualora si verifichi un errore durante la firma.
	 */
	@SuppressWarnings("resource")
	private OperationResult signDocument(final List<FileToSign> files, final File destinationFolder) throws CapiException, CertificateException, IOException,
															KeyStoreException, NoSuchAlgorithmException {
		final TokenSpi token = this.renewData.getCard().getToken();

		try {
			// Effettua il login nella carta
			TokenHelper.login(token, this.renewData.getPin());

			// Carica le informazioni del keystore di ActalisProvider
			final KeyStore userKS = KeyStore.getInstance("ActalisKeyStore", new ActalisProvider());
			userKS.load(new ActalisKeyStoreParameters(token));

			// Compila la signature request
			final SignatureRequest request = new SignatureRequest();
			request.setSignatureType(SignatureFacade.SignatureType.PADES);
			request.setPdfProfile(PdfProfile.PADES);
			request.setSignatureMode(SignatureMode.ENVELOPING);
			request.setFileToSign(files);
			request.setDestinationFolder(destinationFolder);
			// The digital signature certificate is preferred as signing alias; otherwise the CNS
			// certificate is used.
			if (this.renewData.getCardDsCertificate() != null) {
				request.setAlias(this.renewData.getCardDsCertificate().getKey());
			} else {
				request.setAlias(this.renewData.getCardCnsCertificate().getKey());
			}
			request.setKeyStore(userKS);
			request.setKeyStorePassword(this.renewData.getPin());
			return SignatureFacade.sign(request);
		} catch (final Throwable t) {
			// Any failure while logging in, loading the keystore or signing is recorded as
			// SIGN_RENEW_MODULE.
			this.renewData.setFailureState(RenewFailureState.SIGN_RENEW_MODULE);
			throw t;
		} finally {
			// Logout runs even after a failure. Its own error is only logged, so it cannot replace
			// the original exception.
			try {
				// Effettua il logout
				TokenHelper.logout(token);
			} catch (final CapiException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void show() {
		((CGTraversablePanelController) this.controller).setContent(this);
		// Same size as in draw, so returning here restores the window.
		this.view.setWindowDimension(690, 400);
		this.view.centerOnScreen();
		this.mainContainer.setVisible(true);
	}

	@Override
	public void hide() {
		this.mainContainer.setVisible(false);
	}

	@Override
	public void sendMessage(final zalmeno.crypto.gui.utils.Message message) {
		if (EnrollMessageType.showSettings.equals(message.getType())) {
			this.hide();
			final SettingsPanel settingsPanel = new SettingsPanel(this, this.controller);
			settingsPanel.draw(contentId, view);
		}
	}

	static {
		// Case-insensitive. Group 1 is the anchor attributes and group 2 the link text, matched
		// lazily. Without DOTALL, link text spanning a line break is not matched.
		linkPattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
	}

	/**
	 * Stampa il pannello successo.
	 */
	private void showSuccessPanel() {
		final RenewSuccessOutcomePanel successOutcomePanel = new RenewSuccessOutcomePanel(this, this.renewData, this.controller);
		// Nasconde il pannello attivo
		this.hide();
		// Mostra il pannello
		successOutcomePanel.draw(contentId, view);
	}

	/**
	 * Stampa il pannello fallimento.
	 */
	private void showFailPanel() {
		// Unlike the success panel, this panel is not hidden before the fail panel is drawn.
		final RenewFailOutcomePanel renewFailOutcomePanel = new RenewFailOutcomePanel(this, this.renewData, this.controller);
		// Stampa il pannello definitivo di fallimento procedura
		renewFailOutcomePanel.draw(contentId, view);
	}

	/**
	 * Completa il rinnovo del certificato.
	 * @param panel il pannello in uso.
	 * @throws CMSException
	 * @throws CapiException
	 */
	static void completeRenew(final ConditionsPanel panel) throws CMSException, CapiException {
		// The switch relies on fall-through: AS and AR run the whole renewal, AI resumes at
		// fetching the issued certificate, AC only deletes the old certificates and finalizes, and
		// any other state does nothing.
		switch (panel.renewData.getCurrentRenew().getStatoRinnovo()) {
		case AS:
		case AR:
			// Rimuove l'applet dalla carta
			Renew.cleanCard(panel.renewData);
			// Controlla che la procedura sia di tipo CNS o solo firma digitale tramite CNS
			if ((ProcedureType.CNS.equals(panel.renewData.getCurrentRenew().getTipoProcedura())
					|| ProcedureType.CNS_FD.equals(panel.renewData.getCurrentRenew().getTipoProcedura()))
							// Controlla che ci sia il certificato CNS
							&& panel.renewData.getCardCnsCertificate() != null
							// Controlla che il tipo del certificato CNS sia 1
							&& EnrollConstants.CERT_TYPE_CNS.equals(panel.renewData.getCnsCertificateInfoBean().getTipo())) {
				Renew.deleteCNSCertificate(panel.renewData);
			}
			// Generazione delle csr
			if ("true".equals(System.getProperty("renew.fail.generateCSR", "false"))) {
				throw new CapiException("completeInstallation fail due to the presence of property renew.fail.generateCSR", 1003);
			}
			Renew.generateCSR(panel.renewData);

			try {
				// Generazione certificato
				Renew.generateCertificate(panel.renewData);
			} catch (final CMSException e1) {
				// Se l'errore non è valorizzato viene riprovata la generazione del certificato
				if (e1.getError() != null) {
					throw e1;
				}
				panel.renewData.setFailureState(null);
				Renew.generateCertificate(panel.renewData);
			}
			//$FALL-THROUGH$
		case AI:
			// Only AI fetches the certificate here; AS and AR reach this point after generating it
			// above.
			if (RenewState.AI.equals(panel.renewData.getCurrentRenew().getStatoRinnovo())) {
				try {
					Renew.getCertificate(panel.renewData);
				} catch (final CMSException e1) {
					if (e1.getError() != null) {
						throw e1;
					}
					Renew.getCertificate(panel.renewData);
				}
			}

			if (ProcedureType.CNS.equals(panel.renewData.getCurrentRenew().getTipoProcedura())
					|| ProcedureType.CNS_FD.equals(panel.renewData.getCurrentRenew().getTipoProcedura())) {
				// PDATA is written only when the renewal carries a non-empty value.
				if (panel.renewData.getCurrentRenew().getPdata_b64() != null && !panel.renewData.getCurrentRenew().getPdata_b64().isEmpty()) {
					try {
						Renew.updatePDATA(panel.renewData);
					} catch (final CapiException e1) {
						// Se si tratta di un errore diverso da quelli previsti allora viene riprovata l'operazione
						// Se si tratta di errore di pin allora viene rilanciata l'eccezione
						if (Renew.isPinError(e1.getErrorCode())
								|| RenewFailureState.PDATA_NULL_OR_EMPTY.equals(panel.renewData.getFailureState())) {
							throw e1;
						}
						panel.renewData.setFailureState(null);
						Renew.updatePDATA(panel.renewData);
					}
				}

				try {
					// Esegue l'installazione del nuovo certificato nella CNS
					Renew.installCNSCertificate(panel.renewData);
				} catch (final CapiException e1) {
					// Se si tratta di un errore diverso da quelli previsti allora viene riprovata l'operazione
					// Se si tratta di errore di pin allora viene rilanciata l'eccezione
					if (Renew.isPinError(e1.getErrorCode())
							|| RenewFailureState.INSTALL_CNS_CERTIFICATE_RETRIEVE.equals(panel.renewData.getFailureState())) {
						throw e1;
					}
					panel.renewData.setFailureState(null);
					Renew.installCNSCertificate(panel.renewData);
				}
			}

			if (ProcedureType.FD.equals(panel.renewData.getCurrentRenew().getTipoProcedura())
					|| ProcedureType.CNS_FD.equals(panel.renewData.getCurrentRenew().getTipoProcedura())) {
				try {
					// Esegue l'installazione del nuovo certificato nella Firma Digitale
					Renew.installDSCertificate(panel.renewData);
				} catch (final CapiException e1) {
					// Se si tratta di un errore diverso da quelli previsti allora viene riprovata l'operazione
					// Se si tratta di errore di pin allora viene rilanciata l'eccezione
					if (Renew.isPinError(e1.getErrorCode())
							|| RenewFailureState.INSTALL_DS_CERTIFICATE_RETRIEVE.equals(panel.renewData.getFailureState())) {
						throw e1;
					}
					panel.renewData.setFailureState(null);
					Renew.installDSCertificate(panel.renewData);
				}
			}

			try {
				// Notifica il completamento dell'installazione
				Renew.setAC(panel.renewData);
			} catch (final CMSException e1) {
				// Se l'errore non è valorizzato viene riprovata la notifica
				if (e1.getError() != null) {
					throw e1;
				}
				Renew.setAC(panel.renewData);
			}
			//$FALL-THROUGH$
		case AC:
			// Failures in either delete step set their failure state and surface as CapiException.
			// They are logged, and the renewal is still finalized with that failure state kept.
			try {
				// Se settata viene lanciata l'eccezione per verificare l'errore lato controller
				if ("true".equals(System.getProperty("delete.certificate.error", "false"))) {
					panel.renewData.setFailureState(RenewFailureState.DELETE_DS_CERTIFICATE);
					throw new CapiException("errore dovuto al settaggio a true di delete.certificate.error", 1003);
				}
				// Esegue la cancellazione del certificato se presente
				if ((ProcedureType.FD.equals(panel.renewData.getCurrentRenew().getTipoProcedura())
						|| ProcedureType.CNS_FD.equals(panel.renewData.getCurrentRenew().getTipoProcedura()))
						&& panel.renewData.getCardDsCertificate() != null) {
					try {
						Renew.deleteDSCertificate(panel.renewData);
					} catch (final Throwable t) {
						panel.renewData.setFailureState(RenewFailureState.DELETE_DS_CERTIFICATE);
						throw t;
					}
				}

				if ((ProcedureType.CNS.equals(panel.renewData.getCurrentRenew().getTipoProcedura())
						|| ProcedureType.CNS_FD.equals(panel.renewData.getCurrentRenew().getTipoProcedura()))
								// Controlla che siano presenti le informazioni sul certificato CNS
								&& panel.renewData.getCnsCertificateInfoBean() != null
								// Controlla che il tipo del certificato CNS sia diverso da 1
								&& !EnrollConstants.CERT_TYPE_CNS.equals(panel.renewData.getCnsCertificateInfoBean().getTipo())
								// Controlla che ci sia il certificato CNS
								&& panel.renewData.getCardCnsCertificate() != null) {
					try {
						Renew.deleteCNSCertificate(panel.renewData);
					} catch (final Throwable t) {
						panel.renewData.setFailureState(RenewFailureState.DELETE_CNS_CERTIFICATE);
						throw t;
					}
				}
				// Notifica l'esito della procedura
				Renew.finalizeRenew(panel.renewData);
			} catch (final CMSException e1) {
				if (e1.getError() != null) {
					throw e1;
				}
				Renew.finalizeRenew(panel.renewData);
			} catch (final CapiException e1) {
				logger.error("capiException dovuta a errori in deleteCNSCertificate o deleteDSCertificate");
				Renew.finalizeRenew(panel.renewData);
			}
			// Elimino il file relativo al token firmato scaricato
			EnrollUtils.deleteSignedTokenFile(panel.renewData.getSignedTokenFile());
			break;
		default:
			break;
		}
	}
}
