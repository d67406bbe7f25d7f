/*
 * Service base that builds a logger named after the runtime class and owns a ClientIDHelper.
 * GetClientId and store call the helper inside AccessController.doPrivileged, so under a security
 * manager they run with this code's permissions rather than the callers'.
 */
package coldfusion.runtime;

import coldfusion.log.Logger;
import coldfusion.server.LoggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;

class ClientScopeServiceBase extends ServiceBase
{
	protected Logger mLogger = null;
	
	private ClientIDHelper mIDHelper = null;

	public ClientScopeServiceBase()
	{
		LoggingService s = ServiceFactory.getLoggingService();
		mLogger = s.getLogger( this.getClass().getName() );
		
   		mIDHelper = new ClientIDHelper();		
	}
	
	public int GetClientId( final NeoPageContext pageContext )
	{
		Integer id = (Integer)AccessController.doPrivileged( new PrivilegedAction() {
			public Object run()
			{
				// The int is boxed to pass through PrivilegedAction's Object result and is unboxed
				// on return.
				return new Integer( mIDHelper.GetClientId() );
			}
		} );
		
		return id.intValue();		
	}

	public void store()
		throws ServiceException
	{
		AccessController.doPrivileged( new PrivilegedAction() {
			public Object run()
			{
				mIDHelper.save();
				return null;
			}
		} );
	}
}
