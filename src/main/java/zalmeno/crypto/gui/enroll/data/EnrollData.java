package zalmeno.crypto.gui.enroll.data;

import zalmeno.aruba.cms.client.renew.bean.CustomMessage;
import zalmeno.crypto.gui.service.i18n.I18N;

import it.actalis.ellips.capi.core.Certificate;
import it.arubapec.ca.pkcs11.card.Card;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EnrollData
 *
 *
 */
public class EnrollData {

    /**
     * The selected card
     */
    private Card card;
    /**
     * The pin card
     */
    private String pin;
    /**
     * Certificate DS (signature)
     */
    private Certificate dsCertificate;
    /**
     * Certificate CNS
     */
    private Certificate cnsCertificate;
    /**
     * The custom message cms map value
     */
    private Map<String, String> customMessagesCMS = new HashMap<>();

    /**
     * EnrollData
     */
    protected EnrollData() {
        // Card, pin and both certificates start null and must be set before their getters are
        // relied on. The custom message map starts empty, not null.
        this.card = null;
        this.pin = null;

        this.dsCertificate = null;
        this.cnsCertificate = null;

    }

    /**
     * getCard
     *
     * @return the card
     */
    public Card getCard() {
        return card;
    }

    /**
     * setCard
     *
     * @param card the card to set
     */
    public void setCard(Card card) {
        this.card = card;
    }

    /**
     * getDsCertificate
     *
     * @return the dsCertificate
     */
    public Certificate getDsCertificate() {
        return dsCertificate;
    }

    /**
     * setDsCertificate
     *
     * @param dsCertificate the dsCertificate to set
     */
    public void setDsCertificate(Certificate dsCertificate) {
        this.dsCertificate = dsCertificate;
    }

    /**
     * getCnsCertificate
     *
     * @return the cnsCertificate
     */
    public Certificate getCnsCertificate() {
        return cnsCertificate;
    }

    /**
     * setCnsCertificate
     *
     * @param cnsCertificate the cnsCertificate to set
     */
    public void setCnsCertificate(Certificate cnsCertificate) {
        this.cnsCertificate = cnsCertificate;
    }

    /**
     * setCustomMessages
     *
     * @param customMessages
     */
    public void setCustomMessages(List<CustomMessage> customMessages) {
        // customMessages must not be null. Entries from earlier calls are kept, and a repeated
        // code overwrites the earlier text, so messages accumulate across CMS responses.
        for (CustomMessage entry : customMessages) {
            this.customMessagesCMS.put(entry.getCodice(), entry.getMsgPlainText());
        }
    }

    /**
     * getCustomMessage
     *
     * @param key
     *
     * @return the Custom message value if not empty, or the localized default label if the Custom Message is not present in the CMS recovery of Custom Messages
     */
    public String getCustomMessage(CMSCustomMessage key) {

        String text;

        // key must not be null. A CMS text is used only when present and non-empty. For example,
        // ERR_GET_OTP_03 with no "get_otp_03" entry shows the bundle label under its locale key.
        if ((text = customMessagesCMS.get(key.getCode())) == null || text.isEmpty()) {
            text = I18N.getInstance(EnrollConstants.I18N_ENROLL_RESOURCE).get(key.getLocale());
        }

        return text;
    }

    /**
     * getPin
     *
     * @return the pin
     */
    public String getPin() {
        return pin;
    }

    /**
     * setPin
     *
     * @param pin the pin to set
     */
    public void setPin(String pin) {
        this.pin = pin;
    }
}
