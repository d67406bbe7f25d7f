/*
 * Tests the application scope created by ApplicationScopeTracker: custom tags found through a
 * comma-separated list of paths and their subfolders, reuse of the tag table when the paths are
 * set again, and expiry by inactivity interval, after which the tracker no longer returns the
 * scope.
 */
package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationScopeTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void customTagsAreFoundInThePathsAndTheirSubfolders() throws Exception
    {
        File tags = folder.newFolder("tags");
        File nested = new File(tags, "forms/input");
        nested.mkdirs();
        // The files are empty; only their names and places are used.
        Files.write(new File(nested, "field.cfm").toPath(), new byte[0]);
        Files.write(new File(tags, "box.cfm").toPath(), new byte[0]);

        ApplicationScope app = ApplicationScopeTracker.createApplication("tagsApp", null);
        // A folder that does not exist, then the tags folder; the missing one must be skipped
        // rather than fail the lookup.
        app.setApplicationCustomTagPaths(folder.getRoot() + "/none," + tags);
        assertEquals(new File(tags, "box.cfm"), app.resolveTemplateName("box", ".cfm"));
        // field.cfm sits two levels down in forms/input and is still found.
        assertEquals(new File(nested, "field.cfm"), app.resolveTemplateName("field", ".cfm"));
        assertNull(app.resolveTemplateName("missing", ".cfm"));

        Object table = app.getApplicationTagTable();
        // Only the letter case of the missing folder differs, and the test expects the same table
        // object to be kept.
        app.setApplicationCustomTagPaths(folder.getRoot() + "/NONE," + tags);
        assertSame(table, app.getApplicationTagTable());
        app.setApplicationCustomTagPaths(tags.toString());
        // A different path list must give a new table object.
        assertNotSame(table, app.getApplicationTagTable());
        assertEquals(1, app.getAppResolvedCustomTags().size());
    }

    @Test
    public void expiresAfterItsIntervalInSeconds() throws Exception
    {
        ApplicationScope app = ApplicationScopeTracker.createApplication("shop", null);
        assertEquals("shop", app.get("APPLICATIONNAME"));
        app.SetMaxInactiveInterval(30);
        // The interval is set in seconds and read in milliseconds: 30 gives 30000.
        assertEquals(30000, app.getMaxInactiveInterval());
        assertFalse(app.expired());
        assertSame(app, ApplicationScopeTracker.getApplicationScope("shop"));

        app.SetMaxInactiveInterval(0);
        // With an interval of 0, a few milliseconds are enough to expire the scope, and the
        // tracker then returns null for its name.
        Thread.sleep(5);
        assertTrue(app.expired());
        assertNull(ApplicationScopeTracker.getApplicationScope("shop"));
    }
}
