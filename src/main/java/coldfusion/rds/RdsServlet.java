/*
 * Handles RDS POST requests by wrapping the servlet request and response in RDS request and
 * response objects. It refuses the request when RDS is disabled, checks credentials when RDS
 * security is on and isSecure() returns true, and then passes the command to the subclass's
 * processCmd with either an AuthorizedUser or null. A thread-local flag marks the current thread
 * as authenticated while processCmd runs, so code it calls can test getAuthenticated; the flag is
 * cleared in a finally block. Both denial paths and the command path end in doPostProcessCmd,
 * which finishes the response and resets both wrappers. Helpers read init parameters, with servlet
 * config taking precedence over the servlet context.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the functionality that is commonly needed by RDS Servlets.
 */
public abstract class RdsServlet extends HttpServlet implements RdsGlobals
{			
	/**
	 * One flag per request thread. It is set just before processCmd and removed in doPost's
	 * finally block, so a pooled thread never carries it into a later request.
	 */
	private static ThreadLocal<Boolean> authenticated = new ThreadLocal<Boolean>();
	
	public void init( ServletConfig config )
		throws ServletException
	{
		super.init( config );
	}
	
	//
	// doPost
	//	
	public void doPost( HttpServletRequest request, HttpServletResponse response )
		throws IOException, ServletException
	{
		RdsRequestImpl rdsReq = new RdsRequestImpl();
		RdsResponseImpl rdsResp = new RdsResponseImpl();

		rdsReq.init( request );
		rdsResp.init( response );
		
		// A denial still produces a complete RDS response: error code -100, metadata "0", then
		// finish and reset. The client reads a formatted error rather than an empty body.
		if ( !checkRdsAccessAllowed() )
		{
			String errorMsg = RB.getString( this, "RdsServlet.AccessDenied" );
			this.log( errorMsg );
			rdsResp.setError( -100, errorMsg, null );
			rdsResp.addMetaData( "0" );
			doPostProcessCmd( rdsReq, rdsResp );
			return;						
		}
		try
		{
			// Credentials are checked only when both the security service and isSecure() agree. A
			// subclass whose isSecure returns false is handled like security being off.
			SecurityService securityService = ServiceFactory.getSecurityService();	
			// Check Security if turned on
			if(securityService.isRdsSecurityEnabled() && isSecure())
			{
				String reqPassword = rdsReq.getPassword();
				String reqUsername = rdsReq.getUserName();
				if ( !checkAuthorization( reqUsername, reqPassword ) )
				{
					// Error out, no authentication...
					String errorMsg = RB.getString( this, "RdsServlet.AccessDenied" );
					this.log( errorMsg );
					rdsResp.setError( -100, errorMsg, null );
					rdsResp.addMetaData( "0" );
					doPostProcessCmd( rdsReq, rdsResp );
					return;
				}
				else
				{
					// In single-password mode, or for an empty, "*" or root-admin user name
					// (compared ignoring case), processCmd gets a null user. Otherwise it gets the
					// AuthorizedUser looked up by name. For example, "Admin" with root admin id
					// "admin" gets null.
					if (securityService.getUseSingleRdsPassword() || reqUsername == null || reqUsername.equals("") || reqUsername.equals("*") || reqUsername.equalsIgnoreCase(securityService.getRootAdminUserId()))
					{
						setAuthenticated();
						processCmd( rdsReq, rdsResp, null);
					}
					else
					{
						setAuthenticated();
						AuthorizedUser user = securityService.getAuthorizedUser(reqUsername);
						processCmd( rdsReq, rdsResp, user);
					}
						
				}
			}
			else
			{	
				//
				// Process the command (only if authenticated or security is off)
				//
				setAuthenticated();
				processCmd( rdsReq, rdsResp, null );
			}
		}
		catch ( Throwable th )
		{
			// Any Throwable from the user lookup or processCmd is logged and stored as the
			// response error and is not rethrown. The response is therefore still finished below.
			this.log( th.getMessage(), th );
			rdsResp.setError( th );							
		}
		finally
		{
			// Runs whether processCmd returns or throws, so the flag is gone before the response
			// is finished.
			removeAuthenticated();
		}
		doPostProcessCmd( rdsReq, rdsResp );
	}
	
	/**
	 * Checks that RDS access has been enabled in the administrator and
	 * returns a boolean value depending on whether RDS is useable
	 * by this server.
	 *
	 * return boolean RDS is allowed
	 */
	private boolean checkRdsAccessAllowed()
	{
		return ServiceFactory.getSecurityService().isRdsEnabled();
	}
	
	/**
	 * Processes a command
	 */
	protected abstract void processCmd( RdsRequest req, RdsResponse resp,  AuthorizedUser user  )
		throws ServletException, IOException;
	
	
	//
	// doPostProcessCmd
	//
	
