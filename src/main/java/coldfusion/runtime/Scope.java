package coldfusion.runtime;

import java.util.Map;

/**
 * A named set of template variables.
 */
public interface Scope extends Map
{
}
