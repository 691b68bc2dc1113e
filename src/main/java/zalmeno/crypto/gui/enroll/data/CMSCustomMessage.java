/*
 * Enumerates the messages the enroll flow can show, pairing each with a code and a locale key.
 * EnrollData.getCustomMessage looks the code up among the texts received from the CMS, which
 * setCustomMessages stores under each CustomMessage codice. When that text is absent or empty, it
 * reads the locale key from the enroll i18n bundle instead. The code strings therefore have to
 * match the CMS codes exactly, while the locale keys have to exist in that bundle.
 */
package zalmeno.crypto.gui.enroll.data;

/**
 * CMSCustomMessage
 *
 *
 */
public enum CMSCustomMessage {

    /**
     * Custom recovery from CMS messages
     */
    ERR_GET_OTP_01("get_otp_01", "enroll__cert_activation_code__activation_code_error__wrong"),
    ERR_GET_OTP_02("get_otp_02", "enroll__cert_activation_code__doc_fiscal_code__label"),
    ERR_GET_OTP_03("get_otp_03", "enroll__cert_activation_code__already_used"),
    ERR_GET_OTP_04("get_otp_04", "enroll__cert_activation_code__doc_error__notfound"),
    ERR_GET_OTP_05("get_otp_05", "enroll__cert_activation_code__fiscal_code__already_used"),
    /**
     * Lookup goes by the code string, not the constant name, so this constant matches the CMS code
     * upd_titolare_01; renaming the constant is harmless, but changing the string breaks the
     * match.
     */
    ERR_UPD_OWNER_01("upd_titolare_01", "enroll__holder_data__email_different_error"),
    ERR_UPD_OWNER_02("upd_titolare_02", "enroll__holder_data__mobile_phone_different_error"),
    MSG_SET_PC_01 ("set_pc_01","enroll__cert_activation_code__activation_code_error__completed"),
    MSG_CONTACT_ASSISTANCE_01("contact_01", "enroll__fail__contact_assistance_3__label"),
    MSG_CONTACT_ASSISTANCE_02("contact_02", "enroll__fail__contact_assistance_4__label"),
    MSG_CONTACT_ASSISTANCE_03("contact_03", "enroll__fail__contact_assistance_5__label"),
    MSG_CONTACT_ASSISTANCE_04("contact_04", "enroll__fail__contact_assistance__button"),

    MSG_ACTIVATION_SUCCESS_01("activation_01", "enroll__activation_success__cert_activation_success__label"),
    MSG_ACTIVATION_SUCCESS_02("activation_02", "enroll__activation_success__success__label"),
    /**
     * Code numbering is independent of constant numbering: MSG_ACTIVATION_01 is found under the
     * code activation_03, and the two activation_0x series do not line up.
     */
    MSG_ACTIVATION_01("activation_03", "enroll__cert_activation_code__activation_code_info__label"),
    MSG_ACTIVATION_FAILURE_01("activation_04", "enroll__activation_fail__cert_activation_fail__label"),

    MSG_CONDITIONS_01("conditions_01", "enroll__conditions__supply_conditions_link__label"),
    MSG_CONDITIONS_02("conditions_02", "enroll__conditions__supply_clauses_link__label"),

    MSG_RENEW_01("renew_01", "enroll__renew_success__title__label"),
    MSG_RENEW_02("renew_02", "enroll__renew_fail__title__label"),

    MSG_EMAIL_01("email_01", "enroll__mail_subject"),
    NONE("", "");

    /**
     * Actual instance code
     */
    private final String code;
    /**
     * Actual instance locale key
     */
    private final String locale;

    /**
     * CMSCustomMessage
     *
     * @param code   {@link #code}
     * @param locale {@link #locale}
     */
    CMSCustomMessage(String code, String locale) {
        this.code = code;
        this.locale = locale;
    }

    /**
     * getCode
     *
     *
     * @return the code
     */
    public final String getCode() {
        return code;
    }

    /**
     * getLocale
     *
     * @return the locale
     */
    public final String getLocale() {
        return locale;
    }
}
