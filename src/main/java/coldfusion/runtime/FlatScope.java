package coldfusion.runtime;

/**
 * Marks a scope whose variables are stored flat, one level of names.
 */
public interface FlatScope
{
}
