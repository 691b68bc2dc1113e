/*
 * Shows a read-only step of the certificate renewal wizard that lists the billing data of the
 * current renewal in two columns, with previous and next buttons. The constructor takes the
 * billing record from renewData once. draw builds the DOM under the given parent and records
 * drawId, view and mainContainer, which show, hide and the button handlers reuse later. So draw
 * must run before show, hide or sendMessage, or those fields are still null. Next hides this panel
 * and draws ConditionsPanel into the same parent with this as its predecessor. Previous removes
 * this panel and shows its own predecessor.
 */
package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.aruba.cms.client.rs.DatiFatturazione;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.RenewData;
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

public class BillingInformationPanel extends CGTraversablePanel {
    
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
    /**
     * Parent element id from the last draw; ConditionsPanel and SettingsPanel are drawn into this
     * same parent so they replace this panel in place.
     */
    private String drawId;
    private DivContainer mainContainer;
    private Button previousButton;
    private Button nextButton;
    private View view;
    private final RenewData renewData;
    /**
     * Read by every value paragraph's supplier; it is set only in the constructor, so all values
     * come from the renewal that was current when the panel was built.
     */
    private DatiFatturazione billingData;
    
    public BillingInformationPanel(CGTraversablePanel predecessor, RenewData renewData, BaseController controller) {
        super(predecessor, controller);
        this.renewData = renewData;
        // getCurrentRenew() must be non-null here, otherwise the chained getDatiFatturazione call
        // throws a NullPointerException at construction.
        this.billingData = renewData.getCurrentRenew().getDatiFatturazione();
    }
    
    @Override
    public void draw(DOMElement parent, View view) {
        draw(parent.getId(), view);
    }
    
