// Stand-in for the card-management service client (self-provisioning): request of setAC.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Request of setAC: "0" for a card on its default PIN, else "1" with the card's current PIN.
 */
public class SetACRequest extends PracticeRequest {

    String cartaNonVergine;
    String pinCartaNonVergine;

    public void setCartaNonVergine(String cartaNonVergine) {
        this.cartaNonVergine = cartaNonVergine;
    }

    public void setPinCartaNonVergine(String pinCartaNonVergine) {
        this.pinCartaNonVergine = pinCartaNonVergine;
    }
}
