/*
 * Asks for the PIN of a card that already has one and checks it by opening and closing a session
 * on the card's token. If the PIN is accepted, it runs the self-provisioning activation inside a
 * LoadingPanel. draw builds the DOM and wires the Enter key and the install button to
 * startActivation, behind a busy flag and a static lock. performActivation resumes from the
 * SelfProvisioningState stored in activationData, using switch fall-through so later states skip
 * earlier steps. The success or failure outcome panel is drawn into the same element id and view
 * that draw recorded.
 */
package zalmeno.crypto.gui.enroll.selfprovisioning.panels;

import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.SelfProvisioningState;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CardsInfoLoader;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.data.SelfProvisioningFailureState;
import zalmeno.crypto.gui.enroll.functionality.SelfProvisioning;
import zalmeno.crypto.gui.enroll.panels.LoadingPanel;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.FallibleTask;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGRevealPasswordButton;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.Map;

public class PINCodeAlreadyPresentPanel extends CGTraversablePanel {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
    private DivContainer mainContainer;
    private Button previousButton;
    private Button installCertificateButton;
    private PasswordInput pinInput;
    private Paragraph pinInputError;
    private String elementId;
    private View view;
    private boolean started = false;
    private final NewActivationData activationData;
    /**
     * Set before an activation or back navigation starts and cleared in the finally blocks, so
     * repeated clicks or key presses during that work are ignored.
     */
    private boolean busy = false;
    /**
     * Static, so every instance of this panel synchronizes on the same monitor, while busy is per
     * instance.
     */
    private static final Object lock = new Object();

    public PINCodeAlreadyPresentPanel(CGTraversablePanel predecessor, NewActivationData activationData,
            BaseController controller) {
        super(predecessor, controller);
        this.activationData = activationData;
    }

    @Override
    public void draw(DOMElement container, View view) {
        draw(container.getId(), view);
    }

