/*
 * Runs a card-activation step. The user types an activation code, which decrypts a token held in
 * the shared NewActivationData; the decrypted JSON is parsed and checked. A background
 * LoadingPanel task then copies the token's identity fields into that data, requests an OTP and
 * probes the card's default PIN/PUK. When the defaults verify, runProvisioning drives the
 * self-provisioning state machine from its current state to the end, and the task's outcome picks
 * a success, PIN-already-present, failure or blacklist screen. draw builds the DOM and wires
 * Previous and Next, while activate runs on a separate thread, started either by Next or by the
 * JS-callable activateJS.
 */
package zalmeno.crypto.gui.enroll.panels;

import com.google.gson.Gson;

import zalmeno.aruba.cms.client.CMSErrorCode;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.SelfProvisioningState;
import zalmeno.aruba.cms.client.selfprovisioning.GetSelfDataResponse;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CardInfo;
import zalmeno.crypto.gui.enroll.data.CardsInfo;
import zalmeno.crypto.gui.enroll.data.CardsInfoLoader;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.data.SelfProvisioningFailureState;
import zalmeno.crypto.gui.enroll.data.URLSchemaData;
import zalmeno.crypto.gui.enroll.functionality.SelfProvisioning;
import zalmeno.crypto.gui.enroll.selfprovisioning.panels.ActivationFailOutcomePanel;
import zalmeno.crypto.gui.enroll.selfprovisioning.panels.ActivationSuccessOutcomePanel;
import zalmeno.crypto.gui.enroll.selfprovisioning.panels.CertificateActivationCodePanel;
import zalmeno.crypto.gui.enroll.selfprovisioning.panels.OTPCodeEntryPanel;
import zalmeno.crypto.gui.enroll.selfprovisioning.panels.PINCodeAlreadyPresentPanel;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessage;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.FallibleTask;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.InternalController;
import zalmeno.desktop.View;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import secretstoreutils.SecretStore;

public class UrlSchemaActivationPanel extends CGTraversablePanel
{
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");


    private String containerId;
    private View view;

    private final NewActivationData activationData;
    private final BaseController controller;

    private final CGTraversablePanel parentPanel;

    private DivContainer mainContainer;
    private Button previousButton;
    private Button nextButton;
    private TextInput codeInput;
    private Paragraph errorLabel;

    /**
     * True while a Previous click is redrawing or while a Next-started activation thread runs. It
     * is read before and after taking the lock, so a duplicate click exits early.
     */
    private boolean activating = false;
    /**
     * Set by the loading task only when a CMSException carries the ATR_BLACKLIST code. The error
     * callback reads it to send a blacklist message instead of showing the failure panel.
     */
    private boolean blacklisted = false;

    /**
     * Static, so one lock is shared by every instance of this panel in the process; it serialises
     * the check-and-set of activating in both button handlers.
     */
    private static final Object lock = new Object();

    public UrlSchemaActivationPanel(CGTraversablePanel parentPanel, NewActivationData activationData, BaseController controller)
    {
        super(parentPanel, controller);
        this.parentPanel = parentPanel;
        this.activationData = activationData;
        this.controller = controller;
    }

