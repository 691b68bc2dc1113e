package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * User preferences.
 */
public enum UserProperties implements Property {
    /** "true" (default) checks the fiscal code against the card certificates. */
    CERT_CF_CHECK("user.certCfCheck");

    private final String value;

    UserProperties(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
