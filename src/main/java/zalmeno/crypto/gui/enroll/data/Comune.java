package zalmeno.crypto.gui.enroll.data;

/**
 * A municipality: name and cadastral (Belfiore) code.
 */
public class Comune {

    /**
     * The municipality name
     */
    private String nome;
    /**
     * The cadastral (Belfiore) code, e.g. H501
     */
    private String codiceCatastale;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCodiceCatastale() {
        return codiceCatastale;
    }

    public void setCodiceCatastale(String codiceCatastale) {
        this.codiceCatastale = codiceCatastale;
    }
}
