package zalmeno.crypto.gui.utils;

/**
 * Fixed values of the program.
 */
public final class Constants {

    /** Password that encrypts the session token in the signed-token cache. */
    public static final String USER_NAME = "security-enroll";

    /** Salt that goes with USER_NAME. */
    public static final String CRYPT_SALT = "signed-token-cache";

    private Constants() {
    }
}
