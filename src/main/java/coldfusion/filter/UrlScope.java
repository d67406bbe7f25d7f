package coldfusion.filter;

/**
 * The query string parameters of a request.
 */
public class UrlScope extends FormScope
{
}
