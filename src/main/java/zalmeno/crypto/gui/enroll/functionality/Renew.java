/*
 * Carries a card through certificate renewal. Each public method either builds one request from
 * the shared RenewData (card serial, the session token from the verifyToken response, the renewal
 * id) and sends it through a CMSRenew client built on demand, or opens a PIN session on the card's
 * token to make keys and CSRs, write PDATA, or install or delete certificates. The client settings
 * live in static fields set by initialize, so every caller shares them. Results, and a
 * RenewFailureState on error, go back into RenewData, which passes state from step to step. A
 * system property renew.fail.<step> set to "true" makes that step fail on purpose.
 */
package zalmeno.crypto.gui.enroll.functionality;

import zalmeno.aruba.cms.client.CMSError;
import zalmeno.aruba.cms.client.CMSErrorCode;
import zalmeno.aruba.cms.client.CMSException;
import zalmeno.aruba.cms.client.renew.CMSRenew;
import zalmeno.aruba.cms.client.renew.FinalizeRenewRequest;
import zalmeno.aruba.cms.client.renew.GenerateCertificateRequest;
import zalmeno.aruba.cms.client.renew.GetCertificateRequest;
import zalmeno.aruba.cms.client.renew.GetPDFRinnovoRequest;
import zalmeno.aruba.cms.client.renew.GetStatoRinnovoRequest;
import zalmeno.aruba.cms.client.renew.GetStatoRinnovoResponse;
import zalmeno.aruba.cms.client.renew.OTPRequest;
import zalmeno.aruba.cms.client.renew.SetACRequest;
import zalmeno.aruba.cms.client.renew.UpdateTitolareRequest;
import zalmeno.aruba.cms.client.renew.UpdateTitolareResponse;
import zalmeno.aruba.cms.client.renew.UploadModuloFirmatoRequest;
import zalmeno.aruba.cms.client.renew.VerifyTokenRequest;
import zalmeno.aruba.cms.client.renew.bean.CertificateToGenerateBean;
import zalmeno.aruba.cms.client.renew.bean.GeneratedCertificateBean;
import zalmeno.aruba.cms.client.renew.bean.OTPContact;
import zalmeno.crypto.gui.enroll.data.EnrollConstants;
import zalmeno.crypto.gui.enroll.data.RenewData;
import zalmeno.crypto.gui.enroll.data.RenewDuplicatedContact;
import zalmeno.crypto.gui.enroll.data.RenewFailureState;
import zalmeno.crypto.gui.enroll.utils.EnrollUtils;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.bc.Base64;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.provider.pkcs11.PKCS11Token;
import it.actalis.ellips.util.File;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pkcs11.card.Card;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps no instance state; every field and method is static, so all renewals in the process share
 * one client and its settings.
 */
public class Renew {
	
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Shared client, set by initialize and rebuilt by getCmsRenew whenever it is still null.
	 */
	private static CMSRenew cmsRenew = null;
	
	/**
	 * Kept along with username and password so getCmsRenew can build the client again later with
	 * the same settings.
	 */
	private static NetworkConfig networkConfig = null;
	private static String username = null;
	private static String password = null;
	
