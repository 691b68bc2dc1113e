/*
 * Builds the final renewal screen inside a buffered view. It shows a success image and label, then
 * the subject common name, card serial and expiry of the renewed certificate. For manual renewals
 * it adds a payment message fetched from the CMS. draw stores the view and panel id that show,
 * hide, sendMessage and the click handlers rely on later, so draw must run first. The renewal
 * status is looked up once during draw and kept in renewStatus, which both the conclusion message
 * and the payment button read. The payment button and a settings message each hide this panel and
 * draw a new panel into the same panel id.
 */
package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.renew.GetStatoRinnovoResponse;
import zalmeno.aruba.cms.client.renew.bean.Message;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CMSCustomMessage;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.List;

/**
 * User interface where inform the user that the renew was completed successfully and
 * the identity card can be used
 */
public class RenewSuccessOutcomePanel extends CGTraversablePanel {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    private static final I18N texts = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
    
    private DivContainer mainContainer;
    
    private Button closeButton;

    private Button goToPaymentButton;

    /**
     * Renewal state supplied by the caller; every label, the procedure choice and the CMS status
     * lookup read from it.
     */
    private final RenewData renewData;
    
    private View view;
    private String panelId;

    /**
     * Every renewal status returned by the CMS for the card; only the one whose renewal id matches
     * the current renewal is kept in renewStatus.
     */
    private List<GetStatoRinnovoResponse> renewStates;

    /**
     * Status of the current renewal, or an empty response when the CMS lookup fails or finds no
     * matching id; read by addConclusionMessage and by the payment button handler.
     */
    private GetStatoRinnovoResponse renewStatus;
    
    public RenewSuccessOutcomePanel(final CGTraversablePanel mainViewPanel, final RenewData renewData,
            final BaseController controller) {
        super(mainViewPanel, controller);
        this.renewData = renewData;
    }
    
    @Override
    public void draw(DOMElement element, View view) {
        // Delegates using the element's id as the panel id.
        draw(element.getId(), view);
    }
    
