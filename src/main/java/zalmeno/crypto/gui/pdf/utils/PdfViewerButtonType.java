package zalmeno.crypto.gui.pdf.utils;

/**
 * Buttons of the PDF viewer; the one pressed closes the viewer.
 */
public enum PdfViewerButtonType {
    /** Goes back without signing. */
    PREVIOUS("Indietro"),
    /** Signs the documents shown. */
    SIGN("Firma");

    private final String label;

    PdfViewerButtonType(String label) {
        this.label = label;
    }

    /**
     * @return the button's label
     */
    public String getLabel() {
        return label;
    }
}
