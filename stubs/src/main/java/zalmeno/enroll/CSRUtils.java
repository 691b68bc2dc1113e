// Stand-in for the enrolment library's certificate request builder: PKCS#10 with BouncyCastle, signed
// SHA256withRSA with a software key.
package zalmeno.enroll;

import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import zalmeno.enroll.bean.CertificateFields;

/**
 * Certificate requests.
 */
public final class CSRUtils {

    private CSRUtils() {
    }

    /**
     * @param provider unused: the key pair is a software key, signed with the JDK providers
     * @param extensions unused (always null)
     * @return PKCS#10 request for the key pair's public key, signed with its private key
     */
    public static PKCS10CertificationRequest generateCertificateRequest(Provider provider, KeyPair keyPair,
            CertificateFields fields, Object extensions)
            throws NoSuchAlgorithmException, OperatorCreationException, IOException {
        return new JcaPKCS10CertificationRequestBuilder(fields.getSubject(), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
    }
}
