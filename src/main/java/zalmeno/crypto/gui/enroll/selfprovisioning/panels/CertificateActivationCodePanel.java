/*
 * Builds the enrollment step where the user types an activation code and proves their identity, by
 * default with a fiscal code or, after a toggle, with a document type, nation and number. Before
 * anything goes to the server, submit checks the typed identity against the certificates read from
 * the card, and then asks SelfProvisioning for an OTP and the provisioning data. If a step fails,
 * the message is shown on the matching field or a failure panel is drawn. If all steps pass, the
 * OTP entry panel is drawn with this panel as its predecessor. The next button and the page-side
 * activateJS call both start submit on a worker thread, and a shared flag lets only one submit run
 * at a time.
 */
package zalmeno.crypto.gui.enroll.selfprovisioning.panels;

import zalmeno.aruba.cms.client.CMSErrorCode;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.SelfProvisioningState;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CMSCustomMessage;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.data.SelfProvisioningFailureState;
import zalmeno.crypto.gui.enroll.functionality.SelfProvisioning;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessage;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.InternalController;
import zalmeno.desktop.View;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pkcs11.card.Card;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Widgets are created in draw and read later by submit on a worker thread, so draw must have run
 * before any submit starts.
 */
public class CertificateActivationCodePanel extends CGTraversablePanel {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final I18N messages = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

    private DivContainer mainContainer;
    private Button previousButton;
    private Button nextButton;

    private TextInput activationCodeInput;
    private Paragraph activationCodeError;

    private DivContainer fiscalCodeContainer;
    private TextInput fiscalCodeInput;
    private Paragraph fiscalCodeError;
    private Paragraph fiscalCodeLabel;

    private CGComboBox docTypeComboBox;
    private CGComboBox nationComboBox;
    private TextInput docSerialInput;
    /**
     * Picks which identity branch submit validates and which error label a rejected CF or triple
     * from the server is shown on; draw sets it to true, and the two toggle links flip it.
     */
    private boolean fiscalCodeMode;
    private DivContainer docContainer;
    private DivContainer docErrorContainer;
    private Paragraph docSerialError;
    private Paragraph docLabel;

    /**
     * Kept from draw so the panels opened later (OTP entry, settings, failure outcome) are drawn
     * into the same parent and view.
     */
    private String drawId;
    private View view;

    /**
     * Shared with the following panels; submit writes the activation code and the chosen identity
     * fields into it before calling the server.
     */
    private final NewActivationData activationData;
    /**
     * Set while a submit or a back navigation is in progress. Click handlers first read it without
     * the lock as a cheap early exit, then check it again under the lock before setting it.
     */
    private boolean submitting = false;
    /**
     * Static, so every instance of this panel locks on the same monitor, while the submitting flag
     * belongs to each instance.
     */
    private static final Object lock = new Object();

    /**
     * The predecessor is the panel shown again on back navigation and on the ATR blacklist error.
     */
    public CertificateActivationCodePanel(CGTraversablePanel predecessor, NewActivationData activationData, BaseController controller) {
        super(predecessor, controller);
        this.activationData = activationData;
    }

    /**
     * Delegates by element id, so both overloads build the same content.
     */
    @Override
    public void draw(DOMElement where, View view) {
        draw(where.getId(), view);
    }

