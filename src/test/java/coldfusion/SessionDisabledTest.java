/*
 * Checks that an application asking for session management is refused when the server settings
 * switch sessions off. The settings file is named before the server is built, and the request
 * expects a 500 whose body carries the disabled-sessions message.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionDisabledTest extends WebappTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // This only sets the system property that names the settings file, so it has to come
        // before the server is constructed.
        WebappServer.useSettings("runtime.sessionEnabled=false");
        server = new WebappServer();
        server.write("Application.cfm", "<cfapplication name=\"off\" sessionmanagement=\"yes\">");
        server.write("page.cfm", "never");
    }

    @Test
    public void sessionManagementIsRefusedWhenTheServerDisablesSessions() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/page.cfm");
        assertEquals(500, r.statusCode());
        assertTrue(r.body(), r.body().contains("Session variables are disabled"));
    }
}
