package coldfusion.filter;

/**
 * One step of the chain a template request runs through; each filter wraps the next one.
 */
public abstract class FusionFilter
{
    protected FusionFilter next;

    /**
     * Leaves next null, so the subclass must override invoke, as the innermost filter does.
     */
    public FusionFilter()
    {
    }

    public FusionFilter(FusionFilter next)
    {
        this.next = next;
    }

    public void invoke(FusionContext ctx) throws Throwable
    {
        // Needs a non-null next.
        next.invoke(ctx);
    }
}
