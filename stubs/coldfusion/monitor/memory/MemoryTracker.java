package coldfusion.monitor.memory;

/**
 * Stand-in for the server monitor's memory tracker of one scope; memory tracking is off, so none
 * is ever handed out.
 */
public class MemoryTracker
{
}