    /**
     * Must run before any remote step, because getCmsRenew builds its client only from the values
     * stored here.
     */
    public static void initialize(NetworkConfig networkConfig, String username, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException
    {
    	Renew.networkConfig = networkConfig;
    	Renew.username = username;
    	Renew.password = password;
        // The three settings are stored before this constructor runs. If it throws while the
        // client is still null, the next getCmsRenew call retries with them.
        cmsRenew = new CMSRenew(networkConfig, username, password);
    }

    /**
     * Builds the client lazily from the credentials saved by initialize. If construction fails
     * this throws a CMSException without error body, caused by that failure, and the next call
     * tries again.
     */
    private static CMSRenew getCmsRenew() throws CMSException {
        if(cmsRenew == null) {
            try {
                cmsRenew = new CMSRenew(networkConfig, username, password);
            } catch (IOException | KeyStoreException | NoSuchAlgorithmException e) {
                // creation failure leaves the client null
                throw (CMSException) new CMSException((CMSError) null, "error creating the CMS client: " + e.getMessage()).initCause(e);
            }
        }
        return cmsRenew;
    }

    /**
     * Asks the server for the renewal status of this card's serial and returns its list of
     * responses unchanged; nothing is stored in RenewData.
     */
    public static List<GetStatoRinnovoResponse> getStatoRinnovo(final Card card) throws CMSException {
		GetStatoRinnovoRequest getStatoRinnovoRequest = new GetStatoRinnovoRequest();
		getStatoRinnovoRequest.setSerialeCarta(card.getSerial());
		// if this property is set the call fails with error code 193
        if( "true".equals(System.getProperty("renew.fail.incomplete.renewdata","false"))) {
            CMSError cmsError = new CMSError();
            cmsError.setCode("193");
            throw new CMSException(cmsError,"ATR check fail due to the presence of property renew.fail.incomplete.renewdata");
        }

		// The forced failure above is thrown before the client is built, so no request goes out in
		// that case.
		return getCmsRenew().getStatoRinnovo(getStatoRinnovoRequest);
	}

	/**
	 * First step that needs a session. Its response, stored in RenewData, supplies the session
	 * token, mobile number and email that the later requests read. It fails with
	 * NullPointerException if the card or the current renewal is missing.
	 */
	public static void verifyToken(final RenewData renewData, final String signedToken) throws CMSException {
		VerifyTokenRequest verifyTokenRequest = new VerifyTokenRequest();
		verifyTokenRequest.setSerialeCarta(renewData.getCard().getSerial());
		// Sends the ATR message text, with a fixed suffix added only for the card model that the
		// EnrollUtils check recognizes.
		String atr = renewData.getCard().getAtr().getMessage();
		if (EnrollUtils.isCardIdemiaCosmo91(renewData.getCard())) {
			atr = atr + "C910";
		}

		verifyTokenRequest.setAtr(atr);
		verifyTokenRequest.setSignedToken(signedToken);
		verifyTokenRequest.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());

		// The forced failures are thrown inside the try, so they go through the same error mapping
		// as real server errors; the blacklist and whitelist switches set their matching codes to
		// test that mapping.
		try {

		    // testing fail steps
            if( "true".equals(System.getProperty("renew.fail.verifytoken","false"))) {
                throw new CMSException(new CMSError(),"verifyToken fail due to the presence of property renew.fail.verifytoken");
            }
            if( "true".equals(System.getProperty("renew.fail.atr.blacklist","false"))) {
                CMSError cmsError = new CMSError();
                cmsError.setCode(CMSErrorCode.ATR_BLACKLIST.getCode());
                throw new CMSException(cmsError,"ATR check fail due to the presence of property renew.fail.atr.blacklist");
            }
            if( "true".equals(System.getProperty("renew.fail.atr.whitelist","false"))) {
                CMSError cmsError = new CMSError();
                cmsError.setCode(CMSErrorCode.ATR_WHITELIST.getCode());
                throw new CMSException(cmsError, "ATR check fail due to the presence of property renew.fail.atr.whitelist");
            }
			// end testing

			renewData.setVerifyTokenResponse(getCmsRenew().verifyToken(verifyTokenRequest));
		} catch (CMSException e) {
			// A server error code matching ATR_BLACKLIST or ATR_WHITELIST becomes the matching
			// failure state and is not logged. Any other error, including one with no error body,
			// is logged and recorded as VERIFY_TOKEN.
			if (e.getError() != null && CMSErrorCode.ATR_BLACKLIST.getCode().equals(e.getError().getCode())) {
				renewData.setFailureState(RenewFailureState.ATR_BLACKLIST);
			} else if (e.getError() != null && CMSErrorCode.ATR_WHITELIST.getCode().equals(e.getError().getCode())) {
				renewData.setFailureState(RenewFailureState.ATR_WHITELIST);
			} else {
				logger.error("error verifying signed token: " + e.getMessage(),e);
				renewData.setFailureState(RenewFailureState.VERIFY_TOKEN);
			}
			// Every CMSException is rethrown after the failure state is recorded, so callers still
			// see the original error.
			throw e;
		}
	}

	/**
	 * Asks the server to send an OTP to exactly one contact. The contact value comes from the
	 * stored verifyToken response, not from the argument, and the OTP field is left null. A null
	 * selection throws NullPointerException at the equals call.
	 */
	public static void inviaOTP(final RenewData renewData, final RenewDuplicatedContact selectedDuplicateContact) throws CMSException {
		OTPRequest otpRequest = new OTPRequest();
		otpRequest.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
		otpRequest.setSerialeCarta(renewData.getCard().getSerial());
		otpRequest.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());
		List<OTPContact> recapiti = new ArrayList<>();
		OTPContact otpContact;
		// Any choice other than MOBILE falls through to EMAIL.
		if (selectedDuplicateContact.equals(RenewDuplicatedContact.MOBILE)) {
			otpContact = new OTPContact(RenewDuplicatedContact.MOBILE.toString(), renewData.getVerifyTokenResponse().getCellulare(), null);
		} else {
			otpContact = new OTPContact(RenewDuplicatedContact.EMAIL.toString(), renewData.getVerifyTokenResponse().getEmail(), null);
		}
		recapiti.add(otpContact);
		otpRequest.setRecapiti(recapiti);
		