    @Override
    public void draw(String parent, View view) {
        this.drawId = parent;
        this.view = view;

        // The inner controller is constructed with the view so that its activateJS method can
        // reach this panel's submit.
        new CertificateActivationCodeController(controller, view);
        ((CGTraversablePanelController) controller).setContent(this);

        view.setWindowDimension(790, 600);
        view.centerOnScreen();
        view.startBuffering();

        mainContainer = new DivContainer("certificateActivationCodePanel_mainContainer", parent, view);
        mainContainer.addClass("enrollContentContainer");

        DivContainer infoContainer = new DivContainer("certificateActivationCodePanel_infoContainer", mainContainer, view);
        infoContainer.addClass("enroll_infoContainer");
        infoContainer.addClass("certificateActivationCodePanel_infoContainer");

        Paragraph title = new Paragraph("certificateActivationCodePanel_title", infoContainer, view,
                () -> messages.get("enroll__cert_activation_code__title__label"));
        title.addClass("enroll_title");

        DivContainer titleSeparator = new DivContainer("certificateActivationCodePanel_titleSeparator", infoContainer, view);
        titleSeparator.addClass("enroll_titleSeparator");

        DivContainer cardInformationContainer = new DivContainer("certificateActivationCodePanel_cardInformationContainer", infoContainer, view);

        // The supplier reads the card serial from activationData each time the paragraph text is
        // produced.
        new Paragraph("certificateActivationCodePanel_cardSerial_label", cardInformationContainer, view,
                () -> activationData.getCard().getSerial());

        Paragraph certAlreadyPresentLabel = new Paragraph("certificateActivationCodePanel_certPresent_label", cardInformationContainer, view);
        certAlreadyPresentLabel.addClass("certificateActivationCodePanel_cert_label");

        // Starts false, and each certificate's check overwrites it, so it stays true only when the
        // loop breaks on a CNS certificate; with an empty map it stays false.
        boolean hasCNS = false;
        final Map<String, Certificate> certMap = EnrollUtils.getCardCertificates(activationData.getCard());

        // Controllo se ho una tessera priva di cns
        for (final Map.Entry<String, Certificate> entry : certMap.entrySet()) {
            try {
                final Certificate certificate = entry.getValue();
                hasCNS = certificate.isCNSAuthentication();
                if (hasCNS) {
                    // tessera con cns
                    break;
                }
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }
        }

        // A card with an old certificate gets a red warning, whose wording depends on whether a
        // CNS certificate was found; otherwise a neutral notice is shown.
        if (activationData.isHasOldCertificate()) {
            if (hasCNS) {
                certAlreadyPresentLabel.setInnerHTML(messages.get("enroll__cert_activation_code__cert_cns_already_present__label"));
                certAlreadyPresentLabel.setStyle("color", "#FF0100");
            } else {
                certAlreadyPresentLabel.setInnerHTML(messages.get("enroll__cert_activation_code__cert_already_present__label"));
                certAlreadyPresentLabel.setStyle("color", "#FF0100");
            }
        } else {
            certAlreadyPresentLabel.setInnerHTML(messages.get("enroll__cert_activation_code__cert_not_present__label"));
        }

        DivContainer activationCodeContainer = new DivContainer("certificateActivationCodePanel_activationCodeContainer", infoContainer, view);
        new Paragraph("certificateActivationCodePanel_activationCodeLabel", activationCodeContainer, view,
                () -> messages.get("enroll__cert_activation_code__activation_code__label"));
        new Paragraph("certificateActivationCodePanel_activationCodeInfoLabel", activationCodeContainer, view,
                () -> activationData.getCustomMessage(CMSCustomMessage.MSG_ACTIVATION_01));

        activationCodeInput = new TextInput("certificateActivationCodePanel_activationCode_input", activationCodeContainer, view);
        activationCodeInput.addClass("cg-textInput");
        activationCodeInput.addClass("certificateActivationCodePanel_input");
        // On keyup the page-side function receives both the input id and its error label id, so
        // these strings must match the ids given to the TextInput and Paragraph below.
        activationCodeInput.addJavascriptEventListener("keyup", "function(evt){"
                + "activationCodeEnrollInputKeyUp(evt, \"certificateActivationCodePanel_activationCode_input\", \"certificateActivationCodePanel_activationCodeError_label\");"
                + "}");
        // Gives the activation code field the initial focus.
        activationCodeInput.focus();

        activationCodeError = new Paragraph("certificateActivationCodePanel_activationCodeError_label", activationCodeContainer, view);
        activationCodeError.addClass("enroll_error_label");
        activationCodeError.addClass("enroll_hidden");

        fiscalCodeLabel = new Paragraph("certificateActivationCodePanel_fiscalCodeLabel", infoContainer, view,
                () -> messages.get("enroll__cert__fiscal_code__label"));

        fiscalCodeContainer = new DivContainer("certificateActivationCodePanel_fiscalCodeContainer", infoContainer, view);

        fiscalCodeInput = new TextInput("certificateActivationCodePanel_fiscalCode_input", fiscalCodeContainer, view);
        fiscalCodeInput.addClass("cg-textInput");
        fiscalCodeInput.addClass("certificateActivationCodePanel_input");
        fiscalCodeInput.addJavascriptEventListener("keyup", "function(evt){"
                + "activationCodeEnrollInputKeyUp(evt, \"certificateActivationCodePanel_fiscalCode_input\", \"certificateActivationCodePanel_fiscalCodeError_label\");"
                + "}");

        fiscalCodeError = new Paragraph("certificateActivationCodePanel_fiscalCodeError_label", fiscalCodeContainer, view);
        fiscalCodeError.addClass("enroll_error_label");
        fiscalCodeError.addClass("enroll_hidden");

        Paragraph fiscalCodeHide = new Paragraph("certificateActivationCodePanel_fiscalCode_hide", fiscalCodeContainer, view,
                () -> "Non ho il codice fiscale");
        fiscalCodeHide.addClass("cg-fakeLinking");
        // docLabel and docContainer are assigned further down in draw; the lambda reads them only
        // on click, after draw has finished. The fiscal code error styling is cleared so a hidden
        // field does not keep a stale error.
        fiscalCodeHide.addJavaEventListener(DOMEvent.CLICK, event -> {

            fiscalCodeContainer.hide();
            fiscalCodeContainer.setVisible(false);
            fiscalCodeInput.removeClass("cg-textInput-Error");
            fiscalCodeError.setInnerHTML("");

            fiscalCodeHide.setVisible(false);
            docLabel.setVisible(true);
            docContainer.show();
            docContainer.setVisible(true);
            fiscalCodeLabel.setVisible(false);

            fiscalCodeMode = false;

        }, true);

        // di default si identifica l'utente tramite codice fiscale
        fiscalCodeMode = true;

        // The document widgets start invisible because fiscal code mode is the default.
        docLabel = new Paragraph("certificateActivationCodePanel_docLabel", infoContainer, view,
                () -> messages.get("enroll__cert_activation_code__doc__label"));
        docLabel.setVisible(false);

        docContainer = new DivContainer("certificateActivationCodePanel_docContainer", infoContainer, view);
        docContainer.setVisible(false);

        docTypeComboBox = new CGComboBox("certificateActivationCodePanel_docType__combobox", docContainer, view, "certificateActivationCodePanel_mainContainer");
        docTypeComboBox.addComboBoxClass("doc_combobox");
        docTypeComboBox.addOption("IDC", "Carta di identità", "certificateActivationCodePanel_docType_types1");
        docTypeComboBox.addOption("PAS", "Passaporto", "certificateActivationCodePanel_docType_types2");
        // With IDC selected at start, the nation box is later set to IT and disabled, matching
        // what onChange does.
        docTypeComboBox.setSelected("IDC");
        // nationComboBox is assigned just below; the handler runs only after draw. An identity
        // card forces nation IT and locks the box; any other type unlocks it.
        docTypeComboBox.onChange(() -> {

            if (docTypeComboBox.getSelectedValue().equals("IDC")) {
                nationComboBox.setSelected("IT");
                nationComboBox.setDisabled(true);
            } else {
                nationComboBox.setDisabled(false);
            }
        });

        nationComboBox = new CGComboBox("certificateActivationCodePanel_nation__combobox", docContainer, view,
                "certificateActivationCodePanel_mainContainer",
                "doc_comboboxDropDown");
        nationComboBox.addComboBoxClass("doc_comboboxNations");
        nationComboBox.setOptionClassName("doc_comboboxNationsOptions");

        try {

            HashMap<String, String> map = new HashMap<>();
            // Each line is split on commas; the first field becomes the option value and the
            // second field the shown label. Entries are keyed by the second field, so a duplicate
            // label keeps the last line's value.
            File file = EnrollUtils.getFileFromRes("/zalmeno/crypto/gui/enroll/data/ISO_3166-1_alpha-2.txt");

            for (final String line : Files.readAllLines(file.toPath())) {

                final String[] splitted = line.split(",");
                map.put(splitted[1], splitted[0]);
            }

            // The TreeMap orders options by label. Ids are numbered from 1, so the third label in
            // sorted order gets the id suffix 3.
            final TreeMap<String, String> treeMap = new TreeMap<>(map);
            int index = 1;
            for (final Map.Entry<String, String> entry : treeMap.entrySet()) {
                final String id = String.format("certificateActivationCodePanel_nation_%d", index++);
                nationComboBox.addOption(entry.getValue(), entry.getKey(), id);
            }
            // Preselects the option whose value is IT, so the default matches the IDC document
            // type.
            nationComboBox.setSelected("IT");
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        // Disabled whether or not the load succeeded, because IDC is the default type.
        nationComboBox.setDisabled(true);

        docSerialInput = new TextInput("certificateActivationCodePanel_docSerial__input", docContainer, view);
        docSerialInput.addClass("cg-textInput");
        docSerialInput.addClass("certificateActivationCodePanel_docSerial_input");
        docSerialInput.addJavascriptEventListener("keyup", "function(evt){"
                + "activationCodeEnrollInputKeyUp(evt, \"certificateActivationCodePanel_docSerial__input\", \"certificateActivationCodePanel_docSerialError_label\");"
                + "}");

        docErrorContainer = new DivContainer("certificateActivationCodePanel_docContainer_error", docContainer, view);

        docSerialError = new Paragraph("certificateActivationCodePanel_docSerialError_label", docErrorContainer, view);
        docSerialError.addClass("enroll_error_label");
        docSerialError.addClass("cg-docErrorLabel");
        docSerialError.addClass("enroll_hidden");

        Paragraph docHide = new Paragraph("certificateActivationCodePanel_doc_hide", docContainer, view,
                () -> "Ho il codice fiscale");
        docHide.addClass("cg-fakeLinking");
        // Reverses the fiscal code toggle: document inputs are hidden and their error is cleared,
        // and the fiscal code field, label and toggle link come back.
        docHide.addJavaEventListener(DOMEvent.CLICK, event -> {

            docContainer.hide();
            docContainer.setVisible(false);
            docSerialInput.removeClass("cg-textInput-Error");
            docSerialError.setInnerHTML("");

            docLabel.setVisible(false);
            fiscalCodeContainer.show();
            fiscalCodeContainer.setVisible(true);
            fiscalCodeHide.setVisible(true);
            fiscalCodeLabel.setVisible(true);

            fiscalCodeMode = true;

        }, true);

        previousButton = new Button("certificateActivationCodePanel_previous_button", mainContainer, view,
                () -> messages.get("enroll__previous__button"));
        previousButton.addClass("cg-button-secondary");
        previousButton.addClass("panel_navigation_button");
        previousButton.addClass("previous_button");
        // The flag is set and cleared inside the same block, so it only keeps back from racing
        // with a running submit or another back click.
        previousButton.onClick(evt -> {

            if (submitting) {
                return;
            }
            synchronized (lock) {
                if (submitting) {
                    return;
                }
                try {
                    submitting = true;

                    // Clears the activation code before leaving, so a later pass through this step
                    // starts without it.
                    activationData.setActivationCode(null);
                    mainContainer.remove();
                    // With no predecessor the panel is just removed and nothing else is shown.
                    if (predecessor != null) {
                        predecessor.show();
                    }
                } finally {
                    submitting = false;
                }
            }
        });

        nextButton = new Button("certificateActivationCodePanel_next_button", mainContainer, view,
                () -> messages.get("enroll__next__button"));
        nextButton.addClass("cg-button");
        nextButton.addClass("panel_navigation_button");
        nextButton.addClass("next_button");

        // Same double check as back, but the flag stays set after the handler returns, and
        // submit's finally clears it when the worker thread ends.
        nextButton.onClick(evt -> {
            if (submitting) {
                return;
            }
            synchronized (lock) {
                if (submitting) {
                    return;
                }
                submitting = true;
                try {
                    // submit runs off the event thread because it reads the card and calls the
                    // server.
                    final Thread thread = new Thread(() -> {
                        submit();
                    });
                    thread.start();
                } catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                    submitting = false;
                }
            }
        });

        mainContainer.setVisible(true);
        view.stopBuffering();
    }

