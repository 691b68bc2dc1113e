package zalmeno.crypto.gui.utils;

/**
 * A setting kept by ClientProperties.
 */
public interface Property {

    /**
     * @return the setting key
     */
    String getValue();

    /**
     * @return true when the value is a secret; none of the program's settings is
     */
    default boolean isSecure() {
        return false;
    }
}