    /**
     * Dispatches on the stored self-provisioning state and relies on case fall-through, so
     * entering at an earlier state also performs every later step. For example, starting from AA
     * or AC, it sets AC and PDATA, generates and enrolls a CSR, installs the certificate, sets AE,
     * optionally resets PIN/PUK, saves cards info and sets PC. States not listed match no case and
     * return true. Any Throwable, including a null state, is logged and yields false, which makes
     * the loading task fail.
     */
    private boolean runProvisioning()
    {
        try
        {
            SelfProvisioningState selfProvisioningState = activationData.getSelfProvisioningState();

            switch (selfProvisioningState)
            {
                case AA:
                case AC:
                    SelfProvisioning.setAC(activationData);
                    SelfProvisioning.setPDATA(activationData);
                    SelfProvisioning.generateCSR(activationData);
                    // Enrollment reads the CSR fields that generateCSR just stored on the same
                    // activationData, so the order of these two calls matters.
                    SelfProvisioning.enrollCertificate(activationData, activationData.getCsr_fd(), activationData.getCsr_cns());

                case AP:
                case AI:
                    SelfProvisioning.installCertificate(activationData);
                    SelfProvisioning.setAE(activationData);

                case AE:
                    // The retrieve runs only when the starting state was AE itself; when reached
                    // by fall-through from AA through AI, it is skipped.
                    if (SelfProvisioningState.AE.equals(selfProvisioningState))
                        SelfProvisioning.retrieveCertificate(activationData);

                    // isDefaultPin is set true by the loading task before runProvisioning is
                    // called, so in that path the PIN/PUK reset always runs here.
                    if (activationData.isDefaultPin())
                        SelfProvisioning.setNewPinPuk(activationData);

                    // Persists the cards list, including any CardInfo the loading task added with
                    // setTestPinPukDefault(true), before the state is moved to PC.
                    CardsInfoLoader.saveToFile(activationData.getCardsInfo());

                    SelfProvisioning.setPC(activationData);

                case PC:
                    // Same guard as for AE: a certificate fetch happens here only when
                    // provisioning started at PC.
                    if (SelfProvisioningState.PC.equals(selfProvisioningState))
                        SelfProvisioning.retrieveCertificate(activationData);

                    break;
            }

            return true;
        }
        catch (Throwable e)
        {
            logger.error(e.getMessage(), e);
        }

        return false;
    }

    @Override
    public void draw(DOMElement domElement, View view)
    {
        // Delegates to the id-based overload so both entry points share one drawing path.
        draw(domElement.getId(), view);
    }