    /**
     * Validates input, then calls the server in two steps. Every exit, including the early
     * returns, passes through the finally that clears submitting. Error markup from the last
     * attempt is removed first so only current errors stay visible.
     */
    private void submit() {
        try {
            activationCodeInput.removeClass("cg-textInput-Error");
            activationCodeError.setInnerHTML("");
            activationCodeError.addClass("enroll_hidden");

            fiscalCodeInput.removeClass("cg-textInput-Error");
            fiscalCodeError.setInnerHTML("");
            fiscalCodeError.addClass("enroll_hidden");
            docSerialInput.removeClass("cg-textInput-Error");
            docSerialError.setInnerHTML("");
            docSerialError.addClass("enroll_hidden");

            // Stays true only while every check passes; it gates the server calls below.
            boolean selected = true;
            if (activationCodeInput.getText() == null || activationCodeInput.getText().isEmpty()) {
                activationCodeInput.addClass("cg-textInput-Error");
                activationCodeError.setInnerHTML(messages.get("enroll__cert_activation_code__activation_code_error__empty"));
                activationCodeError.removeClass("enroll_hidden");
                selected = false;

            } else {

                // All identity fields are reset to null before the current mode sets its own, so
                // values from the other mode on an earlier attempt are not sent along.
                activationData.setActivationCode(activationCodeInput.getText().toUpperCase());
                activationData.setFiscalCode(null);
                activationData.setDocumentType(null);
                activationData.setDocumentNation(null);
                activationData.setDocumentNumber(null);

                if (fiscalCodeMode) {
                    String cfVal = fiscalCodeInput.getText();
                    selected = true;
                    if (cfVal == null || cfVal.isEmpty()) {
                        fiscalCodeInput.addClass("cg-textInput-Error");
                        fiscalCodeError.setInnerHTML(messages.get("enroll__cert_activation_code__fiscal_code_error__empty"));
                        fiscalCodeError.removeClass("enroll_hidden");
                        selected = false;

                    } else {
                        cfVal = cfVal.toUpperCase();

                        //Controllo verifico CF
                        final ClientProperties props = ClientProperties.getInstance();
                        // Only the value true, in any letter case, turns on the certificate
                        // comparison; with any other value the typed CF is accepted without
                        // looking at the card.
                        String certCfCheck = props.get(UserProperties.CERT_CF_CHECK, "true");

                        //all'interno ci deve essere il CF indicato dall'utente
                        if ("true".equalsIgnoreCase(certCfCheck)) {
                            // Certificates are read from the card again on each submit. If the
                            // list is empty, the loop body never runs and selected stays true.
                            List<Certificate> certificates = loadCertificates(activationData.getCard());
                            for (Certificate certificate : certificates) {

                                String cfFound = "";
                                // verifico il serialNumber o il cn del certificato
                                String oids[] = certificate.getSubjectDNAttribute("serialNumber");
                                if (oids != null && (oids.length > 0)) {
                                    cfFound = oids[0];
                                } else {
                                    oids = certificate.getSubjectDNAttribute("commonName");
                                    if (oids != null && (oids.length > 0)) {
                                        cfFound = oids[0];
                                    }
                                }
                                // A certificate without either attribute ends the submit at once
                                // with the wrong-CF message; the remaining certificates are not
                                // checked.
                                if (cfFound == null || cfFound.isEmpty()) {
                                    selected = false;
                                    logger.error("CF not found on certificate {}", certificate.getSerialNumber());

                                    //ERRORE (cf assente)
                                    fiscalCodeInput.addClass("cg-textInput-Error");
                                    fiscalCodeError.setInnerHTML(messages.get("enroll__cert_activation_code__fiscal_code_error__wrong"));
                                    fiscalCodeError.removeClass("enroll_hidden");

                                    return;
                                }
                                // The match is a case-insensitive substring test: typed abc123
                                // matches a found value of XYZABC123.
                                if (!cfFound.toLowerCase().contains(cfVal.toLowerCase())) {
                                    // A mismatch counts only for certificates whose basic
                                    // constraints are false; for the others the loop moves on to
                                    // the next certificate.
                                    if (!certificate.getBasicConstraints()) {
                                        // trovato un certificato non ca con una serialnumber 
                                        // diverso e  richiesto
                                        selected = false;
                                        logger.error("CF mismatch on certificate {}", certificate.getSerialNumber());
                                        logger.error("CF found: {}", cfFound);

                                        //ERRORE (cf diverso)
                                        fiscalCodeInput.addClass("cg-textInput-Error");
                                        fiscalCodeError.setInnerHTML(messages.get("enroll__cert_activation_code__fiscal_code_error__different"));
                                        fiscalCodeError.removeClass("enroll_hidden");

                                        break;
                                    }
                                }
                            }
                        }

                        // Stored uppercased only if no certificate rejected it.
                        if (selected) {
                            activationData.setFiscalCode(cfVal.toUpperCase());
                            logger.debug("selezionato CF");
                        }
                    }
                } else {
                    // Document numbers must be 1 to 20 characters; a 21 character entry shows the
                    // too-long message.
                    if (docSerialInput.getText().isEmpty()) {
                        docSerialInput.addClass("cg-textInput-Error");
                        docSerialError.setInnerHTML(messages.get("enroll__cert_activation_code__doc_error__empty"));
                        docSerialError.removeClass("enroll_hidden");
                        selected = false;

                    } else if (docSerialInput.getText().length() > 20) {
                        docSerialInput.addClass("cg-textInput-Error");
                        docSerialError.setInnerHTML(messages.get("enroll__cert_activation_code__doc_error__toolong"));
                        docSerialError.removeClass("enroll_hidden");
                        selected = false;

                    } else {
                        // Type and nation come from the combo box option values, for example IDC
                        // and IT.
                        String docType = docTypeComboBox.getSelectedValue().toString();
                        String docNation = nationComboBox.getSelectedValue().toString();
                        String docSerial = docSerialInput.getText();

                        // verifico il documento
                        List<Certificate> certificates = loadCertificates(activationData.getCard());
                        for (Certificate certificate : certificates) {

                            String docFound = "";
                            // verifico il serialNumber o il commonName del certificato
                            boolean fromSerialNumber = false;

                            String oids[] = null;
                            oids = certificate.getSubjectDNAttribute("serialNumber");
                            // A serialNumber is parsed as a triple; a commonName is only searched
                            // for the number.
                            if (oids != null && (oids.length > 0)) {
                                docFound = oids[0];
                                fromSerialNumber = true;
                            } else {
                                oids = certificate.getSubjectDNAttribute("commonName");
                                if (oids != null && (oids.length > 0)) {
                                    docFound = oids[0];
                                    fromSerialNumber = false;
                                }
                            }
                            // A certificate with neither attribute ends the submit immediately
                            // with the document mismatch message.
                            if (docFound == null || docFound.isEmpty()) {
                                selected = false;
                                logger.error("DOCUMENT not found on certificate {}", certificate.getSerialNumber());

                                //ERRORE (tripletta diversa)
                                docSerialInput.addClass("cg-textInput-Error");
                                docSerialError.setInnerHTML(messages.get("enroll__cert_activation_code__document_code_error__different"));
                                docSerialError.removeClass("enroll_hidden");

                                return;
                            }
                            if (fromSerialNumber) {
                                //validità della tripletta
                                String type = docFound.substring(0, 3);
                                String nation = docFound.substring(3, 5);
                                String number = docFound.substring(6);

                                //confronto se la tripletta è uguale a quella che ha inserito l'utente
                                if (!docType.equalsIgnoreCase(type)
                                        || !docNation.equalsIgnoreCase(nation)
                                        || !docSerial.equalsIgnoreCase(number)) {

                                    selected = false;
                                    logger.error("DOCUMENT mismatch on certificate {}", certificate.getSerialNumber());
                                    logger.error("DOCUMENT found: {}", docFound);

                                    //ERRORE (tripletta diversa)
                                    docSerialInput.addClass("cg-textInput-Error");
                                    docSerialError.setInnerHTML(messages.get("enroll__cert_activation_code__document_code_error__different"));
                                    docSerialError.removeClass("enroll_hidden");

                                    break;
                                }
                            } else {

                                // For a commonName only the number is checked, with a
                                // case-sensitive substring test.
                                if (!docFound.contains(docSerial)) {
                                    selected = false;
                                    logger.error("DOCUMENT mismatch on certificate {}", certificate.getSerialNumber());
                                    logger.error("DOCUMENT found: {}", docFound);

                                    //ERRORE (tripletta diversa)
                                    docSerialInput.addClass("cg-textInput-Error");
                                    docSerialError.setInnerHTML(messages.get("enroll__cert_activation_code__document_code_error__different"));
                                    docSerialError.removeClass("enroll_hidden");

                                    break;
                                }
                            }
                        }

                        // All three parts are stored uppercased only when every certificate
                        // passed.
                        if (selected) {
                            activationData.setDocumentType(docType.toUpperCase());
                            activationData.setDocumentNation(docNation.toUpperCase());
                            activationData.setDocumentNumber(docSerial.toUpperCase());
                            logger.debug("selezionata tripletta documento");
                        }
                    }
                }
            }

            if (!selected) {
                return;
            }

            // The OTP request must succeed before the provisioning data is fetched.
            try {
                SelfProvisioning.getOTP(activationData);

            } catch (CMSException ex) {
                logger.error(ex.getMessage(), ex);

                // Known server error codes are shown on the field they concern and leave the user
                // on this panel to correct it; any other code, or an exception without an error
                // object, leads to the failure panel.
                if (ex.getError() != null && ex.getError().getCode().equals(CMSErrorCode.NO_DOSSIER_FOUND.getCode())) {
                    //Errore (progressivo non valido)
                    activationCodeInput.addClass("cg-textInput-Error");
                    activationCodeError.setInnerHTML(activationData.getCustomMessage(CMSCustomMessage.ERR_GET_OTP_01));
                    activationCodeError.removeClass("enroll_hidden");
                    return;
                } else if (ex.getError() != null && (ex.getError().getCode().equals(CMSErrorCode.INVALID_CF_TRIPLE.getCode())
                        || ex.getError().getCode().equals(CMSErrorCode.TRIPLE_NOT_MATCH.getCode()))) {
                    // A rejected CF or triple goes to the fiscal code label or the document label,
                    // depending on which mode was used for the submit.
                    if (fiscalCodeMode) {
                        //Errore (CF non trovato nell'anagrafica). Visualizzare messaggio in fiscalCodeError
                        fiscalCodeInput.addClass("cg-textInput-Error");
                        fiscalCodeError.setInnerHTML(activationData.getCustomMessage(CMSCustomMessage.ERR_GET_OTP_04));
                        fiscalCodeError.removeClass("enroll_hidden");
                    } else {
                        docSerialInput.addClass("cg-textInput-Error");
                        docSerialError.setInnerHTML(activationData.getCustomMessage(CMSCustomMessage.ERR_GET_OTP_04));
                        docSerialError.removeClass("enroll_hidden");
                    }
                    return;
                } else if (ex.getError() != null && ex.getError().getCode().equals(CMSErrorCode.WRONG_CARD_SERIAL.getCode())) {
                    //Errore (tessera non assegnata o contromarchio non valido)
                    activationCodeInput.addClass("cg-textInput-Error");
                    activationCodeError.setInnerHTML(activationData.getCustomMessage(CMSCustomMessage.ERR_GET_OTP_03));
                    activationCodeError.removeClass("enroll_hidden");
                    return;
                } else if (ex.getError() != null && ex.getError().getCode().equals(CMSErrorCode.ATR_BLACKLIST.getCode())) {
                    // The blacklist error leaves this step: the panel is removed and the
                    // predecessor is sent a message with the card serial, or null when no card is
                    // set, before it is shown.
                    mainContainer.remove();
                    predecessor.sendMessage(new EnrollMessage(EnrollMessageType.atrBlacklist, activationData.getCard() != null ? activationData.getCard().getSerial() : null));
                    predecessor.show();
                    return;
                } else if (ex.getError() != null && ex.getError().getCode().equals(CMSErrorCode.ACTIVATION_CODE_ALREADY_USED.getCode())) {
                    activationCodeInput.addClass("cg-textInput-Error");
                    activationCodeError.setInnerHTML(activationData.getCustomMessage(CMSCustomMessage.ERR_GET_OTP_03));
                    activationCodeError.removeClass("enroll_hidden");
                    return;
                } else if (ex.getError() != null && ex.getError().getCode().equals(CMSErrorCode.CF_ALREADY_ASSIGNED.getCode())) {
                    activationCodeInput.addClass("cg-textInput-Error");
                    activationCodeError.setInnerHTML(activationData.getCustomMessage(CMSCustomMessage.ERR_GET_OTP_05));
                    activationCodeError.removeClass("enroll_hidden");
                    return;
                } else {
                    // errore imprevisto e atipico
                    activationData.setFailureState(SelfProvisioningFailureState.UNHANDLED);
                    showActivationFailure();
                    return;
                }
            }
            try {

                // Any server error at this stage leads straight to the failure panel, without a
                // field message.
                SelfProvisioning.getSelfProvisioningData(activationData);
            } catch (CMSException ex) {
                logger.error(ex.getMessage(), ex);

                activationData.setFailureState(SelfProvisioningFailureState.UNHANDLED);
                showActivationFailure();

                return;
            }
            // In the PC state the user stays here and sees a message on the activation code field,
            // instead of going on to OTP entry.
            if (SelfProvisioningState.PC.equals(activationData.getSelfProvisioningState())) {
                // Scalare a process code
                activationCodeInput.addClass("cg-textInput-Error");
                activationCodeError.setInnerHTML(activationData.getCustomMessage(CMSCustomMessage.MSG_SET_PC_01));
                activationCodeError.removeClass("enroll_hidden");
                return;
            }

            // On success this panel is hidden, not removed, so the OTP panel can come back to it
            // as its predecessor.
            hide();
            OTPCodeEntryPanel otpPanel = new OTPCodeEntryPanel(this, activationData, controller);
            otpPanel.draw(drawId, view);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            activationData.setFailureState(SelfProvisioningFailureState.UNHANDLED);
            showActivationFailure();
            return;
        } finally {
            submitting = false;
        }
    }

