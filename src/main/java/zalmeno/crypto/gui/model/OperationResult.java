package zalmeno.crypto.gui.model;

import java.io.File;
import java.util.List;

import zalmeno.crypto.gui.facade.StatusLevel;

/**
 * Esito di un'operazione sui file: stato, file elaborati e cartella di destinazione.
 */
public class OperationResult {

	/**
	 * Stato dell'operazione: livello e descrizione.
	 */
	public static class Status {

		private final StatusLevel level;

		private final String description;

		public Status(final StatusLevel level, final String description) {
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

	public OperationResult(final Status status, final List<FileToSign> processedFiles, final File destinationFolder) {
		this.status = status;
		this.processedFiles = processedFiles;
		this.destinationFolder = destinationFolder;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * @return i file elaborati con successo, nell'ordine della richiesta
	 */
	public List<FileToSign> getProcessedFiles() {
		return processedFiles;
	}

	public File getDestinationFolder() {
		return destinationFolder;
	}
}
