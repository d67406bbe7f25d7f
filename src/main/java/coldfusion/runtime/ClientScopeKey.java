package coldfusion.runtime;

/**
 * Names one client's variables of one application.
 */
public class ClientScopeKey
{
    /**
     * ClientScopeService matches all three fields ignoring case.
     */
    public String mCFID;
    public String mApplicationName;
    public String mCFToken;

    public ClientScopeKey(String cfid, String appName, String cftoken)
    {
        mCFID = cfid;
        mApplicationName = appName;
        mCFToken = cftoken;
    }
}
