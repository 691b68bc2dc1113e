package zalmeno.crypto.gui.pdf.utils;

/**
 * Pulsanti del visualizzatore pdf; quello premuto chiude il visualizzatore.
 */
public enum PdfViewerButtonType {
	/** Torna indietro senza firmare. */
	PREVIOUS("Indietro"),
	/** Firma i documenti mostrati. */
	SIGN("Firma");

	private final String label;

	PdfViewerButtonType(final String label) {
		this.label = label;
	}

	/**
	 * @return l'etichetta del pulsante
	 */
	public String getLabel() {
		return label;
	}
}
