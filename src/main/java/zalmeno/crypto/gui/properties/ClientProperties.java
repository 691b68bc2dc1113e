package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.enroll.properties.EnrollProperties;
import zalmeno.crypto.gui.utils.Property;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The program's settings, kept in enroll.properties inside the work folder. A system property with
 * a setting's key overrides the file.
 */
public final class ClientProperties {

    /**
     * Who set a value; every value set here is the user's.
     */
    public enum Priority {
        USER
    }

    private static ClientProperties instance;

    private final File workFolder;
    private final File file;
    private final Properties values = new Properties();

    private ClientProperties() {
        workFolder = new File(System.getProperty("enroll.workFolder",
                System.getProperty("user.home") + File.separator + ".security-enroll")).getAbsoluteFile();
        workFolder.mkdirs();
        file = new File(workFolder, "enroll.properties");
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public static synchronized ClientProperties getInstance() {
        if (instance == null) {
            instance = new ClientProperties();
        }
        return instance;
    }

    /**
     * @param key the setting
     * @return its value, or null when unset
     */
    public String get(Property key) {
        if (key == AppProperties.WORK_FOLDER) {
            return workFolder.getPath();
        }
        String value = System.getProperty(key.getValue(), values.getProperty(key.getValue()));
        if (value == null && key == EnrollProperties.SIGNED_TOKEN_CACHE) {
            File cache = new File(workFolder, "signedTokens");
            cache.mkdirs();
            value = cache.getPath();
        }
        return value;
    }

    /**
     * @param key          the setting
     * @param defaultValue value returned when the setting is unset
     * @return its value, or defaultValue
     */
    public String get(Property key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Sets a value and, as it is the user's, writes the settings to the file at once.
     */
    public void set(Property key, String value, Priority priority) {
        values.setProperty(key.getValue(), value);
        try {
            save();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /**
     * Writes the settings to enroll.properties.
     */
    public void save() throws IOException {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            values.store(writer, "Security settings");
        }
    }

    /**
     * @return the proxy settings (port 0 when missing or not a number)
     */
    public NetworkConfig getNetworkConfig() {
        int port;
        try {
            port = Integer.parseInt(get(NetworkProperties.PROXY_GENERIC_PORT, "").trim());
        } catch (NumberFormatException e) {
            port = 0;
        }
        return new NetworkConfig(get(NetworkProperties.PROXY_GENERIC_MODE, "noProxy"),
                get(NetworkProperties.PROXY_GENERIC_HOST, ""), port,
                get(NetworkProperties.PROXY_GENERIC_TYPE, "http"),
                get(NetworkProperties.PROXY_GENERIC_USER, ""),
                get(NetworkProperties.PROXY_GENERIC_PSW, ""));
    }
}
