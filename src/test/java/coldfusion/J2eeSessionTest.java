/*
 * With runtime.j2eeSession on, checks that the session rides on the container's JSESSIONID cookie.
 * The URL token ends in jsessionid= and the session id, the same browser gets the same page again,
 * and a new browser gets another.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class J2eeSessionTest extends WebappTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebappServer.useSettings("runtime.j2eeSession=true");
        server = new WebappServer();
        server.write("Application.cfm", "<cfapplication name=\"j2ee\" sessionmanagement=\"yes\">");
        server.write("id.cfm", "#session.sessionid#|#session.urltoken#");
    }

    @Test
    public void sessionIsKeptByTheContainersSessionCookie() throws Exception
    {
        HttpClient browser = WebappServer.browser();
        HttpResponse<String> first = server.get(browser, "/id.cfm");
        assertTrue(String.join(";", first.headers().allValues("Set-Cookie")).contains("JSESSIONID="));
        String page = first.body().trim();
        // The page prints sessionid|urltoken, so the id is the text before the bar.
        String id = page.substring(0, page.indexOf('|'));
        assertTrue(page, page.endsWith("jsessionid=" + id));
        assertEquals(page, server.page(browser, "/id.cfm"));
        assertNotEquals(page, server.page(WebappServer.browser(), "/id.cfm"));
    }
}
