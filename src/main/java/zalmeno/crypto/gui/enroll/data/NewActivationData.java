package zalmeno.crypto.gui.enroll.data;

import zalmeno.aruba.cms.client.ProcedureType;
import zalmeno.aruba.cms.client.SelfProvisioningState;
import zalmeno.aruba.cms.client.selfprovisioning.CertificateResponse;
import zalmeno.aruba.cms.client.selfprovisioning.GetOTPResponse;
import zalmeno.aruba.cms.client.selfprovisioning.GetSelfDataResponse;
import zalmeno.aruba.cms.client.selfprovisioning.SetACResponse;
import zalmeno.aruba.cms.client.selfprovisioning.SetAEResponse;

/**
 * NewActivationData
 *
 *
 */
public class NewActivationData extends EnrollData {

    /**
     * Previous certificate, true if exist any certificate
     */
    private boolean hasOldCertificate;
    /**
     * The activation code enroll procedure
     */
    private String activationCode;
    /**
     * The holder fiscal code
     */
    private String fiscalCode;
    /**
     * The document type entered to activate the card
     */
    private String documentType;
    /**
     * The document nation code
     */
    private String documentNation;
    /**
     * The document number entered to activate the card
     */
    private String documentNumber;
    /**
     * The local cards information
     */
    private CardsInfo cardsInfo;
    /**
     * The new certificates signature and CNS requests PKCS#10
     */
    private byte[] csr_fd;
    /**
     * Pairs with csr_fd above. Both hold the request bytes exactly as set, and the arrays are
     * stored and returned without copying.
     */
    private byte[] csr_cns;

    /**
     * The new certificates signature and CNS key identification
     */
    private String dsIdKey;
    /**
     * Pairs with dsIdKey above, holding the CNS key identifier in the same form.
     */
    private String cnsIdKey;

    /**
     * The self provisioning state
     */
    private SelfProvisioningState selfProvisioningState;
    /**
     * The self provisioning procedure type
     */
    private ProcedureType procedureType = null;
    /**
     * THe GetOTPResponse result
     */
    private GetOTPResponse getOTPResponse;
    /**
     * The getSelfDataResponse result
     */
    private GetSelfDataResponse getSelfDataResponse;
    /**
     * The SetACResponse
     */
    private SetACResponse setACResponse;
    /**
     * The CertificateResponse
     */
    private CertificateResponse certificateResponse;
    /**
     * The setAEResponse
     */
    private SetAEResponse setAEResponse;
    /**
     * The SelfProvisioningFailureState cause
     */
    private SelfProvisioningFailureState failureState = null;
    /**
     * Flag for the default pin
     */
    private boolean defaultPin;
    /**
     * The puk value
     */
    private String puk;
    /**
     * The encrypted pin
     */
    private String encryptedPin;
    /**
     * The encrypted puk
     */
    private String encryptedPuk;
    /**
     * The url schema token passed to start the enroll with an activation request
     */
    private String urlSchemaToken;
    /**
     * Flag to return to home
     */
    private boolean returnToHome;

    /**
     * NewActivationData
     *
     */
    public NewActivationData() {
        // Every field starts empty. selfProvisioningState, procedureType and the encrypted PIN/PUK
        // are filled later by the response setters below; failureState starts null from its
        // declaration.
        hasOldCertificate = false;
        this.activationCode = null;
        this.fiscalCode = null;
        this.documentType = null;
        this.documentNation = null;
        this.documentNumber = null;

        this.cardsInfo = null;

        this.csr_fd = null;
        this.csr_cns = null;

        this.dsIdKey = null;
        this.cnsIdKey = null;

        this.selfProvisioningState = null;

        this.getOTPResponse = null;
        this.getSelfDataResponse = null;
        this.setACResponse = null;
        this.certificateResponse = null;
        this.setAEResponse = null;

        this.defaultPin = false;
        this.puk = null;

        encryptedPin = null;
        encryptedPuk = null;
        urlSchemaToken = null;
        returnToHome = false;
    }

    /**
     * @return the hasOldCertificate
     */
    public boolean isHasOldCertificate() {
        return hasOldCertificate;
    }

    /**
     * @param hasOldCertificate the hasOldCertificate to set
     */
    public void setHasOldCertificate(boolean hasOldCertificate) {
        this.hasOldCertificate = hasOldCertificate;
    }

    /**
     * getActivationCode
     *
     * @return the activationCode
     */
    public String getActivationCode() {
        return activationCode;
    }

    /**
     * setActivationCode
     *
     * @param activationCode the activationCode to set
     */
    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /**
     * getFiscalCode
     *
     * @return the fiscalCode
     */
    public String getFiscalCode() {
        return fiscalCode;
    }

