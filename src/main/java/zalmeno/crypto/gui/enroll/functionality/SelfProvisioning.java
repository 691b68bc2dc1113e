/*
 * Drives a smart-card self-provisioning enrollment by calling a CMS web-service client and the
 * card token in turn, keeping every request input and response on a shared NewActivationData
 * object. Server steps (getOTP, getSelfProvisioningData, setAC, setAE, setPC, enrollCertificate,
 * retrieveCertificate) build requests from that object and store the answers back on it. Card
 * steps (setPDATA, generateCSR, installCertificate, setNewPinPuk) open a PIN session on the card
 * token, act, and close the session. Later steps read earlier responses, so getOTP must run before
 * getSelfProvisioningData, and both before the steps that send the OTP or idPratica. On failure
 * most steps record a SelfProvisioningFailureState on the data before rethrowing, and
 * retryInstallCertificates uses that state to resume.
 */
package zalmeno.crypto.gui.enroll.functionality;

import zalmeno.aruba.cms.client.CMSError;
import zalmeno.aruba.cms.client.CMSErrorCode;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.SelfProvisioningState;
import zalmeno.aruba.cms.client.selfprovisioning.CMSSelfProvisioning;
import zalmeno.aruba.cms.client.selfprovisioning.EnrollCertificateRequest;
import zalmeno.aruba.cms.client.selfprovisioning.GetOTPRequest;
import zalmeno.aruba.cms.client.selfprovisioning.GetSelfDataRequest;
import zalmeno.aruba.cms.client.selfprovisioning.RetrieveCertificateRequest;
import zalmeno.aruba.cms.client.selfprovisioning.SetACRequest;
import zalmeno.aruba.cms.client.selfprovisioning.SetAERequest;
import zalmeno.aruba.cms.client.selfprovisioning.SetPCRequest;
import zalmeno.crypto.gui.enroll.data.CardInfo;
import zalmeno.crypto.gui.enroll.data.CardsInfo;
import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.data.NewActivationData;
import zalmeno.crypto.gui.enroll.data.SelfProvisioningFailureState;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Base64;

import secretstoreutils.SecretStore;

/**
 * Stateless apart from the shared static client, so every step receives all its context through
 * the NewActivationData argument.
 */
public class SelfProvisioning {


	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Shared client used by every server call; initialize sets it, or getSelfProvisioning builds
     * it on first use.
     */
    private static CMSSelfProvisioning selfProvisioning = null;


	/**
	 * Kept so getSelfProvisioning can rebuild the client if it is still null.
	 */
	private static NetworkConfig networkConfig = null;

	private static String keyStorePath = null;

	private static String keyStorePassword = null;

	/**
	 * The three settings are stored before the client is built, so if construction throws they are
	 * already in place and the lazy getter can try again on the next server call.
	 */
	public static void initialize(NetworkConfig networkConfig, String keyStorePath, String keyStorePassword) throws IOException, KeyStoreException, NoSuchAlgorithmException {
		SelfProvisioning.networkConfig = networkConfig;
		SelfProvisioning.keyStorePath = keyStorePath;
		SelfProvisioning.keyStorePassword = keyStorePassword;
		selfProvisioning = new CMSSelfProvisioning(networkConfig, keyStorePath, keyStorePassword);
	}

	/**
	 * Builds the client lazily from the values stored by initialize. If construction fails this
	 * throws a CMSException without error body, caused by that failure, and the next call tries again.
	 */
	private static CMSSelfProvisioning getSelfProvisioning() throws CMSException {
		if(selfProvisioning == null) {
			try {
				selfProvisioning = new CMSSelfProvisioning(networkConfig, keyStorePath, keyStorePassword);
			} catch (IOException | KeyStoreException | NoSuchAlgorithmException e) {
				throw (CMSException) new CMSException((CMSError) null, "error creating the CMS client: " + e.getMessage()).initCause(e);
			}
		}
		return selfProvisioning;
	}

