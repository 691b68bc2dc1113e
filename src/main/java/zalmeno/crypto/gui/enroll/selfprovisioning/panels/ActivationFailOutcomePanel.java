/*
 * Builds the screen shown when card activation fails. It shows an error image and the CMS failure
 * message, details of the DS or else the CNS certificate if one exists, and assistance texts with
 * a link that saves the log. Its buttons contact assistance, close the view and, for failure
 * states other than UNHANDLED and CANNOT_INSTALL_NEW_CERTIFICATE, retry. Retrying hides this panel
 * and runs resumeActivation through a LoadingPanel. That restarts the self-provisioning sequence
 * at the step recorded in the activation data's failure state and carries it through to setPC.
 * draw stores the view and panel id that show, hide, sendMessage and the click handlers need, so
 * it must run first.
 */
package zalmeno.crypto.gui.enroll.selfprovisioning.panels;

import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CMSCustomMessage;
import zalmeno.crypto.gui.enroll.data.CardsInfoLoader;
import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.data.SelfProvisioningFailureState;
import zalmeno.crypto.gui.enroll.functionality.SelfProvisioning;
import zalmeno.crypto.gui.enroll.panels.LoadingPanel;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.FallibleTask;
import zalmeno.crypto.gui.utils.GUIUtils;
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
import zalmeno.desktop.observable.ObservableObject;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.util.Date;

/**
 * User interface that informs the user that the activation of the identity card was not completed
 */
public class ActivationFailOutcomePanel extends CGTraversablePanel
{

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final I18N texts = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

    private DivContainer mainContainer;

    private Button closeButton;

    private Button retryButton;

    private Button contactAssistanceButton;

    /**
     * Activation state shared with the retry task and the success panel; its failure state decides
     * whether retry is offered and where resumeActivation restarts.
     */
    private final NewActivationData activationData;

    private View view;

    /**
     * Panel id from draw, reused so that the settings, loading and success panels are drawn into
     * the same place.
     */
    private String panelId;

    public ActivationFailOutcomePanel(final CGTraversablePanel mainViewPanel, final NewActivationData activationData,
            final BaseController controller)
    {
        super(mainViewPanel, controller);
        this.activationData = activationData;
    }

    @Override
    public void draw(DOMElement element, View view)
    {
        // Delegates using the element's id as the panel id.
        draw(element.getId(), view);
    }

