// Stand-in for the signature library's PKCS#11 token, over one card file of the reader folder (CardFile).
// Keys are made and kept in software (Base64 in the card file); every change is written back at once.
//
// Error codes and messages (CapiException):
//   2000 "Login required: open a session with the PIN"   key, certificate and data changes without PIN login
//   2001 "Invalid PIN: empty code" / "Invalid PUK: empty code"
//   2003 "Wrong PIN, <n> tries left" / "Wrong PUK, <n> tries left"   (the tries left are decremented)
//   2006 "Locked PIN"   no PIN tries left (also raised by the wrong PIN that uses the last try)
//   2007 "Locked PUK"   no PUK tries left (likewise)
//   A right code resets the tries to 3.
//   11002 impCred on a card whose DS file system is missing ("dsFs": false): the PUK is needed (createDsFs)
//   3001 card file unreadable or unwritable; 3002 no key on the card matches the certificate;
//   3003 no object or no key under the label; 3004 unknown data object; 3005 label already in use;
//   3006 admin challenge failed; 3007 key or request generation failed (1003: subject not a DN);
//   3008 no certificate under the label
//
// Athena admin challenges of createDsFs (the admin-key service stand-in answers them, as the ADM server):
//   secret = Base64-decoded "admSecret" of the card file (16 bytes; the service records hold the same value).
//   For dfType "DF-DS" and then "DF2", the card calls AthenaAdmClient.serverReq(dfType, command, input):
//   - command "A" (AUTH): input = 16 random bytes (challenge); the answer must be HMAC-SHA256(secret, challenge).
//   - command "D" (DECRYPT): input = AES/ECB/PKCS5Padding encryption, key = secret, of 16 random bytes;
//     the answer must be those 16 plain bytes.
//   A null or different answer raises 3006. When all four pass, the card's "dsFs" becomes true.
package it.actalis.ellips.capi.provider.pkcs11;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenSpi;
import it.arubapec.ca.pkcs11.card.CardFile;
import it.arubapec.ca.pkcs11.card.CardFile.CardObject;
import it.arubapec.ca.pkcs11.card.CardService;
import it.arubapec.ca.pkcs11.card.PKCS11Module;
import it.arubapec.ca.pkcs11.card.athena.AthenaAdmClient;
import it.arubapec.ca.pkcs11.card.athena.AthenaFsStrategyParameters;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.operator.OperatorCreationException;

import zalmeno.enroll.CSRUtils;
import zalmeno.enroll.bean.CertificateFields;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * PKCS#11 token of a card.
 */
public class PKCS11Token extends TokenSpi {

    private static final int MAX_TRIES = 3;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final File file;
    private final PKCS11Module module;
    private boolean sessionOpen;
    private boolean loggedIn;

    /**
     * @param file the card file
     * @param module the module of the card family, which counts the open sessions
     */
    public PKCS11Token(File file, PKCS11Module module) {
        this.file = file;
        this.module = module;
    }

    /** A change of the card: load, change, write back. */
    private interface Change<T> {
        T apply(CardFile c) throws CapiException;
    }

    private <T> T change(Change<T> op) throws CapiException {
        synchronized (CardService.LOCK) {
            CardFile c = CardFile.load(file);
            T ret = op.apply(c);
            c.save();
            return ret;
        }
    }

    /** Checks a PIN or PUK against the card, counting the tries. */
    private static void verify(CardFile c, boolean puk, String code) throws CapiException {
        String what = puk ? "PUK" : "PIN";
        int lockedCode = puk ? 2007 : 2006;
        int tries = puk ? c.pukTries : c.pinTries;
        if (tries <= 0) {
            throw new CapiException("Locked " + what, lockedCode);
        }
        if (code == null || code.isEmpty()) {
            throw new CapiException("Invalid " + what + ": empty code", 2001);
        }
        boolean right = code.equals(puk ? c.puk : c.pin);
        int left = right ? MAX_TRIES : tries - 1;
        if (left != tries) {
            if (puk) {
                c.pukTries = left;
            } else {
                c.pinTries = left;
            }
            c.save();
        }
        if (!right) {
            if (left == 0) {
                throw new CapiException("Locked " + what, lockedCode);
            }
            throw new CapiException("Wrong " + what + ", " + left + " tries left", 2003);
        }
    }

