/*
 * Keeps scheduled tasks in a ConfigMap keyed by task name, each value a CronTabEntry, and saves
 * them to a watched file together with a log flag and a list of allowed file extensions. load
 * reads that file, cancels the current entries with the scheduler service, then rebuilds and
 * activates entries through updateTasks. updateTask, deleteTask, pauseTask and resumeTask each
 * change one entry and then call store, so the file follows memory. store and load must agree on
 * the Vector order: map, flag, extensions. The flag and extension list are static and shared by
 * every instance.
 */
package coldfusion.scheduling;

import coldfusion.log.Logger;
import coldfusion.runtime.CFPage;
import coldfusion.server.ConfigMap;
import coldfusion.server.CronService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CronServiceImpl extends ServiceBase implements CronService {

	protected Logger _schlogger = null;

	protected File _file;

	/**
	 * _main is the live task table, keyed by task name; it is replaced wholesale on load.
	 */
	protected ConfigMap _main = null, _props = null;

	protected SchedulerService _sscheduler = null;

	/**
	 * Passed to every new CronTabEntry and checked before each user-request log line.
	 */
	protected static boolean _logFlag = false;

	/**
	 * Comma-separated list, matched without regard to case; load falls back to "txt,log" when the
	 * stored value is null or empty.
	 */
	public static String extensions = "txt,log";

	public CronServiceImpl(File file) {
		_file = file;
		_main = new ConfigMap();
		_props = new ConfigMap();
		_schlogger = ServiceFactory.getLoggingService().getLogger("coldfusion.scheduler");
		_sscheduler = ServiceFactory.getSchedulerService();
		// Has the base class watch the same file that store writes and load reads.
		super.setEnableWatch(true);
		super.setWatchFile(_file);
	}

	/**
	 * Returns the string "true" on a match and otherwise the allowed list itself; e.g.
	 * "report.LOG" gives extension "LOG", which matches "log", so the result is "true".
	 */
	public String checkAllowedFileExtensions(final String file) throws ServiceException {
		final int index = file.lastIndexOf(".");
		// Requiring index > 0 means a name such as ".log" counts as having no extension and gets
		// the list back.
		if (index > 0) {
			final String extension = file.substring(index + 1, file.length());
			for (final String ext : extensions.split(",")) {
				if (ext.equalsIgnoreCase(extension)) {
					return "true";
				}
			}
		}
		return CronServiceImpl.extensions;
	}

	public void setLogFlag(final boolean b) throws ServiceException {
		_logFlag = b;
		try {
			// The flag is already changed in memory before saving, so a failed store leaves memory
			// and file out of step.
			store();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceException(ex);
		}
	}

	public boolean getLogFlag() {
		return _logFlag;
	}

	public void load() throws ServiceException {
		try {
			// Element 0 is the task map, element 1 the log flag, and element 2, when present, the
			// extension list.
			final Vector v = (Vector) this.deserialize(this._file);
			final ConfigMap map = (ConfigMap) v.elementAt(0);
			// Entries still scheduled from the previous map are cancelled before _main is
			// replaced; afterwards they could no longer be reached through this service.
			this.deleteTasks();
			final Boolean flag = (Boolean) v.elementAt(1);
			CronServiceImpl._logFlag = ((flag == null) ? Boolean.FALSE : flag);
			// A file holding only two elements keeps the current extension list.
			if (v.size() > 2) {
				CronServiceImpl.extensions = (String) v.elementAt(2);
				if (null == CronServiceImpl.extensions || CronServiceImpl.extensions.length() == 0) {
					CronServiceImpl.extensions = "txt,log";
				}
			}
			this._main = new ConfigMap();
			this.updateTasks(map);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(e);
		}
	}

	public void updateTasks(final ConfigMap map) throws ServiceException {
		try {
			final Enumeration enu = map.elements();
			CronTabEntry cte = null;
			while (enu.hasMoreElements()) {
				final Map tmap = (Map) enu.nextElement();
				// Each stored map becomes an entry built with the current log flag, is activated,
				// and is keyed by its own task name.
				cte = new CronTabEntry(tmap, CronServiceImpl._logFlag);
				cte.activate();
				this._main.put(cte.getTask(), cte);
			}
			this.store();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceException(ex);
		}
	}

	public void store() throws ServiceException {
		final Vector v = new Vector();
		v.addElement(this._main);
		v.addElement(CronServiceImpl._logFlag ? Boolean.TRUE : Boolean.FALSE);
		v.addElement(CronServiceImpl.extensions);
		this.serialize(v, this._file);
	}

	/**
	 * Unlike store, a failure here is logged instead of thrown.
	 */
	public void saveCronEntries() {
		try {
			this.store();
		}
		catch (ServiceException e) {
			this._schlogger.error(e);
		}
	}

	@Override
	public void updateTask(final String task, final String operation, final String url, final String file, final String path, final Date startdate, final Date enddate, final Date starttime, final Date endtime, final String interval, final boolean publish, final String requesttimeout, String password, final String username, final String proxyserver, final String proxyUser, final String proxyPassword, final boolean resolveurl, final String httpport, final String httpproxyport)
			throws ServiceException {
		try {
			CronTabEntry cte = null;
			// An existing entry under this name is cancelled and removed first, so an update
			// replaces it instead of leaving two scheduled copies.
			Object obj = this._main.get(task);
			if (obj instanceof CronTabEntry) {
				cte = (CronTabEntry) obj;
				cte.setModifiedTime(new Date());
				this._sscheduler.cancel(cte);
				this._main.remove(task);
			}
			// A null password is passed on unchanged and an empty one stays empty; any other is
			// encrypted with DESede using a key generated from the fixed seed, so the entry holds
			// ciphertext.
			if (password != null) {
				final String seedval = "PLACEHOLDER_SEED";
				final String secretkey = CFPage.generate3DesKey(seedval);
				if (password.length() != 0) {
					password = CFPage.Encrypt(password, secretkey, "DESede");
				}
			}
			cte = new CronTabEntry(task, operation, url, file, path, startdate, enddate, starttime, endtime, interval, publish, requesttimeout, password, username, proxyserver, proxyUser, proxyPassword, resolveurl, httpport, httpproxyport, false,
					CronServiceImpl._logFlag);
			cte.activate();
			this._main.put(task, cte);
			this.store();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceException(ex);
		}
	}

	/**
	 * Copies the values into a new list, so later changes to _main do not show in it.
	 */
	public List listAll() {
		final ArrayList list = new ArrayList();
		final Enumeration enu = this._main.elements();
		while (enu.hasMoreElements()) {
			list.add(enu.nextElement());
		}
		return list;
	}

	public String list() {
		return this._main.toString();
	}

	@Override
	public CronTabEntry findTask(final String taskname) {
		// Returns null when no task has this name.
		return (CronTabEntry) this._main.get(taskname);
	}

	@Override
	public void deleteTask(final String taskname) throws ServiceException {
		try {
			final CronTabEntry cte = (CronTabEntry) this._main.get(taskname);
			// An unknown name is not an error; the remove and store still run.
			if (cte != null) {
				cte.setModifiedTime(new Date());
				this._sscheduler.cancel(cte);
			}
			this._main.remove(taskname);
			this.store();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceException(ex);
		}
	}

	@Override
	public void runCall(final String task) throws ServiceException {
		final CronTabEntry cte = (CronTabEntry) this._main.get(task);
		try {
			if (cte == null) {
				throw new SchedulingNoSuchTaskException(task);
			}
			// Only the log wording depends on the paused state; cte.runCall is called in both
			// cases.
			if (CronServiceImpl._logFlag) {
				if (CronServiceImpl._logFlag && !cte.isPaused()) {
					this._schlogger.info("[" + task + "] Executing because of user request at " + new Date());
				}
				else {
					this._schlogger.info("[" + task + "] Will not execute paused task because of user request at " + new Date());
				}
			}
			cte.runCall();
		}
		catch (Exception e) {
			throw new ServiceException(e);
		}
		catch (Throwable e2) {
			throw new ServiceException(e2);
		}
	}

	/**
	 * Only cancels entries with the scheduler and leaves _main unchanged; load then installs a new
	 * map.
	 */
	public void deleteTasks() throws ServiceException {
		if (this._main != null) {
			final Iterator itr = this._main.keySet().iterator();
			String taskName = "";
			while (itr.hasNext()) {
				taskName = (String) itr.next();
				if (taskName != null) {
					final CronTabEntry cte = (CronTabEntry) this._main.get(taskName);
					if (cte == null) {
						continue;
					}
					this._sscheduler.cancel(cte);
				}
			}
		}
	}

	@Override
	public void pauseTask(final String task) throws ServiceException {
		final CronTabEntry cte = (CronTabEntry) this._main.get(task);
		try {
			if (cte == null) {
				throw new SchedulingNoSuchTaskException(task);
			}
			if (CronServiceImpl._logFlag) {
				this._schlogger.info("[" + task + "] Pausing the task because of user request at " + new Date());
			}
			// Pausing sets a flag on the entry and saves it, with no cancel call to the scheduler.
			cte.setPaused(true);
			this.store();
		}
		catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public void resumeTask(final String task) throws ServiceException {
		final CronTabEntry cte = (CronTabEntry) this._main.get(task);
		try {
			if (cte == null) {
				throw new SchedulingNoSuchTaskException(task);
			}
			if (CronServiceImpl._logFlag) {
				this._schlogger.info("[" + task + "] Resuming the task because of user request at " + new Date());
			}
			cte.setPaused(false);
			this.store();
		}
		catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public boolean isTaskPaused(final String task) throws ServiceException {
		final CronTabEntry cte = (CronTabEntry) this._main.get(task);
		try {
			if (cte == null) {
				throw new SchedulingNoSuchTaskException(task);
			}
			return cte.isPaused();
		}
		catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