    /**
     * setFiscalCode
     *
     * @param fiscalCode the fiscalCode to set
     */
    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    /**
     * getDocumentType
     *
     * @return the documentType
     */
    public String getDocumentType() {
        return documentType;
    }

    /**
     * setDocumentType
     *
     * @param documentType the documentType to set
     */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    /**
     * getDocumentNation
     *
     * @return the documentNation
     */
    public String getDocumentNation() {
        return documentNation;
    }

    /**
     * setDocumentNation
     *
     * @param documentNation the documentNation to set
     */
    public void setDocumentNation(String documentNation) {
        this.documentNation = documentNation;
    }

    /**
     * getDocumentNumber
     *
     * @return the documentNumber
     */
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * setDocumentNumber
     *
     * @param documentNumber the documentNumber to set
     */
    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    /**
     * getCsr_fd
     *
     * @return the csr_fd
     */
    public byte[] getCsr_fd() {
        // Returns the stored array itself, so changes made by the caller change the kept request
        // too.
        return csr_fd;
    }

    /**
     * setCsr_fd
     *
     * @param csr_fd the csr_fd to set
     */
    public void setCsr_fd(byte[] csr_fd) {
        this.csr_fd = csr_fd;
    }

    /**
     * getCsr_cns
     *
     * @return the csr_cns
     */
    public byte[] getCsr_cns() {
        return csr_cns;
    }

    /**
     * setCsr_cns
     *
     * @param csr_cns the csr_cns to set
     */
    public void setCsr_cns(byte[] csr_cns) {
        this.csr_cns = csr_cns;
    }

    /**
     * getDsIdKey
     *
     * @return the dsIdKey
     */
    public String getDsIdKey() {
        return dsIdKey;
    }

    /**
     * setDsIdKey
     *
     * @param dsIdKey the dsIdKey to set
     */
    public void setDsIdKey(String dsIdKey) {
        this.dsIdKey = dsIdKey;
    }

    /**
     * getCnsIdKey
     *
     * @return the cnsIdKey
     */
    public String getCnsIdKey() {
        return cnsIdKey;
    }

    /**
     * setCnsIdKey
     *
     * @param cnsIdKey the cnsIdKey to set
     */
    public void setCnsIdKey(String cnsIdKey) {
        this.cnsIdKey = cnsIdKey;
    }

    /**
     * getCardsInfo
     *
     * @return the cardsInfo
     */
    public CardsInfo getCardsInfo() {
        return cardsInfo;
    }

    /**
     * setCardsInfo
     *
     * @param cardsInfo the cards information to set
     */
    public void setCardsInfo(CardsInfo cardsInfo) {
        this.cardsInfo = cardsInfo;
    }


    /**
     * @return the puk
     */
    public String getPuk() {
        return puk;
    }

    /**
     * setPuk
     *
     * @param puk the puk to set
     */
    public void setPuk(String puk) {
        this.puk = puk;
    }

    /**
     * getSetACResponse
     *
     * @return the setACResponse
     */
    public SetACResponse getSetACResponse() {
        return setACResponse;
    }

    /**
     * setSetACResponse
     *
     * @param setACResponse the setACResponse to set
     */
    public void setSetACResponse(SetACResponse setACResponse) {
        this.setACResponse = setACResponse;
        // setACResponse must not be null. It overwrites both state and procedure type, so a type
        // set here is never replaced by the inference in setCertificateResponse.
        this.selfProvisioningState = setACResponse.getStato();
        this.procedureType = setACResponse.getTipoProcedura();
    }

    /**
     * @return the failureState
     */
    public SelfProvisioningFailureState getFailureState() {
        return failureState;
    }

    /**
     * @param failureState the failureState to set
     */
    public void setFailureState(SelfProvisioningFailureState failureState) {
        this.failureState = failureState;
    }

    /**
     * getGetOTPResponse
     *
     * @return the getOTPResponse
     */
    public GetOTPResponse getGetOTPResponse() {
        return getOTPResponse;
    }

    /**
     * setGetOTPResponse
     *
     * @param getOTPResponse the getOTPResponse to set
     */
    public void setGetOTPResponse(GetOTPResponse getOTPResponse) {
        this.getOTPResponse = getOTPResponse;
        // getOTPResponse must not be null. Only a non-empty error list is merged into the custom
        // messages; entries from earlier responses stay, and repeated codes are overwritten.
        if (getOTPResponse.getMessaggiErrore() != null && !getOTPResponse.getMessaggiErrore().isEmpty()) {
            this.setCustomMessages(getOTPResponse.getMessaggiErrore());
        }
    }

    /**
     * getGetSelfDataResponse
     *
     * @return the getSelfDataResponse
     */
    public GetSelfDataResponse getGetSelfDataResponse() {
        return getSelfDataResponse;
    }

