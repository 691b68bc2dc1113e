/*
 * Shows the certificate holder's identity and residence data during a renewal, and lets the user
 * edit the CAP, address, contacts and residence province and municipality before moving on. The
 * constructor seeds an UpdateTitolareRequest from the verify-token response. draw builds the DOM,
 * fills the location combos through buildLocationFields and wires the two navigation buttons. The
 * next button validates the inputs into that same request and compares it with the token data,
 * then calls either submitUpdate (which calls Renew.updateTitolare) or goes straight to
 * proceedAfterUpdate, which picks the following panel; failures lead to showRenewFailure. The
 * combo listeners keep the request's province and Belfiore codes in step with the selection, and a
 * submitting flag checked under submitLock makes clicks return early while it is set.
 */
package zalmeno.crypto.gui.enroll.renew.panels;

import zalmeno.aruba.cms.client.CMSError;
import zalmeno.aruba.cms.client.CMSErrorCode;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.renew.UpdateTitolareRequest;
import zalmeno.crypto.gui.enroll.CGTraversablePanelController;
import zalmeno.crypto.gui.enroll.data.CMSCustomMessage;
import zalmeno.crypto.gui.enroll.data.Comune;
import zalmeno.crypto.gui.enroll.data.DatiProvince;
import zalmeno.crypto.gui.enroll.data.ProvinceDataLoader;
import zalmeno.crypto.gui.enroll.data.Provincia;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.functionality.Renew;
import zalmeno.crypto.gui.enroll.settings.SettingsPanel;
import zalmeno.crypto.gui.enroll.utils.EnrollMessageType;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.Message;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGTraversablePanel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * A traversable wizard panel: the predecessor given to the constructor is shown again by the
 * previous button, and each panel created from here receives this instance as its predecessor.
 */
public class HolderDataModificationPanel extends CGTraversablePanel {
	private final static EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

	private DivContainer mainContainer;
	private Button previousButton;
	private Button nextButton;
	private TextInput capInput;
	private TextInput addressInput;
	private TextInput emailInput;
	private TextInput phoneInput;
	private TextInput mobilePhoneInput;
	/**
	 * Id of the DOM element the panel was drawn into; the settings, billing, conditions and
	 * failure panels are drawn into the same element.
	 */
	private String parentElementId;
	/**
	 * Shared error area: every validation or CMS error writes into errorLabel, so when several
	 * checks fail in one click the last message written is the one left visible.
	 */
	private DivContainer errorContainer;
	private Paragraph errorLabel;
	/**
	 * Built by buildLocationFields; its selected Provincia supplies the municipality list and the
	 * province code passed by submitUpdate.
	 */
	private CGComboBox<Provincia> provinceCombo;
	/**
	 * Holds the Comune entries of the selected province, or a single disabled placeholder entry
	 * when the residence province or municipality cannot be matched.
	 */
	private CGComboBox<Comune> municipalityCombo;
	private View view;
	/**
	 * Window height used when the third-party details are expanded; set during draw from how many
	 * detail entries are shown, and static, so it is shared by all instances.
	 */
	private static int detailsWindowHeight = 0;
	private final RenewData renewData;
	/**
	 * Built once per panel and edited in place: the constructor seeds it, the combo listeners and
	 * the next button overwrite its fields, and submitUpdate stores it in renewData.
	 */
	private final UpdateTitolareRequest updateRequest;
	/**
	 * Set by loadProvinces when the residence province code matches no loaded province;
	 * loadMunicipalities then keeps the placeholder municipality instead of filling the list.
	 */
	private boolean residenceProvinceNotFound = false;
	/**
	 * True while a button handler is running; a click that finds it set returns without doing
	 * anything. Reset in each handler's finally block.
	 */
	private boolean submitting = false;

	/**
	 * Lock for the check-and-set of submitting in both button handlers.
	 */
	private static final Object submitLock = new Object();

	/**
	 * Needs renewData with a non-null verify-token response, since every seeded field of the
	 * request is read from it here.
	 */
	public HolderDataModificationPanel(final CGTraversablePanel predecessor, final RenewData renewData,
			final BaseController controller) {
		super(predecessor, controller);
		this.renewData = renewData;

		// fill update object using the verifyToken data
		updateRequest = new UpdateTitolareRequest();
		// Seeding with the current values means fields the user does not touch are resent
		// unchanged, and lets the next button detect changes by comparing against the same
		// response.
		updateRequest.setCapResidenza(renewData.getVerifyTokenResponse().getCapResidenza());
		updateRequest.setCellulare(renewData.getVerifyTokenResponse().getCellulare());
		updateRequest.setCivicoResidenza(renewData.getVerifyTokenResponse().getCivicoResidenza());
		updateRequest
				.setCodiceBelfioreComuneResidenza(renewData.getVerifyTokenResponse().getCodiceBelfioreComuneResidenza());
		updateRequest.setCodiceProvinciaResidenza(renewData.getVerifyTokenResponse().getCodiceProvinciaResidenza());
		updateRequest.setEmail(renewData.getVerifyTokenResponse().getEmail());
		updateRequest.setSerialeCarta(renewData.getVerifyTokenResponse().getSerialeCarta());
		updateRequest.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
		updateRequest.setTelefono(renewData.getVerifyTokenResponse().getTelefono());
		updateRequest.setViaResidenza(renewData.getVerifyTokenResponse().getViaResidenza());
		// forzaRecapiti comes from renewData itself, not from the token response.
		updateRequest.setForzaRecapiti(renewData.isForzaRecapiti());

		// Billing data counts as present only for a current renewal on the SPA channel
		// (getCanaleDiVendita) whose DatiFatturazione has at least one of the seven listed fields
		// non-null; the check compares with null only, so an empty string still counts.
		if (this.renewData.getCurrentRenew() != null && this.renewData.getCurrentRenew().getDatiFatturazione() != null
				&& "SPA".equalsIgnoreCase(this.renewData.getCurrentRenew().getCanaleDiVendita()) && (this.renewData
						.getCurrentRenew().getDatiFatturazione().getRagioneSociale() != null
						|| this.renewData.getCurrentRenew().getDatiFatturazione().getCodiceFiscale() != null
						|| this.renewData.getCurrentRenew().getDatiFatturazione().getPartitaIva() != null
						|| this.renewData.getCurrentRenew().getDatiFatturazione().getIndirizzo() != null
						|| this.renewData.getCurrentRenew().getDatiFatturazione().getCap() != null
						|| this.renewData.getCurrentRenew().getDatiFatturazione().getComune() != null
						|| this.renewData.getCurrentRenew().getDatiFatturazione().getProvincia() != null)) {
			// The flag is only ever set to true here, never cleared; it picks the title text in
			// draw and the next panel in proceedAfterUpdate.
			this.renewData.setBillingInformationPresence(true);
		}
	}

	/**
	 * Delegates to the id-based overload, so both entry points build the same panel.
	 */
	@Override
	public void draw(final DOMElement domElement, final View view) {
		draw(domElement.getId(), view);
	}

