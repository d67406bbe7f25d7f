/*
 * Gives file-backed services Java serialization helpers and an optional watch on one file. While
 * watching is enabled, the shared scheduler runs watcher every WATCH_INTERVAL milliseconds. Each
 * run compares the file's modification time with the last stamp and calls load() when they differ.
 * serialize refreshes the stamp after writing the watched file, so the service's own writes never
 * trigger a reload. The flag, the file and the stamp are guarded by this object's lock.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base of the services that keep their state in a file. While watching, a check every few
 * seconds calls load() when the watched file was changed by anything but this service's own
 * serialize.
 */
public class ServiceBase
{
    static final long WATCH_INTERVAL = 5000;

    private boolean enableWatch;
    private File watchFile;
    /**
     * Last known modification time of watchFile; zero until setWatchFile or serialize sets it.
     */
    private long watchStamp;
    private final Runnable watcher = new Runnable() {
        public void run()
        {
            checkWatchFile();
        }
    };

    public void load() throws ServiceException
    {
    }

    public void store() throws ServiceException
    {
    }

    protected void serialize(Object o, File file) throws ServiceException
    {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(o);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // Taken after the write so the stamp holds the new time; without it the next check would
        // see a change and load back what was just stored.
        synchronized (this) {
            if (file.equals(watchFile))
                watchStamp = file.lastModified();
        }
    }

    protected Object deserialize(File file) throws ServiceException
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public synchronized void setEnableWatch(boolean enable)
    {
        // Schedules only on a false-to-true change, because each check reschedules itself;
        // enabling while already enabled adds no second chain.
        boolean start = enable && !enableWatch;
        enableWatch = enable;
        if (start)
            ServiceFactory.getSchedulerService().schedule(watcher, System.currentTimeMillis() + WATCH_INTERVAL);
    }

    public synchronized void setWatchFile(File file)
    {
        watchFile = file;
        watchStamp = file.lastModified();
    }

    private void checkWatchFile()
    {
        boolean changed;
        synchronized (this) {
            // Disabling ends the chain here, since this return skips the rescheduling in the
            // finally block.
            if (!enableWatch)
                return;
            long stamp = watchFile == null ? 0 : watchFile.lastModified();
            // A deleted file reads as stamp 0 but fails exists(), so deleting it only updates the
            // stamp and never calls load.
            changed = stamp != watchStamp && watchFile.exists();
            watchStamp = stamp;
        }
        try {
            if (changed)
                load();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        } finally {
            ServiceFactory.getSchedulerService().schedule(watcher, System.currentTimeMillis() + WATCH_INTERVAL);
        }
    }
}
