/*
 * Collects the card PIN for a CNS certificate renewal and checks it by opening a session on the
 * card's PKCS#11 token. It then hands the open token to a RenewalTask that runs under a
 * LoadingPanel. The task calls performRenewal, which connects to the renewal service and
 * authenticates by signing a CAdES statement. It then builds a CSR from the old certificate and
 * downloads and installs the new certificate, writing any failure state into the shared
 * CnsRenewData. On success the loading panel draws the panel that performRenewal stored in
 * nextPanel, otherwise the failure outcome panel. draw must run before either listener fires,
 * since both use containerId, view and the DOM fields it sets.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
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
import zalmeno.fd.cnsadmkey.bean.CnsAdmAuthRequest;
import zalmeno.fd.cnsadmkey.bean.CnsAdmAuthReturn;
import zalmeno.fd.cnsadmkey.bean.CnsAdmDownloadRequest;
import zalmeno.fd.cnsadmkey.client.CnsAdmKey;
import zalmeno.fd.cnsadmkey.client.CnsadmkeyException;

import it.actalis.ellips.capi.cms.CadesSignatureGenerator;
import it.actalis.ellips.capi.cms.CadesSignatureOptions;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.provider.ActalisKeyStoreParameters;
import it.actalis.ellips.capi.provider.ActalisProvider;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pcsc.SCardUtils;
import it.arubapec.ca.pkcs11.card.PData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;

/**
 * hide() only toggles mainContainer visibility, so the DOM survives and show() can bring the same
 * panel back without redrawing it.
 */
public class PinEntryCnsPanel extends CGTraversablePanel {
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
    
    /**
     * Set by draw and reused to draw every following panel (loading, settings, failure, next) into
     * the same container and view.
     */
    private String containerId;
    private View view;
    private CnsRenewData renewData;
    /**
     * Chosen by performRenewal, either the success outcome panel or the PUK entry panel;
     * drawNextPanel depends on it being set before the task reports success.
     */
    private CGTraversablePanel nextPanel;
    
    private DivContainer mainContainer;
    private DivContainer pinContainer;
    private PasswordInput pinInput;
    private Paragraph pinError;
    private Button previousButton;
    private Button nextButton;
    
    /**
     * Built in the constructor so the next button click and the script-facing nextStepPin share a
     * single handler.
     */
    private final Listener<Event> nextListener;
    private final Listener<Event> previousListener;
    
    public PinEntryCnsPanel(CGTraversablePanel previousPanel, BaseController baseController, CnsRenewData cnsRenewData) {
        super(previousPanel, baseController);
        
        this.renewData = cnsRenewData;
        
        // Verifies the PIN synchronously on the card; only a non-null token leads on to hiding
        // this panel and starting the renewal task.
        this.nextListener = (Event evt) -> {
            String pinCode = pinInput.getText();
            PKCS11Token pkcs11Token;
            if (null != (pkcs11Token = verifyPin(pinCode))) {
                try {
                    hide();
                    // The token passed on already has an open session, and RenewalTask logs it out
                    // and destroys it when it ends; drawNextPanel and showRenewFailure are the
                    // success and failure callbacks.
                    LoadingPanel loadingPanel = new LoadingPanel(this, new RenewalTask(pkcs11Token, this, pinCode), this::drawNextPanel, this::showRenewFailure, baseController);
                    loadingPanel.draw(containerId, view);
                } catch (Throwable cause) {
                    
                }
            }
        };
        
        // Removes this panel's DOM rather than hiding it, so coming forward again needs a fresh
        // draw; the previous panel is shown only if one was given.
        this.previousListener = (Event evt) -> {
            this.mainContainer.remove();
            if (null != previousPanel) {
                previousPanel.show();
            }
        };
    }
    
