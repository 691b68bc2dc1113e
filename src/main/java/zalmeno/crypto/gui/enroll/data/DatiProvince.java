package zalmeno.crypto.gui.enroll.data;

import java.util.List;

/**
 * The provinces with their municipalities, read from Elenco-comuni-italiani.json.
 */
public class DatiProvince {

    /**
     * The provinces
     */
    private List<Provincia> province;

    public List<Provincia> getProvince() {
        return province;
    }
}
