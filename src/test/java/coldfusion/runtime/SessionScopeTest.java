package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SessionScopeTest
{
    @Test
    public void csrfTokensAreKeptPerKeyAndApplication()
    {
        SessionScope shop = new MemorySessionScope("shop");
        SessionScope blog = new MemorySessionScope("blog");
        String token = shop.generateCSRFToken("login", false);
        assertEquals(40, token.length());
        assertEquals(token, shop.generateCSRFToken("login", false));
        assertTrue(shop.verifyCSRFToken(token, "login"));
        assertFalse(shop.verifyCSRFToken(token, "cart"));
        assertFalse(shop.verifyCSRFToken("wrong", "login"));
        assertFalse(shop.verifyCSRFToken(null, "login"));
        assertFalse(blog.verifyCSRFToken(token, "login"));

        String fresh = shop.generateCSRFToken("login", true);
        assertNotEquals(token, fresh);
        assertFalse(shop.verifyCSRFToken(token, "login"));
        assertTrue(shop.verifyCSRFToken(fresh, "login"));

        shop.CleanUp();
        assertFalse(shop.verifyCSRFToken(fresh, "login"));
    }

    @Test
    public void serializationKeepsValuesAndReplacesOnesThatCannotBeWritten() throws Exception
    {
        SessionScope s = new MemorySessionScope("shop");
        s.put("name", "ann");
        s.put("thread", new Object());
        s.put("list", new ArrayList<Object>(Arrays.asList(new Object())));
        s.put("city", "oslo");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(s);
        }
        SessionScope copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (SessionScope) in.readObject();
        }
        assertEquals("ann", copy.get("name"));
        assertEquals("shop", copy.getAppName());
        assertEquals("oslo", copy.get("city"));
        assertEquals("The session value is not serializable.", copy.get("thread").toString());
        assertTrue(copy.get("list").toString().startsWith("The session value could not be serialized: "));
        assertNotEquals(s.getLock(), copy.getLock());
    }
}
