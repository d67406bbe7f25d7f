/*
 * Holds one named application's variables in a FastHashtable and tracks start and last-access
 * times to decide expiry. bind, unbind and resolve refresh the last-access time. For the unnamed
 * application, each bound variable is also mirrored as a servlet-context attribute. When
 * AppHelper.allowAppDataInServContext is set, the whole table is stored as a context attribute
 * under the application name, and cleanup removes it once the scope has expired. Custom tag paths
 * set through setApplicationCustomTagPaths are turned into a path map and a CustomTagTable, which
 * resolveTemplateName searches and may replace on a miss. Read/write locks are shared per
 * application name through a static map.
 */
package coldfusion.runtime;

import coldfusion.compiler.CustomTagTable;
import coldfusion.monitor.memory.MemoryTrackableRoot;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

public final class ApplicationScope extends AbstractScope implements LockableScope, MemoryTrackableRoot, TimedScope
{
	// Rebuilds the resolved custom tag paths and the tag table from appCustomTagPaths
	private void updateAppResolvedCustomTags(){
		// The new paths are filled in apart and published with their table once complete, so a
		// concurrent resolveTemplateName never sees a missing table or a partly filled map.
		Map resolvedCustomTags = new FastHashtable();
		// Paths are comma-separated, and StringTokenizer skips empty tokens: "a,,b" yields "a" and
		// "b". Each path is stored as both key and value.
		StringTokenizer st = new StringTokenizer(appCustomTagPaths, ",");
		while ( st.hasMoreTokens() )
		{
			String path = st.nextToken();
			if ( path != null )
				resolvedCustomTags.put( path, path );
		}
		appTagTable = new CustomTagTable( resolvedCustomTags );
		appResolvedCustomTags = resolvedCustomTags;
	}
	
	private ServletContext mApp;
	private String mAppName;
	private long mLastAccess;
	/**
	 * Idle limit in milliseconds. The constructor sets it to one day, and SetMaxInactiveInterval
	 * replaces it.
	 */
	private long mMaxInterval;
	private long mStartTime;
	protected FastHashtable mTable;
	private AppEventInvoker mCFCProxy;
	private Map mAppSettings;
	private boolean mIsNew = true;
	private boolean mStoreloginCredentialInSession = false;
	// Custom tag paths last applied, used to detect whether they have changed
	private String appCustomTagPaths;
	private  Map appResolvedCustomTags;
	private CustomTagTable appTagTable;
	
	public CustomTagTable getApplicationTagTable()
	{
		return appTagTable;
	}
	
	public Map getAppResolvedCustomTags()
	{
		return appResolvedCustomTags;
	}
	

	private static FastHashtable scopeLocks = new FastHashtable();

	/**
	  constructor
	*/
	ApplicationScope( ServletContext app, String appName )
	{
		this.setScopeType(7);
		mTable = new FastHashtable( );
		mLastAccess = System.currentTimeMillis();
		mStartTime = System.currentTimeMillis();
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int.
		mMaxInterval = 24 * 60 * 60 * 1000;
		mApp = app;
		
		// A null name and an empty name both become "", which is the name bind and unbind test for
		// context mirroring.
		if ( appName != null && appName.length() > 0 )
			mAppName = appName;
		else
			mAppName = "";

		// The live table itself is stored, not a copy, so later binds are visible through the
		// context attribute.
		if ( AppHelper.allowAppDataInServContext == true )
			mApp.setAttribute( mAppName, mTable );

		// add application name to scope
		this.put( "APPLICATIONNAME", mAppName );
	}

	public String getName()
	{
		return mAppName;
	}

	public long getElapsedTime()
	{
		return( System.currentTimeMillis() - mStartTime );
	}

	public long getTimeSinceLastAccess()
	{
		return( System.currentTimeMillis() - mLastAccess );
	}

	public long getMaxInactiveInterval()
	{
		return mMaxInterval;
	}

	protected void bind( String name, Object value )
	{
		mLastAccess = System.currentTimeMillis();
		
		mTable.put( name, value );
		// Only the unnamed application mirrors each variable as its own context attribute, so its
		// names share the context's attribute namespace.
		if ( mAppName.equalsIgnoreCase( "" ) == true )
			mApp.setAttribute( name, value );
	}

	protected void unbind( String name )
	{
		mLastAccess = System.currentTimeMillis();

		mTable.remove( name );
		if ( mAppName.equalsIgnoreCase( "" ) == true )
			mApp.removeAttribute( name );
	}

	protected Object resolve( String name )
	{
		mLastAccess = System.currentTimeMillis();
		// Reading counts as access and extends the scope's life. getValueWIthoutChange reads
		// without touching mLastAccess.
		return mTable.get( name );
	}

	public Object getValueWIthoutChange( String name)
	{
		return mTable.get( name );
	}

	
	/**
	 * set the Last Access
	 */
	public void setLastAccess()
	{
		mLastAccess = System.currentTimeMillis();
	}