	/**
	 * When a system property forces failure, the first check throws a CMSException with an empty
	 * error, and the second throws one whose error code is the ATR blacklist code; neither request
	 * is built in those cases.
	 */
	public static void getOTP(NewActivationData data) throws CMSException {

		// test & mock on exception
		if("true".equals(System.getProperty("selfprov.fail.getotp", "false"))) {
			throw new CMSException(new CMSError(), "getOTP fail due to the presence of property selfprov.fail.getotp");
		}

		// test & mock on exception
		if("true".equals(System.getProperty("renew.fail.atr", "false"))) {
			CMSError err = new CMSError();
			err.setCode(CMSErrorCode.ATR_BLACKLIST.getCode());
			throw new CMSException(err, "ATR check fail due to the presence of property renew.fail.atr");
		}

		GetOTPRequest getOTPRequest = new GetOTPRequest();

		getOTPRequest.setSerialeCarta(data.getCard().getSerial());

		// A missing card or ATR ends the step with a CMSException, and no request is sent.
		if(data.getCard() != null && data.getCard().getAtr() != null) {
			String atr = data.getCard().getAtr().getMessage();
			// Cards that EnrollUtils reports as this model get the suffix appended to the ATR text
			// before it is sent.
			if(EnrollUtils.isCardIdemiaCosmo91(data.getCard())) {
				atr += "C910";
			}
			getOTPRequest.setAtr(atr);
		} else {
			throw new CMSException(new CMSError(), "ATR equals null");
		}

		// The holder is identified either by fiscal code or, when it is null or empty, by document
		// type, nation and number; only one of the two sets is filled in.
		if(data.getFiscalCode() != null && !data.getFiscalCode().isEmpty()) {
			getOTPRequest.setCodiceFiscale(data.getFiscalCode());
		}else {
			getOTPRequest.setTipoDocumento(data.getDocumentType());
			getOTPRequest.setNazioneDocumento(data.getDocumentNation());
			getOTPRequest.setNumeroDocumento(data.getDocumentNumber());
		}


		getOTPRequest.setCodiceAttivazione(data.getActivationCode());

		// The stored response supplies the OTP that every later server request in this class
		// sends.
		data.setGetOTPResponse(getSelfProvisioning().getOTP(getOTPRequest));
	}

	/**
	 * Needs the OTP response from getOTP; identifies the holder the same way getOTP does, and its
	 * response supplies the idPratica used by setAC, setAE, setPC, enrollCertificate and
	 * retrieveCertificate.
	 */
	public static void getSelfProvisioningData(NewActivationData data) throws CMSException {
		GetSelfDataRequest getSelfDataRequest = new GetSelfDataRequest();
		getSelfDataRequest.setSerialeCarta(data.getCard().getSerial());
		getSelfDataRequest.setOtp(data.getGetOTPResponse().getOtp());
		getSelfDataRequest.setCodiceAttivazione(data.getActivationCode());

		if(data.getFiscalCode() != null && !data.getFiscalCode().isEmpty()) {
			getSelfDataRequest.setCodiceFiscale(data.getFiscalCode());
		}else {
			getSelfDataRequest.setTipoDocumento(data.getDocumentType());
			getSelfDataRequest.setNazioneDocumento(data.getDocumentNation());
			getSelfDataRequest.setNumeroDocumento(data.getDocumentNumber());
		}
		//call getselfdata ws
		data.setGetSelfDataResponse(getSelfProvisioning().getSelfData(getSelfDataRequest));
	}

