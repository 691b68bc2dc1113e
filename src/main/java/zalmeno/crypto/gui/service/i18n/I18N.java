package zalmeno.crypto.gui.service.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Translated texts of one resource bundle (properties files in UTF-8). Arguments fill the
 * {0}, {1} ... places; apostrophes are always literal.
 */
public final class I18N {

    private static final Map<String, I18N> INSTANCES = new HashMap<>();

    private final ResourceBundle bundle;

    private I18N(String baseName) {
        bundle = ResourceBundle.getBundle(baseName, Locale.ITALIAN, I18N.class.getClassLoader());
    }

    /**
     * @param bundleBaseName base name of the bundle, e.g. zalmeno/crypto/gui/enroll/i18n/i18n
     * @return the texts of that bundle
     */
    public static synchronized I18N getInstance(String bundleBaseName) {
        return INSTANCES.computeIfAbsent(bundleBaseName, I18N::new);
    }

    /**
     * @param key  the text key
     * @param args values for {0}, {1} ...
     * @return the text, with the arguments in place when there are any
     */
    public String get(String key, Object... args) {
        String text = bundle.getString(key);
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text.replace("'", "''"), Locale.ITALIAN).format(args);
    }
}
