/*
 * A ReentrantReadWriteLock under the runtime's own name, unchanged.
 */
package coldfusion.runtime;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RWLock extends ReentrantReadWriteLock
{
    private static final long serialVersionUID = 1;
}
