package coldfusion.scheduling;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A scheduled task: a Map of its attributes that runs itself at its set times.
 */
public class CronTabEntry extends HashMap implements Runnable
{
    private static final long serialVersionUID = 1;
    private final boolean logFlag;

    public CronTabEntry(Map attributes, boolean logFlag)
    {
        super(attributes);
        this.logFlag = logFlag;
    }

    public CronTabEntry(String task, String operation, String url, String file, String path, Date startdate,
            Date enddate, Date starttime, Date endtime, String interval, boolean publish, String requesttimeout,
            String password, String username, String proxyserver, String proxyuser, String proxypassword,
            boolean resolveurl, String httpport, String httpproxyport, boolean paused, boolean logFlag)
    {
        put("task", task);
        put("operation", operation);
        put("url", url);
        put("file", file);
        put("path", path);
        put("startdate", startdate);
        put("enddate", enddate);
        put("starttime", starttime);
        put("endtime", endtime);
        put("interval", interval);
        put("publish", publish);
        put("requesttimeout", requesttimeout);
        put("password", password);
        put("username", username);
        put("proxyserver", proxyserver);
        put("proxyuser", proxyuser);
        put("proxypassword", proxypassword);
        put("resolveurl", resolveurl);
        put("httpport", httpport);
        put("httpproxyport", httpproxyport);
        put("paused", paused);
        this.logFlag = logFlag;
    }

    public String getTask()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isPaused()
    {
        throw new UnsupportedOperationException();
    }

    public void setPaused(boolean paused)
    {
        throw new UnsupportedOperationException();
    }

    public void setModifiedTime(Date modified)
    {
        throw new UnsupportedOperationException();
    }

    public void activate()
    {
        throw new UnsupportedOperationException();
    }

    public void run()
    {
        throw new UnsupportedOperationException();
    }

    public void runCall()
    {
        throw new UnsupportedOperationException();
    }
}
