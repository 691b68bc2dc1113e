/*
 * Holds the state of one CNS certificate renewal as a plain mutable object, with no validation or
 * copying. The card list panel creates one when renew is clicked, fills card, pData and the chosen
 * certificate entry, and passes it to the disclaimer panel. The other fields start null until
 * their setters are called, and failureState records a CnsRenewFailureState.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.data;

import it.actalis.ellips.capi.core.Certificate;
import it.arubapec.ca.pkcs11.card.Card;
import it.arubapec.ca.pkcs11.card.PData;

import java.util.Map;

public class CnsRenewData {
	private Card card;
	private String pin;
	
	private String authToken;
	/**
	 * The entry from the card's certificate map that was chosen for renewal, so its key stays with
	 * the certificate.
	 */
	private Map.Entry<String,Certificate> cnsCertificate;
	
	private Certificate newCertificate = null;
	
	private PData pData;
	private CnsRenewFailureState failureState;
	
	public CnsRenewData() {		
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public Map.Entry<String, Certificate> getCnsCertificate() {
		return cnsCertificate;
	}

	public void setCnsCertificate(Map.Entry<String, Certificate> cnsCertificate) {
		this.cnsCertificate = cnsCertificate;
	}

	public Certificate getNewCertificate() {
		return newCertificate;
	}

	public void setNewCertificate(Certificate newCertificate) {
		this.newCertificate = newCertificate;
	}

	public PData getpData() {
		return pData;
	}

	public void setpData(PData pData) {
		this.pData = pData;
	}

	public CnsRenewFailureState getFailureState() {
		return failureState;
	}

	public void setFailureState(CnsRenewFailureState failureState) {
		this.failureState = failureState;
	}
}