    @Override
    public void draw(final String panelId, final View view)
    {
        this.view = view;
        this.panelId = panelId;
        ((CGTraversablePanelController) controller).setContent(this);
        // This panel uses 690x458; show restores the same size.
        view.setWindowDimension(690, 458);
        view.centerOnScreen();

        // Every element below is created between startBuffering and the stopBuffering call at the
        // end of draw.
        view.startBuffering();
        mainContainer = new DivContainer("activationFailOutcomePanel_mainContainer", panelId, view);
        mainContainer.addClass("enrollContentContainer");

        final DivContainer infoContainer = new DivContainer("activationFailOutcomePanel_infoContainer", mainContainer,
                view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("activationFailOutcomePanel_infoContainer");

        final DivContainer activationFailContainer = new DivContainer(
                "activationFailOutcomePanel_activationFailContainer", infoContainer, view);

        // failure outcome image
        final Image outcomeImage = new Image("outcomePanel_outcomeImage", activationFailContainer, view);
        outcomeImage.setSource(ImageHandler.retrieveBase64Image("error.svg"));

        // The failure headline comes from the CMS custom message set, not from the local text
        // bundle.
        new Paragraph("activationFailOutcomePanel_fail_label", activationFailContainer, view,
                () -> activationData.getCustomMessage(CMSCustomMessage.MSG_ACTIVATION_FAILURE_01));

        // At most one certificate is described: the DS certificate when present, otherwise the CNS
        // one; with neither, the certificate block is left out.
        if (activationData.getDsCertificate() != null)
        {
            addCertificateInfo(infoContainer, activationData.getDsCertificate());

        }
        else if (activationData.getCnsCertificate() != null)
        {
            addCertificateInfo(infoContainer, activationData.getCnsCertificate());
        }

        final DivContainer activationConclusionContainer = new DivContainer(
                "activationFailOutcomePanel_activationConclusionContainer", infoContainer, view);

        final DivContainer textCloseProcedureContainer = new DivContainer(
                "activationFailOutcomePanel_textConclusionContainer", activationConclusionContainer, view);

        new Paragraph("activationFailOutcomePanel_closeProcedure3_label", textCloseProcedureContainer, view,
                () -> activationData.getCustomMessage(CMSCustomMessage.MSG_CONTACT_ASSISTANCE_01));
        new Paragraph("activationFailOutcomePanel_closeProcedure4_label", textCloseProcedureContainer, view,
                () -> activationData.getCustomMessage(CMSCustomMessage.MSG_CONTACT_ASSISTANCE_02));
        // This paragraph is styled as a link; clicking it saves the crypto log through GUIUtils,
        // and an IOException is only logged.
        final Paragraph saveLogParagraph = new Paragraph("activationFailOutcomePanel_closeProcedure5_label", textCloseProcedureContainer, view,
                () -> activationData.getCustomMessage(CMSCustomMessage.MSG_CONTACT_ASSISTANCE_03));
        saveLogParagraph.addClass("enroll_link");
        saveLogParagraph.onClick(event -> {
                    try
                    {
                        GUIUtils.saveCryptLog(logger, view);
                    }
                    catch (final IOException e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                });
        contactAssistanceButton = new Button("activationFailOutcomePanel_contactAssistance_button",
                activationConclusionContainer, this.view, () -> activationData.getCustomMessage(CMSCustomMessage.MSG_CONTACT_ASSISTANCE_04));
        contactAssistanceButton.addClass("cg-button-secondary");
        contactAssistanceButton.addClass("activationFailOutcomePanel_contactAssistance_button");
        // Opens the fixed assistance URL from EnrollConstants.
        contactAssistanceButton.onClick(event -> GUIUtils.openUrl(EnrollConstants.ASSISTANCE_URL));

        // Close sits directly in mainContainer, outside the info block, and closes the whole view.
        closeButton = new Button("activationFailOutcomePanel_close_button", mainContainer, view, () -> texts.get("enroll__close__button", new Object[0]));
        closeButton.addClass("cg-button-secondary");
        closeButton.addClass("activationFailOutcomePanel_close_button");
        closeButton.onClick(event -> view.close());

        // Retry is offered for every failure state except UNHANDLED and
        // CANNOT_INSTALL_NEW_CERTIFICATE.
        if (!SelfProvisioningFailureState.UNHANDLED.equals(activationData.getFailureState())
                && !SelfProvisioningFailureState.CANNOT_INSTALL_NEW_CERTIFICATE.equals(activationData.getFailureState()))
        {
            // Offsets the close button 180px from the right edge, only in the case where the retry
            // button is added beside it.
            closeButton.setStyle("right", "180px");

            retryButton = new Button("activationFailOutcomePanel_retry_button", mainContainer, view, () -> texts.get("enroll__retry__button", new Object[0]));
            retryButton.addClass("cg-button");
            retryButton.addClass("activationFailOutcomePanel_retry_button");

            retryButton.onClick(event -> {

                // This panel is hidden rather than removed, so a callback can show it again.
                hide();

                final LoadingPanel loadingPanel = new LoadingPanel(null, new FallibleTask()
                {

                    // Progress text holder handed to LoadingPanel; nothing in this task sets it.
                    private final ObservableObject<String> currentInfo = new ObservableObject<>();

                    @Override
                    public final boolean exec()
                    {
                        // Unless selfprov.fail.failonretry is "true", each of ten selfprov.fail.*
                        // system properties is set to "false" before resuming; when it is "true"
                        // they keep their current values.
                        if (!"true".equals(System.getProperty("selfprov.fail.failonretry", "false")))
                        {
                            System.setProperty("selfprov.fail.setac", "false");
                            System.setProperty("selfprov.fail.setpdata", "false");
                            System.setProperty("selfprov.fail.generatedscsr", "false");
                            System.setProperty("selfprov.fail.generatecnscsr", "false");
                            System.setProperty("selfprov.fail.setae", "false");
                            System.setProperty("selfprov.fail.setpc", "false");
                            System.setProperty("selfprov.fail.enrollcertificate", "false");
                            System.setProperty("selfprov.fail.installdscertificate", "false");
                            System.setProperty("selfprov.fail.installcnscertificate", "false");
                            System.setProperty("selfprov.fail.retrievecertificate", "false");
                        }

                        // The task's result is resumeActivation's: false for a state with no case
                        // or any thrown error.
                        return resumeActivation();
                    }

                    @Override
                    public final String getTaskInfo()
                    {
                        return texts.get("enroll__pin_creation__activation_operation__label", new Object[0]);
                    }

                    @Override
                    public final ObservableObject<String> getCurrentInfo()
                    {
                        return currentInfo;
                    }
                }, () -> {

                    // One callback draws ActivationSuccessOutcomePanel into the same panel id with
                    // a null parent; the other re-shows this panel.
                    final ActivationSuccessOutcomePanel activationSuccessOutcomePanel = new ActivationSuccessOutcomePanel(null, activationData,
                            controller);
                    activationSuccessOutcomePanel.draw(panelId, view);

                }, () -> {
                    show();
                }, controller);
                // The loading panel takes this panel's place in the same panel id.
                loadingPanel.draw(panelId, view);
            });

        }

        view.stopBuffering();

    }

    /**
     * Adds a block with the subject common name, card serial and expiry of the given certificate;
     * a CapiException in either certificate label is logged and that label gets an empty value.
     */
    private void addCertificateInfo(final DOMElement infoContainer, final Certificate cert)
    {
        final DivContainer textFailContainer = new DivContainer(
                "activationFailOutcomePanel_textFailContainer", infoContainer, view);

        new Paragraph("activationFailOutcomePanel_subject_label", textFailContainer, view, () -> {
            try
            {
                return texts.get("enroll__issued_by__label",
                        new Object[]
                        { cert.getSubjectCommonName() });
            }
            catch (final CapiException e)
            {
                logger.error(e.getMessage(), e);
                return texts.get("enroll__issued_by__label", new Object[]
                { "" });
            }
        });

        new Paragraph("activationFailOutcomePanel_cardSerial_label", textFailContainer, view, () -> activationData.getCard().getSerial());

        new Paragraph("activationFailOutcomePanel_expiration_label", textFailContainer, view, () -> {
            try
            {
                // Compares notAfter with the current time: a certificate that ended yesterday gets
                // the expired label, one ending tomorrow the expiring label, both with the date as
                // dd/MM/yyyy.
                if (cert.getInternalCert().getNotAfter().before(new Date()))
                {
                    return texts.get("enroll__expired_cert__label", new Object[]
                    { cert.getValidityNotAfter("dd/MM/yyyy") });
                }
                return texts.get("enroll__expiring__label", new Object[]
                { cert.getValidityNotAfter("dd/MM/yyyy") });
            }
            catch (final CapiException e)
            {
                logger.error(e.getMessage(), e);
                return texts.get("enroll__expiring__label", new Object[]
                { "" });
            }
        });
    }

    @Override
    public void show()
    {
        ((CGTraversablePanelController) controller).setContent(this);
        // Repeats the registration and size from draw; requires draw to have run, since view and
        // mainContainer are set there.
        view.setWindowDimension(690, 458);
        view.centerOnScreen();
        mainContainer.setVisible(true);
    }

    @Override
    public void hide()
    {
        // Only hides the main container; its elements stay in place for show.
        mainContainer.setVisible(false);
    }

    @Override
    public void sendMessage(final Message message)
    {
        // Other message types are ignored; showSettings hides this panel and draws SettingsPanel
        // in its place, with this panel as parent.
        if (EnrollMessageType.showSettings.equals(message.getType()))
        {
            hide();

            final SettingsPanel settingsPanel = new SettingsPanel(ActivationFailOutcomePanel.this, controller);
            settingsPanel.draw(panelId, view);
        }
    }

    /**
     * Reruns the self-provisioning steps from the recorded failure state and returns true only
     * when those steps, the card info save and setPC all complete without throwing.
     */
    private boolean resumeActivation()
    {
        try
        {
            // resume from the failed step, then run every following step
            switch (activationData.getFailureState())
            {
            // No case breaks before SET_PC, so control falls through: a failure at
            // ENROLL_CERTIFICATE reruns enrollCertificate, retrieveCertificate when no response is
            // held, retryInstallCertificates, setAE and, for a default PIN, setNewPinPuk.
            case INSTALL_CERTIFICATE_OPEN_SESSION:
            case SET_AC:
                SelfProvisioning.setAC(activationData);
            case INSTALL_CERTIFICATE_SET_PDATA:
                SelfProvisioning.setPDATA(activationData);
            case GENERATE_DS_CSR:
            case GENERATE_CNS_CSR:
            case GENERATE_AUTH_CSR:
                SelfProvisioning.generateCSR(activationData);
            case ENROLL_CERTIFICATE:
                SelfProvisioning.enrollCertificate(activationData, activationData.getCsr_fd(), activationData.getCsr_cns());
            case RETRIEVE_CERTIFICATE:
                // A certificate response already held from the earlier attempt is not fetched
                // again.
                if (activationData.getCertificateResponse() == null)
                {
                    SelfProvisioning.retrieveCertificate(activationData);
                }
            case INSTALL_DS_CERTIFICATE:
            case INSTALL_CNS_CERTIFICATE:
                SelfProvisioning.retryInstallCertificates(activationData);
            case SET_AE:
                SelfProvisioning.setAE(activationData);
            case SET_NEW_PIN_PUK:
                // A new PIN and PUK are set only while the card still has its default PIN.
                if (activationData.isDefaultPin())
                {
                    SelfProvisioning.setNewPinPuk(activationData);
                }
            case SET_PC:
                // SET_PC runs no step inside the switch and goes straight to the save and setPC
                // below.
                break;
            default:
                // Any state without a case, UNHANDLED among them, returns false before the card
                // info is saved or setPC runs.
                return false;
            }

            // Card info is written to file before setPC, which runs last.
            CardsInfoLoader.saveToFile(activationData.getCardsInfo());

            SelfProvisioning.setPC(activationData);

            return true;
        }
        catch (final Throwable t)
        {
            // Any error or exception from any step, the save or setPC is logged and reported as
            // false.
            logger.error(t.getMessage(), t);
            return false;
        }
    }
}
