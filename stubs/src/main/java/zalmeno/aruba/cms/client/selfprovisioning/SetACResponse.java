// Stand-in for the card-management service client (self-provisioning): answer of setAC.
package zalmeno.aruba.cms.client.selfprovisioning;

import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.SelfProvisioningState;

/**
 * What the card must get: procedure, PDATA (CNS), countries and key sizes of the requests, CNS type.
 */
public class SetACResponse {

    SelfProvisioningState stato;
    ProcedureType tipoProcedura;
    String pdata_b64;
    String country_fd;
    String country_cns;
    String dim_key_fd;
    String dim_key_cns;
    String tipo_cns;

    public SelfProvisioningState getStato() {
        return stato;
    }

    public ProcedureType getTipoProcedura() {
        return tipoProcedura;
    }

    public String getPdata_b64() {
        return pdata_b64;
    }

    public String getCountry_fd() {
        return country_fd;
    }

    public String getCountry_cns() {
        return country_cns;
    }

    public String getDim_key_fd() {
        return dim_key_fd;
    }

    public String getDim_key_cns() {
        return dim_key_cns;
    }

    /**
     * "1" CNS, "5" authentication certificate.
     */
    public String getTipo_cns() {
        return tipo_cns;
    }
}