	/**
	 * The response stored here feeds setPDATA and generateCSR with PDATA, country codes, key sizes
	 * and the CNS type.
	 */
	public static void setAC(NewActivationData data) throws CMSException {
		SetACRequest setACRequest = new SetACRequest();
		setACRequest.setCodiceAttivazione(data.getActivationCode());
		setACRequest.setIdPratica(data.getGetSelfDataResponse().getIdPratica());
		setACRequest.setOtp(data.getGetOTPResponse().getOtp());
		// A card still on its default PIN sends CartaNonVergine "0" with no PIN; any other card
		// sends "1" together with its current PIN.
		if (data.isDefaultPin()) {
			setACRequest.setCartaNonVergine("0");
		} else {
			setACRequest.setCartaNonVergine("1");
			setACRequest.setPinCartaNonVergine(data.getPin());
		}
		try {
			if("true".equals(System.getProperty("selfprov.fail.setac", "false"))) {
				throw new CMSException(new CMSError(), "setAC fail due to the presence of property selfprov.fail.setac");
			}
			data.setSetACResponse(getSelfProvisioning().setAC(setACRequest));
		} catch (CMSException e) {
			// Both a forced failure and a real service error mark SET_AC before the exception goes
			// back to the caller.
			data.setFailureState(SelfProvisioningFailureState.SET_AC);
			throw e;
		}
	}