    @Override
    public void draw(final String container, final View view) {
        this.elementId = container;
        this.view = view;
        ((CGTraversablePanelController) controller).setContent(this);
        view.setWindowDimension(690, 430);
        view.centerOnScreen();
        // Buffering covers the whole DOM build and is stopped after the container is made visible
        // at the end of draw.
        view.startBuffering();
        mainContainer = new DivContainer("pinCodeAlreadyPresentPanel_mainContainer", container, view);
        mainContainer.addClass("enrollContentContainer");
        final DivContainer infoContainer = new DivContainer("pinCodeAlreadyPresentPanel_infoContainer", mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("pinCodeAlreadyPresentPanel_infoContainer");
        final Paragraph title = new Paragraph("pinCodeAlreadyPresentPanel_title", infoContainer, view, () -> i18n.get("enroll__pin_already__title__label"));
        title.addClass("enroll_title");
        final DivContainer separator = new DivContainer("pinCodeAlreadyPresentPanel_titleSeparator", infoContainer, view);
        separator.addClass("enroll_titleSeparator");

        final Paragraph pinCode_label = new Paragraph("pinCodeAlreadyPresentPanel_pinCode_label", infoContainer, view,
                () -> i18n.get("enroll__pin_already__insert_pin__label"));
        final Paragraph insertPin_label = new Paragraph("pinCodeAlreadyPresentPanel_insertPin_label", infoContainer, view,
                () -> i18n.get("enroll__pin_already__pin__label"));
        pinInput = new PasswordInput("pinCodeAlreadyPresentPanel_pin_input", infoContainer, view);
        pinInput.addClass("cg-textInput");
        pinInput.addClass("pinCodeAlreadyPresentPanel_pin_input");
        // pinInputError is only assigned further down, but the handler reads the field when an
        // event fires, after draw has finished. Each change clears the error styling, so a
        // wrong-PIN message disappears as soon as the user types again.
        pinInput.onChange(e -> {
            pinInput.removeClass("cg-textInput-Error");
            pinInputError.addClass("enroll_hidden");
            // key code 13 is Enter
            if ("13".equals(e.getKeyCode()) && !busy) {
                synchronized (lock) {
                    if (!busy) {
                        busy = true;
                        startActivation();
                    }
                }
            }
        });
        pinInput.focus();
        final CGRevealPasswordButton toggleInput = new CGRevealPasswordButton("pinCodeAalreadyPresent_HideIcon", pinInput, infoContainer, view, "enroll_showHideIcon");
        pinInputError = new Paragraph("pinCodeAlreadyPresentPanel_pinInputError_label", infoContainer, view);
        pinInputError.addClass("enroll_error_label");
        pinInputError.addClass("enroll_hidden");
        previousButton = new Button("pinCodeAlreadyPresentPanel_previous_button", mainContainer, view, () -> i18n.get("enroll__previous__button"));
        previousButton.addClass("cg-button-secondary");
        previousButton.addClass("panel_navigation_button");
        previousButton.addClass("pinCodeAlreadyPresentPanel_previous_button");
        // busy is held only while the DOM is removed and the predecessor is shown, and finally
        // releases it even if show throws.
        previousButton.onClick(e -> {
            if (!busy) {
                synchronized (lock) {
                    if (!busy) {
                        try {
                            busy = true;
                            mainContainer.remove();
                            if (predecessor != null) {
                                predecessor.show();
                            }
                        } finally {
                            busy = false;
                        }

                    }
                }
            }
        });
        installCertificateButton = new Button("pinCodeAlreadyPresentPanel_installCertificate_button", mainContainer, view,
                () -> i18n.get("enroll__install__button"));
        installCertificateButton.addClass("cg-button");
        installCertificateButton.addClass("pinCodeAlreadyPresentPanel_installCertificate_button");
        installCertificateButton.onClick(e -> {
            if (!busy) {
                synchronized (lock) {
                    if (!busy) {
                        busy = true;
                        startActivation();
                    }
                }
            }
        });
        mainContainer.setVisible(true);
        view.stopBuffering();
    }

    /**
     * A null or empty PIN is rejected without touching the card. Otherwise the PIN counts as
     * correct only if openSession succeeds, and the session is closed again at once.
     */
    private boolean checkPin(String pin) {
        if (pin == null || pin.isEmpty()) {
            pinInput.addClass("cg-textInput-Error");
            pinInputError.setInnerHTML(i18n.get("enroll__pin__error__empty"));
            pinInputError.removeClass("enroll_hidden");
            return false;
        }
        try {
            TokenSpi token = activationData.getCard().getToken();
            token.openSession(false, pin);
            token.closeSession();
            return true;
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
            view.startBuffering();
            pinInput.addClass("cg-textInput-Error");
            pinInputError.setInnerHTML(i18n.get("enroll__pin__error__wrong"));
            pinInputError.removeClass("enroll_hidden");
            view.stopBuffering();
            return false;
        }
    }

    /**
     * Callers set busy to true before calling this. The finally resets it on every exit, including
     * the early return for a rejected PIN, so the user can try again.
     */
    private void startActivation() {
        try {
            String pin = pinInput.getText();
            if (!checkPin(pin)) {
                return;
            }
            // The verified PIN is stored in activationData before the panel hides, so the
            // activation steps can use it.
            activationData.setPin(pin);
            hide();
            // exec runs performActivation. The first callback replaces this panel with the success
            // outcome and the second shows the failure outcome, and LoadingPanel decides which one
            // runs.
            final LoadingPanel loadingPanel = new LoadingPanel(this, new FallibleTask() {
                private final ObservableObject<String> currentInfo = new ObservableObject<>();

                @Override
                public boolean exec() {
                    return performActivation();
                }

                @Override
                public ObservableObject<String> getCurrentInfo() {
                    return currentInfo;
                }

                @Override
                public String getTaskInfo() {
                    return i18n.get("enroll__pin_already__activation_operation__label");
                }
            }, () -> {
                hide();
                // The outcome panel gets no predecessor, so it cannot navigate back to this PIN
                // panel.
                ActivationSuccessOutcomePanel success = new ActivationSuccessOutcomePanel(null, activationData, controller);
                success.draw(elementId, view);
            }, () -> {
                showActivationFailure();
            }, controller);
            loadingPanel.draw(elementId, view);
        } catch (Throwable ex) {
            logger.error(ex.getMessage(), ex);
            activationData.setFailureState(SelfProvisioningFailureState.UNHANDLED);
            showActivationFailure();
        } finally {
            busy = false;
        }
    }

    /**
     * The cases fall through. For example, AA runs every step from setAC through setPC, then
     * breaks at the PC guard. AE only saves the card info, calls setPC and retrieves the
     * certificate, and PC only retrieves it. A state with no case returns true without doing
     * anything, while a null state throws and returns false.
     */
    private boolean performActivation() {
        try {
            SelfProvisioningState currentState = activationData.getSelfProvisioningState();
            switch (currentState) {
                case AA:
                case AC:
                    SelfProvisioning.setAC(activationData);
                    // When an old certificate exists, a failed key diagnostic stops the process
                    // with CANNOT_INSTALL_NEW_CERTIFICATE before any certificate is deleted or
                    // enrolled.
                    if (activationData.isHasOldCertificate() && !EnrollUtils.keyDiagnostic(activationData)) {
                        activationData.setFailureState(SelfProvisioningFailureState.CANNOT_INSTALL_NEW_CERTIFICATE);
                        return false;
                    }
                    //if is CNS or CNS_FD all CNS certificates must be removed
                    boolean hasOldCNSCertificate = false;
                    // Old CNS certificates are searched for only when a card is present and the
                    // setAC response reports a CNS or CNS_FD procedure.
                    if (activationData.getCard() != null && activationData.getSetACResponse().getTipoProcedura() != null
                            && (activationData.getSetACResponse().getTipoProcedura().equals(ProcedureType.CNS_FD)
                            || activationData.getSetACResponse().getTipoProcedura().equals(ProcedureType.CNS))) {
                        Map<String, Certificate> certificates = EnrollUtils.getCardCertificates(activationData.getCard());
                        for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
                            Certificate certificate = entry.getValue();
                            // An error while inspecting one certificate is logged and the loop
                            // moves on to the next. The loop stops at the first CNS authentication
                            // certificate, so the deletion below runs at most once.
                            try {
                                if (certificate.isCNSAuthentication()) {
                                    hasOldCNSCertificate = true;
                                    break;
                                }
                            } catch (Throwable th) {
                                logger.error(th.getMessage(), th);
                            }
                        }
                    }
                    if (hasOldCNSCertificate) {
                        EnrollUtils.deleteCNSCertificate(activationData);
                    }
                    SelfProvisioning.setPDATA(activationData);
                    SelfProvisioning.generateCSR(activationData);
                    // Both CSRs that generateCSR prepared are passed to the enrollment.
                    SelfProvisioning.enrollCertificate(activationData, activationData.getCsr_fd(), activationData.getCsr_cns());
                case AP:
                case AI:
                    SelfProvisioning.installCertificate(activationData);
                    SelfProvisioning.setAE(activationData);
                case AE:
                    CardsInfoLoader.saveToFile(activationData.getCardsInfo());
                    SelfProvisioning.setPC(activationData);
                case PC:
                    // Reached by fall-through from every earlier case, so this guard restricts
                    // certificate retrieval to runs that started in AE or PC.
                    if (!(SelfProvisioningState.AE.equals(currentState) || SelfProvisioningState.PC.equals(currentState))) {
                        break;
                    }
                    SelfProvisioning.retrieveCertificate(activationData);
            }
            return true;
        } catch (Throwable th) {
            logger.error(th.getMessage(), th);
            // A failure state that a step has already recorded is kept. UNHANDLED is filled in
            // only when none was set.
            if (activationData.getFailureState() == null) {
                activationData.setFailureState(SelfProvisioningFailureState.UNHANDLED);
            }
            return false;
        }
    }

    @Override
    public void show() {
        ((CGTraversablePanelController) controller).setContent(this);
        view.setWindowDimension(690, 430);
        view.centerOnScreen();
        // With returnToHome set, control passes straight to the predecessor and this panel stays
        // hidden. The controller content and window size are still set first.
        if (activationData.isReturnToHome() && predecessor != null) {
            predecessor.show();
            return;
        }
        mainContainer.setVisible(true);
    }

    @Override
    public void hide() {
        mainContainer.setVisible(false);
    }

    @Override
    public void sendMessage(Message message) {
        // Only showSettings is handled, and other message types are ignored. The settings panel
        // gets this panel as its predecessor so it can come back here.
        if (EnrollMessageType.showSettings.equals(message.getType())) {
            hide();
            SettingsPanel settings = new SettingsPanel(this, controller);
            settings.draw(elementId, view);
        }
    }

    /**
     * Also reached from the catch in startActivation, where UNHANDLED has already been set.
     */
    private void showActivationFailure() {
        hide();
        ActivationFailOutcomePanel outcome = new ActivationFailOutcomePanel(null, activationData, controller);
        outcome.draw(elementId, view);
    }
}
