/*
 * Runs templates through the embedded webapp and checks the responses: URL values in output, 404
 * for a missing template, sessions carried by CFID and CFTOKEN cookies, shared application scope
 * against per-client session scope, CSRF tokens, session invalidation, encoding functions with
 * script protection, and error pages. All templates are written once in the @BeforeClass before
 * any test runs. Each test builds its own clients with WebappServer.browser(), so cookie jars, and
 * with them sessions, are shared only where a test reuses one client.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class TemplatesTest extends WebappTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        server = new WebappServer();
        // #url.name# is evaluated while ## is an escaped hash, so the page is expected to print
        // "Hello Ann, #1".
        server.write("show.cfm", "<p>Hello #url.name#, ##1</p>");
        server.write("app/Application.cfm", "<cfapplication name=\"shop\" sessionmanagement=\"yes\">");
        server.write("app/sub/id.cfm", "#session.sessionid#");
        // Three lines joined by newlines: the session gets the user value, the application scope
        // gets msg, and the page prints ok.
        server.write("app/set.cfm", "<cfset session.user = \"#url.user#\">", "<cfset application.msg = url.msg>", "ok");
        server.write("app/get.cfm", "#session.user#|#application.msg#");
        server.write("app/token.cfm", "#CSRFGenerateToken(\"form\")#");
        server.write("app/verify.cfm", "#CSRFVerifyToken(url.token, 'form')#");
        server.write("app/end.cfm", "#SessionInvalidate()#ended");
        server.write("app/bad.cfm", "before", "#session.nothing#");
        // With scriptprotect='all', the encoding test expects url.x to come back with its script
        // tag replaced.
        server.write("enc/Application.cfm", "<cfapplication name='enc' scriptprotect='all'>");
        server.write("enc/codes.cfm", "#EncodeForHTML(url.s)#|#EncodeForURL(url.s)#|#EncodeForJavaScript(url.s)#"
                + "|#DecodeForHTML('&lt;i&gt;')#|#DecodeFromURL('a%20b')#|#url.x#");
        // Session login storage without sessionmanagement; the test expects the request to be
        // refused before the page body is output.
        server.write("login/Application.cfm", "<cfapplication name=\"login\" loginstorage=\"session\">");
        server.write("login/page.cfm", "never");
    }

    @Test
    public void pageShowsAUrlParameter() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/show.cfm?name=Ann");
        assertEquals(200, r.statusCode());
        assertEquals("<p>Hello Ann, #1</p>", r.body().trim());
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
    }

    @Test
    public void missingTemplateIsNotFound() throws Exception
    {
        assertEquals(404, server.get(WebappServer.browser(), "/none.cfm").statusCode());
    }

    @Test
    public void sessionIsKeptByItsCookies() throws Exception
    {
        HttpClient browser = WebappServer.browser();
        HttpResponse<String> first = server.get(browser, "/app/sub/id.cfm");
        // All Set-Cookie headers are joined so that one string can be checked for both CFID and
        // CFTOKEN.
        String cookies = String.join(";", first.headers().allValues("Set-Cookie"));
        assertTrue(cookies, cookies.contains("CFID=") && cookies.contains("CFTOKEN="));
        String id = first.body().trim();
        // The id is expected as SHOP_, a number, an underscore and exactly eight digits, for
        // example SHOP_12_34567890.
        assertTrue(id, id.matches("SHOP_\\d+_\\d{8}"));
        // The same client sends its cookies back and gets the same id; a new client with an empty
        // jar gets a different one.
        assertEquals(id, server.page(browser, "/app/sub/id.cfm"));
        assertNotEquals(id, server.page(WebappServer.browser(), "/app/sub/id.cfm"));
    }

    @Test
    public void idsThatNameNoSessionAreReplaced() throws Exception
    {
        // Ids in the query string that match no session must not be adopted; a fresh SHOP_ id is
        // issued instead.
        String id = server.page(WebappServer.browser(), "/app/sub/id.cfm?CFID=999999&CFTOKEN=abc");
        assertTrue(id, id.startsWith("SHOP_") && !id.contains("999999"));
    }

    @Test
    public void applicationVariablesAreSharedAndSessionVariablesAreNot() throws Exception
    {
        HttpClient ann = WebappServer.browser();
        assertEquals("ok", server.page(ann, "/app/set.cfm?user=ann&msg=hi"));
        assertEquals("ann|hi", server.page(ann, "/app/get.cfm"));
        // A client without a session has no session.user, so get.cfm fails with 500 even though
        // application.msg is set.
        HttpResponse<String> bob = server.get(WebappServer.browser(), "/app/get.cfm");
        assertEquals(500, bob.statusCode());
        server.get(ann, "/app/set.cfm?user=ann&msg=again");
        HttpClient carl = WebappServer.browser();
        server.get(carl, "/app/set.cfm?user=carl&msg=there");
        // The third client's set.cfm overwrites the shared application.msg but not the first
        // client's session.user, giving "ann|there".
        assertEquals("ann|there", server.page(ann, "/app/get.cfm"));
    }

    @Test
    public void csrfTokenVerifiesOnTheNextRequest() throws Exception
    {
        HttpClient browser = WebappServer.browser();
        String token = server.page(browser, "/app/token.cfm");
        assertEquals("true", server.page(browser, "/app/verify.cfm?token=" + token));
        // A wrong token fails, and so does the right token sent by a different client, because
        // that client has a different session.
        assertEquals("false", server.page(browser, "/app/verify.cfm?token=wrong"));
        assertEquals("false", server.page(WebappServer.browser(), "/app/verify.cfm?token=" + token));
    }

    @Test
    public void sessionInvalidateEndsTheSession() throws Exception
    {
        HttpClient browser = WebappServer.browser();
        server.get(browser, "/app/set.cfm?user=dan&msg=x");
        String id = server.page(browser, "/app/sub/id.cfm");
        assertEquals("ended", server.page(browser, "/app/end.cfm"));
        // After SessionInvalidate the same client is given a new id, and the user stored earlier
        // is gone.
        assertNotEquals(id, server.page(browser, "/app/sub/id.cfm"));
        assertTrue(server.page(browser, "/app/get.cfm").contains("session.user is undefined"));
    }

    @Test
    public void encodingFunctionsAndScriptProtection() throws Exception
    {
        String page = server.page(WebappServer.browser(), "/enc/codes.cfm?s=%3Cb%3E%20%27&x=%3Cscript%3Ealert(1)");
        // s decodes to "<b> '". EncodeForHTML escapes the brackets and the apostrophe,
        // EncodeForURL gives %XX with + for the space, and EncodeForJavaScript gives \xXX for all
        // four special characters. The decode calls turn &lt;i&gt; into <i> and %20 into a space,
        // and url.x has its script tag replaced.
        assertEquals("&lt;b&gt; &#x27;|%3Cb%3E+%27|\\x3Cb\\x3E\\x20\\x27|<i>|a b|<InvalidTag>alert(1)", page);
    }

    @Test
    public void loginStorageInTheSessionNeedsSessionManagement() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/login/page.cfm");
        assertEquals(500, r.statusCode());
        assertTrue(r.body(), r.body().contains("needs session management"));
        // The page body must not be output once the application tag fails.
        assertFalse(r.body().contains("never"));
    }

    @Test
    public void undefinedVariableNamesTheTemplateAndLine() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/app/bad.cfm");
        assertEquals(500, r.statusCode());
        // The error text must name both the variable and the template with its line.
        assertTrue(r.body(), r.body().contains("session.nothing is undefined") && r.body().contains("bad.cfm, line 2"));
        assertFalse(r.body().contains("before"));
    }
}