	/**
	 * Writes server-supplied PDATA to the card, but only for CNS and CNS_FD procedures; FD
	 * procedures only open and close a session.
	 */
	public static void setPDATA(NewActivationData data) throws CapiException {
		TokenSpi token = null;
		try {
			token = data.getCard().getToken();
			token.openSession(false, data.getPin());
			if (ProcedureType.CNS.equals(data.getProcedureType()) || ProcedureType.CNS_FD.equals(data.getProcedureType())) {
				if("true".equals(System.getProperty("selfprov.fail.setpdata", "false"))) {
					throw new CapiException("setPDATA fail due to the presence of property selfprov.fail.setpdata", 1003);
				}
				// A null PDATA value is skipped without error; otherwise the Base64 text from
				// setAC is decoded and written under the "PDATA" label.
				if(data.getSetACResponse().getPdata_b64() != null) {
					token.setData("PDATA", Base64.decode(data.getSetACResponse().getPdata_b64()), 1);
				}
			}
		} catch (CapiException e) {
			logger.error("Error retrieving token from card" + data.getCard().getSerial());
			data.setFailureState(SelfProvisioningFailureState.INSTALL_CERTIFICATE_SET_PDATA);
			throw e;
		} finally {
			// Errors from closing the session are only logged, so they never replace the exception
			// that is already propagating.
			if(token != null){
				try {
					token.closeSession();
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Builds the subject from "C=" plus the two-character country code returned by setAC, e.g.
	 * country "IT" gives "C=IT", and requires a non-null code of exactly two characters.
	 */
	public static void generateCSR(NewActivationData data) throws CapiException {
		String countryPrefix = "C=";
		String countryFD = data.getSetACResponse().getCountry_fd();
		String countryCNS = data.getSetACResponse().getCountry_cns();

		// Procedure types other than FD, CNS and CNS_FD generate nothing and raise no error.
		switch (data.getProcedureType()) {
			case FD:
				if(countryFD != null && !countryFD.isEmpty() && countryFD.length() == 2){
					generateDsCsr(countryPrefix + countryFD, data);
				} else{
					data.setFailureState(SelfProvisioningFailureState.GENERATE_DS_CSR);
					throw new CapiException("Country code DS is invalid: " + ((countryFD != null) ? countryFD : "null"), 1003);
				}
				break;
			case CNS:
				if(countryCNS != null && !countryCNS.isEmpty() && countryCNS.length() == 2){
					generateCnsCsr(countryPrefix + data.getSetACResponse().getCountry_cns(), data);
				} else{
					data.setFailureState(SelfProvisioningFailureState.GENERATE_CNS_CSR);
					throw new CapiException("Country code CNS is invalid: " + ((countryCNS != null) ? countryCNS : "null"), 1003);
				}
				break;
			case CNS_FD:
				if(countryFD != null && !countryFD.isEmpty() && countryFD.length() == 2 &&
						countryCNS != null && !countryCNS.isEmpty() && countryCNS.length() == 2){

					// The DS request is generated before the CNS one, so if the CNS step fails the
					// DS CSR and key label are already stored on the data.
					generateDsCsr(countryPrefix + countryFD, data);
					generateCnsCsr(countryPrefix + countryCNS, data);

				} else{
					// An invalid code in combined mode is always recorded as GENERATE_DS_CSR, even
					// when only the CNS code is wrong.
					data.setFailureState(SelfProvisioningFailureState.GENERATE_DS_CSR);
					throw new CapiException("Country code are invalid: cns = " + ((countryCNS != null) ? countryCNS : "null") +
							", ds = " + ((countryFD != null) ? countryFD : "null"), 1003);
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Generates a DS key pair and CSR on the card and learns the new key's label by comparing the
	 * token's object list before and after generation.
	 */
	private static void generateDsCsr(String subject, NewActivationData data) throws CapiException {

		TokenSpi token = null;
		try {
			token = data.getCard().getToken();
			token.openSession(false, data.getPin());
			String[] oldObjects = null;
			String[] newObjects = null;
			try {
				// This snapshot must be taken before generation so that findNewCertLabel can tell
				// the new object apart from those already present.
				oldObjects = token.listObjects(null, (byte) 0xFF);
				// The key size comes from the setAC response as text; a non-numeric value raises
				// NumberFormatException, which is not a CapiException and so passes both catch
				// blocks, leaving only the finally to close the session.
				int keySize = Integer.parseInt(data.getSetACResponse().getDim_key_fd());
				byte[] csrDs = token.generateCertificateRequest(KeyType.DS, KeyAlgo.RSA, keySize, subject, null, null);
				data.setCsr_fd(csrDs);

				newObjects = token.listObjects(null, (byte) 0xFF);

				if("true".equals(System.getProperty("selfprov.fail.generatedscsr", "false"))) {
					throw new CapiException("generateDSCSR fail due to the presence of property selfprov.fail.generatedscsr", 1003);
				}

				// The label found here is later sent as idkey_fd by enrollCertificate; a null
				// result fails the step like any other CapiException.
				String newDSLabel = EnrollUtils.findNewCertLabel(oldObjects, newObjects);
				if ( newDSLabel == null )
					throw new CapiException("unable to find the new DS certificate label", 1003);
				data.setDsIdKey(newDSLabel);
			} catch (CapiException e) {
				// Removes whatever appeared between the two snapshots so a failed attempt does not
				// leave a stray key on the card; the exception rethrown here is also caught by the
				// outer handler, which logs and sets the same state again.
				EnrollUtils.deleteNewObject(token, oldObjects, newObjects);
				data.setFailureState(SelfProvisioningFailureState.GENERATE_DS_CSR);
				throw e;
			}

		} catch (CapiException e) {
			logger.error("Error retrieving token from card" + data.getCard().getSerial());
			data.setFailureState(SelfProvisioningFailureState.GENERATE_DS_CSR);
			throw e;
		} finally {
			if(token != null){
				try {
					token.closeSession();
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}


	/**
	 * Same before/after snapshot scheme as generateDsCsr, but the key type and the failure state
	 * depend on the CNS type returned by setAC.
	 */
	private static void generateCnsCsr(String subject, NewActivationData data) throws CapiException {
		String[] oldObjects = null;
		String[] newObjects = null;
		KeyType requestedKeyType = KeyType.CNS;
		// When setAC reports the AUTH certificate type, an AUTH key is generated instead of a CNS
		// one, and failures are recorded as GENERATE_AUTH_CSR instead of GENERATE_CNS_CSR.
		if (data.getSetACResponse().getTipo_cns() != null && data.getSetACResponse().getTipo_cns().equals(EnrollConstants.CERT_TYPE_AUTH)) {
			requestedKeyType = KeyType.AUTH;
		}

		TokenSpi token = null;
		try {
			token = data.getCard().getToken();
			token.openSession(false, data.getPin());

			try {
				oldObjects = token.listObjects(null, (byte) 0xFF);
				int keySize = Integer.parseInt(data.getSetACResponse().getDim_key_cns());
				// A non-empty cns.keySize system property overrides the server's key size, e.g.
				// setting it to 1024 replaces a server value of 2048.
				String cnsKeySize = System.getProperty("cns.keySize", "");
				if (!cnsKeySize.isEmpty()) {
					keySize = Integer.parseInt(cnsKeySize);
				}

				byte[] csrCns = token.generateCertificateRequest(requestedKeyType, KeyAlgo.RSA, keySize, subject, null, null);
				data.setCsr_cns(csrCns);

				newObjects = token.listObjects(null, (byte) 0xFF);

				if("true".equals(System.getProperty("selfprov.fail.generatecnscsr", "false"))) {
					throw new CapiException("generateCNSCSR fail due to the presence of property selfprov.fail.generatecnscsr", 1003);
				}

				String newCNSLabel = EnrollUtils.findNewCertLabel(oldObjects, newObjects);
				if ( newCNSLabel == null )
					throw new CapiException("unable to find the new CNS certificate label", 1003);
				data.setCnsIdKey(newCNSLabel);

			} catch (CapiException e) {
				EnrollUtils.deleteNewObject(token, oldObjects, newObjects);
				if (requestedKeyType == KeyType.CNS) {
					data.setFailureState(SelfProvisioningFailureState.GENERATE_CNS_CSR);
				} else {
					data.setFailureState(SelfProvisioningFailureState.GENERATE_AUTH_CSR);
				}
				throw e;
			}

		} catch (CapiException e) {
			logger.error("Error retrieving token from card" + data.getCard().getSerial());
			if (requestedKeyType == KeyType.CNS) {
				data.setFailureState(SelfProvisioningFailureState.GENERATE_CNS_CSR);
			} else {
				data.setFailureState(SelfProvisioningFailureState.GENERATE_AUTH_CSR);
			}
			throw e;
		} finally {
			if(token != null){
				try {
					token.closeSession();
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Needs the idPratica from getSelfProvisioningData and the OTP from getOTP; the service reply
	 * is stored on the data, and any CMSException records SET_AE.
	 */
	public static void setAE(NewActivationData data) throws CMSException {
		SetAERequest setAERequest = new SetAERequest();
		setAERequest.setCodiceAttivazione(data.getActivationCode());
		setAERequest.setIdPratica(data.getGetSelfDataResponse().getIdPratica());
		setAERequest.setOtp(data.getGetOTPResponse().getOtp());
		try {
			if("true".equals(System.getProperty("selfprov.fail.setae", "false"))) {
				throw new CMSException(new CMSError(), "setAE fail due to the presence of property selfprov.fail.setae");
			}
			data.setSetAEResponse(getSelfProvisioning().setAE(setAERequest));
		} catch (CMSException e) {
			data.setFailureState(SelfProvisioningFailureState.SET_AE);
			throw e;
		}
	}

	/**
	 * Unlike setAC and setAE, the service reply is not kept; only a failure, recorded as SET_PC,
	 * is visible to the caller.
	 */
	public static void setPC(NewActivationData data) throws CMSException {
		// call setpc ws
		SetPCRequest setPCRequest = new SetPCRequest();
		setPCRequest.setCodiceAttivazione(data.getActivationCode());
		setPCRequest.setIdPratica(data.getGetSelfDataResponse().getIdPratica());
		setPCRequest.setOtp(data.getGetOTPResponse().getOtp());
		try {
			if("true".equals(System.getProperty("selfprov.fail.setpc", "false"))) {
				throw new CMSException(new CMSError(), "setPC fail due to the presence of property selfprov.fail.setpc");
			}
			getSelfProvisioning().setPC(setPCRequest);
		} catch (CMSException e) {
			data.setFailureState(SelfProvisioningFailureState.SET_PC);
			throw e;
		}
	}

	/**
	 * The CSRs are passed separately from the data, so either may be null to leave that
	 * certificate out of the request.
	 */
	public static void enrollCertificate(NewActivationData data, byte[] csr_fd, byte[] csr_cns) throws CMSException {
		EnrollCertificateRequest enrollCertificateRequest = new EnrollCertificateRequest();
		enrollCertificateRequest.setCodiceAttivazione(data.getActivationCode());
		// Each CSR is sent as standard Base64 together with the key label recorded when it was
		// generated, so generateCSR must have run for any CSR that is non-null.
		if(csr_cns != null){
			enrollCertificateRequest.setCsr_cns(java.util.Base64.getEncoder().encodeToString(csr_cns));
			enrollCertificateRequest.setIdkey_cns(data.getCnsIdKey());
		}
		if(csr_fd != null){
			enrollCertificateRequest.setCsr_fd(java.util.Base64.getEncoder().encodeToString(csr_fd));
			enrollCertificateRequest.setIdkey_fd(data.getDsIdKey());
		}
		enrollCertificateRequest.setIdPratica(data.getGetSelfDataResponse().getIdPratica());
		enrollCertificateRequest.setOtp(data.getGetOTPResponse().getOtp());

		try {
			if("true".equals(System.getProperty("selfprov.fail.enrollcertificate", "false"))) {
				throw new CMSException(new CMSError(), "enrollCertificate fail due to the presence of property selfprov.fail.enrollcertificate");
			}
			// The stored response is what installDsCertificate and installCnsCertificate read the
			// certificate text from.
			data.setCertificateResponse(getSelfProvisioning().enrollCertificate(enrollCertificateRequest));

			// This forced CA failure throws after the response has already been stored, so the
			// data holds certificates while the failure state says ENROLL_CERTIFICATE.
			if("true".equals(System.getProperty("selfprov.fail.enrollcertificate_CA", "false"))) {
				CMSError e = new CMSError();
				e.setCode(CMSErrorCode.CA_UNABLE_TO_EMIT.getCode());

				throw new CMSException(e, "enrollCertificate fail due to the presence of property selfprov.fail.enrollcertificate_CA");
			}
		} catch (CMSException e) {
			data.setFailureState(SelfProvisioningFailureState.ENROLL_CERTIFICATE);
			// The CA-unable-to-emit code gets an extra log line; the exception is rethrown
			// unchanged in every case.
			if (e.getError() != null && CMSErrorCode.CA_UNABLE_TO_EMIT.getCode().equals(e.getError().getCode())) {
				logger.error("Errore emissione dalla CA");
			}
			throw e;
		}
	}

	/**
	 * In states AI and AP the certificates are fetched again with retrieveCertificate first; in
	 * other states the response left by enrollCertificate is installed.
	 */
	public static void installCertificate(NewActivationData data) throws CapiException, CMSException {
		if(SelfProvisioningState.AI.equals(data.getSelfProvisioningState()) ||
				SelfProvisioningState.AP.equals(data.getSelfProvisioningState())) {
			retrieveCertificate(data);
		}
		// In CNS_FD the DS certificate is installed before the CNS one, and a DS failure stops the
		// CNS install from running.
		switch (data.getProcedureType()) {
			case FD:
				installDsCertificate(data);
				break;
			case CNS:
				installCnsCertificate(data);
				break;
			case CNS_FD:
				installDsCertificate(data);
				installCnsCertificate(data);
				break;
			default:
				break;
		}
	}

	/**
	 * Unlike installCertificate, this never calls retrieveCertificate, so a certificate response
	 * must already be on the data.
	 */
	public static void retryInstallCertificates(NewActivationData data) throws CapiException, CMSException {
		switch (data.getProcedureType()) {
			case FD:
				installDsCertificate(data);
				break;
			case CNS:
				installCnsCertificate(data);
				break;
			case CNS_FD:
				// Worked cases for CNS_FD: a failure state of ENROLL_CERTIFICATE installs DS then
				// CNS; INSTALL_DS_CERTIFICATE also installs DS then CNS; INSTALL_CNS_CERTIFICATE
				// skips DS and installs only CNS.
				boolean errorOnEnroll = !SelfProvisioningFailureState.INSTALL_DS_CERTIFICATE.equals(data.getFailureState()) &&
						!SelfProvisioningFailureState.INSTALL_CNS_CERTIFICATE.equals(data.getFailureState());
				if(errorOnEnroll) {
					installDsCertificate(data);
				} else {
					if (SelfProvisioningFailureState.INSTALL_DS_CERTIFICATE.equals(data.getFailureState())) {
						installDsCertificate(data);
					}
				}
				// CNS is installed in every CNS_FD case, including after a DS install that had
				// just succeeded.
				installCnsCertificate(data);
				break;
			default:
				break;
		}
	}


	/**
	 * Parses the DS certificate text from the certificate response, stores the parsed Certificate
	 * on the data and installs it on the card under a PIN session.
	 */
	private static void installDsCertificate(NewActivationData data) throws CapiException {

		TokenSpi token = null;
		try {
			token = data.getCard().getToken();
			token.openSession(false, data.getPin());

			try {
				if("true".equals(System.getProperty("selfprov.fail.installdscertificate", "false"))) {
					throw new CapiException("installDSCertificate fail due to the presence of property selfprov.fail.installdscertificate", 1003);
				}

				// A null DS certificate in the response is turned into a CapiException so it is
				// recorded as INSTALL_DS_CERTIFICATE like other install failures.
				if(data.getCertificateResponse().getCertificato_fd() == null){
					throw new CapiException("fd certificate is null", 1003);
				}
				// The certificate text is converted with String.getBytes, which uses the platform
				// default charset.
				Certificate certDs = new Certificate(data.getCertificateResponse().getCertificato_fd().getBytes());
				data.setDsCertificate(certDs);
				token.installCertificate(data.getDsCertificate());

			} catch (CapiException e) {
				data.setFailureState(SelfProvisioningFailureState.INSTALL_DS_CERTIFICATE);
				throw e;
			}
		} catch (CapiException e) {
			logger.error("Error retrieving token from card" + data.getCard().getSerial());
			data.setFailureState(SelfProvisioningFailureState.INSTALL_DS_CERTIFICATE);
			throw e;
		} finally {
			if(token != null){
				try {
					token.closeSession();
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Mirror of installDsCertificate for the CNS certificate; failures record
	 * INSTALL_CNS_CERTIFICATE, which retryInstallCertificates reads to skip the DS install.
	 */
	private static void installCnsCertificate(NewActivationData data) throws CapiException {

		TokenSpi token = null;
		try {
			token = data.getCard().getToken();
			token.openSession(false, data.getPin());

			try {

				if("true".equals(System.getProperty("selfprov.fail.installcnscertificate", "false"))) {
					throw new CapiException("installCNSCertificate fail due to the presence of property selfprov.fail.installcnscertificate", 1003);
				}

				if(data.getCertificateResponse().getCertificato_cns() == null){
					throw new CapiException("cns certificate is null", 1003);
				}

				Certificate certCns = new Certificate(data.getCertificateResponse().getCertificato_cns().getBytes());
				data.setCnsCertificate(certCns);
				token.installCertificate(data.getCnsCertificate());

			} catch (CapiException e) {
				data.setFailureState(SelfProvisioningFailureState.INSTALL_CNS_CERTIFICATE);
				throw e;
			}
		} catch (CapiException e) {
			logger.error("Error retrieving token from card" + data.getCard().getSerial());
			data.setFailureState(SelfProvisioningFailureState.INSTALL_CNS_CERTIFICATE);
			throw e;
		} finally {
			if(token != null){
				try {
					token.closeSession();
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Fetches the certificates again using the activation code, idPratica and OTP, and replaces
	 * any certificate response already on the data.
	 */
	public static void retrieveCertificate(NewActivationData data) throws CMSException {
		RetrieveCertificateRequest retrieveCertificateRequest = new RetrieveCertificateRequest();
		retrieveCertificateRequest.setCodiceAttivazione(data.getActivationCode());
		retrieveCertificateRequest.setIdPratica(data.getGetSelfDataResponse().getIdPratica());
		retrieveCertificateRequest.setOtp(data.getGetOTPResponse().getOtp());
		try {
			if("true".equals(System.getProperty("selfprov.fail.retrievecertificate", "false"))) {
				throw new CMSException(new CMSError(), "retrieveCertificate fail due to the presence of property selfprov.fail.retrievecertificate");
			}
			data.setCertificateResponse(getSelfProvisioning().retrieveCertificate(retrieveCertificateRequest));
		} catch (CMSException e) {
			data.setFailureState(SelfProvisioningFailureState.RETRIEVE_CERTIFICATE);
			throw e;
		}
	}

	/**
	 * Changes the PUK first and then the PIN, so a PIN failure leaves the card with the new PUK,
	 * as its log message notes; both failures record SET_NEW_PIN_PUK.
	 */
	public static void setNewPinPuk(NewActivationData data) throws CapiException {
		TokenSpi token = null;
		try {
			token = data.getCard().getToken();
			try{
				String oldPukBase64 = data.getEncryptedPuk();
				// The stored old PUK is Base64-decoded and then decrypted with SecretStore, using
				// the card serial as one of the inputs.
				String oldPukString = new String(SecretStore.DecryptByPassword("password", data.getCard().getSerial(), java.util.Base64.getDecoder().decode(oldPukBase64)));
				// With ignore.setpinpuk set to true the decrypted value is replaced by the card
				// family's default PUK before the change is attempted.
				if("true".equals(System.getProperty("ignore.setpinpuk", "false"))) {
					oldPukString = data.getCard().getCardFamily().getDefaultPUK();
					logger.debug("PUK is not changed because ignore.setpinpuk is true");
				}
				// The first argument is the new PUK taken from the data, the second the old value
				// just obtained.
				token.changePUK(data.getPuk(), oldPukString);
				logger.info("Puk modificato");
			}catch (CapiException e) {
				logger.error("Error on change PUK, card: " + data.getCard().getSerial());
				data.setFailureState(SelfProvisioningFailureState.SET_NEW_PIN_PUK);
				throw e;
			}

			try{
				String oldPinBase64 = data.getEncryptedPin();
				String oldPinString = new String(SecretStore.DecryptByPassword("password", data.getCard().getSerial(), java.util.Base64.getDecoder().decode(oldPinBase64)));
				if("true".equals(System.getProperty("ignore.setpinpuk", "false"))) {
					oldPinString = data.getCard().getCardFamily().getDefaultPIN();
					logger.debug("PIN is not changed because ignore.setpinpuk is true");
				}
				// The new PIN is the same data.getPin() value that earlier steps used to open
				// sessions.
				token.changePIN(data.getPin(), oldPinString);
				logger.info("Pin modificato");
			} catch (CapiException e) {
				logger.error("Error on change PIN (PUK changed), card: " + data.getCard().getSerial());
				data.setFailureState(SelfProvisioningFailureState.SET_NEW_PIN_PUK);
				throw e;
			}

		} catch (CapiException e) {
			logger.error("Error retrieving token from card" + data.getCard().getSerial());
			data.setFailureState(SelfProvisioningFailureState.SET_NEW_PIN_PUK);
			throw e;
		} finally {
			if(token != null){
				try {
					token.closeSession();
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);

				}
			}
		}
	}


	/**
	 * Linear search by card serial; returns true on the first match and false for an empty list.
	 */
	public static boolean isCardCodesAlreadyTested(CardsInfo cardsInfo, NewActivationData data){
		boolean found = false;
		for(CardInfo card : cardsInfo.getCardsInfo()){
			if(card.getCardSerial().equals(data.getCard().getSerial())){
				found = true;
				break;
			}
		}
		return found;
	}
}
