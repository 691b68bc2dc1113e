/*
 * Lets the user deal with a renewal contact, an email or a mobile number, that was reported as
 * duplicated. The user can keep the contact, which sends an OTP and sets the force-contacts flag,
 * or change it and send the OTP to the new value. Both paths then draw an OTPValidationPanel and
 * remove this one. draw builds every element first and only at the end fills the texts and the
 * starting value from duplicatedContact, hiding Keep when alternateContact is a derogation of the
 * same kind. Every button handler shares one instance flag and a static lock, so only one handler
 * body runs at a time. A CMSException from sending the OTP hides this panel behind a
 * RenewFailOutcomePanel.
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
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

public class DuplicatedContactModificationPanel extends CGTraversablePanel {

    private final static EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

    private DivContainer mainContainer;

    private Button previousButton;
    private Button nextButton;

    private String elementId;
    private View view;
    private final RenewData data;
    /**
     * EMAIL and EITHER take the email path and MOBILE takes the mobile path. Any other value
     * matches neither branch in draw, so the title, info, label and Keep texts are never filled
     * in.
     */
    private final RenewDuplicatedContact duplicatedContact;
    /**
     * Used here only to decide whether Keep is offered; it is also passed on unchanged to the OTP
     * panel.
     */
    private final RenewDuplicatedContact alternateContact;

    private boolean inProgress = false;
    private final static Object lock = new Object();
    private Paragraph titleParagraph;
    private Paragraph infoParagraph;
    private Paragraph contactLabel;
    /**
     * Null until the first rejected Next press. It is kept so the next press can remove the old
     * message before deciding again.
     */
    private Paragraph sameContactError;
    private Button keepButton;
    private TextInput contactInput;

    /**
     * Set by Modify, and only the one matching duplicatedContact. It holds the value the input was
     * filled with in draw, so Next can detect an entry that was not changed. It is null if Modify
     * was never pressed.
     */
    private String originalEmail;
    private String originalMobile;

    /**
     * Used on the Keep path: when true the force flag goes on RenewData itself, otherwise on its
     * update request. It is also forwarded to the OTP panel.
     */
    private boolean forceContacts;

    public DuplicatedContactModificationPanel(final CGTraversablePanel predecessor, final RenewData data, final BaseController controller, final RenewDuplicatedContact duplicatedContact, final RenewDuplicatedContact alternateContact, final boolean forceContacts) {
        super(predecessor, controller);

        this.data = data;
        this.duplicatedContact = duplicatedContact;
        this.alternateContact = alternateContact;
        this.forceContacts = forceContacts;
    }

    @Override
    public void draw(final DOMElement element, final View view) {
        this.draw(element.getId(), view);
    }

    @Override
    public void draw(final String elementId, final View view) {
        this.elementId = elementId;
        this.view = view;

        ((CGTraversablePanelController) this.controller).setContent(this);
        view.setWindowDimension(690, 430);
        view.centerOnScreen();

        view.startBuffering();
        this.mainContainer = new DivContainer("otpRenewPanel_mainContainer", elementId, view);
        this.mainContainer.addClass("enrollContentContainer");

        final DivContainer infoContainer;
        infoContainer = new DivContainer("otpRenewPanel_infoContainer", this.mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("otpRenewPanel_infoContainer");


        // The title, info and label are created empty; their texts are set at the end of draw,
        // once the kind of duplicate is known.
        this.titleParagraph = new Paragraph("otpRenewPanel_title", infoContainer, view);
        this.titleParagraph.addClass("enroll_title");
        this.titleParagraph.addClass("otpRenewPanel_panelTitle");

        final DivContainer titleSeparator;
        titleSeparator = new DivContainer("otpRenewPanel_titleSeparator", infoContainer, view);
        titleSeparator.addClass("enroll_titleSeparator");

        final Image warningImage;
        warningImage = new Image("otpRenewPanel_warningImage", infoContainer, view);
        warningImage.addClass("otpRenewPanel_warningImage");
        warningImage.setSource(ImageHandler.retrieveBase64Image("warning.svg"));

        this.infoParagraph = new Paragraph("otpRenewPanel_info_duplicated_contact", infoContainer, view);
        this.infoParagraph.addClass("otpRenewPanel_infoDuplicatedContact");

        this.contactLabel = new Paragraph("otpRenewPanel_contactLabel", infoContainer, view);
        this.contactLabel.addClass("otpRenewPanel_contactLabel");

        this.contactInput = new TextInput("otpRenewPanel_contactInput", infoContainer, view);
        this.contactInput.addClass("otpRenewPanel_contactInput");
        this.contactInput.addClass("cg-textInput");
        // Starts disabled and only Modify enables it, so Keep always sends the contact that is
        // already stored.
        this.contactInput.setDisable(true);

        this.previousButton = new Button("otpRenewPanel_previous_button", this.mainContainer, view, () -> i18n.get("enroll__previous__button"));
        this.previousButton.addClass("cg-button-secondary");
        this.previousButton.addClass("panel_navigation_button");
        this.previousButton.addClass("otpRenewPanel_previousButton");

        // Removes this panel for good and shows the predecessor. With a null predecessor the
        // content area is simply left empty.
        this.previousButton.onClick(event -> {
            if (!this.inProgress) {
                synchronized (lock) {
                    if (!this.inProgress) {
                        try {
                            this.inProgress = true;
                            this.mainContainer.remove();

                            if (this.predecessor != null) {
                                this.predecessor.show();
                            }
                        } finally {
                            this.inProgress = false;
                        }
                    }
                }
            }
        });

        this.keepButton = new Button("otpRenewPanel_keep_button", this.mainContainer, view);
        this.keepButton.addClass("cg-button-secondary");
        this.keepButton.addClass("panel_navigation_button");
        this.keepButton.addClass("otpRenewPanel_keepButton");

        // Keep is hidden before the OTP call. After a CMSException it stays hidden while the fail
        // panel is shown.
        this.keepButton.onClick(event -> {
            if (!this.inProgress) {
                synchronized (lock) {
                    if (!this.inProgress) {
                        try {
                            this.inProgress = true;
                            this.keepButton.setVisible(false);

                            Renew.inviaOTP(this.data, this.duplicatedContact);

                            if (forceContacts) {
                                this.data.setForzaRecapiti(true);
                            } else {
                                // This branch expects data to already hold an update request; a
                                // null one would throw NullPointerException, which the
                                // CMSException catch does not handle.
                                final UpdateTitolareRequest updateTitolareRequest = this.data.getUpdateTitolareRequest();

                                updateTitolareRequest.setForzaRecapiti(true);
                            }

                            final OTPValidationPanel otpPanel = new OTPValidationPanel(this.predecessor, this.controller, this.data, this.forceContacts, this.duplicatedContact, this.alternateContact);
                            otpPanel.draw(elementId, view);

                            // Removed only after the OTP panel is drawn, so on a CMSException this
                            // panel still exists, hidden, as the fail panel's predecessor.
                            this.mainContainer.remove();
                        } catch (final CMSException exception) {
                            logger.error(exception.getMessage(), exception);

                            this.showFailOutcome();
                        } finally {
                            this.inProgress = false;
                        }
                    }
                }
            }
        });

        final Button modifyButton;
        modifyButton = new Button("otpRenewPanel_modify_button", this.mainContainer, view, () -> i18n.get("enroll_otp_renew__modify__label"));

        modifyButton.addClass("cg-button");
        modifyButton.addClass("panel_navigation_button");
        modifyButton.addClass("panel_next_button");
        // Switches the panel to edit mode: Modify and Keep disappear, the input is enabled and
        // Next is revealed. It records the current contact value first and changes the info text
        // to the edit-mode version.
        modifyButton.onClick(event -> {
            if (!this.inProgress) {
                synchronized (lock) {
                    if (!this.inProgress) {
                        try {
                            this.inProgress = true;
                            modifyButton.setVisible(false);
                            this.keepButton.setVisible(false);
                            this.contactInput.setDisable(false);
                            this.previousButton.addClass("previous_button");

                            // EITHER is treated as an email duplicate here, the same as in draw
                            // and in the Next handler.
                            if (this.duplicatedContact.equals(RenewDuplicatedContact.EMAIL) || this.duplicatedContact.equals(RenewDuplicatedContact.EITHER)) {
                                this.originalEmail = this.data.getVerifyTokenResponse().getEmail();
                                this.data.getVerifyTokenResponse().setEmail(this.contactInput.getText());
                                this.infoParagraph.setInnerHTML(i18n.get("enroll__otp_renew__info_email_duplicate__label_on_modify"));
                            } else if (this.duplicatedContact.equals(RenewDuplicatedContact.MOBILE)) {
                                this.originalMobile = this.data.getVerifyTokenResponse().getCellulare();
                                this.data.getVerifyTokenResponse().setCellulare(this.contactInput.getText());
                                this.infoParagraph.setInnerHTML(i18n.get("enroll__otp_renew__info_mobile_duplicate__label_on_modify"));
                            }

                            this.nextButton.setVisible(true);
                        } finally {
                            this.inProgress = false;
                        }
                    }
                }
            }
        });

        // Created after the Modify handler that refers to this.nextButton. That is fine because
        // handlers run only on a click, after draw has finished.
        this.nextButton = new Button("otpRenewPanel_next_button", this.mainContainer, view, () -> i18n.get("enroll__next__button"));
        this.nextButton.addClass("cg-button");
        this.nextButton.addClass("panel_next_button");
        // Stays hidden until Modify is pressed, so Next can only be used in edit mode.
        this.nextButton.setVisible(false);

        this.nextButton.onClick(event -> {
            if (!this.inProgress) {
                synchronized (lock) {
                    if (!this.inProgress) {
                        try {
                            this.inProgress = true;

                            // A message left by an earlier press is replaced, not repeated.
                            if (this.sameContactError != null) {
                                this.sameContactError.remove();
                            }

                            // An exact string match with the recorded original rejects the entry.
                            // For example, if the original was captured as the old email and the
                            // user leaves that exact text, an error paragraph is added and the
                            // handler returns; the finally block still clears the flag. Only the
                            // original recorded by Modify is compared.
                            if (this.originalEmail != null && this.originalEmail.equals(this.contactInput.getText())) {
                                this.contactInput.addClass("cg-textInput-Error");
                                this.sameContactError = new Paragraph("otpRenewPanel_sameContactLabel", infoContainer, view, () -> i18n.get("enroll_otp_renew_same_email"));
                                this.sameContactError.addClass("cg-label-error");
                                this.sameContactError.addClass("otpRenewPanel_sameContact");

                                return;
                            } else if (this.originalMobile != null && this.originalMobile.equals(this.contactInput.getText())) {
                                this.contactInput.addClass("cg-textInput-Error");
                                this.sameContactError = new Paragraph("otpRenewPanel_sameContactLabel", infoContainer, view, () -> i18n.get("enroll_otp_renew_same_mobile"));
                                this.sameContactError.addClass("cg-label-error");
                                this.sameContactError.addClass("otpRenewPanel_sameContact");

                                return;
                            }

                            // Only MOBILE writes the mobile number; every other value, EITHER
                            // included, writes the email, matching the branches used for display.
                            if (this.duplicatedContact.equals(RenewDuplicatedContact.MOBILE)) {
                                this.data.getVerifyTokenResponse().setCellulare(this.contactInput.getText());
                            } else {
                                this.data.getVerifyTokenResponse().setEmail(this.contactInput.getText());
                            }

                            // Unlike Keep, this path sets no force-contacts flag before sending
                            // the OTP to the new value.
                            Renew.inviaOTP(this.data, this.duplicatedContact);

                            final OTPValidationPanel otpPanel = new OTPValidationPanel(this.predecessor, this.controller, this.data, this.forceContacts, this.duplicatedContact, this.alternateContact);
                            otpPanel.draw(elementId, view);

                            // Removed after drawing the OTP panel, so a CMSException leaves this
                            // panel in place for showFailOutcome.
                            this.mainContainer.remove();
                        } catch (final CMSException e) {
                            logger.error(e.getMessage(), e);

                            this.showFailOutcome();
                        } finally {
                            this.inProgress = false;
                        }
                    }
                }
            }
        });

        // Picks the texts and the starting input value after every element exists. The same check
        // decides which original Modify records later.
        if (this.duplicatedContact.equals(RenewDuplicatedContact.EMAIL) || this.duplicatedContact.equals(RenewDuplicatedContact.EITHER)) {
            this.titleParagraph.setInnerHTML(i18n.get("enroll__otp_renew__email__title__label"));
            this.infoParagraph.setInnerHTML(i18n.get("enroll__otp_renew__info_email_duplicate__label"));
            this.contactLabel.setInnerHTML(i18n.get("enroll__otp_renew__email__label"));

            this.keepButton.setInnerHTML(i18n.get("enroll_otp_renew__keep_email__label"));
            this.contactInput.setText(this.data.getVerifyTokenResponse().getEmail());

            // When the alternate contact is an email derogation, or one covering either kind, Keep
            // is hidden, so only Modify and Previous remain.
            if (this.alternateContact.equals(RenewDuplicatedContact.EMAIL_DEROGATION) || this.alternateContact.equals(RenewDuplicatedContact.EITHER_DEROGATION)) {
                this.keepButton.setVisible(false);
            }
        } else if (this.duplicatedContact.equals(RenewDuplicatedContact.MOBILE)) {
            this.titleParagraph.setInnerHTML(i18n.get("enroll__otp_renew__mobile__title__label"));
            this.infoParagraph.setInnerHTML(i18n.get("enroll__otp_renew__info_mobile_duplicate__label"));
            this.contactLabel.setInnerHTML(i18n.get("enroll__otp_renew__mobile__label"));

            this.keepButton.setInnerHTML(i18n.get("enroll_otp_renew__keep_mobile__label"));
            this.contactInput.setText(this.data.getVerifyTokenResponse().getCellulare());

            // The mobile counterpart: MOBILE_DEROGATION or EITHER_DEROGATION hides Keep.
            if (this.alternateContact.equals(RenewDuplicatedContact.MOBILE_DEROGATION) || this.alternateContact.equals(RenewDuplicatedContact.EITHER_DEROGATION)) {
                this.keepButton.setVisible(false);
            }
        }

        view.stopBuffering();
    }

    /**
     * Registers again and applies 690 by 430 again, the same size as draw, because the panel that
     * was shown meanwhile may have changed it.
     */
    @Override
    public void show() {
        ((CGTraversablePanelController) this.controller).setContent(this);
        this.view.setWindowDimension(690, 430);
        this.view.centerOnScreen();

        this.mainContainer.setVisible(true);
    }

    @Override
    public void hide() {
        this.mainContainer.setVisible(false);
    }

    /**
     * Only showSettings is handled. This panel is hidden rather than removed so the settings
     * panel, given this as predecessor, can show it again.
     */
    @Override
    public void sendMessage(final Message message) {
        if (EnrollMessageType.showSettings.equals(message.getType())) {
            this.hide();

            final SettingsPanel settingsPanel = new SettingsPanel(this, this.controller);
            settingsPanel.draw(this.elementId, this.view);
        }
    }

    /**
     * Hides this panel instead of removing it and passes this as the predecessor, so the fail
     * panel can bring this panel back with show().
     */
    private void showFailOutcome() {
        this.hide();

        final RenewFailOutcomePanel failPanel = new RenewFailOutcomePanel(this, this.data, this.controller);
        failPanel.draw(this.elementId, this.view);
    }
}