    /**
     * Returns the certificates that could be read. A failure on one alias skips only that alias,
     * while a failure while opening or listing returns what was collected so far, which may be an
     * empty list. Errors are logged and never thrown to the caller.
     */
    private static List<Certificate> loadCertificates(Card card) {
        List<Certificate> certificates = new ArrayList<>();
        TokenSpi token = null;
        try {
            logger.info("Inizializzazione Token PKCS11");
            token = card.getToken();
            logger.info("Token Inizializzato");

            TokenHelper.openPublicSession(token);
            // The object class argument 18 is passed as it stands; each returned alias is then
            // fetched as an encoded certificate.
            String[] certsAliases = TokenHelper.listObjects(token, null, (byte) 18);

            for (String certAlias : certsAliases) {
                try {
                    // The encoded string's bytes are parsed into a Certificate.
                    String encoded = TokenHelper.getCertificate(token, certAlias);
                    Certificate certificate = new Certificate(encoded.getBytes());
                    certificates.add(certificate);
                } catch (CapiException ex) {
                    logger.info(ex.getMessage());
                }
            }
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        } finally {
            // The session is closed on every exit, also when listing or reading fails.
            if (token != null) {
                try {
                    TokenHelper.logout(token);
                    TokenHelper.destroy(token);
                } catch (CapiException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        return certificates;
    }

    @Override
    public void show() {

        ((CGTraversablePanelController) controller).setContent(this);
        view.setWindowDimension(790, 600);
        view.centerOnScreen();

        // If the user asked to go back to the start, this panel stays hidden and show is forwarded
        // to the predecessor.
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

        if (EnrollMessageType.showSettings.equals(message.getType())) {
            hide();

            // nuovo pannello
            SettingsPanel panel = new SettingsPanel(this, controller);
            panel.draw(drawId, view);
        }
    }

    /**
     * The failure panel gets no predecessor, and it reads the failure state from activationData,
     * which callers set before this call.
     */
    private void showActivationFailure() {

        hide();

        final ActivationFailOutcomePanel failPanel = new ActivationFailOutcomePanel(null, activationData, controller);
        failPanel.draw(drawId, view);
    }

    /**
     * Inner class, so it can reach the enclosing panel's submitting flag and the shared lock.
     */
    public class CertificateActivationCodeController extends InternalController {

        private CertificateActivationCodePanel outerPanel;

        public CertificateActivationCodeController(BaseController outerController, View view) {
            super(outerController, view);
            // Stores the enclosing panel so the worker thread started by activateJS calls its
            // submit.
            outerPanel = CertificateActivationCodePanel.this;
        }

        @JSFunction
        public void activateJS() {
            // This starts the same submit() as the next button, on a daemon thread, so it will not
            // keep the JVM alive on exit. Like the next button it sets the submitting flag first and
            // returns while a submit runs; submit() clears the flag when it finishes.
            synchronized (lock) {
                if (submitting) {
                    return;
                }
                submitting = true;
            }
            Thread submitter = new Thread(() -> {
                outerPanel.submit();
            });
            submitter.setDaemon(true);
            submitter.start();
        }
    }
}
