package coldfusion.runtime;

import coldfusion.filter.FormScope;

/**
 * The CGI variables of a request.
 */
public class CgiScope extends FormScope
{
}
