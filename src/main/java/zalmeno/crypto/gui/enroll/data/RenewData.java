/*
 * Holds the state of a certificate renewal as it moves between steps: the renewal status, the
 * card's CNS and DS certificates, the info and to-generate beans for each, server requests and
 * responses, and the province and municipality combo boxes. Most members are plain accessors.
 * setVerifyTokenResponse also forwards non-empty error messages to the inherited
 * setCustomMessages. reloadVerifyTokenResponse rebuilds that response from the properties file
 * held in signedTokenFile and then sets useTokenFile. isAUTH reads only cnsCertificateInfoBean, so
 * its answer depends on that bean having been set first.
 */
package zalmeno.crypto.gui.enroll.data;

import zalmeno.aruba.cms.client.renew.CertificateResponse;
import zalmeno.aruba.cms.client.renew.GetPDFRinnovoResponse;
import zalmeno.aruba.cms.client.renew.GetStatoRinnovoResponse;
import zalmeno.aruba.cms.client.renew.UpdateTitolareRequest;
import zalmeno.aruba.cms.client.renew.UpdateTitolareResponse;
import zalmeno.aruba.cms.client.renew.VerifyTokenResponse;
import zalmeno.aruba.cms.client.renew.bean.CertificateInfoBean;
import zalmeno.aruba.cms.client.renew.bean.CertificateToGenerateBean;
import zalmeno.aruba.cms.client.renew.bean.CustomMessage;
import zalmeno.crypto.gui.utils.Constants;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;

import it.actalis.ellips.capi.core.Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import secretstoreutils.SecretStore;

public class RenewData extends EnrollData{
	
	//request
	private GetStatoRinnovoResponse currentRenew = null;;
	/**
	 * Alias-and-certificate entry for the card's CNS certificate; null until set.
	 */
	private Map.Entry<String, Certificate> cardCnsCertificate = null;
	private Map.Entry<String, Certificate> cardDsCertificate = null;
	private CertificateInfoBean dsCertificateInfoBean = null;
	private CertificateInfoBean cnsCertificateInfoBean = null;
	private CertificateToGenerateBean dsCertificateToGenerate = null;
	private CertificateToGenerateBean cnsCertificateToGenerate = null;

	//response and responses components
	private VerifyTokenResponse verifyTokenResponse = null;
	private GetPDFRinnovoResponse getPDFRinnovoResponse = null;
	private zalmeno.aruba.cms.client.renew.CertificateResponse certificateResponse = null;
	private UpdateTitolareRequest updateTitolareRequest = null;
	
	//generics
	private CGComboBox<Provincia> provinceCombo;
	private CGComboBox<Comune> municipalityCombo;
	/**
	 * Null until a failure state is recorded through its setter.
	 */
	private RenewFailureState failureState = null;
	private File renewModuleFile = null;
	/**
	 * Properties file read by reloadVerifyTokenResponse; it must be set before that call, or the
	 * call throws IOException.
	 */
	private File signedTokenFile = null;
	
	/**
	 * Becomes true after a complete reloadVerifyTokenResponse, or through its setter.
	 */
	private boolean useTokenFile = false;
	private boolean forzaRecapiti;
	private boolean billingInformationPresence;
	
	private UpdateTitolareResponse updateTitolareResponse;
	// gestire se ripartenza da duplicati
	private boolean fromDuplicates;
	
	public RenewData()
	{
		super();
	}

