package zalmeno.crypto.gui.utils;

/**
 * Turns the characters of a hidden string back into text.
 */
public final class CryptUtils {

    private CryptUtils() {
    }

    /**
     * @param value the characters
     * @return the same characters as a String
     */
    public static String passwordCrypt(char[] value) {
        return new String(value);
    }
}
