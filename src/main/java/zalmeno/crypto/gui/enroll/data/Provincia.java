package zalmeno.crypto.gui.enroll.data;

import java.util.List;

/**
 * A province: name, code and municipalities.
 */
public class Provincia {

    /**
     * The province name
     */
    private String nome;
    /**
     * The province code (e.g. RM)
     */
    private String codice;
    /**
     * The municipalities of the province
     */
    private List<Comune> comuni;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public List<Comune> getComuni() {
        return comuni;
    }

    public void setComuni(List<Comune> comuni) {
        this.comuni = comuni;
    }
}