	/**
	 * Builds the whole panel inside view buffering: read-only identity data, the editable
	 * residence and contact inputs, the error area, birth data, an optional third-party section
	 * and the navigation buttons. Registering with the controller first makes this panel the
	 * current content.
	 */
	@Override
	public void draw(final String domElementId, final View view) {
		parentElementId = domElementId;
		this.view = view;
		((CGTraversablePanelController) controller).setContent(this);
		// set window dimension
		view.setWindowDimension(690, 666);
		// The base size 690x666 is also restored by show and by collapsing the third-party
		// details.
		view.centerOnScreen();

		// start buffering
		view.startBuffering();

		// Main container
		mainContainer = new DivContainer("holderDataModificationPanel_mainContainer", domElementId, view);
		mainContainer.addClass("enrollContentContainer");

		// info container
		final DivContainer infoContainer = new DivContainer("holderDataModificationPanel_infoContainer", mainContainer,
				view);
		infoContainer.addClass("enroll_infoContainer");
		infoContainer.addClass("holderDataModificationPanel_infoContainer");

		// title container
		final Paragraph titleParagraph = new Paragraph("holderDataModificationPanel_title", infoContainer, view, () -> {
			// The title reflects renewData's billing flag as set by the constructor.
			if (renewData.isBillingInformationPresence()) {
				return i18n.get("enroll__holder_data__title__label");
			} else {
				return i18n.get("enroll__holder_data_no_billing_information__title__label");
			}
		});
		titleParagraph.addClass("enroll_title");

		// title separator
		final DivContainer titleSeparator = new DivContainer("holderDataModificationPanel_titleSeparator", infoContainer,
				view);
		titleSeparator.addClass("enroll_titleSeparator");

		// data container
		final DivContainer dataContainer = new DivContainer("holderDataModificationPanel_dataContainer", infoContainer,
				view);

		// fixed data container
		final DivContainer fixedDataContainer = new DivContainer("holderDataModificationPanel_fixedDataContainer",
				dataContainer, view);

		// ###### TOP DATA CONTAINER ######
		final DivContainer topDataContainer = new DivContainer("holderDataModificationPanel_topDataContainer",
				fixedDataContainer, view);

		// left container
		final DivContainer topLeftDataContainer = new DivContainer(
				"holderDataModificationPanel_topLeftDataContainer", topDataContainer, view);

		// right container
		final DivContainer topRightDataContainer = new DivContainer(
				"holderDataModificationPanel_topRightDataContainer", topDataContainer, view);

		topLeftDataContainer.addClass("holderDataModificationPanel_dataContainer");
		topRightDataContainer.addClass("holderDataModificationPanel_dataContainer");
		topLeftDataContainer.addClass("holderDataModificationPanel_leftDataContainer");
		topRightDataContainer.addClass("holderDataModificationPanel_rightDataContainer");

		// left surname
		// label
		final Paragraph surnameLabel = new Paragraph("holderDataModificationPanel_surnameLabel",
				topLeftDataContainer, view, () -> i18n.get("enroll__holder_data__surname__label"));
		final Paragraph surnameValue = new Paragraph("holderDataModificationPanel_surname", topLeftDataContainer, view,
				() -> renewData.getVerifyTokenResponse().getCognome());

		// right name
		// label
		final Paragraph nameLabel = new Paragraph("holderDataModificationPanel_nameLabel", topRightDataContainer, view,
				() -> i18n.get("enroll__holder_data__name__label"));
		final Paragraph nameValue = new Paragraph("holderDataModificationPanel_name", topRightDataContainer, view,
				() -> renewData.getVerifyTokenResponse().getNome());

		// Bottom container
		final DivContainer bottomDataContainer = new DivContainer("holderDataModificationPanel_bottomDataContainer",
				fixedDataContainer, view);

		// left container
		final DivContainer bottomLeftDataContainer = new DivContainer(
				"holderDataModificationPanel_bottomLeftDataContainer", bottomDataContainer, view);

		// center container
		final DivContainer bottomCenterDataContainer = new DivContainer(
				"holderDataModificationPanel_bottomCenterDataContainer", bottomDataContainer, view);

		// right container
		final DivContainer bottomRightDataContainer = new DivContainer(
				"holderDataModificationPanel_bottomRightDataContainer", bottomDataContainer, view);

		bottomLeftDataContainer.addClass("holderDataModificationPanel_dataContainer");
		bottomLeftDataContainer.addClass("holderDataModificationPanel_leftDataContainer");
		bottomCenterDataContainer.addClass("holderDataModificationPanel_dataContainer");
		bottomCenterDataContainer.addClass("holderDataModificationPanel_centerDataContainer");
		bottomRightDataContainer.addClass("holderDataModificationPanel_dataContainer");

		// The same token value is shown either as a fiscal code or as a document code;
		// isValidFiscalCode picks which label describes it.
		final String fiscalCodeDocumentCode = renewData.getVerifyTokenResponse().getCodiceFiscale();
		// Computed once per draw, outside the label supplier that reads it.
		final boolean fiscalCode = EnrollUtils.isValidFiscalCode(fiscalCodeDocumentCode);

		// left fiscal code
		// label
		final Paragraph fiscalCodeLabel = new Paragraph("holderDataModificationPanel_fiscalCodeLabel",
				bottomLeftDataContainer, view, () -> {
					if (fiscalCode) {
						return i18n.get("enroll__holder_data__fiscal_code__label");
					}
					return i18n.get("enroll__holder_data__document_code__label");
				});
		final Paragraph fiscalCodeValue = new Paragraph("holderDataModificationPanel_fiscalCode",
				bottomLeftDataContainer, view, () -> renewData.getVerifyTokenResponse().getCodiceFiscale());

		// center sex
		// label
		final Paragraph sexLabel = new Paragraph("holderDataModificationPanel_sexLabel", bottomCenterDataContainer, view,
				() -> i18n.get("enroll__holder_data__sex__label"));
		final Paragraph sexValue = new Paragraph("holderDataModificationPanel_sex", bottomCenterDataContainer, view,
				() -> renewData.getVerifyTokenResponse().getSesso());

		// right country
		// label
		final Paragraph countryLabel = new Paragraph("holderDataModificationPanel_countryLabel",
				bottomRightDataContainer, view, () -> i18n.get("enroll__holder_data__country__label"));
		final Paragraph countryValue = new Paragraph("holderDataModificationPanel_country", bottomRightDataContainer,
				view, () -> renewData.getVerifyTokenResponse().getNazioneNascita());

		surnameLabel.addClass("holderDataModificationPanel_label");
		fiscalCodeLabel.addClass("holderDataModificationPanel_label");
		nameLabel.addClass("holderDataModificationPanel_label");
		sexLabel.addClass("holderDataModificationPanel_label");
		countryLabel.addClass("holderDataModificationPanel_label");

		surnameValue.addClass("holderDataModificationPanel_value");
		fiscalCodeValue.addClass("holderDataModificationPanel_value");
		nameValue.addClass("holderDataModificationPanel_value");
		sexValue.addClass("holderDataModificationPanel_value");
		countryValue.addClass("holderDataModificationPanel_value");

		// editable data container
		final DivContainer editableDataContainer = new DivContainer(
				"holderDataModificationPanel_editableDataContainer", dataContainer, view);

		// province and municipality combos
		buildLocationFields(editableDataContainer);

		// second editable data container
		final DivContainer secondContainer = new DivContainer("holderDataModificationPanel_secondContainer",
				editableDataContainer, view);

		secondContainer.addClass("holderDataModificationPanel_editableDataContainer");

		// cap container
		final DivContainer capContainer = new DivContainer("holderDataModificationPanel_capContainer", secondContainer,
				view);

		capContainer.addClass("holderDataModificationPanel_editableDataInnerContainer");
		capContainer.addClass("holderDataModificationPanel_marginContainer");

		// cap label
		new Paragraph("holderDataModificationPanel_capLabel", capContainer, view,
				() -> i18n.get("enroll__cap__label"));

		// cap input
		capInput = new TextInput("holderDataModificationPanel_capInput", capContainer, view);

		capInput.addClass("holderDataModificationPanel_capInput");
		capInput.addClass("cg-textInput");
		// Inputs are prefilled from the token response through getTextOrDefault with an empty
		// default.
		capInput.setText(EnrollUtils.getTextOrDefault(renewData.getVerifyTokenResponse().getCapResidenza(), ""));
		// The CAP input gets the initial focus.
		capInput.focus();

		// address container
		final DivContainer addressContainer = new DivContainer("holderDataModificationPanel_addressContainer",
				secondContainer, view);

		addressContainer.addClass("holderDataModificationPanel_editableDataInnerContainer");

		// address label
		new Paragraph("holderDataModificationPanel_addressLabel", addressContainer, view,
				() -> i18n.get("enroll__address__label"));

		// address input
		addressInput = new TextInput("holderDataModificationPanel_addressInput", addressContainer, view);

		addressInput.addClass("holderDataModificationPanel_addressInput");
		addressInput.addClass("cg-textInput");
		final String address = renewData.getVerifyTokenResponse().getViaResidenza();
		final String civicNumber = renewData.getVerifyTokenResponse().getCivicoResidenza();

		// On the SPA channel the address field holds only the street; on other channels street and
		// civic number are joined as "street, number", the form the next button splits back on the
		// last comma. Street "Via Roma" with number "10" gives "Via Roma, 10".
		if ("SPA".equalsIgnoreCase(renewData.getCurrentRenew().getCanaleDiVendita())) {
			addressInput.setText(EnrollUtils.getTextOrDefault(address, ""));
		} else {
			addressInput.setText(
					EnrollUtils.getTextOrDefault(address, "") + ", " + EnrollUtils.getTextOrDefault(civicNumber, ""));
		}

		// third editable data container
		final DivContainer thirdContainer = new DivContainer("holderDataModificationPanel_thirdContainer",
				editableDataContainer, view);

		thirdContainer.addClass("holderDataModificationPanel_editableDataContainer");

		// email container
		final DivContainer emailContainer = new DivContainer("holderDataModificationPanel_emailContainer",
				thirdContainer, view);

		emailContainer.addClass("holderDataModificationPanel_editableDataInnerContainer");
		emailContainer.addClass("holderDataModificationPanel_marginContainer");

		// email label
		new Paragraph("holderDataModificationPanel_emailLabel", emailContainer, view,
				() -> i18n.get("enroll__holder_data__ordinary_mail__label"));

		// email input
		emailInput = new TextInput("holderDataModificationPanel_emailInput", emailContainer, view);

		emailInput.addClass("holderDataModificationPanel_emailInput");
		emailInput.addClass("cg-textInput");
		emailInput.setText(EnrollUtils.getTextOrDefault(renewData.getVerifyTokenResponse().getEmail(), ""));

		// phone container
		final DivContainer phoneContainer = new DivContainer("holderDataModificationPanel_phoneContainer",
				thirdContainer, view);

		phoneContainer.addClass("holderDataModificationPanel_editableDataInnerContainer");

		// phone label
		new Paragraph("holderDataModificationPanel_phoneLabel", phoneContainer, view,
				() -> i18n.get("enroll__holder_data__phone__label"));

		// phone input
		phoneInput = new TextInput("holderDataModificationPanel_phoneInput", phoneContainer, view);

		phoneInput.addClass("holderDataModificationPanel_phoneInput");
		phoneInput.addClass("cg-textInput");
		phoneInput.setText(EnrollUtils.getTextOrDefault(renewData.getVerifyTokenResponse().getTelefono(), ""));

		// fourth editable data container
		final DivContainer fourthContainer = new DivContainer("holderDataModificationPanel_fourthContainer",
				editableDataContainer, view);

		fourthContainer.addClass("holderDataModificationPanel_editableDataContainer");

		// mobile phone label
		new Paragraph("holderDataModificationPanel_mobilePhoneLabel", fourthContainer, view,
				() -> i18n.get("enroll__holder_data__mobile_phone__label"));

		// mobile phone input
		mobilePhoneInput = new TextInput("holderDataModificationPanel_mobilePhoneInput", fourthContainer, view);

		mobilePhoneInput.addClass("holderDataModificationPanel_mobilePhoneInput");
		mobilePhoneInput.addClass("cg-textInput");
		mobilePhoneInput
				.setText(EnrollUtils.getTextOrDefault(renewData.getVerifyTokenResponse().getCellulare(), ""));

		// error container
		errorContainer = new DivContainer("holderDataModificationPanel_errorContainer", editableDataContainer, view);
		errorContainer.addClass("holderDataModificationPanel_errorContainer");

		// error label
		errorLabel = new Paragraph("holderDataModificationPanel_errorLabel", errorContainer, view);
		errorLabel.addClass("cg-label-error");
		// Hidden until a validation or CMS error writes into errorLabel.
		errorContainer.setVisible(false);

		// reset errors
		emailInput.removeClass("cg-textInput-Error");
		// Clears error styling on the contact inputs so the panel opens without highlighted
		// fields.
		mobilePhoneInput.removeClass("cg-textInput-Error");

		// footer border container
		final DivContainer footerContainer = new DivContainer("holderDataModificationPanel_footerDataContainer",
				dataContainer, view);
		footerContainer.addClass("holderDataModificationPanel_footerDataContainer");

		// footer left container
		final DivContainer footerLeftContainer = new DivContainer(
				"holderDataModificationPanel_footerDataContainer_leftContainer", footerContainer, view);
		footerLeftContainer.addClass("holderDataModificationPanel_footerDataContainer_left_rightContainer");

		// top container
		final DivContainer footerLeftTopContainer = new DivContainer(
				"holderDataModificationPanel_footerDataContainer_leftTopContainer", footerLeftContainer, view);

		footerLeftTopContainer.addClass("holderDataModificationPanel_footerDataContainer_topContainer");

		// birth place
		// label
		final Paragraph birthPlaceValue = new Paragraph("holderDataModificationPanel_birthPlaceLabel",
				footerLeftTopContainer, view, () -> i18n.get("enroll__holder_data__birth_country__label",
						EnrollUtils.getTextOrDefault(renewData.getVerifyTokenResponse().getNazioneNascita(), "")));

		// bottom container
		if ((renewData.getVerifyTokenResponse().getLuogoNascitaEstero() == null
				|| renewData.getVerifyTokenResponse().getLuogoNascitaEstero().isEmpty())) {
			// Birth province and municipality rows are built only when the token has no foreign
			// birth place, that is when LuogoNascitaEstero is null or empty.
			final DivContainer footerLeftBottomContainer = new DivContainer(
					"holderDataModificationPanel_footerDataContainer_leftBottomContainer", footerLeftContainer, view);

			// birth province
			// label
			final Paragraph birthProvinceLabel = new Paragraph("holderDataModificationPanel_birthProvinceLabel",
					footerLeftBottomContainer, view, () -> i18n.get("enroll__holder_data__birth_province__label"));
			// value
			final Paragraph birthProvinceValue = new Paragraph("holderDataModificationPanel_birthProvince",
					footerLeftBottomContainer, view, () -> {
						// Resolves the birth province name by matching the token's province code
						// against the loaded province data, ignoring case; an unknown code shows
						// an empty string, and so does a failed load, which is logged.
						final String codiceProvinciaNascita = renewData.getVerifyTokenResponse()
								.getCodiceProvinciaNascita();
						try {
							final DatiProvince datiProvince = ProvinceDataLoader.getDatiProvince();
							for (final Provincia s : datiProvince.getProvince()) {
								if (codiceProvinciaNascita.equalsIgnoreCase(s.getCodice())) {
									return s.getNome();
								}
							}
						} catch (ExecutionException | InterruptedException e) {
							logger.error(e.getMessage(), e);
						}
						return "";
					});

			birthProvinceLabel.addClass("holderDataModificationPanel_label");
			birthPlaceValue.addClass("holderDataModificationPanel_value");
			birthProvinceValue.addClass("holderDataModificationPanel_value");
		}

		// footer right container
		final DivContainer footerRightContainer = new DivContainer(
				"holderDataModificationPanel_footerDataContainer_rightContainer", footerContainer, view);

		footerRightContainer.addClass("holderDataModificationPanel_footerDataContainer_left_rightContainer");

		// top container
		final DivContainer footerRightTopContainer = new DivContainer(
				"holderDataModificationPanel_footerDataContainer_rightTopContainer", footerRightContainer, view);

		footerRightTopContainer.addClass("holderDataModificationPanel_footerDataContainer_topContainer");

		// birth date label
		// label
		final Paragraph birthDateLabel = new Paragraph("holderDataModificationPanel_birthDateLabel",
				footerRightTopContainer, view, () -> i18n.get("enroll__holder_data__birth_date__label"));

		// birth date value
		final Paragraph birthDateValue = new Paragraph("holderDataModificationPanel_birthDate",
				footerRightTopContainer, view, () -> {
					// Token birth dates are read as yyyyMMdd and shown as dd/MM/yyyy, so 19800131
					// becomes 31/01/1980; a value that cannot be parsed is logged and shown as
					// received.
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
					SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
					try {
						Date date = sdf1.parse(renewData.getVerifyTokenResponse().getDataNascita());
						return sdf2.format(date);
					} catch (ParseException e) {
						logger.error(e.getMessage(), e);
						return EnrollUtils.getTextOrDefault(renewData.getVerifyTokenResponse().getDataNascita(), "");
					}
				});

		birthDateLabel.addClass("holderDataModificationPanel_label");
		birthDateValue.addClass("holderDataModificationPanel_value");

		// bottom container
		if ((renewData.getVerifyTokenResponse().getLuogoNascitaEstero() == null
				|| renewData.getVerifyTokenResponse().getLuogoNascitaEstero().isEmpty())) {
			// Uses the same foreign-birth condition as the left column, so both birth rows appear
			// or disappear together.
			final DivContainer footerRightBottomContainer = new DivContainer(
					"holderDataModificationPanel_footerDataContainer_rightBottomContainer", footerRightContainer,
					view);

			// birth city
			// label
			final Paragraph birthMunicipalityLabel = new Paragraph("holderDataModificationPanel_birthMunicipalityLabel",
					footerRightBottomContainer, view, () -> i18n.get("enroll__holder_data__birth_municipality__label"));

			// value
			final Paragraph birthMunicipalityValue = new Paragraph("holderDataModificationPanel_birthMunicipality",
					footerRightBottomContainer, view,
					() -> EnrollUtils.getTextOrDefault(renewData.getVerifyTokenResponse().getComuneNascita(), ""));

			birthMunicipalityLabel.addClass("holderDataModificationPanel_label");
			birthMunicipalityValue.addClass("holderDataModificationPanel_value");
		}

		// third party data
		if (("SPA".equalsIgnoreCase(renewData.getCurrentRenew().getCanaleDiVendita()) && ((renewData.getCurrentRenew()
				.getOrganizzazione() != null && !renewData.getCurrentRenew().getOrganizzazione().isEmpty())
				|| (renewData.getCurrentRenew().getCfpiva() != null && !renewData.getCurrentRenew().getCfpiva().isEmpty())
				|| (renewData.getCurrentRenew().getTitolo() != null
						&& !renewData.getCurrentRenew().getTitolo().isEmpty())))) {

			// The third-party section is built only on the SPA channel when at least one of
			// organizzazione, cfpiva or titolo is non-empty; the certificate description is shown
			// inside it but does not by itself make the section appear.
			final DivContainer thirdPartyContainer = new DivContainer(
					"holderDataModificationPanel_thirdPartyContainer", dataContainer, view);
			thirdPartyContainer.addClass("holderDataModificationPanel_thirdParty_closed");

			// header
			final DivContainer thirdPartyTitleContainer = new DivContainer(
					"holderDataModificationPanel_thirdPartyContainer_titleContainer", thirdPartyContainer, view);
			thirdPartyTitleContainer.addClass("holderDataModificationPanel_thirdPartyContainer_titleContainer");

			// label
			new Paragraph("holderDataModificationPanel_thirdPartyDataLabel_label", thirdPartyTitleContainer, view,
					() -> i18n.get("enroll__holder_data__third_party__label"));

			// show details button
			final DivContainer thirdPartyShowDetails = new DivContainer(
					"holderDataModificationPanel_thirdPartyContainer_showDetailsContainer", thirdPartyTitleContainer,
					view);
			thirdPartyShowDetails.addClass("holderDataModificationPanel_thirdPartyContainer_showDetailsContainer");
			// show details label and arrow
			final Paragraph thirdPartyToggleLabel = new Paragraph(
					"holderDataModificationPanel_thirdParty_show_details", thirdPartyShowDetails, view,
					() -> i18n.get("enroll__holder_data__third_party_show_detail__label"));
			thirdPartyToggleLabel.addClass("holderDataModificationPanel_footerDataContainer_left_rightContainer");
			thirdPartyToggleLabel.addClass("hideShowThirdPartyShowHideDetailsLabel");
			final SpanContainer thirdPartyArrow = new SpanContainer("holderDataModificationPanel_thirdParty_arrow",
					thirdPartyShowDetails, view);
			thirdPartyArrow.addClass("holderDataModificationPanel_arrow");
			thirdPartyArrow.addClass("holderDataModificationPanel_arrow_close");
			thirdPartyArrow.addClass("holderDataModificationPanel_footerDataContainer_left_rightContainer");

			// details
			final DivContainer thirdPartyDetails = new DivContainer(
					"holderDataModificationPanel_thirdPartyContainer_detailsContainer", thirdPartyContainer, view);
			// Details start collapsed; the click handler below expands them.
			thirdPartyDetails.setVisible(false);
			// ### FIRST LINE ###
			final DivContainer thirdPartyFirstLine = new DivContainer(
					"holderDataModificationPanel_thirdPartyFirstLineContainer_detailsContainer", thirdPartyDetails,
					view);
			thirdPartyFirstLine.addClass("holderDataModificationPanel_thirdPartyFirstLineContainer_detailsContainer");

			// designation
			int elementCounter = 0;
			// elementCounter counts the detail entries actually added, from 1 to 4 given the
			// section's condition, and decides the expanded window height.
			if (renewData.getCurrentRenew().getOrganizzazione() != null
					&& !renewData.getCurrentRenew().getOrganizzazione().isEmpty()) {
				// designation label
				final DivContainer designationLabelContainer = new DivContainer(
						"holderDataModificationPanel_thirdPartyDesignationLabelContainer_detailsContainer",
						thirdPartyFirstLine, view);
				designationLabelContainer.addClass(
						"holderDataModificationPanel_thirdPartyDesignationFiscalCodeContainer_detailsContainer");
				final Paragraph designationLabel = new Paragraph(
						"holderDataModificationPanel_thirdParty_designationLabel", designationLabelContainer, view,
						() -> i18n.get("enroll__holder_data__third_party_designation__label"));
				designationLabel.addClass("holderDataModificationPanel_thirdParty_label");

				// designation value
				final Paragraph designationValue = new Paragraph("holderDataModificationPanel_thirdParty_designation",
						designationLabelContainer, view,
						() -> renewData.getCurrentRenew().getOrganizzazione());
				designationValue.addClass("holderDataModificationPanel_value");
				elementCounter++;
			}
			// fiscal code/piva
			if (renewData.getCurrentRenew().getCfpiva() != null
					&& !renewData.getCurrentRenew().getCfpiva().isEmpty()) {
				// fiscal code label
				final DivContainer fiscalCodePivaLabelContainer = new DivContainer(
						"holderDataModificationPanel_thirdPartyFiscalCodePivaLabelContainer_detailsContainer",
						thirdPartyFirstLine, view);
				fiscalCodePivaLabelContainer.addClass(
						"holderDataModificationPanel_thirdPartyDesignationFiscalCodeContainer_detailsContainer");
				final Paragraph fiscalCodePivaLabel = new Paragraph(
						"holderDataModificationPanel_thirdParty_fiscalCodePivaLabel", fiscalCodePivaLabelContainer,
						view, () -> i18n.get("enroll__holder_data__hide_fiscal_code_piva__label"));
				fiscalCodePivaLabel.addClass("holderDataModificationPanel_thirdParty_label");

				// fiscal code value
				final Paragraph fiscalCodePivaValue = new Paragraph(
						"holderDataModificationPanel_thirdParty_fiscalCodePiva", fiscalCodePivaLabelContainer, view,
						() -> EnrollUtils.getTextOrDefault(renewData.getCurrentRenew().getCfpiva(), ""));
				fiscalCodePivaValue.addClass("holderDataModificationPanel_value");
				elementCounter++;
			}
			// title
			if (renewData.getCurrentRenew().getTitolo() != null
					&& !renewData.getCurrentRenew().getTitolo().isEmpty()) {
				// title label
				final DivContainer titleLabelContainer = new DivContainer(
						"holderDataModificationPanel_thirdPartyTitleLabelContainer_detailsContainer",
						thirdPartyFirstLine, view);
				titleLabelContainer
						.addClass("holderDataModificationPanel_thirdPartyTitleLabelContainer_detailsContainer");
				final Paragraph titleLabel = new Paragraph("holderDataModificationPanel_thirdParty_titleLabel",
						titleLabelContainer, view, () -> i18n.get("enroll__holder_data__third_party_title__label"));
				titleLabel.addClass("holderDataModificationPanel_thirdParty_label");

				// title value
				final Paragraph titleValue = new Paragraph("holderDataModificationPanel_thirdParty_title",
						titleLabelContainer, view, () -> renewData.getCurrentRenew().getTitolo());
				titleValue.addClass("holderDataModificationPanel_value");
				elementCounter++;
			}

			// certificate description
			if ((renewData.getCurrentRenew().getCertificate_description() != null
					&& !renewData.getCurrentRenew().getCertificate_description().isEmpty())) {
				final DivContainer certDescriptionLabelContainer = new DivContainer(
						"holderDataModificationPanel_thirdPartyCertDescriptionLabelContainer_detailsContainer",
						thirdPartyFirstLine, view);
				certDescriptionLabelContainer
						.addClass("holderDataModificationPanel_thirdPartyTitleLabelContainer_detailsContainer");

				// certificate description label
				final Paragraph certificateDescrLabel = new Paragraph(
						"holderDataModificationPanel_thirdParty_cert_descriptionLabel", certDescriptionLabelContainer,
						view, () -> i18n.get("enroll__holder_data__third_party_cert_description__label"));
				certificateDescrLabel.addClass("holderDataModificationPanel_thirdParty_label");

				// certificate description value
				final Paragraph certificateDescrValue = new Paragraph(
						"holderDataModificationPanel_thirdParty_cert_description", certDescriptionLabelContainer,
						view, () -> renewData.getCurrentRenew().getCertificate_description());
				certificateDescrValue.addClass("holderDataModificationPanel_value");
				certificateDescrValue.addClass(
						"holderDataModificationPanel_thirdPartyTitleLabelContainer_CertDescription_detailsContainer");
				elementCounter++;
			}

			// More than two entries need the taller window: organizzazione, cfpiva and titolo give
			// 3 and a height of 729, while titolo alone gives 1 and 697.
			if (elementCounter > 2) {
				detailsWindowHeight = 729;
			} else {
				detailsWindowHeight = 697;
			}

			// Toggles the details: collapsing restores 690x666 and the show label, expanding uses
			// detailsWindowHeight and the hide label, and the arrow classes are swapped to match.
			thirdPartyShowDetails.onClick(e -> {
				if (thirdPartyDetails.isDisplayed()) {
					thirdPartyToggleLabel
							.setInnerHTML(
									i18n.get("enroll__holder_data__third_party_show_detail__label"));
					thirdPartyArrow.removeClass("holderDataModificationPanel_arrow_open");
					thirdPartyArrow.addClass("holderDataModificationPanel_arrow_close");
					view.setWindowDimension(690, 666);
					thirdPartyDetails.setVisible(false);
				} else {
					thirdPartyToggleLabel
							.setInnerHTML(
									i18n.get("enroll__holder_data__third_party_hide_detail__label"));
					thirdPartyArrow.removeClass("holderDataModificationPanel_arrow_close");
					thirdPartyArrow.addClass("holderDataModificationPanel_arrow_open");
					view.setWindowDimension(690, detailsWindowHeight);
					thirdPartyDetails.setVisible(true);
				}
			});
		}

		// previous button
		previousButton = new Button("holderDataModificationPanel_previous_button", mainContainer, view,
				() -> i18n.get("enroll__previous__button"));

		previousButton.addClass("cg-button-secondary");
		previousButton.addClass("panel_navigation_button");
		previousButton.addClass("previous_button");

		// previous button on click
		previousButton.onClick(e -> {
			// submitting is tested before and after taking submitLock; a click that finds it set
			// returns without acting.
			if (!submitting) {
				synchronized (submitLock) {
					if (!submitting) {
						try {
							submitting = true;
							// remove combos
							provinceCombo.remove();
							// The combos are removed before mainContainer, so going back discards
							// both the combos and this panel's DOM; the predecessor is then shown
							// through its show method.
							municipalityCombo.remove();

							// remove current panel
							mainContainer.remove();

							// show predecessor
							if (predecessor != null) {
								// With no predecessor the panel is removed and nothing is shown in
								// its place.
								predecessor.show();
							}
						} finally {
							// Cleared in finally so an exception while removing elements does not
							// leave the flag set and both buttons ignoring clicks.
							submitting = false;
						}
					}
				}
			}
		});

		// next button
		nextButton = new Button("holderDataModificationPanel_next_button", mainContainer, view,
				() -> i18n.get("enroll__next__button"));

		nextButton.addClass("cg-button");
		nextButton.addClass("panel_navigation_button");
		nextButton.addClass("next_button");

		// next button on click
		nextButton.onClick(e -> {
			if (!submitting) {
				synchronized (submitLock) {
					if (!submitting) {
						try {
							submitting = true;
							// check fields
							boolean dataValid = true;
							// dataValid turns false for mandatory-field and address-format errors;
							// CAP and email format problems are only recorded here, and their
							// messages appear later and only when no such error was found.
							boolean emailInvalidFormat = false;
							boolean capInvalidFound = false;
							// Any Throwable from validation, comparison or submitUpdate is logged,
							// the panel is hidden and the renewal failure panel is drawn in its
							// place.
							try {
								// process
								// cap
								final String capText = capInput.getText();
								// An empty CAP is a mandatory error; the request keeps its earlier
								// value unless the input passes both checks.
								if (capText == null || capText.isEmpty()) {
									capInput.addClass("cg-textInput-Error");
									dataValid = false;
									errorContainer.setVisible(true);
									errorLabel
											.setInnerHTML(i18n
													.get("enroll__holder_data__mandatory"));
								} else if (capText.length() >= 6
										|| Pattern.matches("[a-zA-Z]+", capInput.getText())) {
									// A CAP of six or more characters or made only of letters is
									// flagged: "123456" and "abc" are flagged, "20121" is
									// accepted, and mixed text such as "12a" also passes this
									// test.
									capInvalidFound = true;
								} else {
									capInput.removeClass("cg-textInput-Error");
									// Only an accepted CAP reaches the request, stored as typed.
									updateRequest.setCapResidenza(capInput.getText());
								}

								// address
								final String addressText = addressInput.getText();

								// An empty address is a mandatory error whatever the channel.
								if (addressText == null || addressText.isEmpty()) {
									addressInput.addClass("cg-textInput-Error");
									dataValid = false;
									errorContainer.setVisible(true);
									errorLabel
											.setInnerHTML(i18n
													.get("enroll__holder_data__mandatory"));
								} else if ("SPA".equalsIgnoreCase(renewData.getCurrentRenew().getCanaleDiVendita())) {
									// On the SPA channel the whole text is the street, and the
									// civic number in the request is left as seeded.
									updateRequest.setViaResidenza(addressText);
									addressInput.removeClass("cg-textInput-Error");
								} else {
									// Other channels need "street, number": with more than one
									// comma-separated part, the text before the last comma becomes
									// the street and the last part the number, both trimmed. "Via
									// Roma, 10" gives "Via Roma" and "10"; "Via A, 3, int 2" gives
									// "Via A, 3" and "int 2".
									final String[] addressComponents = addressText.split(",");
									if (addressComponents.length > 1) {
										final String viaResidenza = addressText
												.substring(0, addressText.lastIndexOf(","))
												.trim();
										updateRequest.setViaResidenza(viaResidenza);
										updateRequest
												.setCivicoResidenza(
														addressComponents[addressComponents.length - 1].trim());
										addressInput.removeClass("cg-textInput-Error");
									} else {
										// No comma, or only a trailing one, is a format error:
										// split drops trailing empty strings, so "Via Roma,"
										// yields a single part.
										addressInput.addClass("cg-textInput-Error");
										dataValid = false;
										errorContainer.setVisible(true);
										errorLabel
												.setInnerHTML(i18n
														.get("enroll__holder_data__address_wrong_format"));
									}
								}

								// email
								final String emailText = emailInput.getText();
								// An email needs an @ that is neither the first nor the last
								// character: "a@b" passes, while "@b", "a@" and "ab" fail. A
								// non-empty bad value only sets emailInvalidFormat, while null or
								// empty is a mandatory error.
								if (emailText == null || emailText.indexOf("@") <= 0
										|| emailText.indexOf("@") >= (emailText.length() - 1)) {
									emailInput.addClass("cg-textInput-Error");
									// The error class is added in both cases, so a badly formatted
									// email is highlighted even while its message waits behind
									// other errors.
									if (emailText == null || emailText.isEmpty()) {
										dataValid = false;
										errorContainer.setVisible(true);
										errorLabel
												.setInnerHTML(i18n
														.get("enroll__holder_data__mandatory"));
									} else {
										emailInvalidFormat = true;
									}
								} else {
									emailInput.removeClass("cg-textInput-Error");
									updateRequest.setEmail(emailText);
								}

								// phone
								updateRequest.setTelefono(phoneInput.getText());

								// mobile phone
								if (mobilePhoneInput.getText() == null || mobilePhoneInput.getText().isEmpty()) {
									// The mobile number is mandatory, while the landline phone
									// above is copied into the request without any check, even
									// when empty.
									mobilePhoneInput.addClass("cg-textInput-Error");
									dataValid = false;
									errorContainer.setVisible(true);
									errorLabel
											.setInnerHTML(i18n
													.get("enroll__holder_data__mandatory"));
								} else {
									mobilePhoneInput.removeClass("cg-textInput-Error");
									updateRequest.setCellulare(mobilePhoneInput.getText());
								}

								// check invalid fields
								if (dataValid && capInvalidFound) {
									// Format messages are shown only after every mandatory check
									// passed, CAP first: with both a bad CAP and a bad email only
									// the CAP message appears.
									capInput.addClass("cg-textInput-Error");
									errorContainer.setVisible(true);
									errorLabel
											.setInnerHTML(i18n
													.get("enroll__holder_data__cap_wrong_format"));
								}

								if (dataValid && emailInvalidFormat && !capInvalidFound) {
									errorContainer.setVisible(true);
									errorLabel
											.setInnerHTML(i18n
													.get("enroll__holder_data__email_wrong_format"));
								}

								// Only a fully valid form goes on; every other outcome leaves the
								// panel up with the error area shown.
								if (dataValid && !emailInvalidFormat && !capInvalidFound) {
									// clean errors
									errorContainer.setVisible(false);
									emailInput.removeClass("cg-textInput-Error");
									mobilePhoneInput.removeClass("cg-textInput-Error");

									// check for modifications
									boolean modification = true;
									// On channels other than SPA the request is compared field by
									// field with the token response through valuesEqual, so null
									// and empty match, and all eight fields equal means nothing
									// changed. On the SPA channel modification stays true and the
									// update is always sent.
									if (!"SPA".equalsIgnoreCase(renewData.getCurrentRenew().getCanaleDiVendita())
											&& valuesEqual(updateRequest
													.getCapResidenza(), renewData
															.getVerifyTokenResponse().getCapResidenza())
											&& valuesEqual(updateRequest
													.getCellulare(), renewData
															.getVerifyTokenResponse().getCellulare())
											&& valuesEqual(updateRequest
													.getCivicoResidenza(), renewData
															.getVerifyTokenResponse().getCivicoResidenza())
											&& valuesEqual(updateRequest
													.getCodiceBelfioreComuneResidenza(), renewData
															.getVerifyTokenResponse()
															.getCodiceBelfioreComuneResidenza())
											&& valuesEqual(updateRequest
													.getCodiceProvinciaResidenza(), renewData
															.getVerifyTokenResponse()
															.getCodiceProvinciaResidenza())
											&& valuesEqual(updateRequest
													.getEmail(), renewData
															.getVerifyTokenResponse().getEmail())
											&& valuesEqual(updateRequest
													.getTelefono(), renewData
															.getVerifyTokenResponse().getTelefono())
											&& valuesEqual(updateRequest
													.getViaResidenza(), renewData
															.getVerifyTokenResponse().getViaResidenza())) {
										modification = false;
									}
									// An unchanged form is still submitted when renewData reports
									// isFromDuplicates; otherwise the panel is hidden and the flow
									// moves on without calling Renew.updateTitolare.
									if (modification || renewData.isFromDuplicates()) {
										submitUpdate();
									} else {
										hide();
										proceedAfterUpdate();
									}
								}
							} catch (Throwable t) {
								logger.error(t.getMessage(), t);
								hide();
								showRenewFailure();
							}
						} finally {
							submitting = false;
						}
					}
				}
			}
		});

		// stop buffering
		view.stopBuffering();
	}

