package coldfusion.runtime;

import java.util.Hashtable;

import javax.servlet.ServletContext;

/**
 * Keeps the application scopes by application name.
 */
public class ApplicationScopeTracker
{
    private static final Hashtable<String, ApplicationScope> applications = new Hashtable<String, ApplicationScope>();

    /**
     * The live application of that name; an expired one is cleaned up and null returned.
     */
    public static ApplicationScope getApplicationScope(String name)
    {
        ApplicationScope scope = applications.get(name);
        if (scope != null && scope.expired()) {
            // An expired scope is dropped and cleaned up here, so the caller sees null.
            cleanUp(scope);
            return null;
        }
        return scope;
    }

    public static ApplicationScope createApplication(String name, ServletContext context)
    {
        ApplicationScope scope = new ApplicationScope(context, name);
        // Keyed by the scope's own name, which is the key cleanUp removes. An earlier scope under
        // that name is replaced.
        applications.put(scope.getName(), scope);
        return scope;
    }

    public static void cleanUp(ApplicationScope scope)
    {
        // The two-argument remove leaves a newer scope of the same name in place.
        applications.remove(scope.getName(), scope);
        scope.cleanup();
    }
}
