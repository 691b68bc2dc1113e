package zalmeno.crypto.gui.enroll.data;

import java.util.List;

/**
 * The cards already tested for default PIN/PUK, kept in CardsInfo.json.
 */
public class CardsInfo {

    /**
     * The tested cards
     */
    private List<CardInfo> cardsInfo;

    public List<CardInfo> getCardsInfo() {
        return cardsInfo;
    }

    public void setCardsInfo(List<CardInfo> cardsInfo) {
        this.cardsInfo = cardsInfo;
    }
}