	public void setStoreloginCredentialInSession(boolean flag)
	{
		mStoreloginCredentialInSession = flag;
	}
	
	public boolean getStoreloginCredentialInSession()
	{
		return mStoreloginCredentialInSession;
	}

	public Iterator getNames()
	{
		return mTable.keySet().iterator();
	}

	public boolean expired()
	{
		// The comparison is strict. With a 1000 ms interval, 1000 ms idle is not expired but 1001
		// ms is.
		if ( System.currentTimeMillis() - mLastAccess > mMaxInterval )
			return true;
		return false;
	}

	
	/**
	 *  sets max inactive interval, in seconds
	 *
	 * @param       max       max time
	 */
	public void SetMaxInactiveInterval( long max )
	{
		// Converts seconds to milliseconds: 7200 becomes 7,200,000.
		mMaxInterval = max * 1000; // convert to milliseconds
	}

	void setApplicationSettings( Map settings )
	{
		mAppSettings = settings ;
	}
	public Map getApplicationSettings()
	{
		return mAppSettings ;
	}
	
	// Rebuilds the custom tag table only when the paths have changed
	public void setApplicationCustomTagPaths(String custom_tag_paths){
		// Paths are compared ignoring case, so "C:/Tags" after "c:/tags" causes no rebuild. The
		// first call always rebuilds because appCustomTagPaths starts null.
		if( !(appCustomTagPaths != null && appCustomTagPaths .equalsIgnoreCase(custom_tag_paths))){
		
			appCustomTagPaths= custom_tag_paths;
			updateAppResolvedCustomTags();
			
		}
	}
	

	public boolean isNew()
	{	
		return mIsNew ;
	}
	
	public void setIsNew(boolean status)
	{
		mIsNew = status ;
	}

	public void setEventInvoker( AppEventInvoker proxy )
	{
		mCFCProxy = proxy;
		// The invoker is told the application name when it is attached.
		mCFCProxy.setmAppName(mAppName);
	}
	
	public AppEventInvoker getEventInvoker()
	{
		return mCFCProxy;
	}
	
	public void cleanup()
	{
		// Only the table's context attribute is removed, and only when the scope is both expired
		// and stored in the context.
		if( expired() && AppHelper.allowAppDataInServContext == true )
		{
			mApp.removeAttribute( mAppName );
		}
	}
	
	private boolean isInited = false;
	
	public void setIsInited(boolean isInited) {
		this.isInited = isInited;
	}
	
	public boolean isInited() {
		return isInited;
	}
	
	public RWLock getLock()
	{
		RWLock result;
		// Synchronizing on the static map makes two threads asking for the same name get the same
		// RWLock. Locks are keyed by name, so a new scope with a reused name shares the old lock.
		synchronized( scopeLocks )
		{	
			if( (result = (RWLock)scopeLocks.get(mAppName)) == null )
			{	
				result = new RWLock();
				scopeLocks.put(mAppName, result);
			}
		}
		return result;
	}
	
	public Object clone()
		throws CloneNotSupportedException
	{
		return cloneAsStruct();
	}

	public MemoryTracker getMemoryTracker()
	{
		MemoryTracker mt = null;
		MemoryTrackerProxy mtp = getMemoryTrackerProxy();
		if (mtp != null)
			mt = mtp.getBuiltInMemoryTracker();
		return mt;
	}
	
	public File resolveTemplateName(String name, String ext)
	{
		File f = null;
		// Dotted names become paths: "tags.util.header" becomes "/tags/util/header". A name
		// without a dot is left unchanged, with no slash added.
		if( name.indexOf('.') != -1)
		{
			name = name.replace('.', '/');
			if(name.charAt(0) != '/')
				name = '/' + name;
		}
		
		String origName = name;
		// The lowercased name is tried first. Off Windows, the original case is tried as well.
		name = name.toLowerCase();
		
		if ( appTagTable != null )
		{
			f = appTagTable.findTemplate( name + ext );
			if ( ( f == null ) && !SystemInfo.isWindows() )
				f = appTagTable.findTemplate( origName + ext );
		}
		
		RuntimeService runtimeService = ServiceFactory.getRuntimeService();

		// Template not found: rescan the custom tag paths unless the trusted cache is on.
		if ( appResolvedCustomTags != null && f == null && !runtimeService.isTrustedCache() )
		{
			// A new table built from the same path map replaces the cached one only when it finds
			// the template. On a miss the old table is kept.
			CustomTagTable newTable = new CustomTagTable( appResolvedCustomTags );
			f = newTable.findTemplate( name + ext );

			if ( ( f == null ) && !SystemInfo.isWindows() )
				f = newTable.findTemplate( origName + ext );
					
			if ( f != null )
			{
				appTagTable = newTable;
			}
		}				
		return f;
	}

	FastHashtable getAttributeMap() 
	{
		// Returns the live table, so callers' changes skip the last-access update and context
		// mirroring.
		return mTable;
	}
}
