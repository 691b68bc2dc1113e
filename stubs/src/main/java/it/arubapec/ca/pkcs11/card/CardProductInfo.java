// Stand-in for the card library's hardware information of a card ("manufacturer" and "version" of the card file).
package it.arubapec.ca.pkcs11.card;

/**
 * Hardware product information.
 */
public class CardProductInfo {

    /**
     * Chip manufacturers.
     */
    public enum Manufacturer {
        IDEMIA
    }

    private final Manufacturer manufacturer;
    private final String version;

    CardProductInfo(Manufacturer manufacturer, String version) {
        this.manufacturer = manufacturer;
        this.version = version;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public String getVersion() {
        return version;
    }

    /** @return the information as JSON */
    public String getRawJson() {
        return "{\"manufacturer\":\"" + manufacturer + "\",\"version\":\"" + version + "\"}";
    }
}