    /**
     * setGetSelfDataResponse
     *
     * @param getSelfDataResponse the getSelfDataResponse to set
     */
    public void setGetSelfDataResponse(GetSelfDataResponse getSelfDataResponse) {
        this.getSelfDataResponse = getSelfDataResponse;
        // Overwrites the state left by any earlier response; whichever response setter runs last
        // decides getSelfProvisioningState.
        this.selfProvisioningState = getSelfDataResponse.getStato();
    }

    /**
     * getSetAEResponse
     *
     * @return the setAEResponse
     */
    public SetAEResponse getSetAEResponse() {
        return setAEResponse;
    }

    /**
     * setSetAEResponse
     *
     * @param setAEResponse the setAEResponse to set
     */
    public void setSetAEResponse(SetAEResponse setAEResponse) {
        this.setAEResponse = setAEResponse;
        // This response reports the state through getStatoPratica rather than getStato. The
        // encrypted PIN and PUK replace any earlier values with whatever it returns, null
        // included.
        this.selfProvisioningState = setAEResponse.getStatoPratica();
        encryptedPin = setAEResponse.getEncryptedPIN();
        encryptedPuk = setAEResponse.getEncryptedPUK();
    }

    /**
     * isDefaultPin
     *
     * @return the defaultPin
     */
    public boolean isDefaultPin() {
        return defaultPin;
    }

    /**
     * setDefaultPin
     *
     * @param defaultPin the defaultPin to set
     */
    public void setDefaultPin(boolean defaultPin) {
        this.defaultPin = defaultPin;
    }

    /**
     * getSelfProvisioningState
     *
     * @return the selfProvisioningState
     */
    public SelfProvisioningState getSelfProvisioningState() {
        return selfProvisioningState;
    }

    /**
     * setSelfProvisioningState
     *
     * @param selfProvisioningState the selfProvisioningState to set
     */
    public void setSelfProvisioningState(SelfProvisioningState selfProvisioningState) {
        // Direct override; any response setter called afterwards replaces this value.
        this.selfProvisioningState = selfProvisioningState;
    }

    /**
     * getCertificateResponse
     *
     * @return the CertificateResponse
     */
    public CertificateResponse getCertificateResponse() {
        return certificateResponse;
    }

    /**
     * setCertificateResponse
     *
     * @param certificateResponse
     */
    public void setCertificateResponse(CertificateResponse certificateResponse) {
        this.certificateResponse = certificateResponse;
        // Overwritten the same way as in setSetAEResponse, so the encrypted PIN/PUK come from
        // whichever of the two setters ran last.
        encryptedPin = certificateResponse.getEncryptedPIN();
        encryptedPuk = certificateResponse.getEncryptedPUK();
        // The type is inferred only when neither a SetAC response nor setProcedureType has
        // supplied one.
        if (procedureType == null) {
            // Both certificates present gives CNS_FD, and only the CNS one gives CNS. Anything
            // else, including no certificate at all, gives FD.
            if (certificateResponse.getCertificato_cns() != null && certificateResponse.getCertificato_fd() != null) {
                procedureType = ProcedureType.CNS_FD;
            } else {
                if (certificateResponse.getCertificato_cns() != null) {
                    procedureType = ProcedureType.CNS;
                } else {
                    procedureType = ProcedureType.FD;
                }
            }
        }
    }

    /**
     * getEncryptedPin
     *
     * @return the pin encrypted value
     */
    public String getEncryptedPin() {
        return encryptedPin;
    }

    /**
     * getEncryptedPuk
     *
     * @return the puk encrypted value
     */
    public String getEncryptedPuk() {
        return encryptedPuk;
    }

    /**
     * getProcedureType
     *
     * @return the procedureType
     */
    public ProcedureType getProcedureType() {
        return procedureType;
    }

    /**
     * setProcedureType
     *
     * @param procedureType the procedureType to set
     */
    public void setProcedureType(ProcedureType procedureType) {
        // Setting null here lets the next setCertificateResponse infer the type again from the
        // certificates it carries.
        this.procedureType = procedureType;
    }

    /**
     * getUrlSchemaToken
     *
     * @return the urlSchemaToken
     */
    public String getUrlSchemaToken() {
        return urlSchemaToken;
    }

    /**
     * setUrlSchemaToken
     *
     * @param urlSchemaToken the urlSchemaToken to set
     */
    public void setUrlSchemaToken(String urlSchemaToken) {
        this.urlSchemaToken = urlSchemaToken;
    }

    /**
     * isReturnToHome
     *
     * @return the returnToHome
     */
    public boolean isReturnToHome() {
        return returnToHome;
    }

    /**
     * setReturnToHome
     *
     * @param returnToHome the returnToHome to set
     */
    public void setReturnToHome(boolean returnToHome) {
        this.returnToHome = returnToHome;
    }
}
