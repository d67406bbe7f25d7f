package coldfusion.filter;

import coldfusion.util.RB;

import java.net.InetAddress;

import javax.servlet.http.HttpServletResponse;

/**
 * The single-IP edition's rule: requests from loopback addresses and from the first other client
 * address pass; any other address is refused with 403.
 */
public class LicenseFilter extends FusionFilter
{
    /**
     * Shared by every instance in the JVM; set by the first non-loopback client and never cleared
     * afterwards.
     */
    private static String clientAddress;

    public LicenseFilter(FusionFilter next)
    {
        super(next);
    }

    public void invoke(FusionContext ctx) throws Throwable
    {
        String address = ctx.getRequest().getRemoteAddr();
        // A refused request stops here, so later filters never run.
        if (!isAllowed(address)) {
            ctx.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN,
                    RB.getString(this, "LicenseFilter.singleIP", address));
            return;
        }
        next.invoke(ctx);
    }

    /**
     * Synchronized so two first clients arriving at once cannot both claim the address.
     */
    private static synchronized boolean isAllowed(String address) throws Exception
    {
        // Loopback requests pass without taking the one client slot.
        if (InetAddress.getByName(address).isLoopbackAddress())
            return true;
        if (clientAddress == null)
            clientAddress = address;
        return clientAddress.equals(address);
    }
}
