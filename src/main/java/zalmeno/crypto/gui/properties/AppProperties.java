package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * Program settings. WORK_FOLDER is computed by ClientProperties, not stored.
 */
public enum AppProperties implements Property {
    /** Work folder (settings, log, card info, province file). */
    WORK_FOLDER("app.workFolder"),
    /** "true" marks a beta version. */
    IS_BETA("app.isBeta");

    private final String value;

    AppProperties(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
