package coldfusion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.SessionTracker;

import org.junit.After;
import org.junit.Test;

public class SecurityUtilsTest
{
    @After
    public void clearContext()
    {
        FusionContext.setCurrent(null);
    }

    @Test
    public void generatesRandomBytesOfTheAskedSize()
    {
        assertEquals(20, SecurityUtils.generateRandom().length);
        assertEquals(7, SecurityUtils.generateRandom(7).length);
        assertEquals(20, SecurityUtils.generateRandom(0).length);
        assertFalse(java.util.Arrays.equals(SecurityUtils.generateRandom(), SecurityUtils.generateRandom()));
    }

    @Test
    public void csrfTokenOfTheCurrentSessionVerifies()
    {
        FusionContext ctx = new FusionContext();
        FusionContext.setCurrent(ctx);
        ctx.hiddenScope.put("SESSION", SessionTracker.createSession("shop", "1", "tok"));
        String token = SecurityUtils.generateCSRFToken("login", false);
        assertTrue(SecurityUtils.verifyCSRFToken(token, "login"));
        assertFalse(SecurityUtils.verifyCSRFToken(token, "other"));
        assertNotEquals(token, SecurityUtils.generateCSRFToken("login", true));
        assertFalse(SecurityUtils.verifyCSRFToken(token, "login"));
    }

    @Test(expected = SecurityUtils.CSRFTokenException.class)
    public void csrfTokenNeedsASession()
    {
        FusionContext.setCurrent(new FusionContext());
        SecurityUtils.generateCSRFToken("login", false);
    }

    @Test(expected = SecurityUtils.CSRFTokenException.class)
    public void csrfVerifyNeedsASession()
    {
        FusionContext.setCurrent(new FusionContext());
        SecurityUtils.verifyCSRFToken("x", "login");
    }
}
