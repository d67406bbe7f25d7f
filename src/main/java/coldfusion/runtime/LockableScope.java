/*
 * A scope that gives out its own read-write lock, an RWLock.
 */
package coldfusion.runtime;

public interface LockableScope
{
    RWLock getLock();
}
