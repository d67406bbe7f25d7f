package coldfusion.tagext.net;

/**
 * The cfcookie tag.
 */
public class CookieTag
{
    /** The age of a cookie that never expires: 30 years, in seconds. */
    public static final int Max_Cookie_Age = 30 * 365 * 24 * 60 * 60;
}
