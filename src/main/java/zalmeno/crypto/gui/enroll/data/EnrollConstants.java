package zalmeno.crypto.gui.enroll.data;

import zalmeno.crypto.gui.utils.CryptUtils;

/**
 * EnrollConstants
 *
 *
 */
public class EnrollConstants {

    /**
     * Url checkout with payment
     */
    public static final String PAYMENT_URL = "https://customers.example/";
    /**
     * Link to show in the activation conditions page
     */
    public static final String SUPPLY_CONDITIONS_URL = "https://www.provider.example/documents/tc-files/it/1_condizionifornituraservizi.pdf";
    /**
     * Link to show in the activation conditions page
     */
    public static final String SPECIFIES_SUPPLY_CLAUSES_URL = "https://www.provider.example/documents/tc-files/it/65_clausolevessatorie.pdf";
    /**
     * Link to show in the activation conditions page
     */
    public static final String SERVICE_WITHDRAWAL_NOTICE_CLAUSES_URL = "https://www.provider.example/documents/tc-files/it/76_informativarecessoservizi.pdf";
    /**
     * Link for assistance clients
     */
    public static final String ASSISTANCE_URL = "https://support.example/it";
    /**
     * Link for enterprise assistance clients
     */
    public static final String ASSISTANCE_ENTERPRISE_URL = "https://enterprise-support.example/richiesta-supporto.aspx";
    /**
     * Renew price with payment
     */
    public static final String RENEW_PRICE_URL = "https://customers.example/";
    /**
     * Coupon link for consumer price
     */
    public static final String BUY_NEW_CARD_CONSUMER_URL = "https://www.provider.example/acquista-firma-digitale.aspx";
    /**
     * Coupon link for convention price
     */
    public static final String BUY_NEW_CARD_CONVENTION_URL = "https://manage.example/Convenzioni.aspx";
    /**
     * File with the ISO 3166 list that matches the name of the state and its code
     */
    public static final String NATION_ISO_3166_TXT = "ISO_3166-1_alpha-2.txt";
    /**
     * File that maps province names to province acronyms
     */
    public static final String PROVINCE_DATA_JSON = "Elenco-comuni-italiani.json";
    /**
     * File with the local cards information
     */
    public static final String CARDS_INFO_JSON = "CardsInfo.json";
    /**
     * Dimension keys DS (signature)
     */
    public static final int DEFAULT_DS_KEY_LENGTH = 2048;
    /**
     * Dimensions key CNS
     */
    public static final int DEFAULT_CNS_KEY_LENGTH = 1024;
    /**
     * Certificate cns
     */
    public static final String CERT_TYPE_CNS = "1";
    /**
     * Certificate signature
     */
    public static final String CERT_TYPE_DS = "2";
    /**
     * Remote certificate
     */
    public static final String CERT_TYPE_REMOTE = "3";

    /**
     * Certificate cns-like
     */
    public static final String CERT_TYPE_CNS_LIKE = "4";

    /**
     * Certificate authentication
     */
    public static final String CERT_TYPE_AUTH = "5";
    /**
     * Resource bundle for the enroll localized labels
     */
    public static final String I18N_ENROLL_RESOURCE = "zalmeno/crypto/gui/enroll/i18n/i18n";

    /**
     * Login CMS username, defined by the system property "enroll.cms.user"
     */
    public static final String CMS_USER = System.getProperty("enroll.cms.user",
            CryptUtils.passwordCrypt(new char[]{'C', 'M', 'S', '_', 'U', 'S', 'E', 'R'}));
    /**
     * Login CMS password, defined by the system property "enroll.cms.password"
     */
    public static final String CMS_PASSWORD = System.getProperty("enroll.cms.password",
            CryptUtils.passwordCrypt(new char[]{'C', 'M', 'S', '_', 'P', 'A', 'S', 'S'}));
    /**
     * The fixed prompt label for the pin, puk, identification keys
     */
    public static final String CODE_FIXED_LABEL = "password";
    /**
     * The cache name
     */
    public static final String CACHE_NAME = "AxPWPGrLkXkXBwoxilka";
    /**
     * The cache value
     */
    public static final String CACHE_VALUE = "aZCoeihBaKtnCnAFtJpR";

    // Urls
    /**
     * URL of the guide
     */
    public static final String GUIDE_URL = "https://guide.example/firma-digitale-enroll.aspx";
    /**
     * URL of the info general section
     */
    public static final String INFO_URL = "https://guide.example/soluzioni-firma-digitale/firma-digitale/faq-firma-digitale/faq-firma-digitale.aspx#a_1610446599005";
    /**
     * URL on how to process when instalation failed for ATR issue(s)
     */
    public static final String GUIDA_NO_ATR_RENEW = "https://guide.example/firma-digitale/utilizzo/rinnovo-certificato-non-riuscito.aspx";
    /**
     * Companion of GUIDA_NO_ATR_RENEW for the flow that is not a renewal; the comment above
     * describes the renew variant.
     */
    public static final String GUIDA_NO_ATR = "https://guide.example/firma-digitale/utilizzo/emissione-certificato-non-riuscito.aspx";
    /**
     * URL to access digital signature information
     */
    public static final String URL_ACQUISTA_FIRMA_DIGITALE = "https://www.provider.example/acquista-firma-digitale.aspx";
    /**
     * URL to access the conventions
     */
    public static final String URL_CONVENZIONI = "https://manage.example/Convenzioni.aspx";
    /**
     * The url protocol to start the wizard
     */
    public static final String URL_SCHEMA_PROTOCOL = "arubaenroll://";

    /**
     * The mode parameter to start the wizard
     */
    public static final String URL_SCHEMA_MODE_ACTIVATION = "attivazione";
    /**
     * The "token" parameter tag to start the wizard
     */
    public static final String URL_SCHEMA_PARAMETER_TOKEN = "token";
    /**
     * The bank transfer url
     */
    public static final String BANK_TRANSFER_URL = "https://guide.example/pagamenti/bonifico.aspx";
    /**
     * The url for buying a new card
     */
    public static final String URL_BUY_NEW_CARD = "https://www.provider.example/firma-digitale.aspx";
}
