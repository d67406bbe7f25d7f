package coldfusion.runtime;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Hands out client ids, each one more than the last. The last id is saved in a file in the
 * server's data folder, so ids go on rising after a restart.
 */
public class ClientIDHelper
{
    private final File file = new File(ServiceFactory.getDataDir(), "client.id");
    private int lastId;

    public ClientIDHelper()
    {
        try {
            // A missing or unreadable file starts the count at 0, so the first id is 1.
            lastId = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException none) {
            lastId = 0;
        }
    }

    public synchronized int GetClientId()
    {
        // Not written to the file; ids survive a restart only up to the last save.
        return ++lastId;
    }

    public synchronized void save()
    {
        try {
            // Creates the data folder when it does not exist yet.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Integer.toString(lastId).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ApplicationException("The client id cannot be saved: " + e.getMessage(), e);
        }
    }
}
