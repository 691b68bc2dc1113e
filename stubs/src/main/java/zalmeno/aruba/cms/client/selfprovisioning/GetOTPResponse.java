// Stand-in for the card-management service client (self-provisioning): answer of getOTP.
package zalmeno.aruba.cms.client.selfprovisioning;

import java.util.List;

import zalmeno.aruba.cms.client.renew.bean.CustomMessage;

/**
 * Token for the next calls on the dossier and the dossier's custom message texts.
 */
public class GetOTPResponse {

    String otp;
    List<CustomMessage> messaggiErrore;

    public String getOtp() {
        return otp;
    }

    public List<CustomMessage> getMessaggiErrore() {
        return messaggiErrore;
    }
}
