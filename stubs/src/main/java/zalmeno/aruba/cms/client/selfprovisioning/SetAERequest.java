// Stand-in for the card-management service client (self-provisioning): request of SetAE.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Request of SetAE.
 */
public class SetAERequest extends PracticeRequest {
}
