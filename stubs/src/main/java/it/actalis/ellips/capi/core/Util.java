// Stand-in for the signature library's small utilities (dates, streams, digests).
package it.actalis.ellips.capi.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities.
 */
public final class Util {

    private Util() {
    }

    /** @return the date formatted with a SimpleDateFormat pattern */
    public static String formatDate(Date date, String pattern) throws CapiException {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Closes, ignoring null and errors. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * @param algorithm JDK digest name
     * @return digest of the whole stream
     */
    public static byte[] digestStreams(String algorithm, InputStream in) throws CapiException, IOException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new CapiException("Unknown digest " + algorithm, 1003, e);
        }
    }
}
