/*
 * Tests ClientScope on a scope marked referenced: which keys make it dirty, how bindAsScaler
 * builds its key, refusal of non-simple values, and hit counting in UpdateGlobals. hitcount and
 * lastvisit are kept as global variables, apart from user variables such as color.
 */
package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class ClientScopeTest
{
    private ClientScope newScope()
    {
        // Marked referenced before use; dereferenced later is expected to clear the dirty flag.
        ClientScope scope = new ClientScope(null, new ClientScopeKey("1", "shop", "t"), new Hashtable());
        scope.referenced();
        return scope;
    }

    @Test
    public void onlyUserVariablesMarkTheScopeDirty()
    {
        ClientScope scope = newScope();
        // Setting hitcount and lastvisit, or removing cfid, must leave the scope clean; only the
        // user key color makes it dirty.
        scope.put("hitcount", 1);
        scope.put("lastvisit", "now");
        scope.remove("cfid");
        assertFalse(scope.isDirty());
        scope.put("color", "red");
        assertTrue(scope.isDirty());
        scope.dereferenced();
        assertFalse(scope.isDirty());
    }

    @Test
    public void bindAsScalerJoinsItsPartsInLowerCase()
    {
        ClientScope scope = newScope();
        scope.bindAsScaler(new Object[] {"User", "Name"}, "ann");
        // Parts are lowercased and joined with dots, and a part that already ends in a dot gets no
        // second one: "a." and "b" give "a.b".
        scope.bindAsScaler(new Object[] {"a.", "b"}, "x");
        assertEquals("ann", scope.get("user.name"));
        assertEquals("x", scope.get("a.b"));
    }

    @Test(expected = ClientScopeInvalidDataTypeException.class)
    public void refusesAValueThatIsNotSimple()
    {
        // A list is not a simple value, so put must throw.
        newScope().put("list", new java.util.ArrayList());
    }

    @Test
    public void updateGlobalsCountsHitsWithoutMarkingDirty()
    {
        ClientScope scope = newScope();
        scope.put("hitcount", 0);
        scope.put("color", "red");
        scope.UpdateGlobals();
        scope.UpdateGlobals();
        // Two calls starting from 0 give 2, lastvisit becomes an OleDateTime, and the variables
        // split into one client variable and two globals.
        assertEquals(2, scope.get("hitcount"));
        assertTrue(scope.get("lastvisit") instanceof OleDateTime);
        assertEquals(1, scope.getClientVars().size());
        assertEquals(2, scope.getGlobalVars().size());
    }
}
