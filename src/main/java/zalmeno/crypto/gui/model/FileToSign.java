package zalmeno.crypto.gui.model;

import java.io.File;

/**
 * Un file da firmare e il nome del file firmato.
 */
public class FileToSign {

	private final File file;

	private String destinationFileName;

	private String destinationFileExtension;

	public FileToSign(final File file) {
		this.file = file;
	}

	/**
	 * @return il file da firmare
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return il nome del file senza estensione
	 */
	public String getName() {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public String getDestinationFileName() {
		return destinationFileName;
	}

	public void setDestinationFileName(final String destinationFileName) {
		this.destinationFileName = destinationFileName;
	}

	/**
	 * @return l'estensione del file firmato, con il punto (es. ".pdf")
	 */
	public String getDestinationFileExtension() {
		return destinationFileExtension;
	}

	public void setDestinationFileExtension(final String destinationFileExtension) {
		this.destinationFileExtension = destinationFileExtension;
	}
}
