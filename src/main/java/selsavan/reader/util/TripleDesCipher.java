/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, using the key and
 * IV held in the class, and carries the ciphertext as text through Base642. encrypt turns UTF-8
 * text into cipher bytes and then into a Base642 string, and decrypt runs the same steps in
 * reverse. Only strings made by encrypt with the same key and IV decode correctly. Each call
 * builds its own key and Cipher, so the methods share no mutable state.
 */
package selsavan.reader.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDesCipher
{

    /**
     * Its bytes, taken in the platform default charset, feed DESedeKeySpec, which needs at least
     * 24 bytes and uses the first 24.
     */
    private static final String SECRET_KEY = "YOUR_24_BYTE_SECRET_KEY_";

    /**
     * DESede in CBC mode needs an 8-byte IV, matching its block size, and decrypt must use the
     * same IV that encrypt used.
     */
    private static final String IV = "01234567";

    /**
     * Applies only to the plaintext; the key and IV bytes come from getBytes() with the default
     * charset.
     */
    private static final String CHARSET = "utf-8";


    public static String encrypt(String value)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        DESedeKeySpec dks = new DESedeKeySpec(SECRET_KEY.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey key = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] data = value.getBytes(CHARSET);
        // PKCS5 padding always rounds up to the next multiple of 8 bytes, so 5 bytes of text
        // become 8 cipher bytes and 8 bytes become 16.
        byte[] results = cipher.doFinal(data);

        return Base642.encode(results);
    }

    public static String decrypt(String value)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        DESedeKeySpec dks = new DESedeKeySpec(SECRET_KEY.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey key = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] data = Base642.decode(value);
        // Ciphertext whose length is not a multiple of 8 throws IllegalBlockSizeException here; a
        // mismatched key or IV usually ends in BadPaddingException.
        byte[] results = cipher.doFinal(data);

        return new String(results, CHARSET);
    }


}