    @Override
    public void draw(String containerId, View view)
    {
        this.containerId = containerId;
        this.view = view;

        // Inner controller whose activateJS lets page JavaScript start activate.
        new CertificateActivationCodeController(controller, view);

        ((CGTraversablePanelController)controller).setContent(this);

        view.setWindowDimension(790, 600);
        view.centerOnScreen();
        // Paired with view.stopBuffering() at the end of this method; all element creation in
        // between falls inside that span.
        view.startBuffering();

        mainContainer = new DivContainer("urlschemaActivationCodePanel_mainContainer", containerId, view);
        mainContainer.addClass("enrollContentContainer");

        // info container
        DivContainer infoContainer = new DivContainer("urlschemaActivationCodePanel_infoContainer", mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("certificateActivationCodePanel_infoContainer");

        Paragraph infoTitle = new Paragraph("urlschemaActivationCodePanel_title", infoContainer, view, () -> i18n.get("enroll__cert_activation_code__title__label"));
        infoTitle.addClass("enroll_title");

        DivContainer titleSeparator = new DivContainer("urlschemaActivationCodePanel_titleSeparator", infoContainer, view);
        titleSeparator.addClass("enroll_titleSeparator");

        DivContainer cardInformationContainer = new DivContainer("urlschemaActivationCodePanel_cardInformationContainer", infoContainer, view);

        // The label text comes from a supplier, so it reads the current card serial from
        // activationData.
        Paragraph cardLabel = new Paragraph("urlschemaActivationCodePanel_cardSerial_label", cardInformationContainer, view, () -> activationData.getCard().getSerial());

        Paragraph certPresentLabel = new Paragraph("urlschemaActivationCodePanel_certPresent_label", cardInformationContainer, view);
        certPresentLabel.addClass("certificateActivationCodePanel_cert_label");

        // A red warning is shown when the card already has a certificate; otherwise a neutral
        // label is shown.
        if(activationData.isHasOldCertificate())
        {
            certPresentLabel.setInnerHTML(i18n.get("enroll__cert_activation_code__cert_already_present__label"));
            certPresentLabel.setStyle("color","#FF0100");
        }
        else
        {
            certPresentLabel.setInnerHTML(i18n.get("enroll__cert_activation_code__cert_not_present__label"));
        }

        DivContainer activationCodeInputContainer = new DivContainer("urlschemaActivationCodePanel_activationCodeContainer", infoContainer, view);

        Paragraph activationInputCodeLabel = new Paragraph("urlschemaActivationCodePanel_activationCodeLabel", activationCodeInputContainer, view, () -> i18n.get("enroll__cert_activation_code__activation_code__label"));

        codeInput = new TextInput("urlSchemaActivationCodePanel_activationCode_input", activationCodeInputContainer, view);
        codeInput.addClass("cg-textInput");
        codeInput.addClass("certificateActivationCodePanel_input");
        // The JS keyup handler receives the input and error-label ids as strings; they must stay
        // identical to the ids given to codeInput and errorLabel, or the handler will address
        // missing elements.
        codeInput.addJavascriptEventListener("keyup", "function(evt){activationCodeEnrollInputKeyUp(evt, \"urlSchemaActivationCodePanel_activationCode_input\", \"urlSchemaActivationCodePanelActivationCodePanel_activationCodeError_label\");}");
        codeInput.focus();

        errorLabel = new Paragraph("urlSchemaActivationCodePanelActivationCodePanel_activationCodeError_label", activationCodeInputContainer, view);
        errorLabel.addClass("enroll_error_label");
        // Starts hidden; activate removes enroll_hidden only when it reports a validation error.
        errorLabel.addClass("enroll_hidden");

        previousButton = new Button("urlschemaActivationCodePanel_previous_button", mainContainer,view,() -> i18n.get("enroll__previous__button"));
        previousButton.addClass("cg-button-secondary");
        previousButton.addClass("panel_navigation_button");
        previousButton.addClass("previous_button");
        // Goes back by clearing the entered activation code, removing this panel's DOM and drawing
        // a new CertificateActivationCodePanel in the same container. The flag is checked outside
        // the lock for a cheap exit and again inside it so two near-simultaneous clicks cannot
        // both proceed; the finally block clears it even if drawing throws.
        previousButton.onClick((event) -> {

            if (activating)
                return;

            synchronized (lock)
            {
                if (activating)
                    return;

                try
                {
                    activating = true;
                    activationData.setActivationCode(null);

                    mainContainer.remove();

                    CertificateActivationCodePanel certificateActivationCodePanel = new CertificateActivationCodePanel(parentPanel, activationData, controller);
                    certificateActivationCodePanel.draw(containerId, view);
                }
                finally
                {
                    activating = false;
                }
            }
        });

        nextButton = new Button("urlschemaActivationCodePanel_next_button", mainContainer,view,() -> i18n.get("enroll__next__button"));
        nextButton.addClass("cg-button");
        nextButton.addClass("panel_navigation_button");
        nextButton.addClass("next_button");
        // Sets activating under the lock, then runs activate on a new thread so the click handler
        // returns at once. The flag is cleared only in that thread's finally, so further Next or
        // Previous clicks are ignored until activate returns.
        nextButton.onClick((event) ->
        {
            if (activating)
                return;

            synchronized (lock)
            {
                if (activating)
                    return;

                activating = true;

                try
                {
                    new Thread(() ->
                    {
                        try
                        {
                            activate();
                        }
                        finally
                        {
                            activating = false;
                        }
                    }).start();
                }
                catch (Throwable t)
                {
                    logger.error(t.getMessage(), t);
                }
            }
        });

        view.stopBuffering();
    }

    /**
     * Validates in a fixed order: a non-empty code, then a non-empty decrypted token, then a
     * parsable payload, then a matching code inside the payload, then identity fields. Each
     * failure marks the input red, shows a localized message, logs and returns without changing
     * activationData.
     */
    private void activate()
    {
        String activationCode = codeInput.getText();

        if (activationCode == null || activationCode.isEmpty())
        {
            codeInput.addClass("cg-textInput-Error");
            errorLabel.setInnerHTML(i18n.get("enroll__cert_activation_code__activation_code_error__empty"));
            errorLabel.removeClass("enroll_hidden");
            logger.error("empty Activation code");
            return;
        }

        String urlSchemaToken = activationData.getUrlSchemaToken();

        logger.debug("urlSchemaToken {}", urlSchemaToken);

        // The typed code is an argument to the decryption of the stored token; a null or empty
        // result is reported to the user as a wrong code.
        String decryptedUrlSchemaToken = SecretStore.DecryptByPassword("password", activationCode, urlSchemaToken);

        if (decryptedUrlSchemaToken == null || decryptedUrlSchemaToken.isEmpty())
        {
            codeInput.addClass("cg-textInput-Error");
            errorLabel.setInnerHTML(i18n.get("enroll__cert_activation_code__activation_code_error__wrong"));
            errorLabel.removeClass("enroll_hidden");
            logger.error("empty decryptedUrlSchemaToken");
            return;
        }

        URLSchemaData urlSchemaData = new Gson().fromJson(decryptedUrlSchemaToken, URLSchemaData.class);

        if (urlSchemaData == null)
        {
            codeInput.addClass("cg-textInput-Error");
            errorLabel.setInnerHTML(i18n.get("enroll__cert_activation_code__generic__deserialization__error"));
            errorLabel.removeClass("enroll_hidden");
            logger.error("empty urlSchema json");
            return;
        }

        // The payload must contain exactly the code the user typed; a mismatch is shown with the
        // deserialization message rather than the wrong-code one.
        if (!urlSchemaData.getCodice_attivazione().equals(activationCode))
        {
            codeInput.addClass("cg-textInput-Error");
            errorLabel.setInnerHTML(i18n.get("enroll__cert_activation_code__generic__deserialization__error"));
            errorLabel.removeClass("enroll_hidden");
            logger.error("Activation code urlSchemaData != input Activation code");
            return;
        }

        // Rejects only when both identities are missing. A non-empty fiscal code alone passes, and
        // so do all three document fields when each is non-empty. Example: an empty fiscal code
        // with type and nation set but an empty number is rejected.
        if(!(urlSchemaData.getCodicefiscale() != null && !urlSchemaData.getCodicefiscale().isEmpty()) &&
            !(urlSchemaData.getTipodocumento() != null && !urlSchemaData.getTipodocumento().isEmpty() && urlSchemaData.getNazionedocumento() != null && !urlSchemaData.getNazionedocumento().isEmpty() && urlSchemaData.getNumerodocumento() != null && !urlSchemaData.getNumerodocumento().isEmpty()))
        {
            codeInput.addClass("cg-textInput-Error");
            errorLabel.setInnerHTML(i18n.get("enroll__cert_activation_code__activation_code_error__wrong"));
            errorLabel.removeClass("enroll_hidden");
            logger.error("empty fiscal code or empty doc elements. CF {} DOC {}, {}, {}", urlSchemaData.getCodicefiscale(), urlSchemaData.getTipodocumento(), urlSchemaData.getNazionedocumento(), urlSchemaData.getNumerodocumento());
            return;
        }

        logger.debug("stato {}", urlSchemaData.getStato());

        // The task's exec result feeds the two lambdas that follow, which are labelled as the
        // success and error handlers.
        LoadingPanel loadingPanel = new LoadingPanel(parentPanel, new FallibleTask()
        {
            private final ObservableObject<String> currentInfo = new ObservableObject<>();

            @Override
            public final boolean exec()
            {
                try
                {
                    activationData.setActivationCode(urlSchemaData.getCodice_attivazione());

                    // The fiscal code takes precedence; the document fields are copied only when
                    // it is null or empty.
                    if (urlSchemaData.getCodicefiscale() != null && !urlSchemaData.getCodicefiscale().isEmpty())
                        activationData.setFiscalCode(urlSchemaData.getCodicefiscale());
                    else
                    {
                        activationData.setDocumentType(urlSchemaData.getTipodocumento());
                        activationData.setDocumentNation(urlSchemaData.getNazionedocumento());
                        activationData.setDocumentNumber(urlSchemaData.getNumerodocumento());
                    }

                    // The OTP request comes after the fiscal code or document fields are stored,
                    // so it sees the identity taken from the token.
                    SelfProvisioning.getOTP(activationData);

                    // The self-data response is assembled here from the token's id_pratica and
                    // stato, not obtained through a call in this method.
                    GetSelfDataResponse getSelfDataResponse = new GetSelfDataResponse();
                    getSelfDataResponse.setIdPratica(urlSchemaData.getId_pratica());
                    getSelfDataResponse.setStato(urlSchemaData.getStato());
                    activationData.setGetSelfDataResponse(getSelfDataResponse);

                    CardsInfo cardsInfo;

                    // If loading the saved cards info fails, an empty list is used, so the card
                    // can still be appended and later saved.
                    try
                    {
                        cardsInfo = CardsInfoLoader.getCardsInfo();
                    }
                    catch (ExecutionException | InterruptedException e)
                    {
                        logger.error(e.getMessage(), e);
                        cardsInfo = new CardsInfo();
                        cardsInfo.setCardsInfo(new ArrayList<>());
                    }

                    // Default codes are probed only for a card with no old certificate that
                    // cardsInfo does not record as already tested. The card is added as tested
                    // before probing, so once runProvisioning saves the list, a later run skips
                    // the probe.
                    if(!activationData.isHasOldCertificate() && !SelfProvisioning.isCardCodesAlreadyTested(cardsInfo, activationData))
                    {
                        CardInfo cardInfo = new CardInfo(activationData.getCard().getSerial());
                        cardInfo.setTestPinPukDefault(true);
                        cardsInfo.getCardsInfo().add(cardInfo);
                        activationData.setCardsInfo(cardsInfo);

                        try
                        {
                            String puk = activationData.getCard().getCardFamily().getDefaultPUK();
                            String pin = activationData.getCard().getCardFamily().getDefaultPIN();

                            // se la carta è cosmo9 devo controllare se il pin di default è "12345"!
                            if(!"OCS3".equals(activationData.getCard().getCardFamily().getName()) &&  !"ATE".equals(activationData.getCard().getCardFamily().getName()))
                            {
                                boolean success = EnrollUtils.testPinPuk(activationData.getCard(), pin, puk);

                                activationData.setPin(pin);
                                activationData.setPuk(puk);
                                activationData.setDefaultPin(success);

                                if (success)
                                    return runProvisioning();
                            }
                            else
                            {
                                // For the two named families, the PIN is tested alone and then the
                                // PUK; provisioning runs only when both match.
                                logger.info("Verifica smart card Cosmo 9");

                                // testo se il pin è quello di default
                                if(EnrollUtils.testPin(activationData.getCard(), pin))
                                {
                                    logger.info("Il pin è quello di default");
                                    // testo se il puk è quello di default
                                    if(EnrollUtils.testPuk(activationData.getCard(), puk))
                                    {
                                        logger.debug("Il puk è default");

                                        activationData.setPin(pin);
                                        activationData.setPuk(puk);
                                        activationData.setDefaultPin(true);

                                        return runProvisioning();
                                    }
                                }
                                // se non è il pin di default provo con il secondario
                                else
                                {
                                    logger.info("Il pin non è quello di default");

                                    logger.info("provo con il pin secondario");

                                    // se il pin di default è diverso dal secondario devo verificare
                                    if (!(OTPCodeEntryPanel.SECONDARY_DEFAULT_CODE.equals(pin)))
                                    {
                                        // testo se il pin è quello secondario
                                        if (EnrollUtils.testPin(activationData.getCard(), OTPCodeEntryPanel.SECONDARY_DEFAULT_CODE))
                                        {
                                            logger.info("Il pin di default è il secondario");

                                            // testo se il puk è quello di default
                                            logger.debug("Verifico il puk");
                                            if (EnrollUtils.testPuk(activationData.getCard(), puk))
                                            {
                                                logger.debug("Il puk è default");

                                                activationData.setPin(OTPCodeEntryPanel.SECONDARY_DEFAULT_CODE);
                                                activationData.setPuk(puk);
                                                activationData.setDefaultPin(true);

                                                return runProvisioning();
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        catch (CapiException e)
                        {
                            // A card-access error is logged and the task continues to the
                            // non-default path below instead of failing.
                            logger.error(e.getMessage(), e);
                        }
                    }

                    // Reached whenever no probe led to runProvisioning. defaultPin becomes false
                    // and true is returned, so the success handler shows
                    // PINCodeAlreadyPresentPanel.
                    activationData.setDefaultPin(false);

                    return true;
                }
                catch (Throwable t)
                {
                    logger.error(t.getMessage(), t);

                    // A blacklisted ATR returns false without setting a failure state; any other
                    // Throwable is recorded as UNHANDLED before failing.
                    if(t instanceof CMSException)
                    {
                        CMSException cmsException = (CMSException)t;
                        if(cmsException.getError() != null && CMSErrorCode.ATR_BLACKLIST.getCode().equals(cmsException.getError().getCode()))
                        {
                            blacklisted = true;
                            return false;
                        }
                    }

                    activationData.setFailureState(SelfProvisioningFailureState.UNHANDLED);

                    return false;
                }
            }

            @Override
            public final ObservableObject<String> getCurrentInfo()
            {
                // Returned as-is; exec never writes to it.
                return currentInfo;
            }

            @Override
            public final String getTaskInfo()
            {
                return i18n.get("enroll__pin_creation__activation_operation__label");
            }
        },
        () -> // onSuccess
        {
            // Chooses between the provisioning-complete outcome and the PIN-already-present
            // screen, based on the defaultPin value the task left behind.
            if (activationData.isDefaultPin())
            {
                ActivationSuccessOutcomePanel successOutcomePanel = new ActivationSuccessOutcomePanel(null, activationData, controller);
                successOutcomePanel.draw(containerId, view);
            }
            else
            {
                PINCodeAlreadyPresentPanel pinCodeAlreadyPresentPanel = new PINCodeAlreadyPresentPanel(parentPanel, activationData, controller);
                pinCodeAlreadyPresentPanel.draw(containerId, view);
            }
        },
        () -> // onError
        {
            // For a blacklist, this panel is removed and the parent is told via an atrBlacklist
            // message carrying the card serial, or null when no card is set. The parent is then
            // shown again.
            if(blacklisted)
            {
                mainContainer.remove();
                parentPanel.sendMessage(new EnrollMessage(
                        EnrollMessageType.atrBlacklist,
                        activationData.getCard() != null ? activationData.getCard().getSerial() : null
                )
                );
                parentPanel.show();
            }
            else
            {
                ActivationFailOutcomePanel activationFailOutcomePanel = new ActivationFailOutcomePanel(null, activationData, controller);
                activationFailOutcomePanel.draw(containerId, view);
            }
        },
        controller);

        // Clears this panel's DOM before the loading panel is drawn into the same container.
        remove();
        loadingPanel.draw(containerId, view);
    }

    /**
     * Re-registers this panel as the controller's content, restores the window size and unhides
     * the container that hide concealed.
     */
    @Override
    public void show()
    {
        ((CGTraversablePanelController)controller).setContent(this);

        view.setWindowDimension(790, 600);
        view.centerOnScreen();

        mainContainer.setVisible(true);
    }

    @Override
    public void hide()
    {
        mainContainer.setVisible(false);
    }

    public void remove()
    {
        mainContainer.remove();
    }

    @Override
    public void sendMessage(Message message)
    {
        // Only showSettings is handled: this panel is hidden and a SettingsPanel is drawn with
        // this panel as its parent. Other message types are ignored.
        if(EnrollMessageType.showSettings.equals(message.getType()))
        {
            hide();

            SettingsPanel settingsPanel = new SettingsPanel(this, controller);
            settingsPanel.draw(containerId, view);
        }
    }

    public class CertificateActivationCodeController extends InternalController
    {
        private UrlSchemaActivationPanel panel;

        public CertificateActivationCodeController(BaseController controller, View view)
        {
            super(controller, view);
            // Holds the enclosing panel so activateJS can call its private activate.
            this.panel = UrlSchemaActivationPanel.this;
        }

        @JSFunction
        public void activateJS()
        {
            // Runs activate on a daemon thread, so the thread does not keep the JVM alive. This
            // path does not read or set the activating flag that the Next button uses.
            Thread thread = new Thread(() -> panel.activate());

            thread.setDaemon(true);
            thread.start();
        }
    }
}
