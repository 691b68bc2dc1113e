// Stand-in for the card-management service client: request of the renewal service's getStatoRinnovo call.
package zalmeno.aruba.cms.client.renew;

/**
 * Request for the renewals of a card.
 */
public class GetStatoRinnovoRequest {

    private String serialeCarta;

    public String getSerialeCarta() {
        return serialeCarta;
    }

    public void setSerialeCarta(String serialeCarta) {
        this.serialeCarta = serialeCarta;
    }
}
