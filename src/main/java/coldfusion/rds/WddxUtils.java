package coldfusion.rds;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads and writes WDDX 1.0 packets: string, number (read as Double), boolean, null, array (read
 * as Vector), struct (read as a HashMap) and dateTime.
 */
public class WddxUtils
{
    /**
     * The pattern has no time zone, so dates are written and read in the JVM's default zone. A
     * SimpleDateFormat is made per call because it is not thread-safe.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static Object readObject(String packet) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A packet with a DOCTYPE declaration fails to parse.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(packet))).getDocumentElement();
        // Only the first data element and its first child element are read.
        Element data = (Element) root.getElementsByTagName("data").item(0);
        return read(firstElement(data));
    }

    private static Element firstElement(Node parent)
    {
        // Skips text nodes, such as the whitespace between tags.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                return (Element) n;
        }
        return null;
    }

    private static Object read(Element e) throws Exception
    {
        String tag = e.getTagName();
        switch (tag) {
        case "string":
            return e.getTextContent();
        case "number":
            // Example: "<number> 3 </number>" reads as 3.0.
            return Double.valueOf(e.getTextContent().trim());
        case "boolean":
            // Only "true", in any case, gives true; any other value or a missing attribute gives
            // false.
            return Boolean.valueOf(e.getAttribute("value"));
        case "null":
            return null;
        case "dateTime":
            // parse ignores text after the seconds, such as a zone offset.
            return new SimpleDateFormat(DATE_FORMAT).parse(e.getTextContent().trim());
        case "array":
            // The length attribute is not checked; the child elements alone give the size.
            Vector array = new Vector();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element)
                    array.add(read((Element) n));
            }
            return array;
        case "struct":
            HashMap struct = new HashMap();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element)
                    struct.put(((Element) n).getAttribute("name"), read(firstElement(n)));
            }
            return struct;
        default:
            throw new IllegalArgumentException("Unknown WDDX element " + tag);
        }
    }

    public static String writeObject(Object o)
    {
        StringBuilder sb = new StringBuilder("<wddxPacket version='1.0'><header/><data>");
        write(sb, o);
        return sb.append("</data></wddxPacket>").toString();
    }

    private static void write(StringBuilder sb, Object o)
    {
        if (o == null) {
            sb.append("<null/>");
        } else if (o instanceof Boolean) {
            sb.append("<boolean value='").append(o).append("'/>");
        } else if (o instanceof Number) {
            // Written with toString: Double 3.0 becomes "3.0" and Integer 3 becomes "3"; both read
            // back as Double.
            sb.append("<number>").append(o).append("</number>");
        } else if (o instanceof Date) {
            sb.append("<dateTime>").append(new SimpleDateFormat(DATE_FORMAT).format((Date) o)).append("</dateTime>");
        } else if (o instanceof List) {
            sb.append("<array length='").append(((List) o).size()).append("'>");
            for (Object item : (List) o)
                write(sb, item);
            sb.append("</array>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            for (Iterator i = ((Map) o).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                sb.append("<var name='").append(escape(String.valueOf(entry.getKey()))).append("'>");
                write(sb, entry.getValue());
                sb.append("</var>");
            }
            sb.append("</struct>");
        } else {
            // Every other type, Character included, is written as its toString and reads back as a
            // String.
            sb.append("<string>").append(escape(o.toString())).append("</string>");
        }
    }

    private static String escape(String s)
    {
        // & must be replaced first, or the & of the later entities would be escaped again. &apos;
        // is needed because attribute values are quoted with '.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
