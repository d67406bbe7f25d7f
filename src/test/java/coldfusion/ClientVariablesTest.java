/*
 * Checks client variables kept in the CFCLIENT_SHOP cookie: the hit counter, values kept across
 * requests, refusal of bad storage settings, moving variables to new ids when the URL names ids
 * with no session, and client ids that keep rising after a save. The shop application turns on
 * session and client management. The nowhere and nocookie folders hold applications whose settings
 * must fail.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.runtime.ClientIDHelper;
import coldfusion.runtime.ClientScopeKeyWrapper;
import coldfusion.runtime.ClientScopeService;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClientVariablesTest extends WebappTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        server = new WebappServer();
        server.write("c/Application.cfm", "<cfapplication name=\"shop\" sessionmanagement=\"yes\" clientmanagement=\"yes\">");
        server.write("c/hits.cfm", "#client.hitcount#");
        server.write("c/set.cfm", "<cfset client.x = \"#url.x#\">", "set");
        server.write("c/get.cfm", "#client.x#|#client.cfid#");
        server.write("nowhere/Application.cfm", "<cfapplication name=\"a\" clientmanagement=\"yes\" clientstorage=\"nowhere\">");
        server.write("nowhere/page.cfm", "never");
        server.write("nocookie/Application.cfm",
                "<cfapplication name=\"b\" clientmanagement=\"yes\" clientstorage=\"cookie\" setclientcookies=\"no\">");
        server.write("nocookie/page.cfm", "never");
    }

    private static String storedHitcount(HttpResponse<String> r)
    {
        // Joins all Set-Cookie headers and takes the number after the last hitcount= on a line
        // holding CFCLIENT_SHOP; null when no such cookie was sent.
        Matcher m = Pattern.compile("CFCLIENT_SHOP=.*hitcount=(\\d+)").matcher(String.join("\n", r.headers().allValues("Set-Cookie")));
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void hitcountRisesWithEachVisit() throws Exception
    {
        HttpClient browser = WebappServer.browser();
        for (int visit = 1; visit <= 3; visit++) {
            HttpResponse<String> r = server.get(browser, "/c/hits.cfm");
            // The page shows the count before this visit while the cookie carries the raised one:
            // on visit 1 the page prints 0 and the cookie holds 1.
            assertEquals(String.valueOf(visit - 1), r.body().trim());
            assertEquals(String.valueOf(visit), storedHitcount(r));
        }
    }

    @Test
    public void clientVariableIsThereOnTheNextRequest() throws Exception
    {
        HttpClient browser = WebappServer.browser();
        assertEquals("set", server.page(browser, "/c/set.cfm?x=blue"));
        assertTrue(server.page(browser, "/c/get.cfm").startsWith("blue|"));
    }

    @Test
    public void storageOtherThanCookieIsRefused() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/nowhere/page.cfm");
        assertEquals(500, r.statusCode());
        // The text is the message of InvalidClientStorageException for the name nowhere.
        assertTrue(r.body(), r.body().contains("client storage nowhere is not valid"));
    }

    @Test
    public void cookieStorageNeedsClientCookies() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/nocookie/page.cfm");
        assertEquals(500, r.statusCode());
        assertTrue(r.body(), r.body().contains("InvalidClientSettings"));
    }

    @Test
    public void clientVariablesMoveToNewIdsWhenUrlIdsNameNoSession() throws Exception
    {
        HttpClient browser = WebappServer.browser();
        server.get(browser, "/c/set.cfm?x=kept");
        for (int i = 0; i < 2; i++) {
            // Both requests name CFID 999999 in the URL; each must still see the kept value and
            // get a cfid other than 999999.
            String page = server.page(browser, "/c/get.cfm?CFID=999999&CFTOKEN=abc");
            assertTrue(page, page.startsWith("kept|"));
            assertNotEquals("999999", page.substring(page.indexOf('|') + 1));
        }
        int queued = 0;
        // The shared collection is locked while it is iterated. Exactly one queued key for 999999
        // after two requests shows the old ids are queued for removal only once.
        synchronized (ClientScopeService.removableClientScopeKeys) {
            for (ClientScopeKeyWrapper w : ClientScopeService.removableClientScopeKeys)
                queued += w.getClientScopeKey().mCFID.equals("999999") ? 1 : 0;
        }
        assertEquals(1, queued);
    }

    @Test
    public void clientIdsKeepRisingAcrossRestarts()
    {
        ClientIDHelper first = new ClientIDHelper();
        int id = first.GetClientId();
        first.save();
        // A helper created after save starts one above the id the first helper gave out.
        assertEquals(id + 1, new ClientIDHelper().GetClientId());
    }
}
