// Stand-in for the card-management service client (self-provisioning): request of SetPC.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Request of SetPC.
 */
public class SetPCRequest extends PracticeRequest {
}
