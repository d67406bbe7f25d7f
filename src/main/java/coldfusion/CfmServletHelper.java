/*
 * Forwards a new request limit to the servlet's gate; init must have run.
 */
package coldfusion;

public class CfmServletHelper
{
  protected static void setRequestLimit(int limit)
  {
    CfmServlet.getCfmServlet().setRequestLimit(limit);
  }
}