	public GetStatoRinnovoResponse getCurrentRenew() 
	{
		return currentRenew;
	}
	public void setCurrentRenew(GetStatoRinnovoResponse currentRenew) 
	{
		this.currentRenew = currentRenew;
	}
	public Map.Entry<String, Certificate> getCardCnsCertificate() 
	{
		return cardCnsCertificate;
	}
	public void setCardCnsCertificate(Map.Entry<String, Certificate> cardCnsCertificates) 
	{
		this.cardCnsCertificate = cardCnsCertificates;
	}
	public Map.Entry<String, Certificate> getCardDsCertificate() 
	{
		return cardDsCertificate;
	}
	public void setCardDsCertificate(Map.Entry<String, Certificate> cardDsCertificates) 
	{
		this.cardDsCertificate = cardDsCertificates;
	}
	public CertificateInfoBean getDsCertificateInfoBean() 
	{
		return dsCertificateInfoBean;
	}
	public void setDsCertificateInfoBean(CertificateInfoBean dsCertificateInfoBean) 
	{
		this.dsCertificateInfoBean = dsCertificateInfoBean;
	}
	public CertificateInfoBean getCnsCertificateInfoBean() 
	{
		return cnsCertificateInfoBean;
	}
	public void setCnsCertificateInfoBean(CertificateInfoBean cnsCertificateInfoBean) 
	{
		this.cnsCertificateInfoBean = cnsCertificateInfoBean;
	}
	public CertificateToGenerateBean getDsCertificateToGenerate() 
	{
		return dsCertificateToGenerate;
	}
	public void setDsCertificateToGenerate(CertificateToGenerateBean dsCertificateToGenerate) 
	{
		this.dsCertificateToGenerate = dsCertificateToGenerate;
	}
	public CertificateToGenerateBean getCnsCertificateToGenerate() 
	{
		return cnsCertificateToGenerate;
	}
	public void setCnsCertificateToGenerate(CertificateToGenerateBean cnsCertificateToGenerate) 
	{
		this.cnsCertificateToGenerate = cnsCertificateToGenerate;
	}
	public VerifyTokenResponse getVerifyTokenResponse()
	{
		return verifyTokenResponse;
	}
	/**
	 * Stores the response, then copies its error messages into the inherited custom messages only
	 * when the list is non-null and non-empty, so an empty list leaves earlier custom messages as
	 * they were. The argument must not be null, since getMessaggiErrore is called on it.
	 */
	public void setVerifyTokenResponse(VerifyTokenResponse verifyTokenResponse)
	{
		this.verifyTokenResponse = verifyTokenResponse;
		
		if(this.verifyTokenResponse.getMessaggiErrore()!=null && !this.verifyTokenResponse.getMessaggiErrore().isEmpty())
			setCustomMessages(this.verifyTokenResponse.getMessaggiErrore());
	}
	public GetPDFRinnovoResponse getGetPDFRinnovoResponse() 
	{
		return getPDFRinnovoResponse;
	}
	public void setGetPDFRinnovoResponse(GetPDFRinnovoResponse getPDFRinnovoResponse) 
	{
		this.getPDFRinnovoResponse = getPDFRinnovoResponse;
	}
	public zalmeno.aruba.cms.client.renew.CertificateResponse getCertificateResponse() 
	{
		return certificateResponse;
	}
	public void setCertificateResponse(zalmeno.aruba.cms.client.renew.CertificateResponse certificateResponse) 
	{
		this.certificateResponse = certificateResponse;
	}
	public UpdateTitolareRequest getUpdateTitolareRequest() 
	{
		return updateTitolareRequest;
	}
	public void setUpdateTitolareRequest(UpdateTitolareRequest updateTitolareRequest) 
	{
		this.updateTitolareRequest = updateTitolareRequest;
	}
	public RenewFailureState getFailureState() 
	{
		return failureState;
	}
	public void setFailureState(RenewFailureState failureState) 
	{
		this.failureState = failureState;
	}
	public File getRenewModuleFile() {
		return renewModuleFile;
	}
	public void setRenewModuleFile(File renewModuleFile) {
		this.renewModuleFile = renewModuleFile;
	}
	public File getSignedTokenFile() {
		return signedTokenFile;
	}
	public void setSignedTokenFile(File signedTokenFile) {
		this.signedTokenFile = signedTokenFile;
	}
	public boolean isUseTokenFile() {
		return useTokenFile;
	}
	public void setUseTokenFile(boolean useTokenFile) {
		this.useTokenFile = useTokenFile;
	}
	public boolean isForzaRecapiti() {
		return forzaRecapiti;
	}
	public void setForzaRecapiti(boolean forzaRecapiti) {
		this.forzaRecapiti = forzaRecapiti;
	}
	public CGComboBox<Provincia> getProvinceCombo() {
		return provinceCombo;
	}
	public void setProvinceCombo(CGComboBox<Provincia> provinceCombo) {
		this.provinceCombo = provinceCombo;
	}
	public CGComboBox<Comune> getMunicipalityCombo() {
		return municipalityCombo;
	}
	public void setMunicipalityCombo(CGComboBox<Comune> municipalityCombo) {
		this.municipalityCombo = municipalityCombo;
	}
	public boolean isBillingInformationPresence() {
		return billingInformationPresence;
	}
	public void setBillingInformationPresence(boolean billingInformationPresence) {
		this.billingInformationPresence = billingInformationPresence;
	}
	public UpdateTitolareResponse getUpdateTitolareResponse() {
		return updateTitolareResponse;
	}
	public void setUpdateTitolareResponse(UpdateTitolareResponse updateTitolareResponse) {
		this.updateTitolareResponse = updateTitolareResponse;
	}
	
