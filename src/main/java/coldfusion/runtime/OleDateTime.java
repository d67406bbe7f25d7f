/*
 * A Date holding the same instant as the one it is built from.
 */
package coldfusion.runtime;

import java.util.Date;

public class OleDateTime extends Date
{
    private static final long serialVersionUID = 1;

    public OleDateTime(Date date)
    {
        super(date.getTime());
    }
}
