/*
 * The operations on scheduled tasks, each found by its task name. updateTask takes every setting
 * of a task in one call, findTask returns its CronTabEntry, and the other methods delete, run now,
 * pause, resume or query one task, reporting failures as ServiceException.
 */
package coldfusion.server;

import coldfusion.scheduling.CronTabEntry;

import java.util.Date;

/**
 * Scheduled tasks: each requests a URL at set times.
 */
public interface CronService
{
    void updateTask(String task, String operation, String url, String file, String path, Date startdate,
            Date enddate, Date starttime, Date endtime, String interval, boolean publish, String requesttimeout,
            String password, String username, String proxyserver, String proxyUser, String proxyPassword,
            boolean resolveurl, String httpport, String httpproxyport) throws ServiceException;

    CronTabEntry findTask(String taskname);

    void deleteTask(String taskname) throws ServiceException;

    void runCall(String task) throws ServiceException;

    void pauseTask(String task) throws ServiceException;

    void resumeTask(String task) throws ServiceException;

    boolean isTaskPaused(String task) throws ServiceException;
}
