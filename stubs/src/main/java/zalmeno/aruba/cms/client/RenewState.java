// Stand-in for the card-management service client: state of a renewal.
package zalmeno.aruba.cms.client;

/**
 * Renewal state: AS started (form to sign), AR form signed, AI certificates issued, AC certificates installed,
 * CF finished, CR refused.
 */
public enum RenewState {
    AS, AR, AI, AC, CF, CR
}
