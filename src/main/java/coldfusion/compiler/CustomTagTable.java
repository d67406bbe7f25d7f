package coldfusion.compiler;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Finds custom tag templates in a set of directories (the map's values) and their subdirectories.
 */
public class CustomTagTable
{
    /**
     * Only the map's values are used, each turned into a directory with String.valueOf; the keys
     * play no part.
     */
    private final Map paths;

    public CustomTagTable(Map paths)
    {
        this.paths = paths;
    }

    /**
     * The file of that name under one of the directories, or null when none holds it.
     */
    public File findTemplate(String name)
    {
        // Leading slashes are dropped so "/tags/x.cfm" is looked up as tags/x.cfm under each
        // directory.
        while (name.startsWith("/"))
            name = name.substring(1);
        for (Iterator i = paths.values().iterator(); i.hasNext();) {
            File found = find(new File(String.valueOf(i.next())), name);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Depth-first: the directory itself, then each subdirectory in listFiles order; the first
     * match wins.
     */
    private static File find(File dir, String name)
    {
        File f = new File(dir, name);
        if (f.isFile())
            return f;
        File[] children = dir.listFiles(File::isDirectory);
        // listFiles gives null when dir cannot be listed, which just finds nothing there.
        if (children != null) {
            for (File child : children) {
                f = find(child, name);
                if (f != null)
                    return f;
            }
        }
        return null;
    }
}