	/**
	 * Sends the request with the province code and catastale code of the current combo selections,
	 * then keeps the request and both combos in renewData. Returns true when the panel moves on or
	 * shows a recoverable contact error, false after switching to the failure panel; only
	 * CMSException is caught here, so other exceptions reach the next button's catch.
	 */
	private boolean submitUpdate() {
		try {
			Renew
					.updateTitolare(renewData, updateRequest, provinceCombo.getSelectedValue().getCodice(),
							municipalityCombo.getSelectedValue().getCodiceCatastale());
			// update updateRequest in renewData
			renewData.setUpdateTitolareRequest(updateRequest);
			// The combo objects themselves are stored in renewData, not only their selected
			// values.
			renewData.setProvinceCombo(provinceCombo);
			renewData.setMunicipalityCombo(municipalityCombo);

			hide();
			proceedAfterUpdate();
			return true;
		} catch (CMSException e) {
			// The EMAIL_ALREADY_ASSIGNED and CELL_ALREADY_ASSIGNED codes are recoverable: the
			// matching input is marked, a custom message from renewData is shown, and the user can
			// edit and retry. Any other CMS error, including one with no error object, ends on the
			// failure panel.
			logger.error(e.getMessage(), e);
			final CMSError error = e.getError();
			boolean result = false;
			if (error != null && CMSErrorCode.EMAIL_ALREADY_ASSIGNED.getCode().equals(error.getCode())) {
				errorContainer.setVisible(true);
				emailInput.addClass("cg-textInput-Error");
				errorLabel.setInnerHTML(renewData.getCustomMessage(CMSCustomMessage.ERR_UPD_OWNER_01));
				view.stopBuffering();
				result = true;
			} else if (error != null && CMSErrorCode.CELL_ALREADY_ASSIGNED.getCode().equals(error.getCode())) {
				errorContainer.setVisible(true);
				mobilePhoneInput.addClass("cg-textInput-Error");
				errorLabel.setInnerHTML(renewData.getCustomMessage(CMSCustomMessage.ERR_UPD_OWNER_02));
				view.stopBuffering();
				result = true;
			}
			// Recoverable errors return without hiding, so the user stays on the filled form.
			if (result) {
				return true;
			} else {
				hide();
				showRenewFailure();
				return false;
			}
		}
	}

