/*
 * Serves template requests: service installs a fresh FusionContext, turns away FCKEditor
 * file-manager paths and, while monitoring rejects new requests, anything outside /CFIDE, then
 * runs a per-request chain of nested FusionFilters while holding a permit from a request gate.
 * Outside the standard license the gate caps concurrent requests; a queue wait that times out is
 * answered with a custom page or a 503, and the getters report the gate's limit, queue and running
 * counts. init publishes the singleton instance and wakes threads blocked in
 * waitTillServletInitialized, and destroy releases native resources on Windows.
 */
package coldfusion;

import coldfusion.debug.LineDebuggerConfig;
import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.BrowserDebugFilter;
import coldfusion.filter.BrowserFilter;
import coldfusion.filter.CachingFilter;
import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.DreamweaverDebugFilter;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.LicenseFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.NoCacheFilter;
import coldfusion.filter.PathFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.filter.RequestThrottleFilter;
import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.lang.ReportTag;
import coldfusion.util.DynamicSemaphore;
import coldfusion.util.RB;

import com.linar.jintegra.Cleaner;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CfmServlet extends HttpServlet
{
    private static final long serialVersionUID = 1;
    private ServletConfig servletConfig;
    /**
     * Set by init and read through getCfmServlet; it is null until init runs, which is what
     * waitTillServletInitialized checks for.
     */
    private static CfmServlet cfmServlet;
    /**
     * Stays null under the standard license, because init and lock both return before creating it
     * there, so every getter below then reports 0.
     */
    private DynamicSemaphore gate;
    /**
     * Incremented in processTimeout and read by getRequestsTimedout; atomic because request
     * threads update it concurrently.
     */
    private final AtomicInteger timeouts = new AtomicInteger(0);
    /**
     * init notifies on this lock after setting cfmServlet, and waitTillServletInitialized waits on
     * it.
     */
    private static final Object servletInitializedMutex = new Object();
    /**
     * Unless this system property is true (in any case), service answers FCKEditor file-manager
     * paths with 403.
     */
    private static final String ENABLE_FCKEDITOR_FILEUPLOAD = "coldfusion.fckupload";
    
    public static CfmServlet getCfmServlet() {
		return cfmServlet;
	}
    
    public void init(ServletConfig config) throws ServletException {
		// getServletConfig returns this wrapper, and processTimeout uses it to resolve the custom
		// error page path.
		servletConfig = new ServletConfigWrapper(config);
		cfmServlet = this;

		// Create request gate
		if (!ServiceFactory.getLicenseService().isStandard()) {
			int requestLimit = ServiceFactory.getRuntimeService().getQueueLimit(
					"request");
			gate = new DynamicSemaphore(requestLimit, true);
		}
		
		// set servlet context for the line debugger
		LineDebuggerConfig.getInstance().setCtxRoot(config.getServletContext());
		// The notify comes after cfmServlet is set, so woken waiters find it non-null and stop
		// waiting.
		synchronized (servletInitializedMutex) {
			servletInitializedMutex.notifyAll();
		}
	}
    
    /**
     * Builds the chain inside-out: each filter wraps the one before it, so CfincludeFilter is
     * innermost and the last one wrapped (CachingFilter, or RequestThrottleFilter for POST) is
     * what service invokes. It is rebuilt per request because its shape depends on a request
     * attribute, the debug settings, the client and the method.
     */
    private FusionFilter getFilterChain(ServletRequest request) {
		FusionFilter filter = new CfincludeFilter();

		// the application filter is skipped when the exception filter has marked the request
		if (request.getAttribute("coldfusion.ExceptionFilter.biscuit") == null) {
			filter = new ApplicationFilter(filter);
		}
		if (RequestMonitorFilter.isFilterEnabled()) {
			filter = new RequestMonitorFilter(filter);
		}
		filter = new MonitoringFilter(filter, "TEMPLATE REQUEST");
		filter = new PathFilter(filter, this);
		if (LicenseManager.isSingleIP()) {
			filter = new LicenseFilter(filter);
		}
		filter = new ExceptionFilter(filter);
		if (ServiceFactory.getDebuggingService().isEnabled()) {
			if (DreamweaverDebugFilter.isDreamweaver(request)) {
				filter = new DreamweaverDebugFilter(filter);
			} else {
				filter = new BrowserDebugFilter(filter);
			}
		}
		filter = new ClientScopePersistenceFilter(filter);
		filter = new BrowserFilter(filter);
		filter = new NoCacheFilter(filter);
		filter = new GlobalsFilter(filter, true);
		filter = new DatasourceFilter(filter);
		filter = new CachingFilter(filter);

		// if method type is POST we do throttling
		if (((HttpServletRequest) request).getMethod().equalsIgnoreCase("POST")) {
			filter = new RequestThrottleFilter(filter);
		}

		return filter;
	}

    public void service(ServletRequest request, ServletResponse response)
                throws ServletException, IOException {
		FusionContext context = new FusionContext();
		context.setServletObjects(this, request, response);

		// setCurrent returns the thread's previous context, and the finally block puts it back
		// even when the request fails.
		FusionContext oldCtx = FusionContext.setCurrent(context);

		// Tracks whether a permit was actually taken. Refused, bypassed, standard-license and
		// timed-out requests must not release the gate.
		boolean lockAcquired = false;
		try {
		if (!Boolean.valueOf(System.getProperty(
				ENABLE_FCKEDITOR_FILEUPLOAD, "false"))) {
			// For security purpose, FCKEditor File Manager functionality is
			// disabled.
			HttpServletRequest httpReq = context.getRequest();
			String uri = httpReq.getServletPath();
			// Lowercasing makes the match case-insensitive, so /FCKeditor/Editor/FileManager/x.cfm
			// is caught too.
			uri = uri.toLowerCase();
			if (uri.contains("/fckeditor/editor/filemanager")) {
				context
						.getResponse()
						.sendError(
								HttpServletResponse.SC_FORBIDDEN,
								RB.getString(this,
										"CfmServlet.accessDenied"));
				return;
			}
		}
		
		MonitoringService ms = ServiceFactory.getMonitoringService();
		if(ms != null && ms.isMonitoringEnabled()) {
			if(ms.isRejectNewRequestsEnabled()) {
				HttpServletRequest httpReq = context.getRequest();
				String uri = httpReq.getRequestURI(); 
		        // /CFIDE paths are still served while new requests are rejected; this prefix test
		        // is case-sensitive.
		        if(!(uri.startsWith("/CFIDE"))) {
		        	context.getResponse().sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
		        			RB.getString(this, "CfmServlet.busy"));
		        	return;
		        }
			}
		}

		FusionFilter filterChain = getFilterChain(request);

			// lock returns true only once a permit is taken; a TimeoutException from it skips
			// invoke entirely.
			lockAcquired = lock(request);
			filterChain.invoke(context);
		} catch (IOException ex) {
			throw ex;
		} catch (ServletException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (TimeoutException ex) {
			processTimeout(response);
			return;
		} catch (Error ex) {
			throw ex;
		} catch (Throwable ex) {
			// Remaining checked exceptions, such as InterruptedException from a blocked acquire,
			// are wrapped.
			throw new ServletException(ex);
		} finally {
			if (lockAcquired) {
				gate.release();
			}
			FusionContext.setCurrent(oldCtx);

			RequestLifecycleListener.onRequestEnd(1, null);
		}
	}
    
    /**
     * Takes one permit for the request, returning false without touching the gate under the
     * standard license or for /CFIDE URIs. With request timeouts off or a queue timeout of 0 or
     * less it waits indefinitely; otherwise a timeout of 30 throws TimeoutException if no permit
     * frees within 30 seconds.
     */
    private boolean lock(ServletRequest request) throws InterruptedException, TimeoutException {
		if (ServiceFactory.getLicenseService().isStandard()) {
			return false;
		}

		if (null == gate) {
			// the gate was not created at init time
			int requestLimit = ServiceFactory.getRuntimeService().getQueueLimit(
					"request");
			gate = new DynamicSemaphore(requestLimit, true);
		}

		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpReq = (HttpServletRequest) request;
			String uri = httpReq.getRequestURI();
			
			// /CFIDE requests bypass the gate so that they stay accessible
			// even when the request queue is full
	        if(uri.startsWith("/CFIDE")) {
	        	return false;
	        }

		}

		RuntimeService runtime = ServiceFactory.getRuntimeService();
		long timeout = -1;
		if (runtime.timeoutRequests()) {
			timeout = runtime.getQueueTimeout();
		}

		if (timeout <= 0) {
			gate.acquire();
		} else if (!gate.tryAcquire(timeout, TimeUnit.SECONDS)) {
			throw new TimeoutException();
		}

		return true;
	}

    private class TimeoutException extends Exception {
        private static final long serialVersionUID = 1;

        public TimeoutException() {
        }
    }

    /**
     * Counts the timeout in the ReqTimedOut metric and the local counter, then copies the
     * configured queue_timeout page into the response in 1024-char chunks. If no page is
     * configured, the file is missing or unreadable, or copying fails, a 503 with the localized
     * timeout message is sent instead.
     */
    private void processTimeout(ServletResponse response) {
		ServiceFactory.getMetricsService().updateMetric("ReqTimedOut",
				1);
		this.timeouts.incrementAndGet();

		boolean customErrorSent = false;
		String page = (String) ServiceFactory.getRuntimeService()
				.getErrors().get("queue_timeout");
		String pagePath = servletConfig.getServletContext().getRealPath(
				page);
		if (page != null && page.length() != 0 && pagePath != null) {
			File file = new File(pagePath);
			if (file.exists() && file.canRead()) {
				try (FileReader in = new FileReader(file)) {
					PrintWriter out = response.getWriter();
					char[] buf = new char[1024];
					int count;
					while ((count = in.read(buf)) > 0)
						out.write(buf, 0, count);
					response.flushBuffer();
					customErrorSent = true;
				} catch (IOException e) {
				}
			}
		}

		if (!customErrorSent) {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			try {
				httpResponse.sendError(
						HttpServletResponse.SC_SERVICE_UNAVAILABLE,
						RB.getString(this, "CfmServlet.timeout"));

			} catch (IOException e) {
			}
		}
	}

    public String getServletInfo() {
		return "Cfm Servlet build " + coldfusion.Version.getVersionString();
	}

    public ServletConfig getServletConfig() {
		return servletConfig;
	}

    protected void setRequestLimit(int limit) {
		if (null != gate)
			gate.setLimit(limit);
	}

    public int getRequestLimit() {
		if (null == gate)
			return 0;
		return gate.getLimit();
	}

    public int getRequestsQueued() {
		if (null == gate)
			return 0;
		return gate.getQueueLength();
	}

    public int getRequestsRunning() {
		if (null == gate)
			return 0;
		// Permits in use: a limit of 10 with 7 available gives 3 running.
		return gate.getLimit() - gate.availablePermits();
	}

    public int getRequestsTimedout() {
		if (null == gate)
			return 0;
		return timeouts.get();
	}

    /**
     * Runs only on Windows; the two cleanup steps have separate try blocks, so a failed report
     * engine shutdown still lets the native release run.
     */
    public void destroy() {
		if (!SystemInfo.isWindows()) {
			return;
		}

		try {

			if (ReportTag.reportCalled) {
				CFLogs.SERVER_LOG.debug(RB.getString(this,
						"coldfusion.cfcrystal.shutdown"));

				ReportTag engine = new ReportTag();
				engine.shutdown();
			}

		} catch (Exception ex) {
			// ignore
		}

		try {
			// A failed library load skips Cleaner.releaseAll, and the failure is ignored.
			System.loadLibrary("ntvinv");
			CFLogs.SERVER_LOG.debug(RB.getString(this,
					"coldfusion.com.release"));

			Cleaner.releaseAll();
		} catch (Throwable t) {
			// ignore
		}
	}
    
    /**
     * Blocks until init has published the instance. It recurses after each wakeup or interrupt
     * while the instance is still null. The null check is made under the lock that init notifies
     * on, so an init that ran before it leaves the instance set and no wait happens.
     */
    public static void waitTillServletInitialized() {
		synchronized (servletInitializedMutex) {
			if (cfmServlet == null) {
				try {
					servletInitializedMutex.wait();
				} catch (InterruptedException ie) {
					// ignore the exception
				}
			}
		}

		if (cfmServlet == null) {
			waitTillServletInitialized();
		}
	}
}
