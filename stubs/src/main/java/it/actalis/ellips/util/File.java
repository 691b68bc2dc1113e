// Stand-in for the signature library's file type: a java.io.File.
package it.actalis.ellips.util;

/**
 * A file.
 */
public class File extends java.io.File {

    private static final long serialVersionUID = 1L;

    public File(String path) {
        super(path);
    }
}