    /**
     * Returns a token with an open session, or null when the PIN is too short, wrong, locked or
     * the session fails for another reason; each null case leaves the user on the inline error or
     * on the failure panel.
     */
    private PKCS11Token verifyPin(String pinCode) {
        logger.debug("[Rinnovo] Verifica pin");
        // Anything null or shorter than five characters is rejected before the card is touched:
        // "1234" shows the inline error, while "12345" goes on to openSession.
        if (null == pinCode || pinCode.length() < 5) {
            logger.debug("[Rinnovo] Il pin inserito è vuoto");

            // The class swaps are buffered so the input's error style and the visible error text
            // appear as one update.
            this.view.startBuffering();
            this.pinInput.addClass("cg-textInput-Error");
            this.pinInput.removeClass("cg-textInput");
            this.pinError.addClass("pinEntryCnsPanel_pinError_visible");
            this.pinError.removeClass("pinEntryCnsPanel_pinError_hidden");
            this.pinError.setInnerHTML(i18n.get("enroll__pin_entry_cns__pin_code_error__label"));
            this.view.stopBuffering();
        } else {
            
            PKCS11Token pkcs11Token = null;
            try {
                // The token comes from the card held in renewData; opening a session with the PIN
                // is the actual check.
                pkcs11Token = (PKCS11Token)this.renewData.getCard().getToken();
                
                pkcs11Token.openSession(false, pinCode);
            } catch (CapiException ex) {
                // The error kind is recognised only by text in the exception message; a locked PIN
                // gets a different label from a wrong one so the user knows retrying will not
                // help.
                if (ex.getMessage().contains("Wrong PIN")) {
                    logger.debug("[Rinnovo] Il pin inserito è sbagliato");

                    this.view.startBuffering();
                    this.pinInput.addClass("cg-textInput-Error");
                    this.pinInput.removeClass("cg-textInput");
                    this.pinError.addClass("pinEntryCnsPanel_pinError_visible");
                    this.pinError.removeClass("pinEntryCnsPanel_pinError_hidden");
                    this.pinError.setInnerHTML(i18n.get("enroll__pin_entry_cns__pin_code_error__label"));
                    this.view.stopBuffering();
                } else if (ex.getMessage().contains("Locked PIN")) {
                    logger.debug("[Rinnovo] PIN bloccato");

                    this.view.startBuffering();
                    this.pinInput.addClass("cg-textInput-Error");
                    this.pinInput.removeClass("cg-textInput");
                    this.pinError.addClass("pinEntryCnsPanel_pinError_visible");
                    this.pinError.removeClass("pinEntryCnsPanel_pinError_hidden");
                    this.pinError.setInnerHTML(i18n.get("enroll__pin_entry_cns__pin_code_error__label2"));
                    this.view.stopBuffering();
                } else {
                    logger.debug("[Rinnovo] Errore verifica pin");
                    logger.error(ex.getMessage(), ex);

                    // Any other card error leaves the PIN screen and goes straight to the failure
                    // outcome panel.
                    this.hide();

                    RenewFailOutcomeCnsPanel renewFailOutcomeCnsPanel = new RenewFailOutcomeCnsPanel(this, this.renewData, this.controller);
                    renewFailOutcomeCnsPanel.draw(containerId, view);
                }
            } finally {
                try {
                    // When openSession did not succeed the session stays closed, so the token is
                    // destroyed and set to null here, which makes the return below yield null for
                    // every failed attempt; errors from destroy are swallowed so the error display
                    // set above stands.
                    if ((null != pkcs11Token) && (!pkcs11Token.isSessionOpen())) {
                        TokenHelper.destroy(pkcs11Token);
                        pkcs11Token = null;
                    }
                } catch (Exception ex) {
                }
            }
            logger.debug("[Rinnovo] Pin corretto");
            return pkcs11Token;
        }
        return null;
    }
    
