// Stand-in for the card-management and admin-key services' data: their records, kept in the JSON file named by
// the system property "enroll.cms", and the delivery of the codes they send (appended to otp.txt next to it).
package zalmeno.aruba.cms.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import zalmeno.aruba.cms.client.renew.bean.CustomMessage;

/**
 * Service record store: one JSON object, read from the file and written back on every change.
 */
public final class ServiceRecords {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private ServiceRecords() {
    }

    /**
     * Runs {@code change} on the root object and writes the root back; nothing is written when it throws.
     */
    public static synchronized <T> T update(Function<JsonObject, T> change) {
        return updateOrRefuse(change::apply);
    }

    /**
     * A change of the root object that may refuse with E.
     */
    public interface Change<T, E extends Exception> {
        T apply(JsonObject root) throws E;
    }

    /**
     * Like {@link #update(Function)} for a change that may refuse: its refusal is thrown as is, and nothing is
     * written.
     */
    public static synchronized <T, E extends Exception> T updateOrRefuse(Change<T, E> change) throws E {
        JsonObject root = read();
        T result = change.apply(root);
        try {
            Files.write(file(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    /**
     * Reads the root object (empty when the file does not exist yet).
     */
    public static synchronized JsonObject read() {
        Path file = file();
        if (!Files.exists(file))
            return new JsonObject();
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * "Sends" a code: appends {@code <contact> <code>} to otp.txt and logs it.
     */
    public static synchronized void deliver(String contact, String code) {
        try {
            Files.write(folder().resolve("otp.txt"),
                    (contact + " " + code + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        logger.info("Code sent to " + contact + ": " + code);
    }

    /**
     * True when the root's ATR list (atrBlacklist, atrWhitelist) holds the ATR; spaces and case are ignored.
     */
    public static boolean atrListed(JsonObject root, String list, String atr) {
        if (!(root.get(list) instanceof JsonArray) || atr == null)
            return false;
        for (JsonElement e : root.getAsJsonArray(list))
            if (e.getAsString().replaceAll("\\s", "").equalsIgnoreCase(atr.replaceAll("\\s", "")))
                return true;
        return false;
    }

    /**
     * The custom messages of an object mapping message codes to texts (none when null).
     */
    public static List<CustomMessage> messages(JsonObject texts) {
        List<CustomMessage> list = new ArrayList<>();
        if (texts != null)
            for (String code : texts.keySet()) {
                CustomMessage message = new CustomMessage();
                message.setCodice(code);
                message.setMsgB64(Base64.getEncoder()
                        .encodeToString(texts.get(code).getAsString().getBytes(StandardCharsets.UTF_8)));
                list.add(message);
            }
        return list;
    }

    /**
     * Fails like an unreachable service when the records file cannot be read.
     */
    public static void checkAvailable() throws IOException {
        String name = System.getProperty("enroll.cms");
        if (name == null || !Files.isReadable(Paths.get(name)))
            throw new IOException("Service records not readable: " + name);
    }

    /**
     * Folder of the records file (also holds the stand-in CA and otp.txt).
     */
    static Path folder() {
        return file().toAbsolutePath().getParent();
    }

    private static Path file() {
        String name = System.getProperty("enroll.cms");
        if (name == null)
            throw new IllegalStateException("System property enroll.cms not set");
        return Paths.get(name);
    }
}
