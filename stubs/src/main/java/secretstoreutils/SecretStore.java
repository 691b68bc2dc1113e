// Stand-in for the password-based secret store: key = PBKDF2WithHmacSHA256(password, UTF-8 salt, 65536
// iterations, 256 bits); AES/CBC/PKCS5Padding with a random 16-byte IV; cipher format = IV || ciphertext.
package secretstoreutils;

import it.actalis.ellips.capi.core.CapiException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts with a key derived from a password and a salt.
 */
public final class SecretStore {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecretStore() {
    }

    /**
     * @return Base64 of IV || AES ciphertext of the UTF-8 plain text
     */
    public static String CryptByPassword(String password, String salt, String plain) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher c = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, 16 + ct.length);
            System.arraycopy(ct, 0, out, 16, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain text, or null when the text cannot be decrypted (wrong password or salt)
     */
    public static String DecryptByPassword(String password, String salt, String cipherText) {
        try {
            byte[] plain = DecryptByPassword(password, salt, Base64.getDecoder().decode(cipherText.trim()));
            // strict decoding: bytes from a wrong key that happen to pass the padding check are not UTF-8
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
        } catch (CapiException | CharacterCodingException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * @param cipher IV || ciphertext
     * @return the plain bytes
     * @throws CapiException when they cannot be decrypted
     */
    public static byte[] DecryptByPassword(String password, String salt, byte[] cipher) throws CapiException {
        try {
            if (cipher.length < 32) {
                throw new CapiException("Cipher text too short", 1003);
            }
            Cipher c = cipher(Cipher.DECRYPT_MODE, password, salt, Arrays.copyOf(cipher, 16));
            return c.doFinal(cipher, 16, cipher.length - 16);
        } catch (GeneralSecurityException e) {
            throw new CapiException("Decryption failed: " + e.getMessage(), 1003, e);
        }
    }

    private static Cipher cipher(int mode, String password, String salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 65536, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }
}