	/**
	 * Finishes the response, then resets the request and the response.
	 */
	private void doPostProcessCmd( RdsRequestImpl request, RdsResponseImpl response )
		throws IOException, ServletException
	{
		// The response is finished before either wrapper is reset, so reset cannot discard output
		// that has not yet been written.
		response.finish();
		request.reset();
		response.reset();
	}
	
	//
	// getInitParameter (helper functions)
	//
	public String getInitParameter( String name )
	{
		// Look in ServletConfig first, then in ServletContext.
		String value = getServletConfig().getInitParameter(name);
		// A parameter in ServletConfig hides one with the same name in the ServletContext.
		if(value == null)
			value = getServletContext().getInitParameter(name);
		return value;
	}
		
	public String getRequiredInitParameter( String name )
		throws ServletException
	{	
		String value = getInitParameter( name );	
		// The parameter name is HTML-encoded before it goes into the exception message.
		if ( value == null )
			throw new ServletException( RB.getString( 
				this, "RdsServlet.MissingRequiredInitParameter", ESAPIUtils.encodeForHTML(name) ) );	
		return value;
	}
	
	public int getRequiredInitParameterAsInt( String name )
		throws ServletException
	{	
		String value = getRequiredInitParameter( name );	
		try
		{
			// Values such as "0x10" or " 5" fail here and surface as a ServletException naming the
			// parameter.
			return Integer.parseInt( value );
		}
		catch ( NumberFormatException ex )
		{
			throw new ServletException( RB.getString( 
				this, "RdsServlet.InitParameterNotAnInt", ESAPIUtils.encodeForHTML(name) ) );			
		}
	}
	
	public boolean checkAuthorization( String username, String password )
	{
		// A null password is rejected before any check. The user name matters only in per-user
		// mode.
		if ( password == null )	return false;
		if(ServiceFactory.getSecurityService().getUseSingleRdsPassword())
		{
			return checkPassword(password);
		}else
		{
			return checkUsernamePassword(username, password);
		}
	
	}
    
	/**
	 * Checks for the validity of the password.
	 *
	 * param String password to be checked.
	 * return boolean valid/invalid password.
	 */
	protected boolean checkPassword( String pw )
	{
		// The password is tried as sent and then in decrypted form, and a match with either the
		// RDS password or the admin password is accepted. If decryption throws, the result is
		// simply false.
		if ( ServiceFactory.getSecurityService().checkRdsPassword( pw ) || ServiceFactory.getSecurityService().checkAdminPassword( pw ) )
			return true;
		try
		{
			pw = Encryptor.decrypt( pw );
			if ( ServiceFactory.getSecurityService().checkRdsPassword( pw ) || ServiceFactory.getSecurityService().checkAdminPassword( pw ))
				return true;
		}
		catch ( Throwable e )
		{
		}
		return false;
	}

    protected boolean checkUsernamePassword( String userName, String pw ){
        boolean isValid = false;
        SecurityService securityService = ServiceFactory.getSecurityService();
        try
		{
			// This uses the same two-step match as checkPassword: the raw password first, then the
			// decrypted one. An exception during either step leaves isValid false.
			if ( securityService.checkRDSUserIdPassword(userName,  pw ) )
			   isValid = true;
            else{    
            	pw = Encryptor.decrypt( pw );
    			if ( securityService.checkRDSUserIdPassword(userName,  pw ) )
    			    isValid = true;
                
            }
		}
		catch ( Throwable e )
		{
		}
        if (isValid){
            // A correct password is not enough on its own; the user must also be allowed to use
            // RDS.
            isValid = securityService.canAccessRDS(userName);
        }
        return(isValid);
    }
	
	//
	// getInitParameters
	//
	public Properties getInitParameters()
	{
		Properties props = new Properties();
		ServletContext ctx = getServletContext();
		ServletConfig cfg = getServletConfig();
				
		// Context parameters are copied first and config parameters second, so a config value
		// overwrites a same-named context value, matching getInitParameter's precedence.
		Enumeration names = ctx.getInitParameterNames();
		String name;
		while ( names.hasMoreElements() )
		{
			name = (String) names.nextElement();
			props.put( name, ctx.getInitParameter( name ) );
		}
		
		names = cfg.getInitParameterNames();
		while ( names.hasMoreElements() )
		{
			name = (String) names.nextElement();
			props.put( name, cfg.getInitParameter( name ) );
		}		
		return props; 
	}

	// Override to set to false if not secure
	boolean isSecure()
	{
		// The default requires credentials whenever RDS security is enabled.
		return true;
	}

	private static void setAuthenticated()
	{
		authenticated.set(Boolean.TRUE);
	}
	
	private static void removeAuthenticated()
	{
		authenticated.remove();
	}
	
	public static boolean getAuthenticated()
	{
		Boolean auth = authenticated.get();
		// Unset on this thread, or after removeAuthenticated, gives null, which is reported as
		// false.
		if(auth != null && auth.booleanValue())
			return true;
		return false;
	}
	
	
}
