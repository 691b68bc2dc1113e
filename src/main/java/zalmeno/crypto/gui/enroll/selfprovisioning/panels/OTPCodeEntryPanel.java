/*
 * Handles the step where the user types the SMS one-time code during card self-provisioning. draw
 * builds the form and starts a 30-second countdown that keeps the resend button disabled. show and
 * hide restart or cancel that countdown, and add or remove a close hook that stops its timer.
 * verifyOtp checks the code by SHA-256 hash and tests the card's default PIN and PUK. If they
 * work, it runs performActivation inside a LoadingPanel that leads to the success or fail panel;
 * otherwise it opens PINCodeAlreadyPresentPanel.
 */
package zalmeno.crypto.gui.enroll.selfprovisioning.panels;

import zalmeno.aruba.cms.client.SelfProvisioningState;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CardInfo;
import zalmeno.crypto.gui.enroll.data.CardsInfo;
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
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.ProvUtils;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class OTPCodeEntryPanel extends CGTraversablePanel {

  /**
   * Logger for this class
   */
  private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  /**
   * I18N Object for operations with translations text files
   */
  private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
  /**
   * Fallback PIN tried on OCS3 and ATE card families when the family default PIN is rejected.
   */
  public static final String SECONDARY_DEFAULT_CODE = "12345";

  private final NewActivationData activationData;

  /**
   * Both lock objects are static and so shared by every instance, while the resendPending and
   * submitting flags they guard belong to each panel. resendPending stays true from a resend click
   * until the countdown reaches zero.
   */
  private static final Object resendLock = new Object();
  private boolean resendPending = false;
  private boolean submitting = false;
  private static final Object submitLock = new Object();

  private DivContainer mainContainer;
  private Button previousButton;
  private Button nextButton;
  private Button sendOtpButton;
  private Paragraph waitLabel;
  private TextInput otpInput;
  private Paragraph otpInputErrorLabel;

  private Timer countdownTimer;
  /**
   * Static, so one value is shared by all instances; each startCountdown resets it to 30.
   */
  private static int countdownSeconds = 30;

  private String containerId;
  private View view;

  /**
   * Kept in a field so that addOnClose and removeOnClose receive the same object. Closing the
   * window then cancels the timer, whose thread new Timer() makes non-daemon.
   */
  private final Runnable onCloseAction = this::cancelCountdown;

  public OTPCodeEntryPanel(CGTraversablePanel predecessor, NewActivationData activationData, BaseController controller) {
    super(predecessor, controller);
    this.activationData = activationData;
  }

  /**
   * Inserts the panel in the given DOMElement
   */
  @Override
  public void draw(DOMElement container, View view) {
    this.draw(container.getId(), view);
  }

  /**
   * Inserts the panel in html page
   *
   * @param containerId
   *          Id of html DOM element
   * @param view
   *          Browser view object
   */
  @Override
  public void draw(String containerId, View view) {
    this.containerId = containerId;
    this.view = view;
    ((CGTraversablePanelController) controller).setContent(this);
    ((CGTraversablePanelController) controller).addOnClose(onCloseAction);
    view.setWindowDimension(690, 430);
    view.centerOnScreen();
    view.startBuffering();

    mainContainer = new DivContainer("otpCodeEntryPanel_mainContainer", containerId, view);
    mainContainer.addClass("enrollContentContainer");

    final DivContainer infoContainer = new DivContainer("otpCodeEntryPanel_infoContainer", mainContainer, view);
    infoContainer.addClass("enroll_infoContainer");
    infoContainer.addClass("otpCodeEntryPanel_infoContainer");

    // The title embeds the mobile number taken from the self-data response.
    final Paragraph titleLabel = new Paragraph("otpCodeEntryPanel_title", infoContainer, view, () -> i18n.get("enroll__otp_code_entry__title__label", activationData.getGetSelfDataResponse().getCellulare()));
    titleLabel.addClass("enroll_title");

    final DivContainer separator = new DivContainer("otpCodeEntryPanel_titleSeparator", infoContainer, view);
    separator.addClass("enroll_titleSeparator");

    final Paragraph smsSentLabel1 = new Paragraph("otpCodeEntryPanel_smsSent1_label", infoContainer, view, () -> i18n.get("enroll__otp_code_entry__sms_sent__label"));
    final Paragraph smsSentLabel2 = new Paragraph("otpCodeEntryPanel_smsSent2_label", infoContainer, view, () -> i18n.get("enroll__otp_code_entry__insert_code__label"));
    smsSentLabel1.addClass("otpCodeEntryPanel_smsSent_label");
    smsSentLabel2.addClass("otpCodeEntryPanel_smsSent_label");

    final DivContainer otpContainer = new DivContainer("otpCodeEntryPanel_otpContainer", infoContainer, view);
    final DivContainer otpInputContainer = new DivContainer("otpCodeEntryPanel_inputContainer", otpContainer, view);

    new Paragraph("otpCodeEntryPanel_otpInput_label", otpInputContainer, view, () -> i18n.get("enroll__otp_code_entry__otp_code__label"));

    otpInput = new TextInput("otpCodeEntryPanel_otp_input", otpInputContainer, view);
    otpInput.addClass("cg-textInput");
    otpInput.addClass("otpCodeEntryPanel_otp_input");
    // Any change clears the error state. Key code 13 is Enter, which calls verifyOtp directly
    // rather than going through the next button's submitting check.
    otpInput.onChange((e) -> {
      otpInput.removeClass("cg-textInput-Error");
      otpInputErrorLabel.addClass("enroll_hidden");
      if ("13".equals(e.getKeyCode())) {
        verifyOtp();
      }
    });
    otpInput.focus();

    final DivContainer sendOtpContainer = new DivContainer("otpCodeEntryPanel_buttonContainer", otpContainer, view);

    // Starts at 30; the countdown timer rewrites this text every second.
    waitLabel = new Paragraph("otpCodeEntryPanel_button_label", sendOtpContainer, view, () -> i18n.get("enroll__otp_code_entry__wait__label", "30"));
    waitLabel.addClass("enroll_hidden");

    sendOtpButton = new Button("otpCodeEntryPanel_sendOTP_button", sendOtpContainer, view, () -> i18n.get("enroll__otp_code_entry__send_sms__button"));
    sendOtpButton.addClass("cg-button-secondary");
    // Starts disabled; only the countdown reaching zero enables it.
    sendOtpButton.setDisable(true);
    sendOtpButton.onClick((e) -> {
      // The unlocked check avoids taking the lock in the common case, and the repeat inside the
      // lock means two quick clicks send only one request. resendPending is not cleared here but
      // by the countdown, so further resends are refused for 30 seconds.
      if (resendPending) {
        return;
      }
      synchronized (resendLock) {
        if (resendPending) {
          return;
        }
        resendPending = true;
        try {
          // If the resend fails, an error appears under the input, but the countdown still starts.
          SelfProvisioning.getSelfProvisioningData(activationData);
        } catch (Throwable t) {
          logger.error(t.getMessage(), t);
          otpInputErrorLabel.setInnerHTML(i18n.get("enroll_validate_otp__error_sending_otp"));
          otpInputErrorLabel.removeClass("enroll_hidden");
        }
        startCountdown();
      }
    });

    // Created after the lambdas above that use it; those lambdas run only on later events, when
    // this field is already set.
    otpInputErrorLabel = new Paragraph("otpCodeEntryPanel_otpInputError_label", otpContainer, view);
    otpInputErrorLabel.addClass("enroll_error_label");
    otpInputErrorLabel.addClass("enroll_hidden");

    previousButton = new Button("otpCodeEntryPanel_previous_button", mainContainer, view, () -> i18n.get("enroll__previous__button"));
    previousButton.addClass("cg-button-secondary");
    previousButton.addClass("panel_navigation_button");
    previousButton.addClass("previous_button");
    previousButton.onClick((e) -> {
      // Same double check as the resend button, using submitLock, so going back cannot overlap a
      // verification in progress.
      if (submitting) {
        return;
      }
      synchronized (submitLock) {
        if (submitting) {
          return;
        }
        try {
          submitting = true;
          // This panel is left for good, so the countdown and close hook are dropped before its
          // elements are removed.
          countdownTimer.cancel();
          ((CGTraversablePanelController) controller).removeOnClose(onCloseAction);
          mainContainer.remove();
          if (predecessor != null) {
            predecessor.show();
          }
        } finally {
          submitting = false;
        }
      }
    });

    nextButton = new Button("otpCodeEntryPanel_next", mainContainer, view, () -> i18n.get("enroll__next__button"));
    nextButton.addClass("cg-button");
    nextButton.addClass("panel_navigation_button");
    nextButton.addClass("next_button");
    nextButton.onClick((e) -> {
      // Cleared again in verifyOtp's finally block, whichever path verifyOtp takes.
      if (submitting) {
        return;
      }
      synchronized (submitLock) {
        if (submitting) {
          return;
        }
        submitting = true;
        verifyOtp();
      }
    });

    startCountdown();

    mainContainer.setVisible(true);

    view.stopBuffering();
  }

  /**
   * Show panel if hide.
   */
  @Override
  public void show() {
    ((CGTraversablePanelController) controller).setContent(this);
    view.setWindowDimension(690, 430);
    view.centerOnScreen();
    // When the activation data asks to return home, this panel is skipped and the predecessor is
    // shown without restarting the countdown.
    if (activationData.isReturnToHome() && predecessor != null) {
      predecessor.show(); // RETURN TO HOME
      return;
    }
    mainContainer.setVisible(true);
    ((CGTraversablePanelController) controller).addOnClose(onCloseAction);
    startCountdown();
  }

  /**
   * Hide panel if show.
   */
  @Override
  public void hide() {
    mainContainer.setVisible(false);
    // Called before every move to another panel, so the timer never runs behind a different
    // screen.
    countdownTimer.cancel();
    ((CGTraversablePanelController) controller).removeOnClose(onCloseAction);
  }

  /**
   * The null check covers a close before any countdown has started.
   */
  private void cancelCountdown() {
    if (countdownTimer != null) {
      countdownTimer.cancel();
    }
  }

  @Override
  public void sendMessage(Message message) {
    if (EnrollMessageType.showSettings.equals(message.getType())) {
      hide();
      final SettingsPanel settingsPanel = new SettingsPanel(this, controller);
      settingsPanel.draw(containerId, view);
    }
  }

  /**
   * Schedules a tick every 1000 ms with no initial delay. Ticks show 30 down to 1. The tick that
   * sees 0 clears resendPending, cancels the timer, hides the label and re-enables resend, about
   * 30 seconds after the start.
   */
  private void startCountdown() {
    sendOtpButton.setDisable(true);
    waitLabel.removeClass("enroll_hidden");
    countdownSeconds = 30;
    countdownTimer = new Timer();
    countdownTimer.scheduleAtFixedRate(new TimerTask() {

      @Override
      public void run() {
        try {
          if (countdownSeconds <= 0) {
            resendPending = false;
            countdownTimer.cancel();
            waitLabel.addClass("enroll_hidden");
            sendOtpButton.setDisable(false);
          }
          // Also runs on the zero tick, writing 0 into the now hidden label before the counter
          // drops to -1.
          waitLabel.setInnerHTML(i18n.get("enroll__otp_code_entry__wait__label", countdownSeconds));
          countdownSeconds--;
        } catch (Throwable t) {
          // errors during the countdown are ignored
        }
      }
    }, 0, 1000);
  }

  /**
   * An empty or wrong code shows an error and returns. A card without an old certificate, whose
   * codes have not been tested, is recorded as tested and its default codes are tried; a match
   * starts activation. Every other case opens PINCodeAlreadyPresentPanel. An unexpected error
   * leads to the fail outcome with state UNHANDLED.
   */
  private void verifyOtp() {
    try {
      if (otpInput.getText() == null || otpInput.getText().isEmpty()) {
        otpInput.addClass("cg-textInput-Error");
        otpInputErrorLabel.setInnerHTML(i18n.get("enroll__otp_code_entry__otp_code_empty__label"));
        otpInputErrorLabel.removeClass("enroll_hidden");
        return;
      }

      if (!isOtpCorrect(otpInput.getText())) {
        otpInput.addClass("cg-textInput-Error");
        otpInputErrorLabel.setInnerHTML(i18n.get("enroll__otp_code_entry__otp_code_error__label"));
        otpInputErrorLabel.removeClass("enroll_hidden");
        return;
      }

      CardsInfo cardsInfo;
      // If loading fails, an empty list is used instead, so the checks and the new entry below
      // still work.
      try {
        cardsInfo = CardsInfoLoader.getCardsInfo();
      } catch (ExecutionException | InterruptedException e) {
        logger.error(e.getMessage(), e);
        cardsInfo = new CardsInfo();
        cardsInfo.setCardsInfo(new ArrayList<CardInfo>());
      }

      if (!activationData.isHasOldCertificate() && !SelfProvisioning.isCardCodesAlreadyTested(cardsInfo, activationData)) {
        // Marks this serial as having had its default codes tested. The list is stored on
        // activationData, and the AE step of performActivation saves it with
        // CardsInfoLoader.saveToFile.
        CardInfo cardInfo = new CardInfo(activationData.getCard().getSerial());
        cardInfo.setTestPinPukDefault(true);
        cardsInfo.getCardsInfo().add(cardInfo);
        activationData.setCardsInfo(cardsInfo);

        try {
          String defaultPUK = activationData.getCard().getCardFamily().getDefaultPUK();
          String defaultPIN = activationData.getCard().getCardFamily().getDefaultPIN();

          // For these families, PIN and PUK are tested separately. If the default PIN fails,
          // SECONDARY_DEFAULT_CODE is tried unless it equals that default. For example, a family
          // default of 12345 that is rejected skips the second try, since it would repeat the same
          // test. The PUK must match the family default in both branches.
          if ("OCS3".equals(activationData.getCard().getCardFamily().getName()) || "ATE".equals(activationData.getCard().getCardFamily().getName())) {
            logger.info("Verifica smart card Cosmo 9");
            if (EnrollUtils.testPin(activationData.getCard(), defaultPIN)) {
              logger.info("Il pin è quello di default");
              if (EnrollUtils.testPuk(activationData.getCard(), defaultPUK)) {
                logger.debug("Il puk è default");
                startActivation(defaultPIN, defaultPUK);
                return;
              }
            } else {
              logger.info("Il pin non è quello di default");
              logger.info("provo con il pin secondario");
              if (!SECONDARY_DEFAULT_CODE.equals(defaultPIN) && EnrollUtils.testPin(activationData.getCard(), SECONDARY_DEFAULT_CODE)) {
                logger.info("Il pin di default è il secondario");
                logger.debug("Verifico il puk");
                if (EnrollUtils.testPuk(activationData.getCard(), defaultPUK)) {
                  logger.debug("Il puk è default");
                  startActivation(SECONDARY_DEFAULT_CODE, defaultPUK);
                  return;
                }
              }
            }
          } else {
            if (EnrollUtils.testPinPuk(activationData.getCard(), defaultPIN, defaultPUK)) {
              startActivation(defaultPIN, defaultPUK);
              return;
            }
          }
        } catch (CapiException e) {
          logger.error(e.getMessage(), e);
        }
      }
      // Reached when the codes were already tested, the card has an old certificate, or no default
      // combination worked.
      activationData.setDefaultPin(false);
      hide();
      final PINCodeAlreadyPresentPanel pinCodeAlreadyPresentPanel = new PINCodeAlreadyPresentPanel(this, activationData, controller);
      pinCodeAlreadyPresentPanel.draw(containerId, view);
    } catch (Throwable t) {
      logger.error(t.getMessage(), t);
      activationData.setFailureState(SelfProvisioningFailureState.UNHANDLED);
      showFailOutcome();
    } finally {
      submitting = false;
    }
  }

  /**
   * Marking the codes as default makes performActivation call setNewPinPuk. The LoadingPanel
   * receives the task, a callback that draws the success panel with no predecessor, and
   * showFailOutcome.
   */
  private void startActivation(String newPin, String newPuk) {
    activationData.setPin(newPin);
    activationData.setPuk(newPuk);
    activationData.setDefaultPin(true);
    hide();
    FallibleTask taskToDo = new FallibleTask() {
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
        return i18n.get("enroll__pin_creation__activation_operation__label");
      }
    };
    final LoadingPanel loadingPanel = new LoadingPanel(this, taskToDo, () -> {
      hide();
      final ActivationSuccessOutcomePanel outcomePanel = new ActivationSuccessOutcomePanel(null, activationData, controller);
      outcomePanel.draw(containerId, view);
    }, this::showFailOutcome, controller);
    loadingPanel.draw(containerId, view);
  }

  /**
   * Hashes the typed code followed by the card serial, using the provider in ProvUtils.bcProvider.
   * It compares the bytes with the Base64-decoded otpsms value. For input 482913 and serial S, the
   * hashed text is 482913S, encoded with the platform default charset. An unavailable algorithm
   * counts as a wrong code.
   */
  private boolean isOtpCorrect(String inputOtp) {
    try {
      MessageDigest mdSha256 = MessageDigest.getInstance("SHA-256", ProvUtils.bcProvider);
      mdSha256.update((inputOtp + activationData.getCard().getSerial()).getBytes());
      byte[] outputOtp = mdSha256.digest();

      return Arrays.equals(outputOtp, Base64.getDecoder().decode(activationData.getGetSelfDataResponse().getOtpsms()));
    } catch (NoSuchAlgorithmException e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  private boolean performActivation() {
    try {
      final SelfProvisioningState currentState = activationData.getSelfProvisioningState();
      // Cases have no break, so each state runs its own steps and every later one. For example, AC
      // runs setAC, setPDATA, CSR generation, enrollment, installation and setAE. Then, because
      // the state is not AE, the AE block calls setNewPinPuk only if the PIN was default, saves
      // card info and calls setPC. PC only retrieves the certificate after the switch. Any other
      // state returns true without doing any work.
      switch (currentState) {
      case AA:
      case AC:
        SelfProvisioning.setAC(activationData);
        SelfProvisioning.setPDATA(activationData);
        SelfProvisioning.generateCSR(activationData);
        SelfProvisioning.enrollCertificate(activationData, activationData.getCsr_fd(), activationData.getCsr_cns());
      case AP:
      case AI:
        SelfProvisioning.installCertificate(activationData);
        SelfProvisioning.setAE(activationData);
      case AE:
        // Only a run that started in AE resets PIN and PUK, and then only if the card still
        // accepts the default codes and holds exactly the issued certificates. Errors here are
        // logged and do not fail the activation.
        if (SelfProvisioningState.AE.equals(currentState)) {
          SelfProvisioning.retrieveCertificate(activationData);

          try {
            String defaultPUK = activationData.getCard().getCardFamily().getDefaultPUK();
            String defaultPIN = activationData.getCard().getCardFamily().getDefaultPIN();

            if (EnrollUtils.testPinPuk(activationData.getCard(), defaultPIN, defaultPUK)) {
              if (certificatesMatchCard()) {
                SelfProvisioning.setNewPinPuk(activationData);
              }
            }
          } catch (Throwable t) {
            logger.error(t.getMessage(), t);
          }
        } else if (activationData.isDefaultPin()) {
          SelfProvisioning.setNewPinPuk(activationData);
        }

        CardsInfoLoader.saveToFile(activationData.getCardsInfo());
        SelfProvisioning.setPC(activationData);
      case PC:
        break;
      default:
        return true;
      }

      if (SelfProvisioningState.PC.equals(currentState)) {
        SelfProvisioning.retrieveCertificate(activationData);
      }
      return true;
    } catch (Throwable t) {
      logger.error(t.getMessage(), t);
      return false;
    }
  }

  /**
   * True only when the card holds as many certificates as were issued and each issued one equals a
   * card certificate. For example, with two issued and two on the card but only one equal, one
   * issued certificate is left over and the result is false. An issued certificate that fails to
   * parse is left out of the list, so the counts then differ.
   */
  private boolean certificatesMatchCard() {
    final String cnsBase64 = activationData.getCertificateResponse().getCertificato_cns();
    final String fdBase64 = activationData.getCertificateResponse().getCertificato_fd();

    final List<Certificate> issuedCertificates = new ArrayList<>();
    if (cnsBase64 != null) {
      try {
        issuedCertificates.add(new Certificate(cnsBase64.getBytes()));
      } catch (CapiException e) {
        logger.error(e.getMessage(), e);
      }
    }
    if (fdBase64 != null) {
      try {
        issuedCertificates.add(new Certificate(fdBase64.getBytes()));
      } catch (CapiException e) {
        logger.error(e.getMessage(), e);
      }
    }
    final Map<String, Certificate> cardCertificates = EnrollUtils.getCardCertificates(activationData.getCard());
    if (cardCertificates.size() != issuedCertificates.size()) {
      return false;
    }
    for (Certificate cardCertificate : cardCertificates.values()) {
      for (Certificate issuedCertificate : issuedCertificates) {
        if (issuedCertificate.equals(cardCertificate)) {
          issuedCertificates.remove(issuedCertificate);
          break;
        }
      }
    }
    return issuedCertificates.isEmpty();
  }

  /**
   * Like the success panel, the fail panel gets no predecessor.
   */
  private void showFailOutcome() {
    hide();
    final ActivationFailOutcomePanel failOutcomePanel = new ActivationFailOutcomePanel(null, activationData, controller);
    failOutcomePanel.draw(containerId, view);
  }
}
