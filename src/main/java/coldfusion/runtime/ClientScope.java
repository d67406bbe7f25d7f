/*
 * Holds one client's variables in a Hashtable supplied by the caller, along with optional
 * persistence settings. bind accepts only values that Cast._String can convert and stores the
 * original value. Binding or removing a name outside the reserved set sets a dirty flag. That flag
 * is a static thread-local shared by every ClientScope on the thread: referenced resets it to
 * false, dereferenced sets it to null, and isDirty reads it. The reserved names (cfid, cftoken,
 * urltoken, hitcount, timecreated, lastvisit) hold bookkeeping values. getClientVars returns a
 * copy without them and getGlobalVars returns only them.
 */
package coldfusion.runtime;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ClientScope extends AbstractScope implements FlatScope
{
	private ClientScopeKey mKey;
	private Hashtable mClientVars;
	private java.util.Properties mPersistSettings = null;
	private boolean mIsNew = false;
	private boolean mIsClientIdFromUrl = false;
	private String domain = null;

	/**
	 * Changed only inside the synchronized referenced and dereferenced methods.
	 */
	private int refCount = 0;
	
	
	/**
	 * Per-thread dirty flag, set to true when client variables are bound or removed.
	 */
	private static ThreadLocal scopeTL = new ThreadLocal () {
				protected Object initialValue() { return Boolean.FALSE; }
			};
	

	public ClientScope( NeoPageContext PageContext, ClientScopeKey key, Hashtable table, java.util.Properties PersistSettings )
	{
		mKey = key;
		mClientVars = table;
		mPersistSettings = PersistSettings;
	}

	public ClientScope( NeoPageContext PageContext, ClientScopeKey key, Hashtable table )
	{
		mKey = key;
		mClientVars = table;
	}
	
	/* --------------------------------------------------------------- */
	/* client specific functions */
	/* --------------------------------------------------------------- */

	public ClientScopeKey getKey()
	{
		return mKey;
	}
	
	public boolean isNew()
	{
		return mIsNew;
	}
	
	public void setIsNew(boolean status)
	{
		mIsNew = status;
	}
	
	public boolean isClientIdFromUrl()
	{
		return mIsClientIdFromUrl;
	}
	
	public void setIsClientIdFromUrl(boolean status)
	{
		mIsClientIdFromUrl = status;
	}

	/**
	 * Clear the value associated with the given key.
	 * @param name the key to clear
	 */
	protected void unbind( String name )
	{
		mClientVars.remove( name );
		// Reserved names never set the flag, so bookkeeping changes alone leave the scope clean.
		if(isClientVariable(name))
			scopeTL.set(Boolean.TRUE);
	}
	
	/**
	 * Bind the given value to the client scope represented as a one dimensional
	 * hashtable.
	 */
	public void bindAsScaler(Object[] args, Object value)
	{
		// Joins the keys with dots, omitting a dot after the last key or after a key that already
		// ends in ".". For example, {"Prefs","Color"} gives "prefs.color" and {"a.","b"} gives
		// "a.b".
		StringBuffer buf =  new StringBuffer() ;
		for(int i=0; i<args.length; i++)
		{
			String key =  (String)args[i];
			buf.append(key);
			
			if(!key.endsWith("."))
				if(i !=  args.length-1)
					buf.append(".");
		}
		bind( buf.toString().toLowerCase(), value);
	}
	
	/**
	 * Bind the given value to the client scope.
	 */
	protected void bind( String name, Object value )
	{
		try
		{
			// The conversion only validates the value. A failure is wrapped with the variable
			// name, and nothing is stored.
			Cast._String( value );
		}
		catch (Exception e) {
			throw new ClientScopeInvalidDataTypeException(name, e);
		}
		mClientVars.put( name, value );
		if(isClientVariable(name))
			scopeTL.set(Boolean.TRUE);
	}

	private boolean isClientVariable(String name )
	{
		return !(ReservedVariableNames.contains(name));
	}
	
	
	private static HashSet ReservedVariableNames=new HashSet();
	static
	{
		ReservedVariableNames.add("cfid");
		ReservedVariableNames.add("cftoken");
		ReservedVariableNames.add("urltoken");
		ReservedVariableNames.add("hitcount");
		ReservedVariableNames.add("timecreated");
		ReservedVariableNames.add("lastvisit");
	}
	
	/**
	 * Get the value associated with the given key.
	 * @param name the key to retrieve.
	 */
	protected Object resolve( String name )
	{
		return mClientVars.get( name );
	}
	
	/**
	 *  enumerates through all names
	 */
	public Iterator getNames()
	{
		return mClientVars.keySet().iterator();
	}
	
	public void UpdateGlobals()
	{
		int HitCount = Cast._int( mClientVars.get("hitcount") );
		Integer UpdatedHitCount = new Integer( HitCount + 1 );
		
		// Writes go straight to the table and bypass bind, so the string check and the dirty flag
		// do not apply.
		mClientVars.put( "hitcount", UpdatedHitCount);
        mClientVars.put( "lastvisit", new OleDateTime(new Date()) );		
	}
	
	public Hashtable getClientVars()
	{
		// The copy lets the reserved names be removed without touching the stored variables.
		Hashtable ClientApplicationVars = new Hashtable();
		ClientApplicationVars.putAll( mClientVars );
		
		Iterator it = ReservedVariableNames.iterator();
		while( it.hasNext() )
		{
			String key = (String)it.next();
			ClientApplicationVars.remove( key );
		}
		return ClientApplicationVars;
	}
	
	public Hashtable getGlobalVars()
	{
		Hashtable globals = new Hashtable();
		
		Iterator it = ReservedVariableNames.iterator();
		while( it.hasNext() )
		{
			String key = (String)it.next();
			Object o = mClientVars.get( key );
			// Reserved names not yet stored are left out of the result.
			if( o != null )
			{
				globals.put( key, o );
			}
		}
		return globals;
	}
	
	// Getter and setter for the persist settings
	public void setPersistSettings ( java.util.Properties  PersistSettings )
	{
		mPersistSettings = PersistSettings ;
	}
	public java.util.Properties getPersistSettings( )
	{
		return mPersistSettings  ;
	}

	public Object clone()
		throws CloneNotSupportedException
	{
		return cloneAsStruct();
	}	
	
	public void setUseDomainCookies(String domain)
	{
		this.domain = domain;
	}

	public String getDomainForCookies()
	{
		return domain;
	}
	
	
	public boolean isDirty()
	{
		Object obj = scopeTL.get();
		// After dereferenced sets the flag to null, get returns null rather than the initial
		// value, which counts as clean here.
		if (obj == null)
			return false;

		return((Boolean) obj ).booleanValue();
	}

	/**
	 * Marks the scope dirty for the current thread.
	 */
	protected void markDirty()
	{
		scopeTL.set(Boolean.TRUE);
	}
	
	public synchronized void referenced()
	{
		refCount++;
		// Each new reference starts the thread's flag clean.
		scopeTL.set(Boolean.FALSE);
	}
	
	public synchronized void dereferenced()
	{
		refCount--;
		scopeTL.set(null);
	}
	
	public int getRefCount() {
		return refCount;
	}


}
