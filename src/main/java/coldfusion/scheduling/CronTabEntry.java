/*
 * Runs one scheduled task. Its settings are map entries; activate schedules the first run with the
 * SchedulerService, and each run requests the URL and then schedules the next run itself. Times
 * are built from a date plus a time of day by at, stepped by next, and capped by end, past which
 * schedule does nothing. run steps from the transient nextRun, and a non-null modified ends the
 * chain after the current run.
 */
package coldfusion.scheduling;

import coldfusion.log.Logger;
import coldfusion.runtime.CFPage;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A scheduled task: a Map of its attributes (so that the stored map builds the same task again)
 * that requests its URL at set times. interval is "once", "daily", "weekly", "monthly" or a number
 * of seconds; the first run is at startdate and starttime (now when absent), and no run is after
 * enddate and endtime (the end of that day when endtime is absent).
 */
public class CronTabEntry extends HashMap implements Runnable
{
    private static final long serialVersionUID = 1;
    /**
     * When on, runCall logs each success or failure at info level; exceptions that reach run are
     * logged there regardless.
     */
    private final boolean logFlag;
    /**
     * Non-null means the task was changed or deleted, so run stops rescheduling; only its presence
     * is checked, never its value.
     */
    private transient Date modified;
    /**
     * Epoch milliseconds of the time last handed to schedule; run steps the next time from this,
     * not from the clock.
     */
    private transient long nextRun;

    public CronTabEntry(Map attributes, boolean logFlag)
    {
        // Copies the stored attributes, so a saved map rebuilds the task; paused and publish must
        // be Booleans, because isPaused and runCall compare them with Boolean.TRUE.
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

    private String text(String name)
    {
        Object o = get(name);
        // Empty strings count as absent, so an empty httpport or proxyserver is ignored rather
        // than parsed.
        return o == null || o.toString().length() == 0 ? null : o.toString();
    }

    private static Logger log()
    {
        return ServiceFactory.getLoggingService().getLogger("coldfusion.scheduler");
    }

    public String getTask()
    {
        return (String) get("task");
    }

    public boolean isPaused()
    {
        return Boolean.TRUE.equals(get("paused"));
    }

    public void setPaused(boolean paused)
    {
        put("paused", paused);
    }

    /**
     * Marks the task as modified or deleted: it never schedules itself again.
     */
    public void setModifiedTime(Date modified)
    {
        this.modified = modified;
    }

    /**
     * The day of date at the time of day of time; without a time, the start of that day, or its
     * end when endOfDay is on.
     */
    private static long at(Date date, Date time, boolean endOfDay)
    {
        // Calendar.getInstance uses the default time zone, so all times here are local wall-clock
        // times.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        if (time == null) {
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            if (endOfDay)
                day.add(Calendar.MILLISECOND, 24 * 60 * 60 * 1000 - 1);
            return day.getTimeInMillis();
        }
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        // Only hour, minute and second come from time and its date is ignored; a starttime of
        // 14:30:15 gives 14:30:15 on date.
        day.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, t.get(Calendar.SECOND));
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private long end()
    {
        Date enddate = (Date) get("enddate");
        // With no enddate there is no end, even when endtime is set.
        return enddate == null ? Long.MAX_VALUE : at(enddate, (Date) get("endtime"), true);
    }

    /**
     * The time one interval after time.
     */
    private long next(long time)
    {
        // next is never reached for "once", because activate and run check once() first; a missing
        // interval becomes the text "null", which Integer.parseInt rejects.
        String interval = String.valueOf(get("interval")).toLowerCase();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar.add keeps the time of day and clamps the day, so a monthly step from the 31st
        // lands on the last day of a shorter month; a numeric interval below 1, such as 0 or -5,
        // becomes 1 second.
        if (interval.equals("daily"))
            c.add(Calendar.DATE, 1);
        else if (interval.equals("weekly"))
            c.add(Calendar.DATE, 7);
        else if (interval.equals("monthly"))
            c.add(Calendar.MONTH, 1);
        else
            c.add(Calendar.SECOND, Math.max(1, Integer.parseInt(interval.trim())));
        return c.getTimeInMillis();
    }

