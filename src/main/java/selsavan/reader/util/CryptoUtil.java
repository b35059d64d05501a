/*
 * Decrypts book content: the key and the cipher text are each trimmed, Base64-decoded and run
 * through AES, and the plain bytes are read as UTF-8.
 */
package selsavan.reader.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Book content cipher: AES (ECB, PKCS5 padding) over Base64 text; the key is Base64 too
 * (16, 24 or 32 bytes once decoded).
 */
public class CryptoUtil {

    public static String decrypt(String cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base642.decode(key.trim()), "AES"));
        return new String(cipher.doFinal(Base642.decode(cipherText.trim())), "UTF-8");
    }

    /**
     * Another name for decrypt, with the same result and exceptions.
     */
    public static String decode(String text, String key) throws Exception {
        return decrypt(text, key);
    }
}