    private void verify(boolean puk, String code) throws CapiException {
        synchronized (CardService.LOCK) {
            verify(CardFile.load(file), puk, code);
        }
    }

    private void requireLogin() throws CapiException {
        if (!loggedIn) {
            throw new CapiException("Login required: open a session with the PIN", 2000);
        }
    }

    private void open(boolean login) {
        sessionOpen = true;
        loggedIn = login;
        module.reference(1);
    }

    @Override
    public void openSession(boolean puk, String code) throws CapiException {
        closeSession();
        verify(puk, code);
        open(!puk);
    }

    @Override
    public void openPublicSession() throws CapiException {
        closeSession();
        open(false);
    }

    @Override
    public void closeSession() throws CapiException {
        finalizeLib();
    }

    /** @return whether a session is open */
    public boolean isSessionOpen() throws CapiException {
        return sessionOpen;
    }

    /** Closes the session; the token can be opened again. */
    public void finalizeLib() {
        if (sessionOpen) {
            module.reference(-1);
        }
        sessionOpen = false;
        loggedIn = false;
    }

    @Override
    public String[] listObjects(String label, byte kind) throws CapiException {
        return CardFile.load(file).objects.stream()
                .filter(o -> label == null || label.equals(o.label))
                .filter(o -> kind != CERTIFICATES || o.certificate != null)
                .map(o -> o.label).toArray(String[]::new);
    }

    @Override
    public Certificate readCertificate(String label) throws CapiException {
        CardObject o = CardFile.load(file).find(label);
        if (o == null || o.certificate == null) {
            throw new CapiException("No certificate under " + label, 3008);
        }
        return new Certificate(Base64.getDecoder().decode(o.certificate));
    }

