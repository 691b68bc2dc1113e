/*
 * Enumerates three property keys for the enrollment GUI; each constant exposes its key string
 * through getValue, and isSecure always returns false because the only constructor fixes it.
 */
package zalmeno.crypto.gui.enroll.properties;

import zalmeno.crypto.gui.utils.Property;

public enum EnrollProperties implements Property {
    SIGNED_TOKEN_CACHE("enroll.signedTokenCache"), 
    URL_SCHEMA("enroll.urlSchema"),
    IS_STANDALONE("enroll.isStandalone");
    
    private final String value;
    private final boolean secure;

    private EnrollProperties(String value) {
        this.value = value;
        this.secure = false;
    }

    @Override
    public final String getValue() {
        return value;
    }

    @Override
    public final boolean isSecure() {
        return secure;
    }
}
