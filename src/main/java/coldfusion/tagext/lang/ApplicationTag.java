/*
 * Runs cfapplication for one request. An AppHelper built from the page context and the attribute
 * map connects the application scope, gives it an event invoker if it has none, and applies the
 * settings to it. It then checks the client and session settings, sets up the session and client
 * scopes, computes the URL token and protects the scopes. The nested types are the errors for bad
 * login storage and disabled sessions.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Scope;

import java.util.Map;

/**
 * The cfapplication tag: names the request's application and sets up its application, session
 * and client scopes.
 */
public class ApplicationTag
{
    /**
     * Runs the tag with its attributes (names in lower case) as the application settings.
     */
    public void doStartTag(FusionContext ctx, Map settings)
    {
        AppHelper helper = new AppHelper(ctx.pageContext, settings, ctx);
        Scope app = helper.connectApplication(ctx.pageContext.getServletContext());
        // Only an ApplicationScope result gets the invoker and the settings; any other Scope skips
        // straight to the session and client steps.
        if (app instanceof ApplicationScope) {
            ApplicationScope scope = (ApplicationScope) app;
            // An invoker already on the scope is kept, so a later request does not replace it.
            if (scope.getEventInvoker() == null)
                scope.setEventInvoker(new AppEventInvoker());
            helper.applyAppSettings(scope);
        }
        helper.ValidateClientAndSession();
        helper.setupSessionScope();
        helper.setupClientScope();
        helper.computeURLToken();
        AppHelper.protectScopes(ctx);
    }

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