	/**
	 * Creates the province and municipality combos under parentElement, fills them, then attaches
	 * the change listeners. Must run after mainContainer exists, since both combos are given its
	 * id.
	 */
	private void buildLocationFields(final DOMElement parentElement) {
		// first editable data container
		final DivContainer firstContainer = new DivContainer("holderDataModificationPanel_firstContainer",
				parentElement, view);

		firstContainer.addClass("holderDataModificationPanel_editableDataContainer");

		// province container
		final DivContainer provinceContainer = new DivContainer("holderDataModificationPanel_provinceContainer",
				firstContainer, view);

		// province label
		new Paragraph("holderDataModificationPanel_provinceLabel", provinceContainer, view,
				() -> i18n.get("enroll__province__label"));

		// province select
		provinceCombo = new CGComboBox<>("holderDataModificationPanel_provinceCombo", provinceContainer, view,
				mainContainer.getId(), "holderDataModificationPanel_comboContainer");

		// municipality container
		final DivContainer municipalityContainer = new DivContainer("holderDataModificationPanel_municipalityContainer",
				firstContainer, view);

		// municipality label
		new Paragraph("holderDataModificationPanel_municipalityLabel", municipalityContainer, view,
				() -> i18n.get("enroll__holder_data__municipality__label"));

		// municipality select
		municipalityCombo = new CGComboBox<>("holderDataModificationPanel_municipalityCombo", municipalityContainer,
				view, mainContainer.getId(), "holderDataModificationPanel_comboContainer");

		// load combo datas
		try {
			// The provinces must load first: loadMunicipalities reads the selected province and
			// the residenceProvinceNotFound flag set by loadProvinces. If loading throws, the error
			// is only logged and the combos may stay partly filled.
			loadProvinces();
			loadMunicipalities();
		} catch (ExecutionException | InterruptedException e) {
			// A load failure is only logged; the listeners and styles below are still added.
			logger.error(e.getMessage(), e);
		}

		// add listeners on combo
		bindComboChanges();

		// add styles
		provinceContainer.addClass("holderDataModificationPanel_editableDataInnerContainer");
		provinceContainer.addClass("holderDataModificationPanel_marginContainer");
		municipalityContainer.addClass("holderDataModificationPanel_editableDataInnerContainer");
		provinceCombo.addComboBoxClass("holderDataModificationPanel_combo");
		municipalityCombo.addComboBoxClass("holderDataModificationPanel_combo");
	}