    @Override
    public void draw(final String panelId, final View view) {
        // Kept in fields because show, hide, sendMessage and the click handlers run after draw
        // returns and need them.
        this.view = view;
        this.panelId = panelId;
        ((CGTraversablePanelController) controller).setContent(this);
        // Fixed window size for this panel; show sets the same size again.
        view.setWindowDimension(690, 500);
        view.centerOnScreen();
        
        // Every element below is created between startBuffering and the stopBuffering call at the
        // end of draw.
        view.startBuffering();
        mainContainer = new DivContainer("renewSuccessOutcomePanel_mainContainer", panelId, view);
        mainContainer.addClass("enrollContentContainer");

        final DivContainer infoContainer = new DivContainer(
                "renewSuccessOutcomePanel_infoContainer", mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("renewSuccessOutcomePanel_infoContainer");
        
        final DivContainer renewSuccessContainer = new DivContainer(
                "renewSuccessOutcomePanel_renewSuccessContainer", infoContainer, view);
        
        // successOutcome image
        final Image outcomeImage = new Image("outcomePanel_outcomeImage", renewSuccessContainer, view);
        outcomeImage.setSource(ImageHandler.retrieveBase64Image("success.svg"));

        // Exactly one of the two labels is added under the same id: the fixed literal when the
        // channel is SPA and payment is charged to the convention, otherwise the CMS custom
        // message MSG_RENEW_01.
        if(isPaymentOnlineNotSpecified()) {
            new Paragraph("renewSuccessOutcomePanel_success_label", renewSuccessContainer, view,
                    () -> "Certificato rinnovato e attivo");
        } else {
            new Paragraph("renewSuccessOutcomePanel_success_label", renewSuccessContainer, view,
                    () -> renewData.getCustomMessage(CMSCustomMessage.MSG_RENEW_01));
        }

        final DivContainer textSuccessContainer = new DivContainer("renewSuccessOutcomePanel_textSuccessContainer", infoContainer, view);
        
        new Paragraph("renewSuccessOutcomePanel_subject_label", textSuccessContainer, view, () -> {
            String certificateDescription = "";
            try {
                Certificate certificate;
                // FD and CNS_FD procedures describe the DS certificate; any other procedure type
                // uses the CNS certificate.
                if (ProcedureType.FD.equals(renewData.getCurrentRenew().getTipoProcedura()) 
                        || ProcedureType.CNS_FD.equals(renewData.getCurrentRenew().getTipoProcedura())) {
                    certificate = renewData.getDsCertificate();
                } else {
                    certificate =  renewData.getCnsCertificate();
                }
                // A null certificate leaves the description empty, so the label is built with an
                // empty name.
                if (certificate != null) {
                    certificateDescription = certificate.getSubjectCommonName();
                }

                // Truncate long common names
                if(certificateDescription.length() > 45) {
                    // Example: a 60-character common name keeps its first 45 characters and gains
                    // "...", giving 48 characters; a name of exactly 45 characters is kept whole.
                    certificateDescription = certificateDescription.substring(0, 45);
                    certificateDescription = certificateDescription.concat("...");
                }
            } catch (CapiException e) {
                // The label is still built, with the description as far as it was reached, which
                // is empty when the common name could not be read.
                logger.error(e.getMessage(), e);
            }
            return texts.get("enroll__issued_by__label",
                    new Object[] { certificateDescription });
        });

        new Paragraph("renewSuccessOutcomePanel_cardSerial_label", textSuccessContainer, view, () -> renewData.getCard().getSerial());

        // Both expiry dates are read as dd/MM/yyyy, then the same procedure rule as the subject
        // label picks one; an absent certificate gives an empty date.
        new Paragraph("renewSuccessOutcomePanel_expiration_label", textSuccessContainer, view, () -> {
            try {
                String expireDs = "";
                if (renewData.getDsCertificate() != null) {
                    expireDs = renewData.getDsCertificate().getValidityNotAfter("dd/MM/yyyy");
                }
                String expireCns = "";
                if (renewData.getCnsCertificate() != null) {
                    expireCns = renewData.getCnsCertificate().getValidityNotAfter("dd/MM/yyyy");
                }
                if (ProcedureType.FD.equals(renewData.getCurrentRenew().getTipoProcedura()) 
                        || ProcedureType.CNS_FD.equals(renewData.getCurrentRenew().getTipoProcedura())) {
                    return texts.get("enroll__expiring__label",
                            new Object[] { expireDs });
                } else {
                    return texts.get("enroll__expiring__label",
                            new Object[] { expireCns });
                }
            } catch (CapiException e) {
                // A certificate error still yields the expiry label, with an empty date.
                logger.error(e.getMessage(), e);
                return texts.get("enroll__expiring__label",
                        new Object[] { "" });
            }
        });


        try {
            
            // Starts from an empty response so renewStatus is never null after draw, even when the
            // CMS call fails or no status matches.
            renewStatus = new GetStatoRinnovoResponse();
            try {
                renewStates = Renew
                    .getStatoRinnovo(renewData.getCard());
            } catch(CMSException ex) {
                // retry once when the CMS reports an error
                if(ex.getError() != null) {
                    // Only one retry is made: a second CMSException propagates to the outer catch
                    // and is logged, and an exception with no error detail goes there without any
                    // retry.
                    renewStates = Renew.getStatoRinnovo(renewData.getCard());
                } else {
                    throw ex;
                }
            }
            
            // Takes the first status whose renewal id equals the current renewal's; with no match
            // renewStatus stays the empty response.
            for (GetStatoRinnovoResponse status : renewStates) {
                if((status.getIdPraticaRinnovo()).equals(renewData.getCurrentRenew().getIdPraticaRinnovo())){
                    this.renewStatus = status;
                    break;
                }
            }
            
        } catch (CMSException ex) {
            // A failed lookup is only logged; drawing continues with the empty status.
            logger.error(ex.getMessage(),ex);
        }

        // Only renewals of type M get the conclusion message.
        if("M".equals(renewData.getCurrentRenew().getTipoRinnovo())){
            
            // manual renew: show the payment message received from the CMS

            //#1
            if("SPA".equalsIgnoreCase(renewData.getCurrentRenew().getCanaleDiVendita()) && 
                    !renewData.getCurrentRenew().isPaymentChargedToConvention()) {
                // The two conditions exclude each other, so addConclusionMessage runs at most
                // once; it is skipped only when the channel is SPA and payment is charged to the
                // convention.
                addConclusionMessage(infoContainer);
            }

            // #2
            if(!"SPA".equalsIgnoreCase(renewData.getCurrentRenew().getCanaleDiVendita())) {
                addConclusionMessage(infoContainer);
            }

        }
        
        final DivContainer bottomButtonsContainer = new DivContainer(
                "renewSuccessOutcomePanel_bottomButtonsContainer", mainContainer, view);
		bottomButtonsContainer
				.addClass("renewSuccessOutcomePanel_bottomButtonsContainer");

        // Always added; clicking it closes the whole view.
        closeButton = new Button("renewSuccessOutcomePanel_close_button",
                bottomButtonsContainer, view, () -> texts.get("enroll__close__button", new Object[0]));
        closeButton.addClass("cg-button-secondary");
        closeButton.addClass("renewSuccessOutcomePanel_close_button");
        closeButton.onClick(event -> view.close());

        // The payment button exists only for SPA sales not charged to the convention, the opposite
        // of isPaymentOnlineNotSpecified.
        if("SPA".equalsIgnoreCase(renewData.getCurrentRenew().getCanaleDiVendita())
                && !renewData.getCurrentRenew().isPaymentChargedToConvention()) {

            goToPaymentButton = new Button("renewSuccessOutcomePanel_goToPaymentButton_button", bottomButtonsContainer, view, 
                    () -> texts.get("enroll__go_to_pay__button", new Object[0]));

            goToPaymentButton.addClass("cg-button");
            goToPaymentButton.addClass("renewSuccessOutcomePanel_goToPaymentButton_button");

        goToPaymentButton.onClick(event -> {

            // This panel is hidden, not removed, and passed as parent to PaymentMethodsPanel,
            // which is drawn into the same panel id.
            hide();
            controller.setTitle(texts.get("enroll__payment_methods_main__title__label", new Object[0]));
            // The PayPal and credit-card URLs come from renewStatus as it stood when draw ran; if
            // the lookup failed they are whatever the empty response holds.
            final PaymentMethodsPanel paymentMethodsPanel = new PaymentMethodsPanel(RenewSuccessOutcomePanel.this,
                    controller, renewStatus.getUrlPaypal(), renewStatus.getUrlCreditCard());

            paymentMethodsPanel.draw(panelId, view);
            
        });
    	}
        
        view.stopBuffering();
        
        
    }

    /**
     * @return true when the sales channel is "SPA" and the payment is charged to the convention
     */
    private boolean isPaymentOnlineNotSpecified() {
        // equalsIgnoreCase also matches the channel in any letter case.
        return "SPA".equalsIgnoreCase(renewData.getCurrentRenew().getCanaleDiVendita()) && renewData.getCurrentRenew().isPaymentChargedToConvention();
    }

    /**
     * Shows the first type "5" message of the renew status, decoded from Base64
     */
    private void addConclusionMessage(DOMElement infoContainer) {
        // Without messages nothing is added, not even the warning image.
        if(renewStatus.getMessaggi() == null || renewStatus.getMessaggi().isEmpty()){
            logger.error("no payment message got by CMS with last getStatoRinnovo");
            return;
        }
            
        // From here on the warning image and text container are added even when no type "5"
        // message decodes to text.
        final DivContainer renewConclusionContainer = new DivContainer(
                "renewSuccessOutcomePanel_renewConclusionContainer", infoContainer, view);
        
        final Image warningImage = new Image(
                "renewSuccessOutcomePanel_conclusionImage", renewConclusionContainer, view);
        warningImage.setSource(ImageHandler.retrieveBase64Image("warning.svg"));
        
        final DivContainer textCloseProcedureContainer = new DivContainer(
                "renewSuccessOutcomePanel_textConclusionContainer", renewConclusionContainer, view);
        textCloseProcedureContainer.addClass("renewSuccessOutcomePanel_textConclusionContainer");

        String paymentMessage = "";
        // Only the first message of type "5" is used; the loop breaks after it whether or not
        // decoding succeeded, so later type "5" messages are ignored.
        for(Message message : renewStatus.getMessaggi()) {
            if(!"5".equals(message.getTipo())) {
                continue;
            }
            
            try {

                // The body is Base64 decoded as UTF-8; invalid Base64 throws, is logged, and
                // leaves the message empty so no paragraph is added.
                paymentMessage = new String(Base64.getDecoder().decode(message.getMsg()), Charset.forName("UTF-8"));

            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }

            break;

        }

        if(!paymentMessage.isEmpty()) {
            
            // Copied into a final local so the supplier lambda can capture it.
            final String msg = paymentMessage;
            
            new Paragraph("renewSuccessOutcomePanel_closeProcedure_label", textCloseProcedureContainer, view, () -> msg)
                    .addClass("renewSuccessOutcomePanel_closeProcedure_label");
        }
    }
    
    @Override
    public void show() {
        ((CGTraversablePanelController) controller).setContent(this);
        // Repeats the registration and size from draw; requires draw to have run, since view and
        // mainContainer are set there.
        view.setWindowDimension(690, 500);
        view.centerOnScreen();
        mainContainer.setVisible(true);
    }
    
    @Override
    public void hide() {
        // Only hides the main container; its elements stay in place for show.
        mainContainer.setVisible(false);
    }


    @Override
    public void sendMessage(final zalmeno.crypto.gui.utils.Message message) {
        // Other message types are ignored; showSettings hides this panel and draws SettingsPanel
        // in its place, with this panel as parent.
        if (EnrollMessageType.showSettings.equals(message.getType())) {
            hide();
            
            final SettingsPanel settingsPanel = new SettingsPanel(RenewSuccessOutcomePanel.this, controller);
            settingsPanel.draw(panelId, view);
        }
    }
}
