// Stand-in for the card-management service client: state of a self-provisioning dossier.
package zalmeno.aruba.cms.client;

/**
 * Dossier state: AA/AC to activate, AP/AI certificates issued, AE codes handed out, PC completed.
 */
public enum SelfProvisioningState {
    AA, AC, AP, AI, AE, PC
}
