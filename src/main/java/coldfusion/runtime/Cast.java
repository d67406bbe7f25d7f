package coldfusion.runtime;

import java.util.Collection;
import java.util.Map;

/**
 * Conversions between the template language's simple values.
 */
public class Cast
{
    /**
     * A simple value as a string; a Map, a collection, an array or null is not a string.
     */
    public static String _String(Object o)
    {
        if (o == null || o instanceof Map || o instanceof Collection || o.getClass().isArray())
            throw new ExpressionException("The value " + (o == null ? "null" : o.getClass().getName())
                    + " cannot be converted to a string.");
        // Whole Doubles drop ".0": 3.0 gives "3" and 2.5 stays "2.5". NaN and infinities use
        // toString.
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o) && !((Double) o).isInfinite())
            return Long.toString(((Double) o).longValue());
        return o.toString();
    }

    private static double _double(Object o)
    {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o instanceof Boolean)
            return ((Boolean) o) ? 1 : 0;
        try {
            // Spaces around the text are ignored, so " 1e3 " gives 1000.0.
            return Double.parseDouble(_String(o).trim());
        } catch (NumberFormatException e) {
            throw new ExpressionException("The value " + o + " cannot be converted to a number.");
        }
    }

    public static int _int(Object o)
    {
        // Truncates toward zero: "2.9" gives 2 and "-2.9" gives -2; NaN gives 0.
        return (int) _double(o);
    }

    public static long _long(Object o)
    {
        return (long) _double(o);
    }

    /**
     * yes, no, true, false (any case) and numbers (non-zero is true) as a boolean.
     */
    public static boolean _boolean(Object o)
    {
        if (o instanceof Boolean)
            return (Boolean) o;
        if (!(o instanceof Number)) {
            String s = _String(o).trim();
            // Words are checked before numbers, so "yes" works, "2" gives true and "0.0" gives
            // false.
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false"))
                return false;
        }
        try {
            return _double(o) != 0;
        } catch (ExpressionException e) {
            throw new ExpressionException("The value " + o + " cannot be converted to a boolean.");
        }
    }
}