	/**
	 * Fills provinceCombo with every loaded province sorted by name ignoring case, and selects the
	 * one whose code equals the token's residence code exactly, case-sensitively. When none
	 * matches, a disabled placeholder province carrying that code and a single placeholder
	 * municipality carrying the token's Belfiore code are added, so submitUpdate still passes the
	 * token's codes.
	 */
	private void loadProvinces() throws ExecutionException, InterruptedException {
		final String residenceProvinceCode = renewData.getVerifyTokenResponse().getCodiceProvinciaResidenza();
		boolean provinceFound = false;
		Provincia selectedProvince = null;
		// check province of registry office
		// fill the combo
		final DatiProvince datiProvince = ProvinceDataLoader.getDatiProvince();

		final List<Provincia> provinceList = datiProvince.getProvince();
		// Sorts the list returned by getProvince in place, before the options are added.
		provinceList.sort((p1, p2) -> p1.getNome().compareToIgnoreCase(p2.getNome()));

		for (final Provincia s : provinceList) {
			provinceCombo
					.addOption(s, s.getNome(), (new StringBuilder()).append("province_")
							.append(s.getCodice())
							.toString(),
							"holderDataModificationPanel_items-with-bottom");
			// No break: with duplicate codes the last matching province is the one selected.
			if (residenceProvinceCode.equals(s.getCodice())) {
				selectedProvince = s;
				provinceFound = true;
			}
		}

		if (!provinceFound) {
			// create info of not available province
			final Provincia unavailableProvince = new Provincia();
			unavailableProvince.setNome("Non disponibile");
			unavailableProvince.setCodice(residenceProvinceCode);
			final Comune unavailableMunicipality = new Comune();
			unavailableMunicipality.setNome("Non disponibile");
			unavailableMunicipality.setCodiceCatastale(renewData.getVerifyTokenResponse()
					.getCodiceBelfioreComuneResidenza());
			final List<Comune> unavailableMunicipalityList = new ArrayList<Comune>();
			unavailableMunicipalityList.add(unavailableMunicipality);
			unavailableProvince.setComuni(unavailableMunicipalityList);

			provinceCombo.addOption(unavailableProvince, unavailableProvince.getNome(),
					(new StringBuilder()).append("province_").append("nonDisponibile").toString(),
					"holderDataModificationPanel_items-with-bottom");
			provinceCombo.setSelected(unavailableProvince);
			// Disabled so the user cannot move off the placeholder; loadMunicipalities disables
			// the municipality combo as well.
			provinceCombo.setDisabled(true);
			// create also informations on municipality
			municipalityCombo.addOption(unavailableMunicipality, unavailableMunicipality.getNome(),
					(new StringBuilder()).append("municipality_").append("nonDisponibile").toString(),
					"holderDataModificationPanel_items-with-bottom");
			// Tells loadMunicipalities to keep this placeholder instead of listing real
			// municipalities.
			residenceProvinceNotFound = true;
		} else {
			provinceCombo.setSelected(selectedProvince);
		}
	}

