/*
 * Covers RDS behaviour that needs no debugging session: the access-denied answer when RDS is off,
 * how DebuggerServlet looks up init parameters, and a WDDX write and read round trip. The first
 * test starts its own server and stops it in finally. The others call DebuggerServlet and
 * WddxUtils directly.
 */
package coldfusion.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.WebappServer;
import coldfusion.debugger.rds.DebuggerServlet;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.Test;

public class RdsServletTest
{
    @Test
    public void disabledRdsAnswersAccessDenied() throws Exception
    {
        WebappServer server = new WebappServer();
        try {
            // The request has three items: DBG_EVENTS, then an empty user and an empty password.
            // The answer is -100, the 21-character message, then "0".
            assertEquals("-100:21:RDS access is denied.1:0", server.post("/CFIDE/debugger", "3:STR:10:DBG_EVENTS"
                    + "STR:0:STR:0:"));
        } finally {
            server.stop();
        }
    }

    private static <T> T proxy(Class<T> type, Map<String, String> values, Object other)
    {
        // getInitParameter reads the map, and every other method returns other, so the config
        // proxy hands out the context proxy.
        return type.cast(Proxy.newProxyInstance(RdsServletTest.class.getClassLoader(), new Class[] {type},
                (p, m, a) -> m.getName().equals("getInitParameter") ? values.get(a[0]) : other));
    }

    @Test
    public void initParametersComeFromTheServletBeforeTheContext() throws Exception
    {
        Map<String, String> context = new HashMap<String, String>();
        context.put("port", "8500");
        context.put("host", "ctx");
        context.put("name", "x");
        Map<String, String> servlet = new HashMap<String, String>();
        servlet.put("host", "servlet");
        DebuggerServlet rds = new DebuggerServlet();
        // The servlet map holds only host, while the context holds port, host and a non-numeric
        // name.
        rds.init(proxy(ServletConfig.class, servlet, proxy(ServletContext.class, context, null)));

        // Where both define host, the servlet's value wins.
        assertEquals("servlet", rds.getInitParameter("host"));
        // port exists only in the context and is parsed as an int.
        assertEquals(8500, rds.getRequiredInitParameterAsInt("port"));
        for (String missing : new String[] {"none", "name"}) {
            try {
                rds.getRequiredInitParameterAsInt(missing);
                fail();
            } catch (ServletException e) {
                // An absent parameter and a non-numeric value give different messages.
                assertEquals(missing.equals("none") ? "The required init parameter none is missing."
                        : "The init parameter name is not a whole number.", e.getMessage());
            }
        }
    }

    @Test
    public void wddxRoundTrip() throws Exception
    {
        Map<String, Object> struct = new HashMap<String, Object>();
        struct.put("COMMAND", "SET_BREAKPOINT");
        struct.put("Y", 3.0);
        struct.put("ON", Boolean.TRUE);
        struct.put("NONE", null);
        struct.put("WHEN", new Date(1700000000000L));
        struct.put("LIST", new Vector<Object>(Arrays.asList("a<&>'\"", 1.5)));
        Vector<Object> packet = new Vector<Object>(Arrays.asList(struct, "x"));
        // The round trip must keep strings with XML special characters, doubles, a boolean, a null
        // entry, a date and a nested vector, all compared with equals.
        assertEquals(packet, WddxUtils.readObject(WddxUtils.writeObject(packet)));
    }
}
