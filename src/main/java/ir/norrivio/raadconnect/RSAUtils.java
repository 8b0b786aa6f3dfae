/*
 * Signs text with SHA256withRSA using one 2048-bit RSA key pair, which is made on the first call
 * and kept in a static field for the rest of the process, and returns the signature as Base64 with
 * no line breaks.
 */
package ir.norrivio.raadconnect;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * <h1>RSA utilities</h1>
 *
 * Signs the text that is sent to the Raad web service with a key pair made once.
 */
class RSAUtils {

    /**
     * Created once, on the first getSign call; getSign is static synchronized, so two threads
     * cannot both see it null and create two pairs.
     */
    private static KeyPair keyPair;

    /**
     * @param text The text to sign, null for the empty text.
     * @return The Base64 RSA signature of the text.
     */
    static synchronized String getSign(String text) {
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Algorithm and key errors are rethrown unchecked, so callers never handle a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
