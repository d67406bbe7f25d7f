package coldfusion.rds;

/**
 * Undoes the obfuscation of a password that an RDS client sends.
 */
public class Encryptor
{
    public static String decrypt(String text)
    {
        throw new UnsupportedOperationException();
    }
}
