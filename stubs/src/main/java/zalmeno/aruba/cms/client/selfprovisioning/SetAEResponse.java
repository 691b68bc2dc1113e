// Stand-in for the card-management service client (self-provisioning): answer of setAE.
package zalmeno.aruba.cms.client.selfprovisioning;

import zalmeno.aruba.cms.client.SelfProvisioningState;

/**
 * New dossier state and the card's new codes, encrypted with the card serial.
 */
public class SetAEResponse {

    SelfProvisioningState statoPratica;
    String encryptedPIN;
    String encryptedPUK;

    public SelfProvisioningState getStatoPratica() {
        return statoPratica;
    }

    public String getEncryptedPIN() {
        return encryptedPIN;
    }

    public String getEncryptedPUK() {
        return encryptedPUK;
    }
}
