package coldfusion.rds;

/**
 * Marks the RDS servlets.
 */
public interface RdsGlobals
{
}