	/**
	 * Fills municipalityCombo from the selected province and selects the entry whose name equals
	 * the token's hand-written residence municipality, ignoring case. Relies on loadProvinces
	 * having run, both for the selection and for residenceProvinceNotFound.
	 */
	private void loadMunicipalities() {
		// check municipality of registry office
		final String handWrittenMunicipality = renewData.getVerifyTokenResponse().getComuneResidenza();

		// if municipality not available
		if (residenceProvinceNotFound) {
			// The only option here is the placeholder added by loadProvinces.
			municipalityCombo.selectFirst();
			municipalityCombo.setDisabled(true);
		} else {
			boolean municipalityFound = false;
			Comune selectedComune = null;
			// fill the combo with the municipalities of the selected province
			final List<Comune> municipalityList = provinceCombo.getSelectedValue().getComuni();
			municipalityList.sort((c1, c2) -> c1.getNome().compareToIgnoreCase(c2.getNome()));

			for (final Comune s : municipalityList) {
				municipalityCombo.addOption(s, s.getNome(),
						(new StringBuilder()).append("municipality_").append(s.getCodiceCatastale()).toString(),
						"holderDataModificationPanel_items-with-bottom");
				// Matched by name, not by code; with duplicate names the last match is selected.
				if (handWrittenMunicipality.equalsIgnoreCase(s.getNome())) {
					municipalityFound = true;
					selectedComune = s;
				}
			}

			// Without a match the real list is dropped and replaced by one disabled entry showing
			// the hand-written name with the token's Belfiore code, so the residence stays as
			// received unless the user picks another province.
			if (!municipalityFound) {
				// create info of not available municipality
				municipalityCombo.removeAllOptions();
				final Comune notAvailableComune = new Comune();
				notAvailableComune
						.setCodiceCatastale(renewData.getVerifyTokenResponse().getCodiceBelfioreComuneResidenza());
				notAvailableComune.setNome(handWrittenMunicipality);

				municipalityCombo.addOption(notAvailableComune, notAvailableComune.getNome(),
						(new StringBuilder()).append("municipality_").append("notFound").toString(),
						"holderDataModificationPanel_items-with-bottom");
				// selectFirst picks the single entry just added.
				municipalityCombo.selectFirst();
				municipalityCombo.setDisabled(true);
			} else {
				municipalityCombo.setSelected(selectedComune);
			}
		}
	}