    private boolean once()
    {
        return "once".equalsIgnoreCase(String.valueOf(get("interval")));
    }

    /**
     * Schedules the first run: the start, moved forward by whole intervals while it is past ("once"
     * then runs at once).
     */
    public void activate()
    {
        long now = System.currentTimeMillis();
        Date startdate = (Date) get("startdate");
        Date starttime = (Date) get("starttime");
        // With neither start field the first run is now; a starttime without a startdate applies
        // to today.
        long start = startdate == null && starttime == null ? now : at(startdate == null ? new Date() : startdate, starttime, false);
        // Example: a daily task starting at 09:00 three days ago, checked now at 10:00, steps four
        // times to 09:00 tomorrow. For "once" the start becomes now, and the loop ends because now
        // is not before now.
        while (start < now)
            start = once() ? now : next(start);
        schedule(start);
    }

    private void schedule(long time)
    {
        // Past the end the task is simply not scheduled, and nextRun keeps its old value.
        if (time > end())
            return;
        nextRun = time;
        ServiceFactory.getSchedulerService().schedule(this, time);
    }

    public void run()
    {
        // A paused task skips the request but still reschedules, so setPaused(false) takes effect
        // at the next planned run.
        if (!isPaused()) {
            try {
                runCall();
            } catch (Exception e) {
                // Errors are logged, not thrown, so one failed request does not end the chain of
                // runs.
                log().error(e);
            }
        }
        if (modified != null || once())
            return;
        // Steps from the planned time rather than from now, so runs stay on their grid and missed
        // slots are skipped: a 60-second task planned for 10:00:00 that finishes at 10:02:30 next
        // runs at 10:03:00.
        long time = next(nextRun);
        while (time <= System.currentTimeMillis())
            time = next(time);
        schedule(time);
    }

    /**
     * Requests the task's URL now; when publish is on, the answer's body is written to file in
     * path.
     */
    public void runCall() throws IOException
    {
        try {
            URL url = new URL(text("url"));
            // Only the port is replaced; protocol, host, and path with query (getFile) are kept.
            if (text("httpport") != null)
                url = new URL(url.getProtocol(), url.getHost(), Integer.parseInt(text("httpport")), url.getFile());
            Proxy proxy = Proxy.NO_PROXY;
            // Without httpproxyport the proxy is reached on port 80.
            if (text("proxyserver") != null)
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(text("proxyserver"),
                        text("httpproxyport") == null ? 80 : Integer.parseInt(text("httpproxyport"))));
            HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);
            // Seconds become milliseconds; when absent the value is 0, which HttpURLConnection
            // treats as no timeout.
            int timeout = text("requesttimeout") == null ? 0 : Integer.parseInt(text("requesttimeout")) * 1000;
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            if (text("username") != null) {
                // A stored password is decrypted with Triple DES (DESede) before use; without one,
                // an empty password is sent.
                String password = text("password") == null ? ""
                        : CFPage.Decrypt(text("password"), CFPage.generate3DesKey("PLACEHOLDER_SEED"), "DESede");
                con.setRequestProperty("Authorization", basic(text("username"), password));
            }
            if (text("proxyuser") != null)
                con.setRequestProperty("Proxy-Authorization", basic(text("proxyuser"), String.valueOf(get("proxypassword"))));
            // The body is read to the end even when not published; for error statuses
            // getInputStream throws an IOException, which is handled in the catch below.
            try (InputStream in = con.getInputStream()) {
                if (Boolean.TRUE.equals(get("publish"))) {
                    File dir = new File(text("path"));
                    dir.mkdirs();
                    // Publishing creates the directories of path as needed and replaces any
                    // existing file of that name.
                    Files.copy(in, new File(dir, text("file")).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    in.readAllBytes();
                }
            }
            // Logged only after the body has been read, with the final status code.
            if (logFlag)
                log().info("[" + getTask() + "] ran: " + url + " answered " + con.getResponseCode());
        } catch (IOException e) {
            if (logFlag)
                log().info("[" + getTask() + "] failed: " + e);
            // Rethrown after logging, so callers of runCall, run included, see the failure.
            throw e;
        }
    }

    private static String basic(String user, String password)
    {
        // Example: user a with password b gives "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
