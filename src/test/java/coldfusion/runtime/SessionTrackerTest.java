package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.security.SecurityUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class SessionTrackerTest
{
    @After
    public void clearContext()
    {
        FusionContext.setCurrent(null);
    }

    @Test
    public void classicSessionIsCreatedFoundAndCleanedUp()
    {
        SessionScope s = SessionTracker.createSession("shop", "10", "abc");
        assertTrue(s.isNew());
        assertSame(s, SessionTracker.getSession("shop", "10", "abc"));
        assertTrue(!s.isNew());
        assertTrue(SessionTracker.sessionExists("10", "abc"));
        assertNull(SessionTracker.getSession("blog", "10", "abc"));
        assertSame(s, SessionTracker.getSession("shop_10_abc"));

        SessionTracker.cleanUp("shop", "10", "abc");
        assertNull(SessionTracker.getSession("shop", "10", "abc"));
        assertTrue(!SessionTracker.sessionExists("10", "abc"));
    }

    @Test
    public void sweepRemovesExpiredSessions() throws Exception
    {
        SessionScope old = SessionTracker.createSession("shop", "20", "abc");
        SessionScope live = SessionTracker.createSession("shop", "21", "abc");
        old.SetMaxInactiveInterval(0);
        Thread.sleep(5);
        new SessionTracker.SessionCleanUpAgent().run();
        assertNull(SessionTracker.getSession("shop", "20", "abc"));
        assertSame(live, SessionTracker.getSession("shop", "21", "abc"));
    }

    @Test
    public void sweepGoesOnPastAKeyRemovedAfterTheSnapshot() throws Exception
    {
        SessionScope old = SessionTracker.createSession("shop", "22", "abc");
        old.SetMaxInactiveInterval(0);
        Field field = SessionTracker.class.getDeclaredField("mSessionPool");
        field.setAccessible(true);
        Hashtable<String, Hashtable<String, Object>> pool = (Hashtable<String, Hashtable<String, Object>>) field.get(null);
        // The snapshot of the keys holds one that another thread removed before the sweep looks it up.
        field.set(null, new Hashtable<String, Hashtable<String, Object>>(pool) {
            public Set<String> keySet()
            {
                Set<String> keys = new LinkedHashSet<String>(Arrays.asList("gone"));
                keys.addAll(super.keySet());
                return keys;
            }
        });
        try {
            Thread.sleep(5);
            new SessionTracker.SessionCleanUpAgent().run();
            assertNull(SessionTracker.getSession("shop", "22", "abc"));
        } finally {
            field.set(null, pool);
        }
    }

    @Test
    public void sessionInvalidateEndsTheCurrentSession()
    {
        SessionScope s = SessionTracker.createSession("shop", "30", "abc");
        s.put("user", "ann");
        FusionContext ctx = new FusionContext();
        FusionContext.setCurrent(ctx);
        ctx.hiddenScope.put("SESSION", s);
        String token = SecurityUtils.generateCSRFToken("", false);

        SecurityUtils.sessionInvalidate();
        assertNull(SessionTracker.getSession("shop", "30", "abc"));
        assertNull(s.get("user"));
        assertTrue(!s.verifyCSRFToken(token, ""));
    }

    @Test(expected = SecurityUtils.SessionManipulationException.class)
    public void sessionInvalidateNeedsASession()
    {
        FusionContext ctx = new FusionContext();
        FusionContext.setCurrent(ctx);
        ctx.hiddenScope.put("SESSION", new NoOperScope("session"));
        SessionTracker.sessionInvalidate();
    }

    @Test
    public void sessionCollectionListsOneApplicationsSessions()
    {
        SessionScope a = SessionTracker.createSession("mail", "40", "abc");
        SessionTracker.createSession("news", "40", "abc");
        AppSessionCollection sessions = SessionTracker.getSessionCollection("mail");
        assertEquals(1, sessions.size());
        assertSame(a, sessions.iterator().next());
        assertNotNull(SessionTracker.getSession("news", "40", "abc"));
    }
}
