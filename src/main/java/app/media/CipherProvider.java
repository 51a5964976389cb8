/*
 * Both methods build the same AES/ECB/PKCS5Padding transformation from the one static key and
 * differ only in mode, so output of one can be read by the other. Either may throw
 * GeneralSecurityException if the transformation or key is refused.
 */
package app.media;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers of the app's transport encryption: Http and SyncClient encrypt the "sign" header and the
 * request body, and decrypt the answer, with the app's AES key. A new cipher is made for each use.
 */
public final class CipherProvider {
    /**
     * The key is built once, when the class loads, and shared by both modes.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("gwl.app.transfer".getBytes(), "AES");

    public static Cipher encryptCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return cipher;
    }

    public static Cipher decryptCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return cipher;
    }
}