    @Override
    public PrivateKey getPrivateKey(String label, String pin) throws CapiException {
        verify(false, pin);
        CardObject o = CardFile.load(file).find(label);
        if (o == null || o.privateKey == null) {
            throw new CapiException("No key under " + label, 3003);
        }
        try {
            return KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(o.privateKey)));
        } catch (GeneralSecurityException e) {
            throw new CapiException("Key not readable: " + label, 3003, e);
        }
    }

    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keyBits, String subjectDn,
            Object parameters, Object extensions) throws CapiException {
        requireLogin();
        KeyPair kp;
        byte[] csr;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlgo.name());
            kpg.initialize(keyBits);
            kp = kpg.generateKeyPair();
            csr = CSRUtils.generateCertificateRequest(null, kp, new CertificateFields(subjectDn), null).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | IOException | IllegalArgumentException e) {
            throw new CapiException("Key or request generation failed: " + e.getMessage(), 3007, e);
        }
        change(c -> {
            int n = 0;
            while (c.find(keyType.name() + n) != null) {
                n++;
            }
            c.objects.add(object(keyType.name() + n, keyType.name(), kp.getPrivate(), kp.getPublic()));
            return null;
        });
        return csr;
    }

    private static CardObject object(String label, String area, PrivateKey priv, PublicKey pub) {
        CardObject o = new CardObject();
        o.label = label;
        o.area = area;
        o.privateKey = Base64.getEncoder().encodeToString(priv.getEncoded());
        o.publicKey = Base64.getEncoder().encodeToString(pub.getEncoded());
        return o;
    }

    @Override
    public void deleteObject(String label) throws CapiException {
        requireLogin();
        change(c -> {
            if (!c.objects.removeIf(o -> o.label.equals(label))) {
                throw new CapiException("No object under " + label, 3003);
            }
            return null;
        });
    }

    @Override
    public void installCertificate(Certificate certificate) throws CapiException {
        requireLogin();
        BigInteger modulus = ((RSAPublicKey) certificate.getInternalCert().getPublicKey()).getModulus();
        String der = Base64.getEncoder().encodeToString(certificate.getEncoded());
        change(c -> {
            for (CardObject o : c.objects) {
                if (o.publicKey != null && modulus.equals(modulus(o.publicKey))) {
                    o.certificate = der;
                    return null;
                }
            }
            throw new CapiException("No key on the card matches the certificate", 3002);
        });
    }

    private static BigInteger modulus(String publicKey) throws CapiException {
        try {
            return ((RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))).getModulus();
        } catch (GeneralSecurityException e) {
            throw new CapiException("Public key not readable", 3001, e);
        }
    }

    @Override
    public void setData(String name, byte[] data, int access) throws CapiException {
        requireLogin();
        if (!"PDATA".equals(name)) {
            throw new CapiException("Unknown data object " + name, 3004);
        }
        change(c -> c.pdata = Base64.getEncoder().encodeToString(data));
    }

    // Argument order (current, new), read from SelfProvisioning.setNewPinPuk and the activation panels:
    // the first argument is the code just verified on the card (family default, or "12345"), the second
    // the code the self-provisioning service handed out (decrypted; the family default under
    // -Dignore.setpinpuk=true). After an activation the card holds the service's codes.
    @Override
    public void changePIN(String currentPin, String newPin) throws CapiException {
        change(c -> {
            verify(c, false, currentPin);
            c.pin = newPin;
            return null;
        });
    }

    @Override
    public void changePUK(String currentPuk, String newPuk) throws CapiException {
        change(c -> {
            verify(c, true, currentPuk);
            c.puk = newPuk;
            return null;
        });
    }

    /** @return whether the CNS area is open, so that a CNS certificate can be installed */
    public boolean isOpenCns() throws CapiException {
        return CardFile.load(file).openCns;
    }

    /** Removes the orphan objects: those without a certificate (keys left by an unfinished enrolment). */
    public void cleanCard() throws CapiException {
        requireLogin();
        change(c -> c.objects.removeIf(o -> o.certificate == null));
    }

    /**
     * Imports a software RSA private key (and its public key) under the label, in the DS area.
     *
     * @param mode unused (always 1)
     * @param flags unused (always 0)
     * @throws CapiException 11002 when the card has no DS file system yet (see {@link #createDsFs})
     */
    public void impCred(String label, PrivateKey key, int mode, int flags) throws CapiException {
        requireLogin();
        PublicKey pub;
        try {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new CapiException("Key not importable: " + e.getMessage(), 3007, e);
        }
        change(c -> {
            if (!c.dsFs) {
                throw new CapiException("The PUK is needed: the card has no signature file system", 11002);
            }
            if (c.find(label) != null) {
                throw new CapiException("Label already in use: " + label, 3005);
            }
            c.objects.add(object(label, KeyType.DS.name(), key, pub));
            return null;
        });
    }

    /**
     * Creates the digital-signature file system: checks PIN and PUK, then passes the admin challenges
     * described at the top of this file.
     */
    public void createDsFs(AthenaFsStrategyParameters params) throws CapiException {
        byte[] secret;
        synchronized (CardService.LOCK) {
            CardFile c = CardFile.load(file);
            verify(c, false, params.getPin());
            verify(c, true, params.getPuk());
            secret = Base64.getDecoder().decode(c.admSecret);
        }
        AthenaAdmClient client = params.getAdmClient();
        try {
            for (String dfType : new String[] {"DF-DS", "DF2"}) {
                byte[] challenge = random();
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secret, "HmacSHA256"));
                check(dfType + " AUTH", mac.doFinal(challenge), client.serverReq(dfType, "A", challenge));

                byte[] plain = random();
                Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
                check(dfType + " DECRYPT", plain, client.serverReq(dfType, "D", aes.doFinal(plain)));
            }
        } catch (GeneralSecurityException e) {
            throw new CapiException("Admin challenge failed: " + e.getMessage(), 3006, e);
        }
        change(c -> c.dsFs = true);
    }

    private static byte[] random() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return b;
    }

    private static void check(String step, byte[] expected, byte[] answer) throws CapiException {
        if (answer == null || !MessageDigest.isEqual(expected, answer)) {
            throw new CapiException("Admin challenge failed: " + step, 3006);
        }
    }
}
