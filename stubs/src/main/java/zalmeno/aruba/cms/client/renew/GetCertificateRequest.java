// Stand-in for the card-management service client: request of the renewal service's getCertificate call.
package zalmeno.aruba.cms.client.renew;

/**
 * Request for the certificates already issued.
 */
public class GetCertificateRequest extends SessionRequest {
}
