// Stand-in for the card-management service client (self-provisioning): request of getOTP.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Request of getOTP: identity plus the card's ATR.
 */
public class GetOTPRequest extends IdentityRequest {

    String atr;

    public void setAtr(String atr) {
        this.atr = atr;
    }
}
