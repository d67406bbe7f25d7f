/*
 * A scope that can report whether its time has run out.
 */
package coldfusion.runtime;

public interface TimedScope
{
    boolean expired();
}
