/*
 * Holds eight values, each with one getter and one setter and no validation. Seven are strings:
 * otp, codice_attivazione, id_pratica, codicefiscale and three document fields. The eighth is a
 * SelfProvisioningState named stato. All start as null, and each setter stores its argument as
 * given, null included.
 */
package zalmeno.crypto.gui.enroll.data;

import zalmeno.aruba.cms.client.SelfProvisioningState;

public class URLSchemaData {

	private String otp;
	private String codice_attivazione;
	private String id_pratica;
	/**
	 * The only field that is not a String; it holds a SelfProvisioningState value.
	 */
	private SelfProvisioningState stato;
	private String codicefiscale;
	private String tipodocumento;
	private String nazionedocumento;
	private String numerodocumento;

	/**
	 * Like the other setters, this assigns the value as given, with no trimming or format check.
	 */
	public void setId_pratica(String id_pratica) {
		this.id_pratica=id_pratica;
	}
	public String getId_pratica() {
		return this.id_pratica;
	}
	public void setOtp(String otp) {
		this.otp = otp;
	}
	public String getOtp() {
		return this.otp;
	}
	public void setCodice_attivazione(String codice_attivazione) {
		this.codice_attivazione = codice_attivazione;
	}
	public String getCodice_attivazione() {
		return this.codice_attivazione;
	}
	public SelfProvisioningState getStato() {
		return stato;
	}
	public void setStato(SelfProvisioningState stato) {
		this.stato = stato;
	}
	public String getCodicefiscale() {
		return codicefiscale;
	}
	public void setCodicefiscale(String codicefiscale) {
		this.codicefiscale = codicefiscale;
	}
	public String getNazionedocumento() {
		return nazionedocumento;
	}
	public void setNazionedocumento(String nazionedocumento) {
		this.nazionedocumento = nazionedocumento;
	}
	public String getTipodocumento() {
		return tipodocumento;
	}
	public void setTipodocumento(String tipodocumento) {
		this.tipodocumento = tipodocumento;
	}
	public String getNumerodocumento() {
		return numerodocumento;
	}
	public void setNumerodocumento(String numerodocumento) {
		this.numerodocumento = numerodocumento;
	}

}
