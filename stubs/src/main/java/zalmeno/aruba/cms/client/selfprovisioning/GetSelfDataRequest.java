// Stand-in for the card-management service client (self-provisioning): request of getSelfData.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Request of getSelfData: identity plus the token handed out by getOTP.
 */
public class GetSelfDataRequest extends IdentityRequest {

    String otp;

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
