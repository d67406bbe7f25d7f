/*
 * Drives LicenseFilter directly with proxy servlet objects, one remote address per call, and
 * returns whatever status the filter sets. The test expects loopback addresses and the first
 * outside address to pass, and a second outside address to get 403. The calls therefore run in
 * this order within one test.
 */
package coldfusion.filter;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class LicenseFilterTest
{
    private int status;

    private int call(String address) throws Throwable
    {
        // Reset on each call so that a 403 from an earlier call does not carry over.
        status = 200;
        FusionContext ctx = new FusionContext();
        // Every request method returns the address, and every response method stores its first
        // argument as the status.
        ctx.setServletObjects(null,
                (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[] {HttpServletRequest.class}, (p, m, a) -> address),
                (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[] {HttpServletResponse.class}, (p, m, a) -> status = (Integer) a[0]));
        // The wrapped filter does nothing, so the only status change can come from LicenseFilter.
        new LicenseFilter(new FusionFilter() {
            public void invoke(FusionContext c)
            {
            }
        }).invoke(ctx);
        return status;
    }

    @Test
    public void onlyLoopbackAndTheFirstClientAddressPass() throws Throwable
    {
        assertEquals(200, call("127.0.0.1"));
        assertEquals(200, call("192.0.2.10"));
        assertEquals(403, call("192.0.2.11"));
        assertEquals(200, call("192.0.2.10"));
        assertEquals(200, call("::1"));
    }
}
