/*
 * Starts a server that rejects new requests under monitoring and names a site-wide error template
 * under CFIDE. It checks that pages outside CFIDE get a busy 503 while CFIDE pages still run.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class BusyAndSiteErrorTest extends WebappTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebappServer.useSettings("monitoring.enabled=true", "monitoring.rejectNewRequests=true",
                "runtime.errors.site_wide=/CFIDE/error.cfm");
        server = new WebappServer();
        server.write("page.cfm", "never");
        server.write("CFIDE/Application.cfm", "from application");
        server.write("CFIDE/ok.cfm", "admin");
        server.write("CFIDE/fail.cfm", "#url.missing#");
        server.write("CFIDE/error.cfm", "Site error");
    }

    @Test
    public void busyServerRefusesAllButCfide() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/page.cfm");
        assertEquals(503, r.statusCode());
        assertTrue(r.body().contains("server is busy"));
        // The CFIDE page still runs, with its Application.cfm output and a newline placed before
        // it.
        assertEquals("from application\nadmin", server.page(WebappServer.browser(), "/CFIDE/ok.cfm"));
    }

    @Test
    public void errorGoesToTheSiteWideTemplateWithoutApplicationCfm() throws Exception
    {
        // The body is only the template's text, so CFIDE's Application.cfm does not run when the
        // error template is shown.
        assertEquals("Site error", server.page(WebappServer.browser(), "/CFIDE/fail.cfm"));
    }
}
