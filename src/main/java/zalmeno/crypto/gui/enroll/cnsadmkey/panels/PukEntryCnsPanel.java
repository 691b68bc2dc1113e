/*
 * Runs the PUK entry step of a CNS card renewal: the user types the PUK, and Next checks it by
 * opening a card session with it. If the PUK is accepted, the panel hides itself and a
 * LoadingPanel runs the renewal as a background task. The task opens a PIN session, creates the
 * signature filesystem, builds a CSR from the old certificate's common name, then downloads and
 * installs the new certificate. On failure it deletes the objects the attempt created on the
 * token. The shared renewData carries the PIN, card and certificates in, and the failure state out
 * to the outcome panels. Those panels are drawn into the containerId and view saved by draw, so
 * draw must run before either listener fires.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.cnsadmkey.athena.CnsAdmKeyAthena;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewData;
import zalmeno.crypto.gui.enroll.cnsadmkey.data.CnsRenewFailureState;
import zalmeno.crypto.gui.enroll.panels.LoadingPanel;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.FallibleTask;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGRevealPasswordButton;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.InternalController;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.observable.ObservableObject;
import zalmeno.fd.cnsadmkey.bean.CnsAdmDownloadRequest;
import zalmeno.fd.cnsadmkey.client.CnsAdmKey;
import zalmeno.fd.cnsadmkey.client.CnsadmkeyException;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pcsc.SCardUtils;
import it.arubapec.ca.pkcs11.card.athena.AthenaFsStrategyParameters;

import java.io.IOException;

public class PukEntryCnsPanel extends CGTraversablePanel
{

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
	
	/**
	 * Saved by draw and reused by the listeners, sendMessage and verifyPuk to draw the next panel
	 * in the same place; null until draw runs.
	 */
	private String containerId;
	private View view;
	private CnsRenewData renewData;
	private DivContainer mainContainer;
	private DivContainer pukContainer;
	private PasswordInput pukInput;
	private Paragraph pukError;
	private Button previousButton;
	private Button nextButton;
	/**
	 * Built once in the constructor; fired by the Next button and by the JavaScript-callable
	 * nextStepPuk.
	 */
	private final Listener<Event> nextListener;
	private final Listener<Event> previousListener;
	
		
	
	public PukEntryCnsPanel(final CGTraversablePanel panel, final BaseController controller, final CnsRenewData cnsRenewData)
	{
		super(panel, controller);
		this.renewData = cnsRenewData;
		
		// Reads the PUK from pukInput, which exists only after draw. It stops early when verifyPuk
		// fails, because verifyPuk has already shown an inline error or the failure panel.
		this.nextListener = event -> {
			String puk = this.pukInput.getText();
			if(!verifyPuk(puk))
			{
				return;
			}
			
			final LoadingPanel loadingPanel;
			try {
				// The panel is hidden before the loading panel is drawn into the same container,
				// so only one step is visible.
				this.hide();
				// The task's exec does the card work; the first callback draws the success outcome
				// panel and the second the failure outcome panel.
				loadingPanel = new LoadingPanel(this, new FallibleTask() {

					// Progress text that renewCertificate updates before each step, shared with
					// the loading panel through getCurrentInfo.
					private final ObservableObject<String> currentInfo = new ObservableObject<String>();
					
					@Override
					public boolean exec()
					{
						PKCS11Token token = null;
						try
						{
							// The first try only opens the session; its catch releases the library
							// itself because the finally that does the cleanup belongs to the
							// second try.
							token = (PKCS11Token)cnsRenewData.getCard().getToken();
							token.openSession(false, cnsRenewData.getPin());
						}
						catch(final CapiException ce)
						{
							logger.debug("[Rinnovo] Procedura Rinnovo fallita");
							logger.error("[Rinnovo] "+ce.getMessage(), ce);
							// The finally below belongs to the next try, so the library is released here.
							if (token != null)
							{
								token.finalizeLib();
							}
							return false;
						}
						try
						{
							// Lists the token objects before renewal, so a failed attempt can be
							// undone by removing only what was added since.
							String[] objectsBefore = token.listObjects(null, (byte) -1);
				 
							// On success the finally below still closes the session and finalizes
							// the library before true is returned.
							if(renewCertificate(token, puk, this.currentInfo))
							{
								return true;
							}
							
							// Cleanup after a failed renewal; an error here is only logged, and
							// exec still returns false at the end.
							try
							{
								String[] objectsAfter = token.listObjects(null, (byte) -1);
								EnrollUtils.deleteNewObject(token, objectsBefore, objectsAfter);
							}
							catch(final CapiException ve)
							{
								logger.debug("[Rinnovo] Errore eliminazione chiavi");
								logger.error("[Rinnovo] " + ve.getMessage(), ve);
							}
						}
						catch(final Exception ee)
						{
							logger.debug("[Rinnovo] Procedura Rinnovo fallita");
							logger.error("[Rinnovo] "+ee.getMessage(), ee);
							return false;
						}
						finally
						{
							// Runs on every path once the session is open. A failure to close the
							// session is ignored so that finalizeLib is still called.
							if (token != null)
							{
				                try
				                {
				                    if (token.isSessionOpen())
				                    {
				                        token.closeSession();
				                    }
				                }
				                catch (CapiException ve) {}
				                token.finalizeLib();
				            }
							logger.debug("[Rinnovo] Fine procedura di rinnovo");
						}
						// Reached only when renewCertificate returned false, whether or not the
						// cleanup worked.
						return false;
					}
					
					@Override
					public ObservableObject<String> getCurrentInfo()
					{
						return currentInfo;
					}
					
					@Override
					public String getTaskInfo()
					{
						return "Rinnovo del certificato in corso, attendere...";
					}
				}, () -> {
					RenewSuccessOutcomeCnsPanel successPanel = new RenewSuccessOutcomeCnsPanel(this, cnsRenewData, controller);
		            
		            successPanel.draw(containerId, view);
				}, () -> {
					RenewFailOutcomeCnsPanel failOutcomePanel = new RenewFailOutcomeCnsPanel(this, cnsRenewData, controller);
		            
					failOutcomePanel.draw(containerId, view);
				}, controller);

				loadingPanel.draw(containerId, view);
			}
			catch(Throwable ex)
			{
				return;
			}

		};
		// Removes this panel's main container rather than hiding it, then shows the previous panel
		// when one was given.
		this.previousListener = (event) -> {
			
			mainContainer.remove();
			if (panel != null)
			{
				panel.show();
			}
		};
	}




	/**
	 * Runs the renewal steps in a fixed order: connect to the service, create the signature
	 * filesystem, open a PIN session, read the old common name, generate the CSR, build the
	 * request, download, and install. Each failure logs, records a distinct CnsRenewFailureState
	 * in renewData for the fail panel, and returns false. Cleanup of the token is left to the
	 * caller. True is returned only after the certificate is installed.
	 */
	private boolean renewCertificate(final PKCS11Token token, final String puk, final ObservableObject<String> currentInfo)
	{
		logger.debug("[Rinnovo] Connessione al servizio di rinnovo");
		currentInfo.setValue("Connessione al servizio di rinnovo in corso ... ");
		CnsAdmKey admClient;
		try
		{
			// IOException is caught before the general Exception, so connection problems map to
			// SERVER_CONNECTION and any other setup error maps to SETUP_CLIENT.
			admClient = new CnsAdmKey(ClientProperties.getInstance().getNetworkConfig());
		}
		catch(final IOException e)
		{
			logger.debug("[Rinnovo] Errore di connessione al servizio di rinnovo");
			logger.error("[Rinnovo] "+e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.SERVER_CONNECTION);
			return false;
		}
		catch(final Exception e)
		{
			logger.debug("[Rinnovo] Procedura Rinnovo fallita");
			logger.error("[Rinnovo] "+e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.SETUP_CLIENT);
			return false;
		}
		logger.debug("[Rinnovo] Connessione al servizio di rinnovo completata");
		
		logger.debug("[Rinnovo] Generazione filesystem di firma");
		currentInfo.setValue("Generazione filesystem di firma in corso ... ");
		// The filesystem strategy gets the service client with the renewal auth token, along with
		// both the PIN and the PUK entered here.
		CnsAdmKeyAthena athenaManager = new CnsAdmKeyAthena(admClient, renewData.getAuthToken());
		AthenaFsStrategyParameters fsParams = new AthenaFsStrategyParameters(renewData.getPin(), puk, athenaManager);
		try
		{
			token.createDsFs(fsParams);
		}
		catch(final CapiException e)
		{
			logger.error("Errore creazione file system. Carta " +renewData.getCard().getSerial());
			logger.error(e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.FILE_SYSTEM_CREATION);
			return false;
		}
		logger.debug("[Rinnovo] Generazione filesystem di firma completata");
		
		currentInfo.setValue("Generazione chiave in corso ... ");
		try
		{
			// The session is opened again with the PIN after filesystem creation, before the key
			// is generated; a failure maps to CARD_LOGIN.
			token.openSession(false, renewData.getPin());
		}
		catch(final CapiException ce)
		{
			logger.debug("[Rinnovo] Errore apertura sessione carta");
			logger.error("[Rinnovo] "+ ce.getMessage(), ce);
			renewData.setFailureState(CnsRenewFailureState.CARD_LOGIN);
			return false;
		}
		
		final String commonName;
		try
		{
			// The old certificate's subject common name is reused both for the CSR and for the
			// download request.
			commonName = renewData.getCnsCertificate().getValue().getSubjectCommonName();
		}
		catch(final CapiException e)
		{
			logger.debug("[Rinnovo] Errore lettura vecchio certificato");
			logger.error("[Rinnovo] "+ e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.READ_CERTIFICATE);
			return false;
		}
		
		byte[] csr;
		try
		{
			logger.debug("[Rinnovo] Generazione chiave");
			currentInfo.setValue("Generazione chiave in corso ... ");
			csr = EnrollUtils.generateCsrFromOldCert(token, commonName);
		}
		catch(final CapiException e)
		{
			logger.debug("[Rinnovo] Generazione chiave fallita");
			logger.error("[Rinnovo] "+e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.KEY_GENERATION);
			return false;
		}
		
		logger.debug("[Rinnovo] Richiesta nuovo certificato");
		currentInfo.setValue("Installazione Certificato in corso ... ");
		final CnsAdmDownloadRequest request;
		try
		{	
			request = EnrollUtils.generateDownloadCertRequest(renewData, renewData.getpData(), csr, commonName);
		}
		catch(final IOException e)
		{
			logger.debug("[Rinnovo] Errore generazione richiesta nuovo certificato");
			logger.error("[Rinnovo] "+e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.NEW_CERTIFICATE_REQUEST);
			return false;
		}
		
		try
		{
			logger.debug("[Rinnovo] Scaricamento nuovo certificato");
			// Three failure kinds map to three states: CapiException to READ_NEW_CERTIFICATE,
			// CnsadmkeyException to DOWNLOAD_NEW_CERTIFICATE, and IOException to
			// SERVER_CONNECTION.
			EnrollUtils.downloadCertificate(admClient, renewData, request);
		}
		catch(final CapiException e)
		{
			logger.debug("[Rinnovo] Errore lettura certificato scaricato");
			logger.error("[Rinnovo] "+ e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.READ_NEW_CERTIFICATE);
			return false;
		} 
		catch (CnsadmkeyException e)
		{
			logger.debug("[Rinnovo] Errore download nuovo certificato");
			logger.error("[Rinnovo] "+ e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.DOWNLOAD_NEW_CERTIFICATE);
			return false;
		} 
		catch (IOException e)
		{
			logger.debug("[Rinnovo] Errore connessione download nuovo certificato");
			logger.error("[Rinnovo] "+ e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.SERVER_CONNECTION);
			return false;
		}
		
		try
		{
			logger.debug("[Rinnovo] Installazione nuovo certificato");
			// Installs the certificate read back from renewData, the same object that
			// downloadCertificate was given.
			token.installCertificate(renewData.getNewCertificate());
		}
		catch(final CapiException e)
		{
			logger.debug("[Rinnovo] Installazione certificato fallita");
			logger.error("[Rinnovo] "+e.getMessage(), e);
			renewData.setFailureState(CnsRenewFailureState.NEW_CERTIFICATE_INSTALLATION);
			return false;
		}
		
		try {
           // A failure to read the ATR is only logged and does not turn a completed installation
           // into a failure.
           SCardUtils.retrieveATR();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
		
		logger.debug("[Rinnovo] Installazione completata");
        return true;
	}




	/**
	 * Only the showSettings message type is handled: this panel is hidden and the settings panel
	 * is drawn in its place. Any other message is ignored.
	 */
	@Override
	public void sendMessage(Message message)
	{
		if (EnrollMessageType.showSettings.equals(message.getType()))
		{
			
			this.hide();
			SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			
			settingsPanel.draw(containerId, view);
		}
	}
	
	@Override
	public void draw(DOMElement element, View view)
	{
		this.draw(element.getId(), view);
	}




	/**
	 * Saves the container and view, makes this panel the controller's content, and builds the
	 * whole form between startBuffering and stopBuffering, so the DOM changes are applied
	 * together.
	 */
	@Override
	public void draw(final String containerId, final View view)
	{
		this.containerId = containerId;
		this.view = view;
		
		// Created for its side effect; the instance is not kept, and it is what exposes
		// nextStepPuk to JavaScript.
		new PukEntryCnsController(controller, view);
		
		((CGTraversablePanelController)controller).setContent(this);
		// show uses the same size, so returning to this step restores the same window.
		view.setWindowDimension(690, 430);
		view.centerOnScreen();
		
		view.startBuffering();
		
		this.mainContainer = new DivContainer("pukEntryCnsPanel_mainContainer", containerId, view);
		this.mainContainer.addClass("enrollContentContainer");
		
		DivContainer infoContainer = new DivContainer("pukEntryCnsPanel_infoContainer", mainContainer, view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("pukEntryCnsPanel_infoContainer");
		
		Paragraph pTitle = new Paragraph("pukEntryCnsPanel_title", infoContainer,
	            view,
	            () -> i18n.get("enroll__puk_entry_cns__title__label"));
		pTitle.addClass("enroll_title");
        
		DivContainer titleSeparator = new DivContainer("pukEntryCnsPanel_titleSeparator", infoContainer, view);
		titleSeparator.addClass("enroll_titleSeparator");
		
		final Paragraph insertPukLabel = new Paragraph("pukEntryCnsPanel_insertPinLabel", infoContainer, view,
				() -> i18n.get("enroll__puk_entry_cns__insert_puk__label"));
		insertPukLabel.addClass("pukEntryCnsPanel_insertPinLabel");
		
		this.pukContainer = new DivContainer("pukEntryCnsPanel_pukContainer", infoContainer, this.view);
		this.pukContainer.addClass("pukEntryCnsPanel_pukContainer");
		
		Paragraph pukLabel = new Paragraph("pukEntryCnsPanel_pukLabel", this.pukContainer, this.view,
				() -> i18n.get("enroll__puk_entry_cns__puk_code__label"));
		pukLabel.addClass("pukEntryCnsPanel_pukLabel");
		
		this.pukInput = new PasswordInput("pukEntryCnsPanel_pukInput", this.pukContainer, this.view);
		this.pukInput.addClass("cg-textInput");
		this.pukInput.addClass("pukEntryCnsPanel_pukInput");
		// The script receives the input and error element ids as strings, so they must stay equal
		// to the ids given to pukInput and pukError here.
		this.pukInput.addJavascriptEventListener("keyup", "function(evt){pukInputSogeiKeyUp(evt, \"pukEntryCnsPanel_pukInput\", \"pukEntryCnsPanel_pukError\");}");
		this.pukInput.focus();
		
		new CGRevealPasswordButton("pukInputEntryPanel_HideIcon", "pukEntryCnsPanel_pukInput", this.pukContainer, this.view, "enroll_showHideIcon");
		
		this.pukError = new Paragraph("pukEntryCnsPanel_pukError", this.pukContainer, this.view,
				() -> i18n.get("enroll__puk_entry_cns__puk_code_error__label"));
		this.pukError.addClass("cg-label-error");
		// The error text starts hidden; verifyPuk swaps this class for the visible one to show it.
		this.pukError.addClass("pukEntryCnsPanel_pukError_hidden");
		
		this.previousButton = new Button("pukEntryCnsPanel_previous_button", this.mainContainer,
				this.view, () -> i18n.get("enroll__previous__button"));
		this.previousButton.addClass("cg-button-secondary");
		this.previousButton.addClass("panel_navigation_button");
		this.previousButton.addClass("previous_button");
		this.previousButton.onClick(this.previousListener);
		
	    this.nextButton = new Button("pukEntryCnsPanel_next_button", this.mainContainer,
	            this.view, () -> i18n.get("enroll__next__button"));
	    this.nextButton.addClass("cg-button");
	    this.nextButton.addClass("panel_next_button");
	    this.nextButton.onClick(nextListener);
	    
	    
	    view.stopBuffering();
	}

	/**
	 * Assumes draw has already run, since it uses mainContainer and view without a null check.
	 */
	@Override
	public void show()
	{
		((CGTraversablePanelController)controller).setContent(this);
	       
		view.setWindowDimension(690, 430);
		view.centerOnScreen();
		this.mainContainer.setVisible(true);
	}

	@Override
	public void hide()
	{
		 this.mainContainer.setVisible(false);
	}
	
	
	/**
	 * Rejects a null PUK or one shorter than 5 characters without touching the card. Otherwise it
	 * opens a session with the PUK and sorts any failure by the exception message: wrong PUK and
	 * locked PUK each show their own inline text. Any other error shows the failure panel. The
	 * token is released on every path.
	 */
	private boolean verifyPuk(String puk)
	{
		logger.debug("[Rinnovo] Verifica puk");
		// For example, "1234" has length 4 and is rejected here, while "12345" goes on to the card
		// check.
		if(puk == null || puk.length() < 5)
		{
			logger.debug("[Rinnovo] Il puk inserito è vuoto");
			this.view.startBuffering();
			this.pukInput.removeClass("cg-textInput");
			this.pukInput.addClass("cg-textInput-Error");
			this.pukError.removeClass("pukEntryCnsPanel_pukError_hidden");
			this.pukError.addClass("pukEntryCnsPanel_pukError_visible");
			this.view.stopBuffering();
			return false;
		}
		
		PKCS11Token token = null;
		// set when verification fails for an unexpected reason; the fail panel is shown after the token is released
		boolean verifyError = false;
		try
		{
			token = (PKCS11Token)this.renewData.getCard().getToken();
			// A session that opens with this PUK is taken as proof the PUK is correct.
			token.openSession(true, puk);
			logger.debug("[Rinnovo] Puk corretto");
		}
		catch(final CapiException e)
		{
			if(e.getMessage().contains("Wrong PUK"))
			{
				logger.debug("[Rinnovo] Il puk inserito è sbagliato");
				this.view.startBuffering();
				this.pukInput.removeClass("cg-textInput");
				this.pukInput.addClass("cg-textInput-Error");
				this.pukError.removeClass("pukEntryCnsPanel_pukError_hidden");
				this.pukError.addClass("pukEntryCnsPanel_pukError_visible");
				this.pukError.setInnerHTML(i18n.get("enroll__puk_entry_cns__puk_code_error__label"));
				this.view.stopBuffering();
				return false;
			}
			else if(e.getMessage().contains("Locked PUK"))
			{
				logger.debug("[Rinnovo] PUK bloccato");
				this.view.startBuffering();
				this.pukInput.removeClass("cg-textInput");
				this.pukInput.addClass("cg-textInput-Error");
				this.pukError.removeClass("pukEntryCnsPanel_pukError_hidden");
				this.pukError.addClass("pukEntryCnsPanel_pukError_visible");
				// A locked PUK uses a different message key from a wrong PUK, but the same error
				// styling.
				this.pukError.setInnerHTML(i18n.get("enroll__puk_entry_cns__puk_code_error__label2"));
				this.view.stopBuffering();
				return false;
			}
			else
			{
				logger.debug("[Rinnovo] Errore verifica puk");
				logger.error(e.getMessage(), e);
				// Only flagged here; the failure panel is drawn after the finally has logged out
				// and destroyed the token.
				verifyError = true;
			}
		}
		finally
		{
			// Also runs on the early returns above, so the token is logged out and destroyed after
			// both wrong and locked PUK errors; errors from this cleanup are ignored.
			try
			{
				if(token != null)
				{
					if (token.isSessionOpen())
					{
						TokenHelper.logout(token);
					}
					TokenHelper.destroy(token);
				}
			}
			catch(Exception e) {}
		}
		
		if(verifyError)
		{
			this.hide();
			RenewFailOutcomeCnsPanel failPanel = new RenewFailOutcomeCnsPanel(this, this.renewData, this.controller);
			failPanel.draw(containerId, view);
			return false;
		}
		
		return true;

	}

	
	/**
	 * Inner controller that reaches the enclosing panel, letting page script trigger the Next
	 * step.
	 */
	public class PukEntryCnsController extends InternalController
	{
		private PukEntryCnsPanel panel;
		
		public PukEntryCnsController(BaseController controller, View view)
		{
			super(controller, view);
			this.panel = PukEntryCnsPanel.this;
		}

		@JSFunction
        public void nextStepPuk()
		{
			// A null event is enough because nextListener never reads its argument.
			this.panel.nextListener.notify(null);
		}
	}
}
