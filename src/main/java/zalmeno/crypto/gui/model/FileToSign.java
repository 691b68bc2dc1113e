package zalmeno.crypto.gui.model;

import java.io.File;

/**
 * A file to sign and the name of its signed file.
 */
public class FileToSign {

    private final File file;

    private String destinationFileName;

    private String destinationFileExtension;

    public FileToSign(File file) {
        this.file = file;
    }

    /**
     * @return the file to sign
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the file's name without extension
     */
    public String getName() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getDestinationFileName() {
        return destinationFileName;
    }

    public void setDestinationFileName(String destinationFileName) {
        this.destinationFileName = destinationFileName;
    }

    /**
     * @return the signed file's extension, with the dot (e.g. ".pdf")
     */
    public String getDestinationFileExtension() {
        return destinationFileExtension;
    }

    public void setDestinationFileExtension(String destinationFileExtension) {
        this.destinationFileExtension = destinationFileExtension;
    }
}
