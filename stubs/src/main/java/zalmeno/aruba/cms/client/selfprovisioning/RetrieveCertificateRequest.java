// Stand-in for the card-management service client (self-provisioning): request of RetrieveCertificate.
package zalmeno.aruba.cms.client.selfprovisioning;

/**
 * Request of RetrieveCertificate.
 */
public class RetrieveCertificateRequest extends PracticeRequest {
}
