package coldfusion.runtime;

/**
 * A client scope key queued for removal from its storage, with the time until which it is kept.
 */
public class ClientScopeKeyWrapper
{
    /**
     * 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
     */
    static final long TIME_TO_LIVE = 30 * 60 * 1000;

    private final ClientScopeKey key;
    private final String storage;
    private long expires;

    public ClientScopeKeyWrapper(ClientScopeKey key, String storage)
    {
        this.key = key;
        this.storage = storage;
        updateTimeToLive();
    }

    public ClientScopeKey getClientScopeKey()
    {
        return key;
    }

    public String getClientStorage()
    {
        return storage;
    }

    /**
     * Restarts the 30 minutes from now.
     */
    public void updateTimeToLive()
    {
        expires = System.currentTimeMillis() + TIME_TO_LIVE;
    }
}
