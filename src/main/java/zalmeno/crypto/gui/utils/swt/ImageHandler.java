package zalmeno.crypto.gui.utils.swt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * Reads the program's images from the classpath folder /zalmeno/crypto/gui/images.
 */
public final class ImageHandler {

    private static final String IMAGES = "/zalmeno/crypto/gui/images/";

    private ImageHandler() {
    }

    /**
     * @param fileName image file name, e.g. warning.svg
     * @return the image bytes as Base64 text
     */
    public static String retrieveBase64Image(String fileName) {
        return Base64.getEncoder().encodeToString(retrieveByteArrayImage(fileName));
    }

    /**
     * @param fileName image file name, e.g. icon.png
     * @return the image bytes
     */
    public static byte[] retrieveByteArrayImage(String fileName) {
        try (InputStream in = ImageHandler.class.getResourceAsStream(IMAGES + fileName)) {
            if (in == null) {
                throw new IllegalArgumentException("Missing image " + IMAGES + fileName);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
