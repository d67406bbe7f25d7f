package coldfusion.security;

/**
 * An RDS user who has been let in under a user name.
 */
public class AuthorizedUser
{
    /**
     * Fixed at creation; the user name never changes.
     */
    private final String userName;

    public AuthorizedUser(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }
}
