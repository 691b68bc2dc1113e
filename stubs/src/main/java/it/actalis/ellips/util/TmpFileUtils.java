// Stand-in for the signature library's temporary files: java.io.tmpdir, deleted when the program exits.
package it.actalis.ellips.util;

import java.io.IOException;

/**
 * Temporary files.
 */
public final class TmpFileUtils {

    private TmpFileUtils() {
    }

    /** @return a new empty temporary file, deleted on exit */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        File f = new File(java.io.File.createTempFile(prefix, suffix).getPath());
        f.deleteOnExit();
        return f;
    }
}
