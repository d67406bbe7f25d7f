package coldfusion.runtime;

import java.security.SecureRandom;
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

    private final SecureRandom random = new SecureRandom();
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

    /**
     * A new random token of eight decimal digits.
     */
    public String GetCFTOKEN()
    {
        return String.format("%08d", random.nextInt(100000000));
    }

    public ClientScope GetClientScope(NeoPageContext pageContext, ClientScopeKey key, Properties settings)
    {
        throw new UnsupportedOperationException();
    }
}
