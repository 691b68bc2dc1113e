package zalmeno.crypto.gui.model;

import java.io.File;
import java.util.List;

import zalmeno.crypto.gui.facade.StatusLevel;

/**
 * Outcome of an operation on files: status, processed files and destination folder.
 */
public class OperationResult {

    /**
     * Status of the operation: level and description.
     */
    public static class Status {

        private final StatusLevel level;

        private final String description;

        public Status(StatusLevel level, String description) {
            this.level = level;
            this.description = description;
        }

        public StatusLevel getLevel() {
            return level;
        }

        public String getDescription() {
            return description;
        }
    }

    private final Status status;

    private final List<FileToSign> processedFiles;

    private final File destinationFolder;

    public OperationResult(Status status, List<FileToSign> processedFiles, File destinationFolder) {
        this.status = status;
        this.processedFiles = processedFiles;
        this.destinationFolder = destinationFolder;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * @return the files processed successfully, in the request's order
     */
    public List<FileToSign> getProcessedFiles() {
        return processedFiles;
    }

    public File getDestinationFolder() {
        return destinationFolder;
    }
}
