// Stand-in for the card-management service client: request of the renewal service's inviaOTP and verificaOTP calls.
package zalmeno.aruba.cms.client.renew;

import java.util.List;

import zalmeno.aruba.cms.client.renew.bean.OTPContact;

/**
 * Contacts to send an OTP to, or to check a typed OTP for.
 */
public class OTPRequest extends SessionRequest {

    private List<OTPContact> recapiti;

    public List<OTPContact> getRecapiti() {
        return recapiti;
    }

    public void setRecapiti(List<OTPContact> recapiti) {
        this.recapiti = recapiti;
    }
}
