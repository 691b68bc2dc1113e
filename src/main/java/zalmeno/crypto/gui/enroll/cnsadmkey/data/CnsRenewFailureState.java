/*
 * Names the points in a CNS renewal at which it can fail, stored as failureState in CnsRenewData.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.data;

public enum CnsRenewFailureState {
	SERVER_CONNECTION,
	SETUP_CLIENT, 
	SIGN,
	AUTH_SERVER_ERROR,
	READ_CERTIFICATE,
	KEY_GENERATION,
	READ_NEW_CERTIFICATE,
	NEW_CERTIFICATE_REQUEST,
	DOWNLOAD_NEW_CERTIFICATE,
	NEW_CERTIFICATE_INSTALLATION,
	FILE_SYSTEM_CREATION,
	CARD_LOGIN
}