		try {

            // testing fail steps
            if( "true".equals(System.getProperty("renew.fail.invioOTP","false"))) {
                throw new CMSException(new CMSError(),"invioOTP fail due to the presence of property renew.fail.invioOTP");
            }
            // end testing

            getCmsRenew().inviaOTP(otpRequest);
		} catch (CMSException e) {
			logger.error("error sending OTP code: " + e.getMessage(),e);
			// Errors are recorded as INVIO_OTP before the rethrow.
			renewData.setFailureState(RenewFailureState.INVIO_OTP);
			throw e;
		}
	}

	/**
	 * Sends the SHA-256 digest of the typed OTP rather than the code itself, attached to the same
	 * chosen contact used in inviaOTP.
	 */
	public static void verificaOTP(final RenewData renewData, final String otp, final RenewDuplicatedContact recapito) throws CMSException, NoSuchAlgorithmException {
		OTPRequest otpRequest = new OTPRequest();
		otpRequest.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
		otpRequest.setSerialeCarta(renewData.getCard().getSerial());
		otpRequest.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());
		// The code is turned into bytes with the platform default charset. The 32-byte digest
		// becomes a 44-character Base64 string that ends in one '=', whatever the length of the
		// OTP.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte otpDigest[] = digest.digest(otp.getBytes());
		String otpEncode = Base64.toBase64String(otpDigest);
		List<OTPContact> recapiti = new ArrayList<>();
		OTPContact otpContact;
		if (recapito.equals(RenewDuplicatedContact.MOBILE)) {
		    otpContact = new OTPContact(RenewDuplicatedContact.MOBILE.toString(), renewData.getVerifyTokenResponse().getCellulare(), otpEncode);
		} else {
			otpContact = new OTPContact(RenewDuplicatedContact.EMAIL.toString(), renewData.getVerifyTokenResponse().getEmail(), otpEncode);
		}
		recapiti.add(otpContact);
		otpRequest.setRecapiti(recapiti);

        try {
            // testing fail steps
            if( "true".equals(System.getProperty("renew.fail.verificaOTP","false"))) {
                throw new CMSException(new CMSError(),"verificaOTP fail due to the presence of property renew.fail.verificaOTP");
            }
            // end testing
            getCmsRenew().verificaOTP(otpRequest);
        } catch (CMSException e) {
            // Only logs and rethrows; unlike the other remote steps, this catch leaves the failure
            // state as it is.
            logger.error("error sending OTP code: " + e.getMessage(),e);
            throw e;
        }

	}

	/**
	 * Fills in the renewal id and card serial on the caller's own request object, sends it, and
	 * only after that copies the holder's new data into the cached verifyToken response.
	 */
	public static void updateTitolare(final RenewData renewData, final UpdateTitolareRequest request, final String provinciaCodice, final String comuneCodice) throws CMSException {
		request.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());
		request.setSource_reference(renewData.getCurrentRenew().getSerialeCarta());
		// If the update throws, nothing below runs, so the cached holder data stays unchanged.
		UpdateTitolareResponse response = getCmsRenew().updateTitolare(request);
		// Updates the cached copy in place so later steps see the edited holder data without a
		// second verifyToken call.
		renewData.getVerifyTokenResponse().setCapResidenza(request.getCapResidenza());
		renewData.getVerifyTokenResponse().setCellulare(request.getCellulare());
		renewData.getVerifyTokenResponse().setCivicoResidenza(request.getCivicoResidenza());
		renewData.getVerifyTokenResponse().setCodiceBelfioreComuneResidenza(request.getCodiceBelfioreComuneResidenza());
		renewData.getVerifyTokenResponse().setCodiceProvinciaResidenza(request.getCodiceProvinciaResidenza());
		renewData.getVerifyTokenResponse().setEmail(request.getEmail());
		renewData.getVerifyTokenResponse().setTelefono(request.getTelefono());
		renewData.getVerifyTokenResponse().setViaResidenza(request.getViaResidenza());
		// Runs after the request-derived province and municipality codes and so overwrites them
		// with the codes passed in.
		renewData.getVerifyTokenResponse().setCodiceProvinciaResidenza(provinciaCodice);
		renewData.getVerifyTokenResponse().setCodiceBelfioreComuneResidenza(comuneCodice);
		renewData.setUpdateTitolareResponse(response);
	}

	/**
	 * Fetches the renewal form for this session; savePDFRinnovo reads the stored response, so this
	 * must run first.
	 */
	public static void getPDFRinnovo(final RenewData renewData) throws CMSException {
		GetPDFRinnovoRequest request = new GetPDFRinnovoRequest();
		request.setSerialeCarta(renewData.getCard().getSerial());
		request.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
		request.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());

		try {
			// testing fail steps
			if( "true".equals(System.getProperty("renew.fail.getpdfrinnovo","false"))) {
				throw new CMSException(new CMSError(),"getPDFRinnovo fail due to the presence of property renew.fail.getpdfrinnovo");
			}
			// end testing
			renewData.setGetPDFRinnovoResponse(getCmsRenew().getPDFRinnovo(request));
		} catch (CMSException e) {
			logger.error("error : " + e.getMessage(),e);
			renewData.setFailureState(RenewFailureState.GET_PDF_RINNOVO);
			throw e;
		}
	}

	/**
	 * Decodes the Base64 form from the stored getPDFRinnovo response into a new temporary .pdf
	 * file and records that file in RenewData.
	 */
	public static void savePDFRinnovo(final RenewData renewData) throws IOException {
		try {

			// testing fail steps
			if( "true".equals(System.getProperty("renew.fail.savepdfrinnovo","false"))) {
				throw new IOException("savePDFRinnovo fail due to the presence of property renew.fail.savepdfrinnovo");
			}
			// end testing

			File modulo = TmpFileUtils.createTempFile("Modulo-di-rinnovo", ".pdf");
			try (FileOutputStream outputStream = new FileOutputStream(modulo)) {
				// The stream is closed by try-with-resources before the file is recorded, so a
				// write failure never leaves a half-written file set in RenewData.
				outputStream.write(Base64.decode(renewData.getGetPDFRinnovoResponse().getPdf_rinnovo_b64()));
			}
			renewData.setRenewModuleFile(modulo);
		} catch (IOException e) {
			logger.error("error saving pdf: " + e.getMessage(),e);
			// Only IOException is caught here, and it is recorded as SAVE_RENEW_MODULE.
			renewData.setFailureState(RenewFailureState.SAVE_RENEW_MODULE);
			throw e;
		}
	}

	/**
	 * Uploads the signed form, already Base64 encoded by the caller, tagged with the extension
	 * pdf.
	 */
	public static void uploadModuloFirmato(RenewData renewData, String pdfB64) throws CMSException {
		UploadModuloFirmatoRequest request = new UploadModuloFirmatoRequest();
		request.setPdf_rinnovo_b64(pdfB64);
		request.setPdf_rinnovo_b64_estensione("pdf");
		request.setSerialeCarta(renewData.getCard().getSerial());
		request.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
		request.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());
		try {

			// testing fail steps
			if( "true".equals(System.getProperty("renew.fail.uploadmodulofirmato","false"))) {
				throw new CMSException(new CMSError(),"uploadModuloFirmato fail due to the presence of property renew.fail.uploadmodulofirmato");
			}
			// end testing

			getCmsRenew().uploadModuloFirmato(request);
		} catch (CMSException e) {
			logger.error("error uploading signed pdf: " + e.getMessage(),e);
			renewData.setFailureState(RenewFailureState.UPLOAD_MODULO_FIRMATO);
			throw e;
		}

	}

	/**
	 * Sends the CSRs that generateCSR stored, DS first and then CNS, and stores the reply as the
	 * certificate response.
	 */
	public static void generateCertificate(final RenewData renewData) throws CMSException {
			GenerateCertificateRequest request = new GenerateCertificateRequest();
			request.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
			request.setSerialeCarta(renewData.getCard().getSerial());
			request.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());
			List<CertificateToGenerateBean> certificatesToGenerate = new ArrayList<>();
			// A null bean is skipped, so the list holds zero, one or two entries depending on
			// which CSRs were made.
			if (renewData.getDsCertificateToGenerate() != null) {
				certificatesToGenerate.add(renewData.getDsCertificateToGenerate());
			}
			if (renewData.getCnsCertificateToGenerate() != null) {
				certificatesToGenerate.add(renewData.getCnsCertificateToGenerate());
			}
			request.setCert(certificatesToGenerate);
			try {

				// testing fail steps
				if( "true".equals(System.getProperty("renew.fail.generatecertificate","false"))) {
					throw new CMSException(new CMSError(),"generateCertificate fail due to the presence of property renew.fail.generatecertificate");
				}
				// end testing

				renewData.setCertificateResponse(getCmsRenew().generateCertificate(request));
			} catch (CMSException e) {
				logger.error("error generating certificate: " + e.getMessage(),e);
				renewData.setFailureState(RenewFailureState.GENERATE_CERTIFICATE);
				throw e;
			}
	}

	/**
	 * Fetches the issued certificates into certificateResponse, where updatePDATA and the install
	 * methods read them.
	 */
	public static void getCertificate(final RenewData renewData)  throws CMSException{

		// This forced failure is outside any try, so no failure state is recorded and nothing is
		// logged; the same holds for setAC and finalizeRenew.
		if( "true".equals(System.getProperty("renew.fail.getcertificate","false"))) {
			throw new CMSException(new CMSError(),"getCertificate fail due to the presence of property renew.fail.getcertificate");
		}

		GetCertificateRequest getCertificateRequest = new GetCertificateRequest();
		getCertificateRequest.setSerialeCarta(renewData.getCard().getSerial());
		getCertificateRequest.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
		getCertificateRequest.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());
		renewData.setCertificateResponse(getCmsRenew().getCertificate(getCertificateRequest));
	}

	/**
	 * Sends one session-bound request with no payload beyond serial, token and renewal id; the
	 * reply is discarded.
	 */
	public static void setAC(final RenewData renewData) throws CMSException {

		if( "true".equals(System.getProperty("renew.fail.setac","false"))) {
			throw new CMSException(new CMSError(),"setAC fail due to the presence of property renew.fail.setac");
		}

		SetACRequest setACRequest = new SetACRequest();
		setACRequest.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
		setACRequest.setSerialeCarta(renewData.getCard().getSerial());
		setACRequest.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());
		getCmsRenew().setAC(setACRequest);
	}

	/**
	 * Closes the renewal on the server with the same three identifiers; any error goes straight to
	 * the caller.
	 */
	public static void finalizeRenew(final RenewData renewData) throws CMSException {

		// testing fail steps
		if( "true".equals(System.getProperty("renew.fail.finalizarenew","false"))) {
			throw new CMSException(new CMSError(),"finalizeRenew fail due to the presence of property renew.fail.finalizarenew");
		}
		// end testing

		FinalizeRenewRequest finalizeRenewRequest = new FinalizeRenewRequest();
		finalizeRenewRequest.setSerialeCarta(renewData.getCard().getSerial());
		finalizeRenewRequest.setSessionToken(renewData.getVerifyTokenResponse().getSessionToken());
		finalizeRenewRequest.setIdPraticaRinnovo(renewData.getCurrentRenew().getIdPraticaRinnovo());
		getCmsRenew().finalizeRenew(finalizeRenewRequest);
	}


	/**
	 * Makes the CSRs the procedure type calls for, with a subject of the form C=<country> from the
	 * matching certificate info bean. Each CSR gets one retry after a non-PIN failure.
	 */
	public static void generateCSR(final RenewData renewData) throws CapiException {
		String countryPrefix = "C=";
		String dsCountry = null;
		String cnsCountry = null;
		if (renewData.getDsCertificateInfoBean() != null) {
			dsCountry  = renewData.getDsCertificateInfoBean().getCountry();
		}
		if (renewData.getCnsCertificateInfoBean() != null) {
			cnsCountry  = renewData.getCnsCertificateInfoBean().getCountry();
		}
		// FD makes only the DS CSR, CNS only the CNS or AUTH CSR, and CNS_FD both in that order;
		// other types do nothing.
		switch (renewData.getCurrentRenew().getTipoProcedura()) {
			
			case FD:	
				try {
					generateDsCsr(countryPrefix+ dsCountry, renewData);
				} catch (CapiException e) {
					// A PIN error is rethrown at once, since a retry would use the same PIN. Any
					// other error clears the failure state set by the failed attempt and tries
					// again once; a second failure keeps its own state and propagates.
					if (isPinError(e.getErrorCode())) {
						throw e;
					} else {
						renewData.setFailureState(null);
						generateDsCsr(countryPrefix+ dsCountry, renewData);
					}
				}
				break;
				
			case CNS:
				try {
					generateCnsCsr(countryPrefix + cnsCountry, renewData);
				} catch (CapiException e) {
					if (isPinError(e.getErrorCode())) {
						throw e;
					} else {
						renewData.setFailureState(null);
						generateCnsCsr(countryPrefix + cnsCountry, renewData);
					}
				}
				break;
				
			// If the DS CSR fails for good, the exception leaves the method before the CNS CSR is
			// tried.
			case CNS_FD:
				
				try {
					generateDsCsr(countryPrefix+ dsCountry, renewData);
				} catch (CapiException e) {
					if (isPinError(e.getErrorCode())) {
						throw e;
					} else {
						renewData.setFailureState(null);
						generateDsCsr(countryPrefix+ dsCountry, renewData);
					}
				}
				
				try {
					generateCnsCsr(countryPrefix + cnsCountry, renewData);
				} catch (CapiException e) {
					if (isPinError(e.getErrorCode())) {
						throw e;
					} else {
						renewData.setFailureState(null);
						generateCnsCsr(countryPrefix + cnsCountry, renewData);
					}
				}
			break;
		default:
			break;
		}
	}
	
	// Check if the failed operation is due to a wrong PIN
	public static boolean isPinError(int errorCode) {
		// Only these five error codes count as PIN errors; every other code, including 1003 used
		// by the forced failures, returns false.
		switch (errorCode) {
		case 2000:
		case 2001:
		case 2003:
		case 2006:
		case 2007:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Creates a DS RSA key pair and CSR on the card, with the key size taken from the DS info
	 * bean, and stores a bean with the type, the Base64 CSR and the new key id.
	 */
	private static void generateDsCsr(final String subject, final RenewData renewData) throws CapiException {
		TokenSpi tokenSpi = null;
		CertificateToGenerateBean certificateToGenerate;
		String[] objectsBeforeCreate = null;
		String[] objectsAfterCreate = null;
		try {
			tokenSpi = openTokenSession(renewData.getCard(), renewData.getPin());
			certificateToGenerate = new CertificateToGenerateBean();
			certificateToGenerate.setTipo(renewData.getDsCertificateInfoBean().getTipo());
			// The object lists from before and after generation are compared by
			// EnrollUtils.findNewCertLabel, and its result becomes the id of the new key.
			objectsBeforeCreate = tokenSpi.listObjects(null, (byte)0xFF);
			// A non-numeric key size throws NumberFormatException, which this catch does not
			// handle, so no cleanup runs and no failure state is set; the finally still closes the
			// session.
			byte[] csr = tokenSpi.generateCertificateRequest(KeyType.DS, KeyAlgo.RSA,
					Integer.parseInt(renewData.getDsCertificateInfoBean().getDim_key()), subject, null, null);
			if (csr != null) {
					certificateToGenerate.setCsr(Base64.toBase64String(csr));
			}
			// Taken before the forced failure, so an injected error still passes both lists to the
			// cleanup.
			objectsAfterCreate = tokenSpi.listObjects(null, (byte)0xFF);

			// testing fail steps
			if( "true".equals(System.getProperty("renew.fail.generatedscsr","false"))) {
				throw new CapiException("generateDSCSR fail due to the presence of property renew.fail.generatedscsr", 1003);
			}
			// end testing

			certificateToGenerate.setId_key(EnrollUtils.findNewCertLabel(objectsBeforeCreate, objectsAfterCreate));
			renewData.setDsCertificateToGenerate(certificateToGenerate);

		} catch (CapiException e) {
			// If the failure comes before the after-list exists, objectsAfterCreate is still null
			// when it is passed on.
			EnrollUtils.deleteNewObject(tokenSpi, objectsBeforeCreate, objectsAfterCreate);
			logger.error("error generating DS CSR: " + e.getMessage(),e);
			renewData.setFailureState(RenewFailureState.GENERATE_DS_CSR);
			throw e;
		} finally {
			// Runs on success and on failure, so the PIN session never stays open.
			closeSessionQuietly(tokenSpi);
		}

	}

	/**
	 * Same flow as generateDsCsr, but for the CNS key, or the AUTH key when RenewData says so; the
	 * key type also picks the failure state recorded.
	 */
	private static void generateCnsCsr(final String subject, final RenewData renewData) throws CapiException {
		KeyType keyType = KeyType.CNS;
		if (renewData.isAUTH()) {
			keyType = KeyType.AUTH;
		}
		TokenSpi tokenSpi = null;
		CertificateToGenerateBean certificateToGenerate;
		String[] objectsBeforeCreate = null;
		String[] objectsAfterCreate = null;
		try {
			tokenSpi = openTokenSession(renewData.getCard(), renewData.getPin());
			certificateToGenerate = new CertificateToGenerateBean();
			certificateToGenerate.setTipo(renewData.getCnsCertificateInfoBean().getTipo());

			objectsBeforeCreate = tokenSpi.listObjects(null, (byte)0xFF);

			int keySize = Integer.parseInt(renewData.getCnsCertificateInfoBean().getDim_key());
			
			// A non-empty cns.keySize property replaces the info bean's size, for example
			// cns.keySize=2048 overrides a bean value of 1024.
			String cnsKeySize = System.getProperty("cns.keySize","");
			if(!cnsKeySize.isEmpty()){
				keySize = Integer.parseInt(cnsKeySize);
			}
			
			byte[] csr = tokenSpi.generateCertificateRequest(keyType, KeyAlgo.RSA, keySize, subject, null, null);
			if (csr != null) {
				certificateToGenerate.setCsr(Base64.toBase64String(csr));
			}

			objectsAfterCreate = tokenSpi.listObjects(null, (byte)0xFF);

			// testing fail steps
			if( "true".equals(System.getProperty("renew.fail.generatecnscsr","false"))) {
				throw new CapiException("generateCNSCSR fail due to the presence of property renew.fail.generatecnscsr", 1003);
			}
			// end testing

			certificateToGenerate.setId_key(EnrollUtils.findNewCertLabel(objectsBeforeCreate, objectsAfterCreate));
			renewData.setCnsCertificateToGenerate(certificateToGenerate);

		} catch (CapiException e) {
			EnrollUtils.deleteNewObject(tokenSpi, objectsBeforeCreate, objectsAfterCreate);
			// Only the plain CNS key gets GENERATE_CNS_CSR; an AUTH key gets GENERATE_AUTH_CSR.
			if (keyType == KeyType.CNS) {
				logger.error("error generating CNS CSR: " + e.getMessage(),e);
				renewData.setFailureState(RenewFailureState.GENERATE_CNS_CSR);
			} else {
				logger.error("error generating AUTH CSR: " + e.getMessage(),e);
				renewData.setFailureState(RenewFailureState.GENERATE_AUTH_CSR);
			}
			throw e;
		} finally {
			closeSessionQuietly(tokenSpi);
		}

	}

	/**
	 * Checks the PDATA sent with the certificate response against its hash and writes it to the
	 * card's PDATA object only if they match.
	 */
	public static void updatePDATA(final RenewData renewData) throws CapiException {
		TokenSpi tokenSpi = null;

		try {
			// The session opens before the checks, so a wrong PIN is recorded as INSTALL_PDATA,
			// not as a PDATA error.
			tokenSpi = openTokenSession(renewData.getCard(), renewData.getPin());
			String pdataB64 = renewData.getCertificateResponse().getPdata_b64();
			String hPdataB64 = renewData.getCertificateResponse().getHpdata();
			// Both values must be present; null and empty are treated the same.
			if (pdataB64 == null || pdataB64.isEmpty() || hPdataB64 == null || hPdataB64.isEmpty()) {
				renewData.setFailureState(RenewFailureState.PDATA_NULL_OR_EMPTY);
				throw new CapiException("PDATA or HPDATA in GetStatoRinnovoResponse is null or empty", 1003);
			}
			
			byte[] hPdata = Base64.decode(hPdataB64);
			byte[] pdata = Base64.decode(pdataB64);
			// The decoded bytes are turned into a String and back with the default charset before
			// hashing, and the 20-byte SHA-1 result must equal the decoded hash byte for byte. If
			// calculateSHA1 returns null, the comparison fails as a mismatch.
			byte[] hPdataDaVerificare = calculateSHA1(new String(pdata));
			if (!Arrays.equals(hPdata, hPdataDaVerificare)) {
				renewData.setFailureState(RenewFailureState.PDATA_DIFFERENT_HPDATA);
				throw new CapiException("PDATA in GetStatoRinnovoResponse is different from HPDATA", 1003);
			}

			// testing fail steps
			if( "true".equals(System.getProperty("renew.fail.updatepdata","false"))) {
				throw new CapiException("updatePDATA fail due to the presence of property renew.fail.updatepdata", 1003);
			}
			// end testing


			tokenSpi.setData("PDATA", pdata,1);

		} catch (CapiException e) {
			logger.error("error updating PDATA: " + e.getMessage(),e);
			// The empty and hash-mismatch states set above are kept.
			if (!RenewFailureState.PDATA_NULL_OR_EMPTY.equals(renewData.getFailureState())
					&& !RenewFailureState.PDATA_DIFFERENT_HPDATA.equals(renewData.getFailureState())) {
				renewData.setFailureState(RenewFailureState.INSTALL_PDATA);
			}
		    throw e;
		} finally {
			closeSessionQuietly(tokenSpi);
		}

	}

	/**
	 * Takes the first issued certificate whose type equals the DS constant and installs it on the
	 * card, also storing it in RenewData.
	 */
	public static void installDSCertificate(final RenewData renewData) throws CapiException {
		TokenSpi tokenSpi = null;

		try {
			tokenSpi = openTokenSession(renewData.getCard(), renewData.getPin());
			byte[] dsCertificateBytes = null;
			// The double cast lets the loop read each element as GeneratedCertificateBean; an
			// element of any other type throws ClassCastException.
			for (GeneratedCertificateBean certificate : (List<GeneratedCertificateBean>) (List) renewData.getCertificateResponse().getCert()) {
				if (certificate.getTipo().equals(EnrollConstants.CERT_TYPE_DS))
				{
					// Uses the raw bytes of the certificate string exactly as received, in the
					// default charset, as input to Certificate.
					dsCertificateBytes = certificate.getCertificato().getBytes();
					break;
				}
			}
			if (dsCertificateBytes == null) {
				renewData.setFailureState(RenewFailureState.INSTALL_DS_CERTIFICATE_RETRIEVE);
				throw new CapiException("Failed to retrieve ds certificate from GetCertificateResponse", 1003);
			}

			// testing fail steps
			if( "true".equals(System.getProperty("renew.fail.installdscertificate","false"))) {
				throw new CapiException("installDSCertificate fail due to the presence of property renew.fail.installdscertificate", 1003);
			}
			// end testing

			renewData.setDsCertificate(new Certificate(dsCertificateBytes));
			tokenSpi.installCertificate(renewData.getDsCertificate());
		} catch (CapiException e) {
			logger.error("error installing DS certificate: " + e.getMessage(),e);
			// A failure to find the certificate keeps its RETRIEVE state; any other CapiException,
			// including a session open failure, becomes INSTALL_DS_CERTIFICATE.
			if (!RenewFailureState.INSTALL_DS_CERTIFICATE_RETRIEVE.equals(renewData.getFailureState())) {
				renewData.setFailureState(RenewFailureState.INSTALL_DS_CERTIFICATE);
			}
			throw e;
		} finally {
			closeSessionQuietly(tokenSpi);
		}

	}

	/**
	 * Mirror of installDSCertificate for the other certificate, with its own retrieve and install
	 * failure states.
	 */
	public static void installCNSCertificate(final RenewData renewData) throws CapiException {
		TokenSpi tokenSpi = null;

		try {
			tokenSpi = openTokenSession(renewData.getCard(), renewData.getPin());
			byte[] cnsCertificateBytes = null;
			for (GeneratedCertificateBean certificate : (List<GeneratedCertificateBean>) (List) renewData.getCertificateResponse().getCert()) {
				// Picks the first certificate whose type is not DS, so any non-DS type in the
				// response counts as the CNS one.
				if (!certificate.getTipo().equals(EnrollConstants.CERT_TYPE_DS)) {
					cnsCertificateBytes = certificate.getCertificato().getBytes();
					break;
				}
			}
			if (cnsCertificateBytes == null) {
				renewData.setFailureState(RenewFailureState.INSTALL_CNS_CERTIFICATE_RETRIEVE);
				throw new CapiException("Failed to retrieve cns certificate from GetCertificateResponse", 1003);
			}

			// testing fail steps
			if( "true".equals(System.getProperty("renew.fail.installcnscertificate","false"))) {
				throw new CapiException("installCNSCertificate fail due to the presence of property renew.fail.installcnscertificate", 1003);
			}
			// end testing

			renewData.setCnsCertificate(new Certificate(cnsCertificateBytes));
			tokenSpi.installCertificate(renewData.getCnsCertificate());
		} catch (CapiException e) {
			logger.error("error installing CNS certificate: " + e.getMessage(),e);
			if (!RenewFailureState.INSTALL_CNS_CERTIFICATE_RETRIEVE.equals(renewData.getFailureState())) {
				renewData.setFailureState(RenewFailureState.INSTALL_CNS_CERTIFICATE);
			}
			throw e;
		} finally {
			closeSessionQuietly(tokenSpi);
		}

	}


	/**
	 * Asks the PKCS#11 token to remove orphan objects; no failure state is recorded here.
	 */
	public static void cleanCard(final RenewData renewData) throws CapiException {
		TokenSpi tokenSpi = null;
		logger.info("removing orphan data object");
		try {
			tokenSpi = openTokenSession(renewData.getCard(), renewData.getPin());
			// The cast throws ClassCastException if the card's token is not a PKCS11Token, and the
			// session is still closed.
			PKCS11Token pkcs11Token = (PKCS11Token) tokenSpi;
			pkcs11Token.cleanCard();
		} catch (CapiException e) {
			logger.error("error cleaning the card: " + e.getMessage(),e);
			throw e;
		} finally {
			closeSessionQuietly(tokenSpi);
		}
	}

	/**
	 * Deletes the card's current CNS certificate object by its key after opening a PIN session;
	 * errors are logged and rethrown without a failure state.
	 */
	public static void deleteCNSCertificate(final RenewData renewData) throws CapiException {
		TokenSpi tokenSpi = null;
		try {
			tokenSpi = openTokenSession(renewData.getCard(), renewData.getPin());
			tokenSpi.deleteObject(renewData.getCardCnsCertificate().getKey());
		} catch (CapiException e) {
			logger.error("error deleting CNS certificate: " + e.getMessage(),e);
			throw e;
		} finally {
			closeSessionQuietly(tokenSpi);
		}
	}

	/**
	 * Same as deleteCNSCertificate, but for the key of the card's current DS certificate.
	 */
	public static void deleteDSCertificate(final RenewData renewData) throws CapiException {
		TokenSpi tokenSpi = null;
		try {
			tokenSpi = openTokenSession(renewData.getCard(), renewData.getPin());
			tokenSpi.deleteObject(renewData.getCardDsCertificate().getKey());
		} catch (CapiException e) {
			logger.error("error deleting DS certificate: " + e.getMessage(),e);
			throw e;
		} finally {
			closeSessionQuietly(tokenSpi);
		}
	}

	/**
	 * Opens a session on the card's token with the given PIN and returns that token; each caller
	 * must close it with closeSessionQuietly.
	 */
	private static TokenSpi openTokenSession(final Card card, final String pin) throws CapiException {
		try {
			TokenSpi token = card.getToken();
			token.openSession(false, pin);
			return token;
		} catch (CapiException e) {
			logger.error("error opening token: " + e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Accepts null so finally blocks can call it even when opening failed. A close error is
	 * swallowed so it cannot replace the exception already leaving the caller.
	 */
	private static void closeSessionQuietly(final TokenSpi tokenSpi) {
		try {
			if (tokenSpi == null) return;
			tokenSpi.closeSession();
		} catch (CapiException ignored) {
			// ignored
		}
	}

	/**
	 * Returns the 20-byte SHA-1 digest of the text, or null when SHA-1 is unavailable.
	 */
	public static byte[] calculateSHA1(String text) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");

			// Encodes the text with the platform default charset, which is how updatePDATA turns
			// the decoded PDATA back into bytes.
			return md.digest(text.getBytes());
		}
		catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
}
