package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The template functions that generate keys and encrypt and decrypt text.
 */
public class CFPage
{
    /**
     * A DESede key (24 bytes) derived from the seed, in Base64; the same seed gives the same key.
     */
    public static String generate3DesKey(String seed)
    {
        try {
            // SHA-256 gives 32 bytes. The first 24 are kept, which Base64 writes as 32 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 24));
        } catch (Exception e) {
            throw new ApplicationException("The key cannot be generated: " + e.getMessage(), e);
        }
    }

    /**
     * Encrypts text with the Base64 key and the algorithm; the result is in Base64.
     */
    public static String Encrypt(String text, String key, String algorithm)
    {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key, algorithm, text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decrypts Base64 text that Encrypt made with the same key and algorithm.
     */
    public static String Decrypt(String text, String key, String algorithm)
    {
        // Text that is not Base64 throws IllegalArgumentException here, outside cipher's wrapping.
        return new String(cipher(Cipher.DECRYPT_MODE, key, algorithm, Base64.getDecoder().decode(text)),
                StandardCharsets.UTF_8);
    }

    private static byte[] cipher(int mode, String key, String algorithm, byte[] data)
    {
        try {
            // The algorithm names both the Cipher transformation and the key's algorithm, e.g.
            // "DESede" with a key from generate3DesKey.
            Cipher cipher = Cipher.getInstance(algorithm);
            // Key errors, unknown algorithms and bad padding all come out as ApplicationException.
            cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new ApplicationException("The " + algorithm + " cipher failed: " + e.getMessage(), e);
        }
    }
}
