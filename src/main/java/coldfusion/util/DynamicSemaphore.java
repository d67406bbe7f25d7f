package coldfusion.util;

import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;

/**
 * A semaphore whose number of permits can be changed while it is in use.
 */
public class DynamicSemaphore extends Semaphore
{
    private static final long serialVersionUID = 1;
    private int limit;

    public DynamicSemaphore(int limit, boolean fair)
    {
        super(limit, fair);
        this.limit = limit;
    }

    /**
     * Releases or removes permits by the difference between the new and the old limit.
     */
    public synchronized void setLimit(int newLimit)
    {
        // From 5 to 3, two permits are removed; reducePermits does not wait for held ones, so
        // fewer than zero may be available until they are released.
        int diff = newLimit - limit;
        if (diff > 0)
            release(diff);
        else if (diff < 0)
            reducePermits(-diff);
        limit = newLimit;
    }

    public synchronized int getLimit()
    {
        return limit;
    }
}
