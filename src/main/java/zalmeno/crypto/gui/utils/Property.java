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
     * @return true when the value is a secret
     */
    boolean isSecure();
}
