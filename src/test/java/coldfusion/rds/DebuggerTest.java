/*
 * Exercises the RDS debugger endpoint of the running webapp: password checks, how long
 * authentication lasts, breakpoints with variable inspection, editing and stepping, unknown
 * commands and break on exception. Requests are posted in the RDS item format built by body and
 * parsed by items. Debugger commands travel as a WDDX vector inside DBG_REQUEST, and events are
 * polled with DBG_EVENTS for a named debug session. Pages run on another thread through request,
 * so commands can be sent while a page is stopped and its output collected afterwards.
 */
package coldfusion.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.WebappServer;
import coldfusion.WebappTest;
import coldfusion.debugger.rds.DebuggerServlet;
import coldfusion.security.AuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class DebuggerTest extends WebappTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebappServer.useSettings("security.rdsEnabled=true", "security.rdsPassword=rdspw",
                "security.adminPassword=adminpw", "security.rdsKey=key", "security.user.ann.password=annpw",
                "security.user.ann.rds=true", "security.user.bob.password=bobpw");
        server = new WebappServer();
        server.write("dbg/Application.cfm", "<cfapplication name=\"dbg\" sessionmanagement=\"yes\">");
        server.write("dbg/page.cfm", "<cfset session.x = \"one\">", "<html><body>before", "#session.x#", "after</body></html>");
        server.write("dbg/fail.cfm", "ok", "#url.missing#");
    }

    private static String body(String user, String password, String... meta)
    {
        // The format is an item count and a colon, then each item as STR:length:text, with user
        // and password last; body("", "pw", "X") gives "3:STR:1:XSTR:0:STR:2:pw".
        StringBuilder sb = new StringBuilder().append(meta.length + 2).append(':');
        List<String> items = new ArrayList<String>(List.of(meta));
        items.add(user);
        items.add(password);
        for (String item : items)
            sb.append("STR:").append(item.length()).append(':').append(item);
        return sb.toString();
    }

    /** The items of an RDS answer; the first is M or the error code. */
    private static List<String> items(String answer)
    {
        List<String> items = new ArrayList<String>();
        // Each item after the status is length:text, so "-100:21:RDS access is denied.1:0" yields
        // "-100", the 21-character message, and "0".
        int colon = answer.indexOf(':');
        items.add(answer.substring(0, colon));
        for (int pos = colon + 1; pos < answer.length();) {
            int c = answer.indexOf(':', pos);
            // The length prefix, not the next colon, marks the item's end, so items may contain
            // colons.
            int length = Integer.parseInt(answer.substring(pos, c));
            items.add(answer.substring(c + 1, c + 1 + length));
            pos = c + 1 + length;
        }
        return items;
    }

    private static List<String> command(String session, Map<String, Object>... commands) throws Exception
    {
        // All command structs go into one vector and run in a single request, after the debug
        // session name.
        String wddx = WddxUtils.writeObject(new Vector<Object>(List.of(commands)));
        return items(server.post("/CFIDE/debugger", body("", "rdspw", "DBG_REQUEST", session, wddx)));
    }

    private static Map<String, Object> cmd(Object... pairs)
    {
        Map<String, Object> m = new HashMap<String, Object>();
        // Arguments alternate key and value; an odd count makes pairs[i + 1] throw.
        for (int i = 0; i < pairs.length; i += 2)
            m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static Map event(String session) throws Exception
    {
        // Polls up to 100 times with 50 ms between tries, about five seconds, and returns the
        // first event; the sleep runs only after an empty poll.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            // Item 1 of the answer is the WDDX vector of pending events.
            Vector events = (Vector) WddxUtils.readObject(items(server.post("/CFIDE/debugger",
                    body("", "rdspw", "DBG_EVENTS", session))).get(1));
            if (!events.isEmpty())
                return (Map) events.get(0);
        }
        throw new AssertionError("no event");
    }

    private static CompletableFuture<String> request(String path)
    {
        // Runs on the common pool so the page can wait at a breakpoint while the test thread keeps
        // talking to the debugger; checked exceptions are wrapped for the lambda.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return server.page(WebappServer.browser(), path);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void passwordsAreCheckedAsSentAndDeobfuscated() throws Exception
    {
        byte[] pw = "rdspw".getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        // Each password byte is XORed with the rdsKey character at position i mod 3 and written as
        // two lowercase hex digits; this form must pass like the plain RDS and admin passwords.
        for (int i = 0; i < pw.length; i++)
            hex.append(String.format("%02x", pw[i] ^ "key".charAt(i % 3)));
        for (String password : new String[] {"rdspw", "adminpw", hex.toString()})
            assertEquals("M", items(server.post("/CFIDE/debugger", body("", password, "DBG_EVENTS", "s"))).get(0));
        // A wrong password gets status -100.
        assertEquals("-100", items(server.post("/CFIDE/debugger", body("", "wrong", "DBG_EVENTS", "s"))).get(0));

        DebuggerServlet rds = new DebuggerServlet();
        // The first user passes only with its own password; the second, whose settings lack
        // rds=true, is refused even with its own.
        assertTrue(rds.checkUsernamePassword("ann", "annpw"));
        assertFalse(rds.checkUsernamePassword("ann", "bobpw"));
        assertFalse(rds.checkUsernamePassword("bob", "bobpw"));
    }

    @Test
    public void authenticationLastsOnlyWhileTheCommandRuns() throws Exception
    {
        boolean[] during = new boolean[1];
        ServletInputStream in = new ServletInputStream() {
            // A body carrying command X and the RDS password, served byte by byte as the request
            // input.
            final ByteArrayInputStream bytes = new ByteArrayInputStream(body("", "rdspw", "X").getBytes());
            public int read()
            {
                return bytes.read();
            }
            public boolean isFinished()
            {
                return bytes.available() == 0;
            }
            public boolean isReady()
            {
                return true;
            }
            public void setReadListener(ReadListener l)
            {
            }
        };
        PrintWriter out = new PrintWriter(new StringWriter());
        // processCmd records the flag while the command runs; the request proxy always returns the
        // input stream, and the response proxy returns the writer for getWriter and null
        // otherwise.
        new DebuggerServlet() {
            protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user)
            {
                during[0] = RdsServlet.getAuthenticated();
            }
        }.doPost((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
                (p, m, a) -> in), (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? out : null));
        assertTrue(during[0]);
        // Once doPost returns, the flag must be false again.
        assertFalse(RdsServlet.getAuthenticated());
    }

    @Test
    public void breakpointStopsThePageForInspectionAndStepping() throws Exception
    {
        // WDDX numbers come back as doubles, as the 3.0 checks on events show, so the line is sent
        // as 3.0.
        assertEquals("M", command("s1", cmd("COMMAND", "SET_BREAKPOINT", "FILE", "dbg/page.cfm", "Y", 3.0)).get(0));
        CompletableFuture<String> page = request("/dbg/page.cfm");
        Map event = event("s1");
        String thread = (String) event.get("THREAD");
        assertEquals(3.0, event.get("Y"));
        assertTrue(((String) event.get("FILE")).endsWith("page.cfm"));

        // Three commands in one request: limit scopes to SESSION, watch session.x, then fetch the
        // stopped thread's variables; element 0 of the answer vector is the variables struct.
        Map vars = (Map) ((Vector) WddxUtils.readObject(command("s1", cmd("COMMAND", "SET_SCOPE_FILTER", "FILTER", "SESSION"),
                cmd("COMMAND", "SET_WATCH_VARIABLES", "WATCH", new Vector<Object>(List.of("session.x"))),
                cmd("COMMAND", "GET_CF_VARIABLES", "THREAD", thread)).get(1))).get(0);
        assertEquals("one", ((Map) vars.get("SESSION")).get("x"));
        assertEquals("one", ((Map) vars.get("WATCH")).get("session.x"));
        // With the SESSION filter, CGI must be absent.
        assertFalse(vars.containsKey("CGI"));

        // Changes session.x in the stopped page; the final output shows "two" instead of "one".
        command("s1", cmd("COMMAND", "SET_VARIABLE_VALUE", "THREAD", thread, "VARIABLE_NAME", "session.x", "VARIABLE_VALUE", "two"));
        Map output = (Map) ((Vector) WddxUtils.readObject(command("s1",
                cmd("COMMAND", "GET_OUTPUT", "THREAD", thread, "BODY_ONLY", true)).get(1))).get(0);
        // With BODY_ONLY, the output so far is expected as "before" and a newline, without the
        // html and body tags.
        assertEquals("before\n", output.get("CF_OUTPUT"));

        Map step = (Map) ((Vector) WddxUtils.readObject(command("s1", cmd("COMMAND", "SYNC_STEP_OVER", "THREAD", thread)).get(1))).get(0);
        assertEquals("STEP", step.get("TYPE"));
        assertEquals(4.0, step.get("Y"));

        // Breakpoints are removed before continuing, so the page runs to its end.
        command("s1", cmd("COMMAND", "UNSET_ALL_BREAKPOINTS"), cmd("COMMAND", "CONTINUE", "THREAD", thread));
        assertEquals("<html><body>before\ntwo\nafter</body></html>", page.get());
        // The thread has finished, so continuing it again is answered with -1.
        assertEquals("-1", command("s1", cmd("COMMAND", "CONTINUE", "THREAD", thread)).get(0));
    }

    @Test
    public void unknownCommandsAreErrors() throws Exception
    {
        // An unknown debugger command gives -1 with the command name as item 1; an unknown
        // top-level RDS command also gives -1.
        List<String> answer = command("s2", cmd("COMMAND", "FLY"));
        assertEquals("-1", answer.get(0));
        assertEquals("FLY", answer.get(1));
        assertEquals("-1", items(server.post("/CFIDE/debugger", body("", "rdspw", "DBG_FLY"))).get(0));
    }

    @Test
    public void breakOnExceptionStopsAtTheFailingLine() throws Exception
    {
        // The flag is set for debug session s3 only, so events from the other tests' sessions are
        // not involved.
        command("s3", cmd("COMMAND", "SESSION_BREAK_ON_EXCEPTION", "BREAK_ON_EXCEPTION", true));
        CompletableFuture<String> page = request("/dbg/fail.cfm");
        Map event = event("s3");
        assertEquals("EXCEPTION", event.get("TYPE"));
        assertEquals(2.0, event.get("Y"));
        // After this command the page is continued and is expected to end with its
        // undefined-variable error.
        command("s3", cmd("COMMAND", "SESSION_BREAK_ON_EXCEPTION"), cmd("COMMAND", "CONTINUE", "THREAD", event.get("THREAD")));
        assertTrue(page.get().contains("url.missing is undefined"));
    }
}
