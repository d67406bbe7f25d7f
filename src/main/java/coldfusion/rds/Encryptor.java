package coldfusion.rds;

import coldfusion.server.ServiceFactory;

import java.nio.charset.StandardCharsets;

/**
 * Undoes the obfuscation of a password that an RDS client sends: hex digits of the password's
 * bytes XORed with the bytes of the security.rdsKey setting, repeated.
 */
public class Encryptor
{
    public static String decrypt(String text)
    {
        byte[] key = ServiceFactory.getSecurityService().getRdsKey().getBytes(StandardCharsets.UTF_8);
        if (key.length == 0)
            throw new IllegalStateException("No RDS key is set");
        // Empty text passes and gives an empty password.
        if (text.length() % 2 != 0 || !text.matches("[0-9A-Fa-f]*"))
            throw new IllegalArgumentException("The password is not hex digits");
        byte[] bytes = new byte[text.length() / 2];
        // Key bytes repeat: with a 3-byte key, password byte 3 reuses key byte 0. The pair "0A" is
        // the value 10 before the XOR.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16) ^ key[i % key.length]);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
