// Stand-in for the card-management service client: request of the renewal service's getPDFRinnovo call.
package zalmeno.aruba.cms.client.renew;

/**
 * Request for the renewal form.
 */
public class GetPDFRinnovoRequest extends SessionRequest {
}
