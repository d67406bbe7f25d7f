package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

/**
 * The cfapplication tag.
 */
public class ApplicationTag
{
    public static class InvalidLoginStorage extends ApplicationException
    {
        private static final long serialVersionUID = 1;
        public String loginStorage;

        public InvalidLoginStorage(String loginStorage)
        {
            super("The login storage " + loginStorage + " is not valid; use cookie or session.");
            this.loginStorage = loginStorage;
        }
    }

    public static class SessionNotEnabled extends ApplicationException
    {
        private static final long serialVersionUID = 1;

        public SessionNotEnabled()
        {
            super("Login storage in the session needs session management.");
        }
    }

    public static class SessionScopeDisabledException extends ApplicationException
    {
        private static final long serialVersionUID = 1;

        public SessionScopeDisabledException()
        {
            super("Session variables are disabled on this server.");
        }
    }
}
