// Stand-in for the card-management service client: error codes the service sends.
package zalmeno.aruba.cms.client;

/**
 * Service error codes.
 */
public enum CMSErrorCode {
    NO_DOSSIER_FOUND("101"),
    INVALID_CF_TRIPLE("102"),
    TRIPLE_NOT_MATCH("103"),
    WRONG_CARD_SERIAL("104"),
    ACTIVATION_CODE_ALREADY_USED("105"),
    CF_ALREADY_ASSIGNED("106"),
    CA_UNABLE_TO_EMIT("107"),
    EMAIL_ALREADY_ASSIGNED("108"),
    CELL_ALREADY_ASSIGNED("109"),
    INVALID_REQUEST("110"),
    ATR_BLACKLIST("191"),
    ATR_WHITELIST("192");

    private final String code;

    CMSErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
