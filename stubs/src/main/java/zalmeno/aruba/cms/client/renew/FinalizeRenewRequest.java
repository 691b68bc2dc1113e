// Stand-in for the card-management service client: request of the renewal service's finalizeRenew call.
package zalmeno.aruba.cms.client.renew;

/**
 * Notice that the renewal is finished.
 */
public class FinalizeRenewRequest extends SessionRequest {
}