    /**
     * Runs the whole renewal on the already open token. It returns true once nextPanel is set
     * (success or PUK needed), and false after storing a CnsRenewFailureState in renewData. Each
     * stage writes a progress message to currentInfo for the loading panel.
     */
    private boolean performRenewal(PKCS11Token pkcs11Token, ObservableObject<String> currentInfo, CGTraversablePanel previousPanel, String pinCode) {
        //===================================================
        // Connessione al server
        //===================================================
        CnsAdmKey cnsAdmKey = null;

        logger.debug("[Rinnovo] Connessione al servizio di rinnovo");
        currentInfo.setValue("Connessione al servizio di rinnovo in corso ... ");

        try {
            ClientProperties properties = ClientProperties.getInstance();
            // The client is built from the shared network configuration; an IOException maps to
            // SERVER_CONNECTION, any other exception to SETUP_CLIENT.
            cnsAdmKey = new CnsAdmKey(properties.getNetworkConfig());
            logger.debug("[Rinnovo] Connessione al servizio di rinnovo completata");

        } catch (IOException ex) {
            logger.debug("[Rinnovo] Errore di connessione al servizio di rinnovo");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.SERVER_CONNECTION);
            return false;
        } catch (Exception ex) {
            logger.debug("[Rinnovo] Procedura Rinnovo fallita");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.SETUP_CLIENT);
            return false;
        }

        //===================================================
        // Autenticazione
        //===================================================

        logger.debug("[Rinnovo] Inizio procedura di autenticazione");
        currentInfo.setValue("Autenticazione in corso ... ");

        //===================================================
        // Generazione firma e invio richiesta di autenticazione
        //===================================================
        byte[] rawSignature;

        try {
            logger.debug("[Rinnovo] Generazione token firmato");
            PData pData = renewData.getpData();

            // A key store over the open token lets the signature generator reach the card's
            // private key; the same PIN is also given as the key store password below.
            KeyStore ks = KeyStore.getInstance("ActalisKeyStore", new ActalisProvider());
            ks.load(new ActalisKeyStoreParameters(pkcs11Token));

            // The signed text embeds the holder's first name, surname and fiscal code from pData,
            // so the authentication proves the card holder asked for this renewal.
            String dataToSign = "Richiesta rinnovo validità certificato CNS da parte di "+pData.getNome()+" "+pData.getCognome()+" CF:"+pData.getCodiceFiscale()+" ai sendi del DL n. 9 dd 02.03.2020";
            byte[] data = dataToSign.getBytes("UTF-8");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CadesSignatureOptions options = new CadesSignatureOptions();
            // ENVELOPING keeps the signed bytes inside the signature, and the whole output is sent
            // as the authentication request.
            options.setSignatureMode(SignatureMode.ENVELOPING); 
            options.setSignatureLevel(SignatureLevel.BES);
            // The key of the CNS certificate entry is the alias, which selects the signing key in
            // the token key store.
            options.setAlias(this.renewData.getCnsCertificate().getKey());
            options.setInput(DataHandlerBuilder.get().setBytes(data).buildInput());
            options.setOutput(DataHandlerBuilder.get().setOutputStream(baos).buildOutput());
            options.setKeyStore(ks);
            options.setKeyStorePassword(pinCode);
            options.setNetworkConfig(ClientProperties.getInstance().getNetworkConfig());
            
            new CadesSignatureGenerator().sign(options);
            rawSignature = baos.toByteArray();

        } catch (Exception ex) {
            logger.debug("[Rinnovo] Errore generazione firma");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.SIGN);
            return false;
        }
        try {
            logger.debug("[Rinnovo] Invio dati di autenticazione");
            CnsAdmAuthRequest authRequest = new CnsAdmAuthRequest();
            authRequest.setRequest(rawSignature);
            // The returned auth token is stored in renewData, which is then handed to the
            // download-request and download helpers below.
            CnsAdmAuthReturn authReturn = cnsAdmKey.auth(authRequest);
            renewData.setAuthToken(authReturn.getAuthToken());

        } catch (CnsadmkeyException ex) {
            logger.debug("[Rinnovo] Autenticazione Fallita");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.AUTH_SERVER_ERROR);
            return false;
        } catch (IOException ex) {
            logger.debug("[Rinnovo] Autenticazione Fallita. Errore di connessione al server");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.SERVER_CONNECTION);
            return false;
        }

        //===================================================
        // Install Certificate On Card
        //===================================================
        String commonName;
        try {
            // The subject common name of the current certificate is used for both the CSR and the
            // download request.
            commonName = renewData.getCnsCertificate().getValue().getSubjectCommonName();
        } catch (CapiException ex) {
            logger.debug("[Rinnovo] Errore lettura certificato da rinnovare");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.READ_CERTIFICATE);
            return false;
        }

        byte[] csr = null;
        //generate csr
        try {
            logger.debug("[Rinnovo] Generazione chiave");
            currentInfo.setValue("Generazione chiave in corso ... ");
            // The CSR is generated on the token from the old certificate's common name; objects
            // created on the card from here on are what RenewalTask removes if a later step fails.
            csr = EnrollUtils.generateCsrFromOldCert(pkcs11Token, commonName);

        } catch (CapiException ex) {
            // Error code 11002 does not count as a failure: the entered PIN is saved in renewData,
            // PukEntryCnsPanel becomes nextPanel and true is returned, so the loading panel moves
            // to PUK entry instead of the failure panel.
            if (ex.getErrorCode() == 11002) {
                logger.debug("[Rinnovo] PUK necessario per la generazione delle chiavi");
                this.renewData.setPin(pinInput.getText());
                this.nextPanel = new PukEntryCnsPanel(previousPanel, controller, this.renewData);
                return true;
            } else {
                logger.debug("[Rinnovo] Generazione chiave fallita");
                logger.error("[Rinnovo] "+ex.getMessage(), ex);
                this.renewData.setFailureState(CnsRenewFailureState.KEY_GENERATION);
                return false;
            }
        }
        //install Certificate
        logger.debug("[Rinnovo] Richiesta nuovo certificato");
        currentInfo.setValue("Installazione Certificato in corso ... ");

        CnsAdmDownloadRequest downloadCertRequest;
        
        try {
            // The request combines renewData, the holder data, the CSR and the same common name
            // used for the CSR.
            downloadCertRequest = EnrollUtils.generateDownloadCertRequest(this.renewData, this.renewData.getpData(), csr, commonName);
        } catch (IOException ex) {
            logger.debug("[Rinnovo] Errore generazione richiesta nuovo certificato");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.NEW_CERTIFICATE_REQUEST);
            return false;
        }

        try {
            logger.debug("[Rinnovo] Scaricamento nuovo certificato");
            // Download failures map to three states (unreadable certificate, service error,
            // connection error); on success the install step below reads the certificate back
            // through renewData.getNewCertificate.
            EnrollUtils.downloadCertificate(cnsAdmKey, renewData, downloadCertRequest);

        } catch (CapiException ex) {
            logger.debug("[Rinnovo] Errore lettura certificato scaricato");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.READ_NEW_CERTIFICATE);
            return false;
        } catch (CnsadmkeyException ex) {
            logger.debug("[Rinnovo] Errore download nuovo certificato");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.DOWNLOAD_NEW_CERTIFICATE);
            return false;
        } catch (IOException ex) {
            logger.debug("[Rinnovo] Errore connessione download nuovo certificato");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.SERVER_CONNECTION);
            return false;
        }

        try {
            logger.debug("[Rinnovo] Installazione nuovo certificato");
            // Writes the downloaded certificate onto the card through the session opened during
            // PIN verification.
            pkcs11Token.installCertificate(renewData.getNewCertificate());
        } catch (CapiException ex) {
            logger.debug("[Rinnovo] Installazione certificato fallita");
            logger.error("[Rinnovo] "+ex.getMessage(), ex);
            this.renewData.setFailureState(CnsRenewFailureState.NEW_CERTIFICATE_INSTALLATION);
            return false;
        }

        // read the card ATR again
        try {
            // A failure here is only logged; the certificate is already installed, so the renewal
            // still counts as successful.
            SCardUtils.retrieveATR();
        } catch(Throwable ex) {
            logger.error(ex.getMessage(), ex);
        }

        logger.debug("[Rinnovo] Installazione completata");
        
        // previousPanel here is this PIN panel, as passed to RenewalTask by nextListener.
        this.nextPanel = new RenewSuccessOutcomeCnsPanel(previousPanel, this.renewData, this.controller);
        
        return true;
    }
  
    @Override
    public void sendMessage(Message message) {
        // Only showSettings messages are handled and all others are ignored; settings open while
        // this panel is hidden, with this panel given as their previous one.
        if (EnrollMessageType.showSettings.equals(message.getType())) {
            this.hide();
            SettingsPanel settingsPanel = new SettingsPanel(this, this.controller);
            settingsPanel.draw(containerId, view);
        }
    }
    
    @Override
    public void draw(DOMElement container, View view) {
        this.draw(container.getId(), view);
    }

    @Override
    public void draw(String containerId, View view) {
        // Stored for every later panel switch, including those made from listeners and task
        // callbacks.
        this.containerId = containerId;
        this.view = view;
        
        // Constructed only for its InternalController base; its @JSFunction method nextStepPin
        // forwards to nextListener, and the instance is not kept here.
        new PinEntryCnsController(this.controller, this.view);
        ((CGTraversablePanelController)this.controller).setContent(this);
        
        // The same 690x430 size is set again in show, so returning to this panel restores it.
        view.setWindowDimension(690, 430);        
        view.centerOnScreen();
        
        // The whole DOM build is buffered so the panel appears in one update.
        view.startBuffering();

        this.mainContainer = new DivContainer("pinEntryCnsPanel_mainContainer", containerId, view);
        this.mainContainer.addClass("enrollContentContainer");
        
        DivContainer infoContainer = new DivContainer("pinEntryCnsPanel_infoContainer", this.mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("pinEntryCnsPanel_infoContainer");
        
        Paragraph title = new Paragraph("pinEntryCnsPanel_title", infoContainer, this.view, () -> {
            return i18n.get("enroll__pin_entry_cns__title__label");
        });
        title.addClass("enroll_title");
        
        DivContainer titleSeparator = new DivContainer("pinEntryCnsPanel_titleSeparator", infoContainer, this.view);
        titleSeparator.addClass("enroll_titleSeparator");
        
        Paragraph insertPinLabel = new Paragraph("pinEntryCnsPanel_insertPinLabel", infoContainer, this.view, () -> {
            return i18n.get("enroll__pin_entry_cns__insert_pin__label");
        });
        insertPinLabel.addClass("pinEntryCnsPanel_insertPinLabel");

        this.pinContainer = new DivContainer("pinEntryCnsPanel_pinContainer", infoContainer, this.view);
        this.pinContainer.addClass("pinEntryCnsPanel_pinContainer");

        Paragraph pinLabel = new Paragraph("pinEntryCnsPanel_pinLabel", this.pinContainer, this.view, () -> {
            return i18n.get("enroll__pin_entry_cns__pin_code__label");
        });
        pinLabel.addClass("pinEntryCnsPanel_pinLabel");

        this.pinInput = new PasswordInput("pinEntryCnsPanel_pinInput", pinContainer, this.view);
        this.pinInput.addClass("cg-textInput");
        this.pinInput.addClass("pinEntryCnsPanel_pinInput");
        // The keyup handler passes the input and error element ids to a page script function, so
        // those strings must match the ids created here.
        this.pinInput.addJavascriptEventListener("keyup", "function(evt){pinInputSogeiKeyUp(evt, \"pinEntryCnsPanel_pinInput\", \"pinEntryCnsPanel_pinError\");}");
        this.pinInput.focus();
        new CGRevealPasswordButton("pinInputEntryPanel_HideIcon", "pinEntryCnsPanel_pinInput", pinContainer, this.view, "enroll_showHideIcon");
        
        // The error paragraph gets its text now but starts with the hidden class; verifyPin swaps
        // the classes to reveal it.
        this.pinError = new Paragraph("pinEntryCnsPanel_pinError", pinContainer, this.view, () -> {
            return i18n.get("enroll__pin_entry_cns__pin_code_error__label");
        });
        this.pinError.addClass("cg-label-error");
        this.pinError.addClass("pinEntryCnsPanel_pinError_hidden");
        
        this.previousButton = new Button("pinEntryCnsPanel_previous_button", this.mainContainer, this.view, () -> {
            return i18n.get("enroll__previous__button");
        });
        this.previousButton.addClass("cg-button-secondary");
        this.previousButton.addClass("panel_navigation_button");
        this.previousButton.addClass("previous_button");
        this.previousButton.onClick(previousListener);
        
        this.nextButton = new Button("pinEntryCnsPanel_next_button", this.mainContainer, this.view, () -> {
            return i18n.get("enroll__next__button");
        });
        this.nextButton.addClass("cg-button");
        this.nextButton.addClass("panel_next_button");
        this.nextButton.onClick(nextListener);
        
        view.stopBuffering();
    }
    
    @Override
    public void show() {
        ((CGTraversablePanelController)this.controller).setContent(this);
        view.setWindowDimension(690, 430);        
        view.centerOnScreen();
        
        this.mainContainer.setVisible(true);
    }
    
    @Override
    public void hide() {
        this.mainContainer.setVisible(false);
    }
    
    private void drawNextPanel() {
        // Success callback of the LoadingPanel; it relies on performRenewal having set nextPanel
        // before returning true.
        this.nextPanel.draw(containerId, view);
    }
    
    private void showRenewFailure() {
        // Failure callback; the failure state stored by performRenewal is in renewData, which this
        // new panel receives.
        RenewFailOutcomeCnsPanel renewFailOutcomeCnsPanel = new RenewFailOutcomeCnsPanel(this, this.renewData, this.controller);
        renewFailOutcomeCnsPanel.draw(containerId, view);
    }
    
    /**
     * Inner controller that links page script calls to this particular panel instance.
     */
    public class PinEntryCnsController extends InternalController {
        private PinEntryCnsPanel pinPanel;
        
        public PinEntryCnsController(BaseController controller, View view) {
            super(controller, view);
            this.pinPanel = PinEntryCnsPanel.this;
        }
        
        @JSFunction
        public void nextStepPin() {
            // Passing null as the event is harmless because nextListener never reads its argument.
            this.pinPanel.nextListener.notify(null);
        }
    }
    
    /**
     * Work run by the LoadingPanel. exec returns true only when performRenewal does, and its
     * finally block always logs out and destroys the token, so the token is unusable once exec
     * ends.
     */
    private final class RenewalTask implements FallibleTask {
        private final PKCS11Token pkcs11Token;
        private final ObservableObject<String> currentInfo;
        private final CGTraversablePanel previousPanel;
        private final String pinCode;
        
        public RenewalTask(PKCS11Token pkcs11Token, CGTraversablePanel previousPanel, String pinCode) {
            this.currentInfo = new ObservableObject<>();
            this.pkcs11Token = pkcs11Token;
            this.previousPanel = previousPanel;
            this.pinCode = pinCode;
        }
        
        @Override
        public final boolean exec() {
            try {
                // Snapshot of the token's objects before any change; after a failure a second
                // listing is compared with it so EnrollUtils.deleteNewObject can remove only what
                // the failed run added.
                String[] objectsBeforeRenewal = this.pkcs11Token.listObjects(null, (byte) -1);
                if (PinEntryCnsPanel.this.performRenewal(pkcs11Token, this.currentInfo, previousPanel, pinCode)) {
                    return true;
                }
                //procedure failed, delete eventual new keys on the card
                try {
                    String[] objectsAfterFailedRenewal = this.pkcs11Token.listObjects(null, (byte) -1);
                    EnrollUtils.deleteNewObject(pkcs11Token, objectsBeforeRenewal, objectsAfterFailedRenewal);

                } catch (CapiException ex) {
                    logger.debug("[Rinnovo] Errore eliminazione chiavi");
                    logger.error("[Rinnovo] "+ex.getMessage(), ex);
                }            
                
            } catch (Exception ex) {
                logger.debug("[Rinnovo] Procedura Rinnovo fallita");
                logger.error("[Rinnovo] "+ex.getMessage(), ex);
            } finally {
                //logout
                try {
                    // Logout comes before destroy; a CapiException from either is ignored so exec
                    // still returns its result, including the true returned from the try.
                    TokenHelper.logout(pkcs11Token);
                    TokenHelper.destroy(pkcs11Token);
                } catch (CapiException ex) {
                }

                logger.debug("[Rinnovo] Fine procedura di rinnovo");
            }

            return false;
        }

        @Override
        public final ObservableObject<String> getCurrentInfo() {
            return this.currentInfo;
        }

        @Override
        public final String getTaskInfo() {
            return "Rinnovo del certificato in corso, attendere...";
        }
    }
}
