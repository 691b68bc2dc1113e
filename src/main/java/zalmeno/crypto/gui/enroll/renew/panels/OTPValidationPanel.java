/*
 * A renewal wizard step asks for a one-time code sent to the holder's mobile number or email,
 * verifies it, and then routes to the next panel. draw builds the DOM inside a buffered view,
 * registers the timer-cancelling close handler with the controller, and starts a 60-second
 * countdown that keeps the resend button disabled. The previous, resend and next handlers share a
 * processing flag checked around a static lock, so a click that arrives while another handler is
 * running is dropped. After a verified code, the next panel depends on duplicatedContact,
 * fromDuplicates and the result of the holder update call. closePanel removes the container and
 * stops the timer.
 */
package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.renew.UpdateTitolareRequest;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.data.RenewDuplicatedContact;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class OTPValidationPanel extends CGTraversablePanel {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

    private DivContainer mainContainer;
    private Button previousButton;
    private Button nextButton;
    private String elementId;
    private View view;
    private Paragraph title;
    private Paragraph contactLabel;
    private Button sendOtpButton;
    private Paragraph waitLabel;
    private Paragraph infoContact;
    private final RenewData renewData;
    /**
     * Set to true for the whole run of a button handler and cleared in its finally block; each
     * handler tests it before and again after taking the lock.
     */
    private boolean processing = false;
    private boolean fromDuplicates;
    private TextInput otpInput;
    private Paragraph errorLabel;
    /**
     * Static, so it is shared by every instance of this panel and not only this one.
     */
    private static final Object lock = new Object();
    /**
     * Reset to 60 by each startCountdown call and decremented once per tick on the timer's thread.
     */
    private int secondsRemaining = 60;
    /**
     * Holds the timer created by the most recent startCountdown call; cancelTimer acts on this
     * one.
     */
    private Timer timer;
    /**
     * Selects the contact the code is sent to and verified against, and the texts shown: MOBILE
     * uses the mobile texts, EMAIL and EITHER use the email texts.
     */
    private RenewDuplicatedContact duplicatedContact;
    /**
     * Used only when duplicatedContact is EITHER, where it is handed to
     * DuplicatedContactModificationPanel.
     */
    private final RenewDuplicatedContact secondaryDuplicatedContact;

    /**
     * Added to the controller's close handlers in draw, so closing the window also stops the
     * countdown timer.
     */
    private final Runnable closeHandler = this::cancelTimer;


    public OTPValidationPanel(CGTraversablePanel predecessor, BaseController controller, RenewData renewData, boolean fromDuplicates, RenewDuplicatedContact duplicatedContact, RenewDuplicatedContact secondaryDuplicatedContact) {
        super(predecessor, controller);
        this.renewData = renewData;
        this.fromDuplicates = fromDuplicates;
        this.duplicatedContact = duplicatedContact;
        this.secondaryDuplicatedContact = secondaryDuplicatedContact;
    }

    @Override
    public void draw(DOMElement element, View view) {
        draw(element.getId(), view);
    }

    @Override
    public void draw(String elementId, View view) {
        this.elementId = elementId;
        this.view = view;
        ((CGTraversablePanelController) this.controller).setContent(this);
        ((CGTraversablePanelController) this.controller).addOnClose(this.closeHandler);
        // show applies the same 690x430 size again, so the size is restored when a later panel
        // returns here.
        view.setWindowDimension(690, 430);
        view.centerOnScreen();
        // Paired with stopBuffering at the end of draw; all elements are created and all texts are
        // set between the two calls.
        view.startBuffering();

        this.mainContainer = new DivContainer("otpValidatePanel_mainContainer", elementId, view);
        this.mainContainer.addClass("enrollContentContainer");

        DivContainer infoContainer = new DivContainer("otpValidatePanel_infoContainer", this.mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("otpValidatePanel_infoContainer");

        this.title = new Paragraph("otpValidatePanel_title", infoContainer, view);
        this.title.addClass("enroll_title");
        this.title.addClass("otpValidatePanel_panelTitle");

        DivContainer titleSeparator = new DivContainer("otpValidatePanel_titleSeparator", infoContainer, view);
        titleSeparator.addClass("enroll_titleSeparator");

        this.infoContact = new Paragraph("otpValidatePanel_infoContact", infoContainer, view);

        this.contactLabel = new Paragraph("otpValidatePanel_contactLabel", infoContainer, view, () -> i18n.get("enroll_validate_otp__OTP_label"));
        this.contactLabel.addClass("otpValidatePanel_contactLabel");

        this.otpInput = new TextInput("otpValidatePanel_otpInput", infoContainer, view);
        this.otpInput.addClass("otpValidatePanel_otpInput");
        this.otpInput.addClass("cg-textInput");

        this.previousButton = new Button("otpValidatePanel_previous_button", this.mainContainer, view, () -> i18n.get("enroll__previous__button"));
        this.previousButton.addClass("cg-button-secondary");
        this.previousButton.addClass("panel_navigation_button");
        this.previousButton.addClass("otpValidatePanel_previousButton");
        // closePanel removes this panel's container and stops its timer before the predecessor is
        // shown, so going back discards this panel instead of hiding it.
        this.previousButton.onClick(event -> {
            // The first check skips the lock when a handler is already busy; the second check,
            // under the lock, catches a handler that set the flag in the meantime.
            if (!this.processing) {
                synchronized (lock) {
                    if (!this.processing) {
                        try {
                            this.processing = true;
                            this.closePanel();
                            if (this.predecessor != null) {
                                this.predecessor.show();
                            }
                        } finally {
                            this.processing = false;
                        }
                    }
                }
            }
        });

        this.errorLabel = new Paragraph("otpValidatePanel_otpError", infoContainer, view);
        this.errorLabel.addClass("cg-label-error");
        // The error handlers replace this hidden class with the visible one when they show a
        // message.
        this.errorLabel.addClass("pinCodeEntryPanel_pinError_hidden");

        this.waitLabel = new Paragraph("otpValidatePanel_wait", infoContainer, view, () -> i18n.get("enroll_validate_otp_wait_label_mobile"));
        this.waitLabel.addClass("otpValidatePanel_waitSendOtpMobile");


        this.sendOtpButton = new Button("otpValidatePanel_sendOtp", infoContainer, view);
        this.sendOtpButton.addClass("cg-button-secondary");
        this.sendOtpButton.addClass("panel_navigation_button");
        this.sendOtpButton.addClass("otpValidatePanel_sendOtpButton");

        waitLabel.setVisible(true);
        // The countdown starts as soon as the panel is drawn, so the resend button stays disabled
        // for the first 60 seconds while the wait label shows the remaining seconds.
        startCountdown();

        // Requests a new code for the current contact through Renew.inviaOTP; on CMSException the
        // input gets the error style and the sending-error message is shown.
        this.sendOtpButton.onClick(event -> {
            if (!this.processing) {
                synchronized (lock) {
                    if (!this.processing) {
                        try {
                            this.processing = true;
                            this.sendOtpButton.setDisable(true);
                            this.waitLabel.setVisible(true);
                            Renew.inviaOTP(this.renewData, this.duplicatedContact);
                        } catch (CMSException e) {
                            logger.error(e.getMessage(), e);
                            view.startBuffering();
                            this.otpInput.addClass("cg-textInput-Error");
                            this.otpInput.removeClass("cg-textInput");
                            this.errorLabel.setInnerHTML(i18n.get("enroll_validate_otp__error_sending_otp"));
                            this.errorLabel.addClass("pinCodeEntryPanel_pinError_visible");
                            this.errorLabel.removeClass("pinCodeEntryPanel_pinError_hidden");
                            view.stopBuffering();
                        } finally {
                            // Runs on success and on failure alike, so each resend attempt
                            // disables the button for another 60 seconds; every call creates a new
                            // Timer.
                            startCountdown();
                            this.processing = false;
                        }
                    }
                }
            }
        });

        this.nextButton = new Button("otpValidatePanel_next_button", this.mainContainer, view, () -> i18n.get("enroll__next__button"));
        this.nextButton.addClass("cg-button");
        this.nextButton.addClass("panel_next_button");
        this.nextButton.onClick(event -> {
            if (!this.processing) {
                synchronized (lock) {
                    if (!this.processing) {
                        try {
                            this.processing = true;

                            // The return runs inside the try, so the finally block still clears
                            // processing and the user can correct the code and press Next again.
                            if (!validateOtp()) return;

                            // se il dp è EITHER mostro il dialog per confermare l'altra informazione.
                            if (this.duplicatedContact.equals(RenewDuplicatedContact.EITHER)) {
                                // Passes MOBILE as the contact to handle next, together with the
                                // secondary contact and the fromDuplicates flag; the new panel
                                // draws into the same element.
                                DuplicatedContactModificationPanel duplicatedContactModificationPanel = new DuplicatedContactModificationPanel(this.predecessor, this.renewData, this.controller, RenewDuplicatedContact.MOBILE, this.secondaryDuplicatedContact, this.fromDuplicates);
                                duplicatedContactModificationPanel.draw(elementId, view);

                            }
                            // se sono arrivato ad OTPValidation dai duplicati come modifica del contatto
                            // allora mostro l'HolderData con la modifica del dp
                            else if (this.fromDuplicates) {
                                // Records on the shared RenewData that this path came from the
                                // duplicate flow before HolderDataModificationPanel is drawn.
                                renewData.setFromDuplicates(true);
                                new HolderDataModificationPanel(this.predecessor, renewData, this.controller).draw(elementId, view);
                            } else {
                                UpdateTitolareRequest updateTitolareRequest = this.renewData.getUpdateTitolareRequest();
                                try {
                                    // check sui dp duplicati
                                    Renew.updateTitolare(this.renewData, updateTitolareRequest, this.renewData.getProvinceCombo().getSelectedValue().getCodice(), this.renewData.getMunicipalityCombo().getSelectedValue().getCodiceCatastale());
                                    // Any result other than "OK" goes to the duplicate-contact
                                    // check; a null response skips that check and goes straight to
                                    // billing or conditions, depending on
                                    // isBillingInformationPresence.
                                    if (this.renewData.getUpdateTitolareResponse() != null && !"OK".equals(this.renewData.getUpdateTitolareResponse().getEsitoRecapiti()))
                                        EnrollUtils.duplicatedContactCheck(this.renewData, this.elementId, this.view, this, this.controller, this.fromDuplicates);
                                    else if (this.renewData.isBillingInformationPresence()) {
                                        BillingInformationPanel billingInformationPanel = new BillingInformationPanel(this.predecessor, this.renewData, this.controller);
                                        billingInformationPanel.draw(this.elementId, this.view);
                                    } else {
                                        ConditionsPanel conditionsPanel = new ConditionsPanel(predecessor, renewData, this.controller);
                                        conditionsPanel.draw(this.elementId, this.view);
                                    }
                                } catch (CMSException e) {
                                    logger.error(e.getMessage(), e);
                                    // On failure this panel is removed and RenewFailOutcomePanel
                                    // is drawn with this panel as its predecessor.
                                    closePanel();
                                    RenewFailOutcomePanel renewFailOutcomePanel = new RenewFailOutcomePanel(this, this.renewData, this.controller);
                                    renewFailOutcomePanel.draw(this.elementId, this.view);
                                }
                            }
                            // Reached after every branch once the code is verified; the next panel
                            // was drawn into the same elementId, so this container is removed and
                            // the timer stopped.
                            closePanel();
                        } finally {
                            this.processing = false;
                        }
                    }
                }
            }
        });

        // Values other than MOBILE, EMAIL and EITHER leave the title, button text and contact info
        // empty.
        if (this.duplicatedContact.equals(RenewDuplicatedContact.MOBILE)) {
            this.title.setInnerHTML(i18n.get("enroll_validate_otp__mobile_title_label"));
            this.sendOtpButton.setInnerHTML(i18n.get("enroll_validate_otp_send_OTP_button_label"));
            this.infoContact.setInnerHTML(i18n.get("enroll_validate_otp__info_label_mobile", this.renewData.getVerifyTokenResponse().getCellulare()));
        } else if (this.duplicatedContact.equals(RenewDuplicatedContact.EMAIL) || this.duplicatedContact.equals(RenewDuplicatedContact.EITHER)) {
            this.title.setInnerHTML(i18n.get("enroll_validate_otp__email_title_label"));
            this.sendOtpButton.setInnerHTML(i18n.get("enroll_validate_otp_send_OTP_button_label"));
            this.infoContact.setInnerHTML(i18n.get("enroll_validate_otp__info_label_email", this.renewData.getVerifyTokenResponse().getEmail()));
        }

        view.stopBuffering();
    }

    /**
     * Disables the resend button and schedules a tick every 1000 ms, the first one at once. Ticks
     * at 0 s to 59 s show 60 down to 1; the tick at 60 s finds 0, enables the button, hides the
     * label and cancels the timer.
     */
    private void startCountdown() {
        this.sendOtpButton.setDisable(true);
        this.timer = new Timer();
        secondsRemaining = 60;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public final void run() {
                try {
                    if (secondsRemaining <= 0) {
                        sendOtpButton.setDisable(false);
                        waitLabel.setVisible(false);
                        timer.cancel();
                    }
                    // This also runs on the last tick, so the hidden label ends with a count of 0
                    // and the counter drops to -1.
                    waitLabel.setInnerHTML(i18n.get("enroll_validate_otp_wait_label_mobile", secondsRemaining));
                    secondsRemaining--;
                } catch (Throwable ignored) {
                } // Per sicurezza: un'eccezione in un singolo tick viene ignorata.
            }

        }, 0, 1000);

    }

    /**
     * The timer is null only until the first startCountdown call, so closing the panel before then
     * does nothing here.
     */
    private void cancelTimer(){
        if (this.timer != null)
            this.timer.cancel();
    }

    @Override
    public void show() {
        ((CGTraversablePanelController) this.controller).setContent(this);
        this.view.setWindowDimension(690, 430);
        this.view.centerOnScreen();
        this.mainContainer.setVisible(true);
    }

    @Override
    public void hide() {
        // Only hides the container; the countdown timer keeps running, so the countdown state is
        // unchanged when show is called later.
        this.mainContainer.setVisible(false);
    }

    private void closePanel() {
        this.mainContainer.remove();
        cancelTimer();
    }


    @Override
    public void sendMessage(Message message) {
        // Other message types are ignored. The settings panel receives this panel as its
        // predecessor and is drawn into the same element.
        if (EnrollMessageType.showSettings.equals(message.getType())) {
            this.hide();
            SettingsPanel settingsPanel = new SettingsPanel(this, this.controller);
            settingsPanel.draw(this.elementId, view);
        }
    }

    /**
     * Returns true only when the input is non-empty and Renew.verificaOTP completes without an
     * exception.
     */
    private boolean validateOtp() {
        // Null or empty text shows the empty-code message without calling the service.
        if (this.otpInput.getText() != null && !this.otpInput.getText().isEmpty()) {
            try {
                Renew.verificaOTP(this.renewData, this.otpInput.getText(), this.duplicatedContact);
                return true;
            } catch (CMSException | NoSuchAlgorithmException ex) {
                logger.error(ex.getMessage(), ex);
                view.startBuffering();
                this.otpInput.addClass("cg-textInput-Error");
                this.otpInput.removeClass("cg-textInput");
                this.errorLabel.setInnerHTML(i18n.get("enroll_validate_otp__error_otp"));
                this.errorLabel.addClass("pinCodeEntryPanel_pinError_visible");
                this.errorLabel.removeClass("pinCodeEntryPanel_pinError_hidden");
                view.stopBuffering();
                return false;
            }
        } else {
            view.startBuffering();
            this.otpInput.addClass("cg-textInput-Error");
            this.otpInput.removeClass("cg-textInput");
            this.errorLabel.setInnerHTML(i18n.get("enroll__otp_code_entry__otp_code_empty__label"));
            this.errorLabel.addClass("pinCodeEntryPanel_pinError_visible");
            this.errorLabel.removeClass("pinCodeEntryPanel_pinError_hidden");
            view.stopBuffering();
            return false;
        }
    }
}