	/**
	 * Keeps updateRequest in step with user choices; registered after the initial fill in
	 * buildLocationFields.
	 */
	private void bindComboChanges() {
		// Changing province rebuilds the municipality list within view buffering, selects its
		// first entry, stores the new province code and re-enables the municipality combo, which
		// an unmatched municipality may have disabled.
		provinceCombo.onChange(() -> {
			final List<Comune> municipalityList = provinceCombo.getSelectedValue().getComuni();
			municipalityList.sort((c1, c2) -> c1.getNome().compareToIgnoreCase(c2.getNome()));

			// Old options are removed before the new province's municipalities are added, so the
			// list never mixes provinces.
			municipalityCombo.removeAllOptions();
			// freeze view
			view.startBuffering();
			for (final Comune c : municipalityList) {
				municipalityCombo.addOption(c, c.getNome(),
						(new StringBuilder()).append("municipality_").append(c.getCodiceCatastale()).toString(),
						"holderDataModificationPanel_items-with-bottom");
			}
			view.stopBuffering();

			municipalityCombo.selectFirst();
			// Only the province code is written here; apart from the constructor's seed, the
			// request's Belfiore code is set only by the municipality listener below.
			updateRequest.setCodiceProvinciaResidenza(provinceCombo.getSelectedValue().getCodice());
			municipalityCombo.setDisabled(false);
		});
		// Copies the selected entry's catastale code into the request as its Belfiore code;
		// submitUpdate also passes the same selection's code separately.
		municipalityCombo.onChange(
				() -> updateRequest
						.setCodiceBelfioreComuneResidenza(municipalityCombo.getSelectedValue().getCodiceCatastale()));
	}

