package zalmeno.crypto.gui.service.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Translated texts of one resource bundle (properties files read as UTF-8). Arguments fill the
 * {0}, {1} ... places; apostrophes are always literal.
 */
public final class I18N {

    private static final Map<String, I18N> INSTANCES = new HashMap<>();

    /** Reads the bundle's properties files as UTF-8. */
    private static final ResourceBundle.Control UTF8 = new ResourceBundle.Control() {
        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
                boolean reload) throws IOException {
            String resource = toResourceName(toBundleName(baseName, locale), "properties");
            InputStream in = loader.getResourceAsStream(resource);
            if (in == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new PropertyResourceBundle(reader);
            }
        }
    };

    private final ResourceBundle bundle;

    private I18N(String baseName) {
        bundle = ResourceBundle.getBundle(baseName, Locale.ITALIAN, I18N.class.getClassLoader(), UTF8);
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