	public boolean isFromDuplicates() {
		return fromDuplicates;
	}

	public void setFromDuplicates(boolean fromDuplicates) {
		this.fromDuplicates = fromDuplicates;
	}
	
	/**
	 * True only when the CNS info bean is set and its type equals CERT_TYPE_CNS_LIKE or
	 * CERT_TYPE_AUTH. A null bean gives false. When the bean is set, getTipo must not return null,
	 * because equals is called on its result.
	 */
	public boolean isAUTH()
	{
		if(cnsCertificateInfoBean==null)
			return false;
		else if(cnsCertificateInfoBean.getTipo().equals(EnrollConstants.CERT_TYPE_CNS_LIKE) || cnsCertificateInfoBean.getTipo().equals(EnrollConstants.CERT_TYPE_AUTH))
			return true;
		else 
			return false;
	}
	
	/**
	 * Rebuilds a VerifyTokenResponse from the properties at signedTokenFile, which must hold the
	 * keys sessionToken, messaggiErrore and esitoRecapiti. A missing key or a malformed message
	 * pair throws IOException before this object's fields change, since the response and the flag
	 * are applied only at the end.
	 */
	public void reloadVerifyTokenResponse() throws IOException 
	{
		if(signedTokenFile==null)
			throw new IOException("signedTokenFile not defined");
		Properties signedTokenProperties = new Properties();
		VerifyTokenResponse verifyTokenResponse = new VerifyTokenResponse();
		List<CustomMessage> messaggiErroreList = new ArrayList<>();
		try(FileInputStream fis = new FileInputStream(signedTokenFile))
		{
			signedTokenProperties.load(fis);
			
			String sessionToken = signedTokenProperties.getProperty("sessionToken");
			if(sessionToken==null)
				throw new IOException("Errore nella lettura del sessiontoken del SignedTokenFile");
			else
				sessionToken = SecretStore.DecryptByPassword(Constants.USER_NAME, Constants.CRYPT_SALT, sessionToken);
			
			String messaggiErrore = signedTokenProperties.getProperty("messaggiErrore");
			if(messaggiErrore==null)
				throw new IOException("Errore nella lettura dei messaggiErrore del SignedTokenFile");
			
			// The value is a list of code:message pairs separated by semicolons. For example,
			// "E1:m1;E2:m2" gives two CustomMessage entries, with codes E1 and E2 and messages m1
			// and m2. An empty value splits into one empty piece with no colon, which throws.
			String[] messaggiErroreSplit = messaggiErrore.split(";");
			if(messaggiErroreSplit == null)
				throw new IOException("Errore nella lettura di pairs in messaggiErroreList del SignedTokenFile");
			
			for (String messaggioErrorePair : messaggiErroreSplit)
			{
				String[] messaggioKeyValueArray = messaggioErrorePair.split(":");
				CustomMessage customMessage = new CustomMessage();
				// Exactly two parts are required. A piece with no colon, or with two colons as in
				// "E1:a:b", throws instead of being skipped.
				if(messaggioKeyValueArray!= null && messaggioKeyValueArray.length==2)
				{
					customMessage.setCodice(messaggioKeyValueArray[0]);
					customMessage.setMsgB64(messaggioKeyValueArray[1]);
					messaggiErroreList.add(customMessage);
				}
				else
					throw new IOException("Errore nella lettura di keyValue in messaggiErroreList del SignedTokenFile");
			}
			
			verifyTokenResponse.setSessionToken(sessionToken);
			verifyTokenResponse.setMessaggiErrore(messaggiErroreList);
			
			String esitoRecapiti = signedTokenProperties.getProperty("esitoRecapiti");
			if(esitoRecapiti==null)
				throw new IOException("Errore nella lettura di esitoRecapiti del SignedTokenFile");
			
			verifyTokenResponse.setEsitoRecapiti(esitoRecapiti);
			
			// Goes through setVerifyTokenResponse so the parsed messages also reach
			// setCustomMessages. Because every piece must be a valid pair, a successful reload
			// always has at least one message.
			setVerifyTokenResponse(verifyTokenResponse);

			// The flag is set only once every value has been read and applied.
			setUseTokenFile(true);
		}
	}
}
