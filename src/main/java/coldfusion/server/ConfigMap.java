/*
 * A Hashtable of configuration values, with no behaviour added.
 */
package coldfusion.server;

import java.util.Hashtable;

public class ConfigMap extends Hashtable
{
    private static final long serialVersionUID = 1;
}
