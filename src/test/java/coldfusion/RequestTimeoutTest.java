/*
 * Sets a server-wide request timeout of zero with timeouts on, and checks that a page then ends
 * with a 500 naming a time limit of 0 seconds.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class RequestTimeoutTest extends WebappTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        WebappServer.useSettings("runtime.timeoutRequests=true", "runtime.requestTimeout=0");
        server = new WebappServer();
        server.write("page.cfm", "never");
    }

    @Test
    public void requestTimeoutSettingEndsThePage() throws Exception
    {
        HttpResponse<String> r = server.get(WebappServer.browser(), "/page.cfm");
        assertEquals(500, r.statusCode());
        assertTrue(r.body(), r.body().contains("time limit of 0 seconds"));
    }
}
