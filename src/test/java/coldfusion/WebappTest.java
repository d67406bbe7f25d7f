package coldfusion;

import org.junit.AfterClass;

/**
 * Base of the test classes that run the webapp: a class starts the server in its @BeforeClass.
 */
public abstract class WebappTest
{
    protected static WebappServer server;

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }
}
