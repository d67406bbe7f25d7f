/*
 * Wraps the rest of the chain and afterwards, in a finally step, reads the CLIENT entry of the
 * request's hidden scopes. When that entry is a ClientScope, its variables are serialized into a
 * cookie, and the scope is then handed back to the client scope service.
 */
package coldfusion.filter;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ClientScope;
import coldfusion.runtime.ClientScopeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.CookieTag;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Keeps the request's client variables after the page has run (also when it failed): counts the
 * visit, writes all the variables to the client's cookie and releases the scope.
 */
public class ClientScopePersistenceFilter extends FusionFilter
{
    public ClientScopePersistenceFilter(FusionFilter next)
    {
        super(next);
    }

    public void invoke(FusionContext ctx) throws Throwable
    {
        try {
            next.invoke(ctx);
        } finally {
            // A missing CLIENT entry, or an entry of another type, skips persistence entirely.
            Object scope = ctx.hiddenScope.get("CLIENT");
            if (scope instanceof ClientScope)
                persist(ctx, (ClientScope) scope);
        }
    }

    private void persist(FusionContext ctx, ClientScope scope) throws Exception
    {
        ClientScopeService service = ServiceFactory.getClientScopeService();
        try {
            scope.UpdateGlobals();
            StringBuilder value = new StringBuilder();
            for (Iterator i = scope.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (value.length() > 0)
                    value.append('&');
                // Both name and value are URL-encoded and the pairs are joined with '&' in the
                // scope's iteration order, so a variable B holding "x y" adds B=x+y.
                value.append(encode(String.valueOf(e.getKey()))).append('=').append(encode(Cast._String(e.getValue())));
            }
            Cookie cookie = new Cookie(ClientScopeService.getCookieName(scope.getKey().mApplicationName), value.toString());
            cookie.setPath("/");
            cookie.setMaxAge(CookieTag.Max_Cookie_Age);
            if (scope.getDomainForCookies() != null)
                cookie.setDomain(scope.getDomainForCookies());
            ctx.getResponse().addCookie(cookie);
            // store() runs only for a scope marked new; the cookie is added to the response either
            // way.
            if (scope.isNew())
                service.store();
        } finally {
            // Kept in finally so the scope is released to the service even when building or adding
            // the cookie throws.
            service.ReleaseClientScope(scope);
        }
    }

    private static String encode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
