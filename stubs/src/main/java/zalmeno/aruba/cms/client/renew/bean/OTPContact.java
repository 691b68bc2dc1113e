// Stand-in for the card-management service client: a contact an OTP is sent to or checked for.
package zalmeno.aruba.cms.client.renew.bean;

/**
 * Contact: key ("MOBILE" or "EMAIL"), value, and Base64(SHA-256) of the typed OTP (null when sending).
 */
public class OTPContact {

    private String key;
    private String value;
    private String otp;

    public OTPContact(String key, String value, String otp) {
        this.key = key;
        this.value = value;
        this.otp = otp;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getOtp() {
        return otp;
    }
}
