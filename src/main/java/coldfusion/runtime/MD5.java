/*
 * Turns bytes into hex text, two upper-case digits per byte.
 */
package coldfusion.runtime;

public class MD5
{
    /**
     * The bytes as upper-case hex digits.
     */
    public static String stringify(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking with 0xff gives 0 to 255, so byte -1 prints as FF.
        for (byte b : bytes)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
}
