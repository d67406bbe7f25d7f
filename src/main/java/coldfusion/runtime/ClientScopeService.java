package coldfusion.runtime;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * The client variable storage.
 */
public class ClientScopeService extends ClientScopeServiceBase
{
    /**
     * Keys of client scopes whose storage is to be removed.
     */
    public static final List<ClientScopeKeyWrapper> removableClientScopeKeys = new LinkedList<ClientScopeKeyWrapper>();

    private final String defaultDSN;

    public ClientScopeService(String defaultDSN)
    {
        this.defaultDSN = defaultDSN;
    }

    public String GetDefaultDSN()
    {
        return defaultDSN;
    }

    public boolean IsValidDSN(String name)
    {
        throw new UnsupportedOperationException();
    }

    public String GetCFTOKEN()
    {
        throw new UnsupportedOperationException();
    }

    public ClientScope GetClientScope(NeoPageContext pageContext, ClientScopeKey key, Properties settings)
    {
        throw new UnsupportedOperationException();
    }
}
