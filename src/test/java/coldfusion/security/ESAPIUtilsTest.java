package coldfusion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ESAPIUtilsTest
{
    @Test
    public void encodesForEachContext() throws Exception
    {
        assertEquals("&lt;b&gt;&amp;", ESAPIUtils.encodeForHTML("<b>&"));
        assertEquals("a&#x20;&quot;b&quot;", ESAPIUtils.encodeForHTMLAttribute("a \"b\""));
        assertEquals("\\x27\\x3B", ESAPIUtils.encodeForJavaScript("';"));
        assertEquals("\\3c ", ESAPIUtils.encodeForCSS("<"));
        assertEquals("a+b%26c", ESAPIUtils.encodeForURL("a b&c"));
        assertEquals("&#x3c;x&#x3e;", ESAPIUtils.encodeForXML("<x>"));
        assertEquals("\\28a\\29", ESAPIUtils.encodeForLDAP("(a)"));
        assertEquals("a\\,b", ESAPIUtils.encodeForDN("a,b"));
        // the file path variants do not canonicalize: an encoded entity is encoded again
        assertEquals("&amp;lt&#x3b;", ESAPIUtils.encodeForHTMLFilePath("&lt;"));
        assertEquals("&lt;", ESAPIUtils.encodeForHTML("&lt;"));
    }

    @Test
    public void emptyAndNullInputsPassUnchanged() throws Exception
    {
        assertEquals("", ESAPIUtils.encodeForURL(""));
        assertNull(ESAPIUtils.encodeForHTML(null));
        assertNull(ESAPIUtils.decodeFromURL(null));
    }

    @Test
    public void decodes() throws Exception
    {
        assertEquals("<b>", ESAPIUtils.decodeForHTML("&lt;b&gt;"));
        assertEquals("a b&c", ESAPIUtils.decodeFromURL("a+b%26c"));
        assertEquals("hello", ESAPIUtils.decodeFromBase64("aGVsbG8="));
    }

    @Test
    public void validatesInputByType() throws Exception
    {
        assertEquals("cf-1.a", ESAPIUtils.getValidateInput("cf-1.a", ESAPIUtils.CFCONTAINER_ID_TYPE, 50));
    }

    @Test(expected = ESAPIUtils.ValidationUtilException.class)
    public void refusesInputAgainstTheRule() throws Exception
    {
        ESAPIUtils.getValidateInput("1<script>", ESAPIUtils.CFCONTAINER_ID_TYPE, 50);
    }

    @Test(expected = ESAPIUtils.ValidationUtilException.class)
    public void refusesANullType() throws Exception
    {
        ESAPIUtils.getValidateInput("abc", null, 50);
    }
}