	/**
	 * Reverses hide: registers this panel as the controller's content again, restores the base
	 * window size and centring, and reveals the container.
	 */
	@Override
	public void show() {
		((CGTraversablePanelController) controller).setContent(this);
		// set window size
		view.setWindowDimension(690, 666);
		view.centerOnScreen();
		// show the main container
		mainContainer.setVisible(true);
	}

	@Override
	public void hide() {
		// Only hides the container; the DOM, inputs and combos remain, so show brings them back
		// with their values.
		mainContainer.setVisible(false);

	}

	/**
	 * A showSettings message hides this panel and draws a SettingsPanel with this panel as
	 * predecessor in the same parent element; other message types are ignored.
	 */
	@Override
	public void sendMessage(final Message m) {
		if (EnrollMessageType.showSettings.equals(m.getType())) {
			hide();
			final SettingsPanel settingsPanel = new SettingsPanel(this, controller);
			settingsPanel.draw(parentElementId, view);
		}
	}

	/**
	 * Chooses the next step: a stored update response whose getEsitoRecapiti is not "OK" goes to
	 * the duplicated-contact check, otherwise the billing panel when the constructor found billing
	 * data, else the conditions panel. When no update was sent, the response is whatever renewData
	 * already holds, possibly null.
	 */
	private void proceedAfterUpdate() {
		if (renewData.getUpdateTitolareResponse() != null
				&& !"OK".equals(renewData.getUpdateTitolareResponse().getEsitoRecapiti())) {
			EnrollUtils.duplicatedContactCheck(renewData, parentElementId, view, this, controller, false);
		} else if (renewData.isBillingInformationPresence()) {
			// Panels created here get this panel as predecessor and draw into the same parent
			// element.
			final BillingInformationPanel billingInformationPanel = new BillingInformationPanel(this, renewData,
					controller);
			billingInformationPanel.draw(parentElementId, view);
		} else {
			final ConditionsPanel conditionsPanel = new ConditionsPanel(this, renewData, controller);
			conditionsPanel.draw(parentElementId, view);
		}
	}

	/**
	 * Draws the renewal failure panel in the same parent element; both callers hide this panel
	 * first.
	 */
	private void showRenewFailure() {
		final RenewFailOutcomePanel renewFailOutcomePanel = new RenewFailOutcomePanel(this, renewData, controller);
		renewFailOutcomePanel.draw(parentElementId, view);
	}

	/**
	 * Treats null and the empty string as equal, so a field the token left null and the user left
	 * blank counts as unchanged: (null, "") is true, (null, "x") is false and ("a", "a") is true.
	 * Non-null values are compared case-sensitively.
	 */
	private static boolean valuesEqual(final String value1, final String value2) {
		if (value1 == null && value2 == null) {
			return true;
		} else if (value1 == null) {
			return value2.isEmpty();
		} else if (value2 == null) {
			return value1.isEmpty();
		} else {
			return value1.equals(value2);
		}
	}
}
