/*
 * Exercises scheduled tasks end to end. Each CronServiceImpl is backed by its own temporary task
 * file, its tasks request pages of the running test server and publish the answers into the
 * published folder, and appears() polls for those files. The server's data folder is a fresh
 * temporary one. One test drives SchedulerService directly, one reloads a saved task file into a
 * new service, and the last creates tasks through the cfschedule tag, which lands in the factory's
 * shared cron service.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.scheduling.CronServiceImpl;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class SchedulerTest extends WebappTest
{
    private static File out;
    private static String base;

    @BeforeClass
    public static void start() throws Exception
    {
        File data = Files.createTempDirectory("data").toFile();
        WebappServer.useSettings("server.dataDir=" + data);
        server = new WebappServer();
        server.write("hello.cfm", "hello");
        server.write("auth.cfm", "#cgi.http_authorization#");
        out = new File(server.root, "published");
        // Root URL of the test server, taken from a real response with the ending /hello.cfm cut
        // off, so each test can append a page path.
        base = server.get(WebappServer.browser(), "/hello.cfm").uri().toString().replace("/hello.cfm", "");
    }

    private static CronServiceImpl service() throws Exception
    {
        // A fresh temporary file for each call keeps tests from sharing stored tasks.
        return new CronServiceImpl(File.createTempFile("tasks", ".ser"));
    }

    private static void add(CronServiceImpl cron, String task, String page, String file, String interval) throws Exception
    {
        // Only the name, URL, output file, folder and interval vary; the password and user name
        // slots stay null.
        cron.updateTask(task, "HTTPRequest", base + page, file, out.getPath(), null, null, null, null, interval,
                true, "10", null, null, null, null, null, false, null, null);
    }

    private static boolean appears(String file, long millis) throws Exception
    {
        File f = new File(out, file);
        // Checks, then sleeps 50 ms, until the deadline; returns false once the time runs out
        // without the file appearing.
        for (long until = System.currentTimeMillis() + millis; System.currentTimeMillis() < until; Thread.sleep(50)) {
            if (f.exists())
                return true;
        }
        return false;
    }

    @Test
    public void taskRequestsItsUrlAndPublishesTheAnswer() throws Exception
    {
        CronServiceImpl cron = service();
        add(cron, "publish", "/hello.cfm", "a.txt", "1");
        assertTrue(appears("a.txt", 5000));
        assertEquals("hello", new String(Files.readAllBytes(new File(out, "a.txt").toPath())).trim());

        cron.pauseTask("publish");
        assertTrue(cron.isTaskPaused("publish"));
        new File(out, "a.txt").delete();
        // While the task is paused, no run may recreate the file within 1.5 s.
        assertFalse(appears("a.txt", 1500));
        cron.resumeTask("publish");
        assertTrue(appears("a.txt", 3000));

        cron.deleteTask("publish");
        assertNull(cron.findTask("publish"));
        // Waits so a run already under way can finish before the file is deleted; otherwise its
        // late write would look like a run after deletion.
        Thread.sleep(300);
        new File(out, "a.txt").delete();
        assertFalse(appears("a.txt", 1500));
    }

    @Test
    public void updatedTaskStopsItsOldScheduleAndRunCallRunsAtOnce() throws Exception
    {
        CronServiceImpl cron = service();
        add(cron, "often", "/hello.cfm", "b.txt", "1");
        assertTrue(appears("b.txt", 3000));
        // Same name again: the update replaces the task, so c.txt must appear and b.txt must stop,
        // showing the old schedule is gone.
        add(cron, "often", "/hello.cfm", "c.txt", "weekly");
        assertTrue(appears("c.txt", 3000));
        Thread.sleep(300);
        new File(out, "b.txt").delete();
        new File(out, "c.txt").delete();
        assertFalse(appears("b.txt", 1500));
        cron.runCall("often");
        // No polling: the file exists as soon as runCall returns, so runCall runs the task before
        // returning.
        assertTrue(new File(out, "c.txt").exists());
        cron.deleteTask("often");
    }

    @Test
    public void taskCancelledWhileItRunsSchedulesNoMoreRuns() throws Exception
    {
        SchedulerService scheduler = ServiceFactory.getSchedulerService();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        Runnable task = new Runnable() {
            public void run()
            {
                runs.incrementAndGet();
                started.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    return;
                }
                // The task reschedules itself after cancel was called; a single run after 500 ms
                // shows that a new schedule for a cancelled task is dropped.
                scheduler.schedule(this, System.currentTimeMillis());
            }
        };
        scheduler.schedule(task, System.currentTimeMillis());
        started.await();
        scheduler.cancel(task);
        cancelled.countDown();
        Thread.sleep(500);
        assertEquals(1, runs.get());
    }

    @Test
    public void passwordIsStoredEncryptedAndSentAsBasicAuthentication() throws Exception
    {
        CronServiceImpl cron = service();
        cron.updateTask("auth", "HTTPRequest", base + "/auth.cfm", "auth.txt", out.getPath(), null, null, null, null,
                "once", true, "10", "secret", "ann", null, null, null, false, null, null);
        // The stored password differs from the plain text, while auth.cfm echoes the Authorization
        // header that ann and secret must produce.
        assertNotEquals("secret", cron.findTask("auth").get("password"));
        assertTrue(appears("auth.txt", 3000));
        String header = new String(Files.readAllBytes(new File(out, "auth.txt").toPath())).trim();
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes()), header);
    }

    @Test
    public void storedTasksLoadIntoANewService() throws Exception
    {
        File file = File.createTempFile("tasks", ".ser");
        CronServiceImpl cron = new CronServiceImpl(file);
        try {
            add(cron, "kept", "/hello.cfm", "kept.txt", "weekly");
            cron.pauseTask("kept");
            // Extensions and the log flag are set, then changed again through another service, so
            // the assertions pass only if load restores the values saved in file.
            CronServiceImpl.extensions = "txt,htm";
            cron.setLogFlag(true);

            CronServiceImpl.extensions = "log";
            service().setLogFlag(false);
            CronServiceImpl loaded = new CronServiceImpl(file);
            loaded.load();
            assertEquals(cron.findTask("kept"), loaded.findTask("kept"));
            assertTrue(loaded.isTaskPaused("kept"));
            assertTrue(loaded.getLogFlag());
            assertEquals("txt,htm", CronServiceImpl.extensions);
            loaded.deleteTask("kept");
        } finally {
            // Restores the defaults the other tests expect, such as txt,log in the last test's
            // error text.
            CronServiceImpl.extensions = "txt,log";
            service().setLogFlag(false);
            cron.deleteTask("kept");
        }
    }

    @Test
    public void unknownTaskIsAnError() throws Exception
    {
        CronServiceImpl cron = service();
        for (int i = 0; i < 4; i++) {
            try {
                if (i == 0)
                    cron.runCall("none");
                else if (i == 1)
                    cron.pauseTask("none");
                else if (i == 2)
                    cron.resumeTask("none");
                else
                    cron.isTaskPaused("none");
                // fail throws an AssertionError, which the ServiceException catch does not take,
                // so a call that does not throw ends the test.
                fail();
            } catch (ServiceException expected) {
                assertTrue(expected.getMessage().contains("none"));
            }
        }
    }

    @Test
    public void onlyAllowedExtensionsMayBePublished() throws Exception
    {
        CronServiceImpl cron = service();
        assertEquals("true", cron.checkAllowedFileExtensions("a.txt"));
        // The dot in dir.x is ignored and LOG is matched in any case; an allowed name returns the
        // string true, and any other returns the allowed list.
        assertEquals("true", cron.checkAllowedFileExtensions("dir.x/a.LOG"));
        assertEquals(CronServiceImpl.extensions, cron.checkAllowedFileExtensions("a.exe"));
        // A bare txt with no dot is not an allowed name.
        assertEquals(CronServiceImpl.extensions, cron.checkAllowedFileExtensions("txt"));
    }

    @Test
    public void cfscheduleTagCreatesATask() throws Exception
    {
        server.write("make.cfm", "<cfschedule action=\"update\" task=\"fromPage\" url=\"" + base + "/hello.cfm\" "
                + "file=\"page.txt\" path=\"" + out.getPath() + "\" interval=\"once\" publish=\"yes\">", "made");
        assertEquals("made", server.page(WebappServer.browser(), "/make.cfm"));
        // The tag writes to the factory's shared cron service, where the task is then found.
        assertEquals(base + "/hello.cfm", ServiceFactory.getCronService().findTask("fromPage").get("url"));
        assertTrue(appears("page.txt", 3000));

        server.write("bad.cfm", "<cfschedule action=\"update\" task=\"exe\" url=\"" + base + "/hello.cfm\" "
                + "file=\"run.exe\" path=\"" + out.getPath() + "\" publish=\"yes\">");
        HttpResponse<String> r = server.get(WebappServer.browser(), "/bad.cfm");
        assertEquals(500, r.statusCode());
        assertTrue(r.body(), r.body().contains("allowed extensions are txt,log"));
        // The refused extension fails the page with a 500 and leaves no task behind.
        assertNull(ServiceFactory.getCronService().findTask("exe"));
    }
}
