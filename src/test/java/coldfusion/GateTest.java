/*
 * Runs a server with request timeouts, a queue timeout and busy.html as the queue-timeout
 * template. It checks the request gate: queuing and timing out over the limit, the CFIDE bypass,
 * the FCKeditor file manager block, the cfapplication timeout and the servlet's start-up wait.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Test;

public class GateTest extends WebappTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebappServer.useSettings("runtime.timeoutRequests=true", "runtime.queueTimeout=1",
                "runtime.errors.queue_timeout=/busy.html");
        server = new WebappServer();
        server.write("busy.html", "Please come back later");
        server.write("page.cfm", "done");
        server.write("CFIDE/page.cfm", "admin");
        server.write("fckeditor/editor/filemanager/upload.cfm", "uploaded");
        server.write("slow/Application.cfm", "<cfapplication name=\"slow\" timeout=\"0\">");
        server.write("slow/page.cfm", "never");
    }

    @Test
    public void gateQueuesAndTimesOutRequestsOverTheLimit() throws Exception
    {
        CfmServlet servlet = CfmServlet.getCfmServlet();
        // A limit of zero lets no request run, so the next request must queue.
        CfmServletHelper.setRequestLimit(0);
        CompletableFuture<HttpResponse<String>> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return server.get(WebappServer.browser(), "/page.cfm");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        long until = System.currentTimeMillis() + 900;
        // Polls for up to 900 ms for the request to enter the queue before the counters are
        // checked.
        while (servlet.getRequestsQueued() == 0 && System.currentTimeMillis() < until)
            Thread.sleep(10);
        assertEquals(1, servlet.getRequestsQueued());
        assertEquals("Please come back later", waiting.get().body().trim());

        // Without the template, the timeout answer is the built-in 503 text, and both the counter
        // and the ReqTimedOut metric reach 2 after the two timeouts.
        new File(server.root, "busy.html").delete();
        HttpResponse<String> refused = server.get(WebappServer.browser(), "/page.cfm");
        assertEquals(503, refused.statusCode());
        assertTrue(refused.body().contains("waited too long"));
        assertEquals(2, servlet.getRequestsTimedout());
        assertEquals(2, ServiceFactory.getMetricsService().getMetric("ReqTimedOut"));

        // CFIDE pages are served even while the limit is zero.
        assertEquals("admin", server.page(WebappServer.browser(), "/CFIDE/page.cfm"));

        CfmServletHelper.setRequestLimit(3);
        assertEquals("done", server.page(WebappServer.browser(), "/page.cfm"));
        assertEquals(3, servlet.getRequestLimit());
        // Running returns to zero once the page has finished, so the gate counts the finished
        // request out.
        assertEquals(0, servlet.getRequestsRunning());
    }

    @Test
    public void fckeditorFileManagerIsForbiddenInAnyCase() throws Exception
    {
        // Requested in a different case from the path that was written, and still answered 403.
        assertEquals(403, server.get(WebappServer.browser(), "/FCKeditor/Editor/FileManager/upload.cfm").statusCode());
    }

    @Test
    public void timeoutAttributeEndsThePage() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/slow/page.cfm");
        assertEquals(500, r.statusCode());
        assertTrue(r.body(), r.body().contains("time limit of 0 seconds"));
    }

    @Test
    public void servletReportsItsBuild()
    {
        CfmServlet.waitTillServletInitialized();
        assertEquals("Cfm Servlet build " + Version.getVersionString(), CfmServlet.getCfmServlet().getServletInfo());
    }

    @Test
    public void waiterReturnsWhenInitRanBeforeItWaited() throws Exception
    {
        CfmServlet servlet = CfmServlet.getCfmServlet();
        // Clears the static instance by reflection so the waiter finds no servlet.
        Field instance = CfmServlet.class.getDeclaredField("cfmServlet");
        Field mutex = CfmServlet.class.getDeclaredField("servletInitializedMutex");
        instance.setAccessible(true);
        mutex.setAccessible(true);
        instance.set(null, null);
        Thread waiter = new Thread(CfmServlet::waitTillServletInitialized);
        // Daemon, so a waiter that hangs does not keep the JVM alive.
        waiter.setDaemon(true);
        // Holding the mutex keeps the waiter BLOCKED on entry, so the init below publishes and
        // notifies before it can wait. It must then see the instance and return rather than wait
        // for a notify that has already happened.
        synchronized (mutex.get(null)) {
            waiter.start();
            while (waiter.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            // init publishes the instance and notifies while the waiter has not started waiting
            servlet.init(servlet.getServletConfig());
        }
        waiter.join(2000);
        assertFalse(waiter.isAlive());
    }
}