    @Override
    public void draw(String parentId, View view) {
        this.drawId = parentId;
        this.view = view;
        ((CGTraversablePanelController) controller).setContent(this);
        
        // Uses the same size as show, so the window looks the same whether the panel is first
        // drawn or returned to.
        view.setWindowDimension(690, 430);
        view.centerOnScreen();
        
        // All element creation sits between startBuffering here and stopBuffering at the end of
        // draw; new elements belong inside that bracket.
        view.startBuffering();
        mainContainer = new DivContainer("billingInformationPanel_mainContainer", parentId, view);
        mainContainer.addClass("enrollContentContainer");
        
        DivContainer infoContainer = new DivContainer("billingInformationPanel_infoContainer", mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("billingInformationPanel_infoContainer");
        infoContainer.addClass("billingInformationPanel_billingInformationPanel_infoContainer_height");
        
        Paragraph titleParagraph = new Paragraph("billingInformationPanel_title", infoContainer, view, () -> i18n.get("enroll__billing_information__title__label"));
        titleParagraph.addClass("enroll_title");
        
        DivContainer separatorContainer = new DivContainer("billingInformationPanel_titleSeparator", infoContainer, view);
        separatorContainer.addClass("enroll_titleSeparator");
        
        DivContainer leftDataContainer = new DivContainer("billingInformationPanel_leftDataContainer", infoContainer, this.view);
        leftDataContainer.addClass("billingInformationPanel_dataContainer");
        leftDataContainer.addClass("billingInformationPanel_leftDataContainer");
        
        Paragraph companyNameParagraph = new Paragraph("billingInformationPanel_companyNameLabel", leftDataContainer, this.view, () -> i18n.get("enroll__billing_information__company_name__label"));
        companyNameParagraph.addClass("billingInformationPanel_label");
        // Each value goes through EnrollUtils.getTextOrDefault with "-" as the fallback, so a
        // missing billing field shows a dash instead of an empty line.
        Paragraph companyNameValueParagraph = new Paragraph("billingInformationPanel_companyName", leftDataContainer, this.view, () -> EnrollUtils.getTextOrDefault(this.billingData.getRagioneSociale(), "-"));
        companyNameValueParagraph.addClass("billingInformationPanel_value");
        
        Paragraph fiscalCodeParagraph = new Paragraph("billingInformationPanel_fiscalCodeLabel", leftDataContainer, this.view, () -> i18n.get("enroll__cert__fiscal_code__label"));
        fiscalCodeParagraph.addClass("billingInformationPanel_label");
        Paragraph fiscalCodeValueParagraph = new Paragraph("billingInformationPanel_fiscalCode", leftDataContainer, this.view, () -> EnrollUtils.getTextOrDefault(this.billingData.getCodiceFiscale(), "-"));
        fiscalCodeValueParagraph.addClass("billingInformationPanel_value");
        
        DivContainer rightDataContainer = new DivContainer("billingInformationPanel_rightDataContainer", infoContainer, this.view);
        rightDataContainer.addClass("billingInformationPanel_dataContainer");
        rightDataContainer.addClass("billingInformationPanel_rightDataContainer");
        
        Paragraph pIvaParagraph = new Paragraph("billingInformationPanel_pIvaLabel", rightDataContainer, this.view, () -> i18n.get("enroll__billing_information__piva__label"));
        pIvaParagraph.addClass("billingInformationPanel_label");
        Paragraph pIvaValueParagraph = new Paragraph("billingInformationPanel_pIva", rightDataContainer, this.view, () -> EnrollUtils.getTextOrDefault(this.billingData.getPartitaIva(), "-"));
        pIvaValueParagraph.addClass("billingInformationPanel_value");
        
        // Appended to the left column although created after the right one, so the left column
        // reads company name, fiscal code, address, province and the right one reads VAT number,
        // postal code, municipality.
        Paragraph addressParagraph = new Paragraph("billingInformationPanel_addressLabel", leftDataContainer, this.view, () -> i18n.get("enroll__address__label"));
        addressParagraph.addClass("billingInformationPanel_label");
        Paragraph addressValueParagraph = new Paragraph("billingInformationPanel_address", leftDataContainer, this.view, () -> EnrollUtils.getTextOrDefault(this.billingData.getIndirizzo(), "-"));
        addressValueParagraph.addClass("billingInformationPanel_value");
        
        Paragraph capParagraph = new Paragraph("billingInformationPanel_capLabel", rightDataContainer, this.view, () -> i18n.get("enroll__cap__label"));
        capParagraph.addClass("billingInformationPanel_label");
        Paragraph capValueParagraph = new Paragraph("billingInformationPanel_cap", rightDataContainer, this.view, () -> EnrollUtils.getTextOrDefault(this.billingData.getCap(), "-"));
        capValueParagraph.addClass("billingInformationPanel_value");
        
        Paragraph provinceParagraph = new Paragraph("billingInformationPanel_provinceLabel", leftDataContainer, this.view, () -> i18n.get("enroll__province__label"));
        provinceParagraph.addClass("billingInformationPanel_label");
        Paragraph provinceValueParagraph = new Paragraph("billingInformationPanel_province", leftDataContainer, this.view, () -> EnrollUtils.getTextOrDefault(this.billingData.getProvincia(), "-"));
        provinceValueParagraph.addClass("billingInformationPanel_value");
        
        Paragraph municipalityParagraph = new Paragraph("billingInformationPanel_municipalityLabel", rightDataContainer, this.view, () -> i18n.get("enroll__billing_information__municipality__label"));
        municipalityParagraph.addClass("billingInformationPanel_label");
        Paragraph municipalityValueParagraph = new Paragraph("billingInformationPanel_municipality", rightDataContainer, this.view, () -> EnrollUtils.getTextOrDefault(this.billingData.getComune(), "-"));
        municipalityValueParagraph.addClass("billingInformationPanel_value");
        
        previousButton = new Button("billingInformationPanel_previous_button", mainContainer, view, () -> i18n.get("enroll__previous__button"));
        previousButton.addClass("cg-button-secondary");
        previousButton.addClass("panel_navigation_button");
        previousButton.addClass("previous_button");
        // Removes the container rather than hiding it, so this panel's DOM is discarded; with a
        // null predecessor the click only clears the content area.
        previousButton.onClick(event -> {
            mainContainer.remove();
            if (null != predecessor) {
                predecessor.show();
            }
        });
        
        nextButton = new Button("billingInformationPanel_next_button", mainContainer, view, () -> i18n.get("enroll__next__button"));
        nextButton.addClass("cg-button");
        nextButton.addClass("panel_navigation_button");
        nextButton.addClass("next_button");
        // Hides rather than removes so the DOM survives: ConditionsPanel receives this as its
        // predecessor and can bring it back with show without a new draw.
        nextButton.onClick(event -> {
            hide();
            ConditionsPanel conditionsPanel = new ConditionsPanel(this, this.renewData, controller);
            conditionsPanel.draw(this.drawId, this.view);
        });
        view.stopBuffering();
    }

    /**
     * Restores a panel already built by draw: it takes the content slot back and resets the window
     * size that a successor may have changed.
     */
    @Override
    public void show() {
        ((CGTraversablePanelController) controller).setContent(this);
        view.setWindowDimension(690, 430);
        view.centerOnScreen();
        mainContainer.setVisible(true);
    }
    
    @Override
    public void hide() {
        mainContainer.setVisible(false);
    }

    /**
     * Only showSettings messages are handled and all other types are ignored; the settings panel
     * is drawn into the same parent with this panel as its predecessor, so it can return here.
     */
    @Override
    public void sendMessage(Message message) {
        if (EnrollMessageType.showSettings.equals(message.getType())) {
            hide();
            SettingsPanel settingsPanel = new SettingsPanel(this, controller);
            settingsPanel.draw(this.drawId, this.view);
        }
    }
}
