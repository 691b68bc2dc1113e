// Stand-in for the card-management service client: request of the renewal service's setAC call.
package zalmeno.aruba.cms.client.renew;

/**
 * Notice that the new certificates are installed.
 */
public class SetACRequest extends SessionRequest {
}
