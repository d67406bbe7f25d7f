/*
 * Starts the webapp in an embedded Jetty bound to a free loopback port, serving a temporary web
 * root. Tests write templates into that root and send requests through clients that each hold
 * their own cookies. useSettings, when needed, must run before the constructor. stop ends the
 * server. uri reads the port from the first connector, so requests only work once the constructor
 * has started the server.
 */
package coldfusion;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the webapp, with its own web.xml, in an embedded Jetty on localhost and a free
 * port, serving templates that a test writes into a temporary web root.
 */
public class WebappServer
{
    /**
     * Temporary web root; paths given to write resolve against it and are served under context
     * path "/".
     */
    public final File root;
    private final Server server;

    /**
     * Points the server at a settings file holding the given key=value pairs; call it before
     * anything touches ServiceFactory.
     */
    public static void useSettings(String... pairs) throws Exception
    {
        Properties props = new Properties();
        // Each pair is split at its first '=', so "a=b=c" gives key a and value b=c; a pair with
        // no '=' makes substring throw.
        for (String pair : pairs)
            props.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        File file = File.createTempFile("settings", ".properties");
        // The file stays until the JVM exits, so it is still there whenever the settings are read.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        // A system property lasts for the whole JVM, so it also applies to servers built later in
        // the same run unless it is changed.
        System.setProperty("coldfusion.settings", file.getPath());
    }

    public WebappServer() throws Exception
    {
        root = Files.createTempDirectory("webroot").toFile();
        // Port 0 lets the operating system pick a free port; uri looks it up afterwards.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext context = new WebAppContext();
        // A relative path, so it resolves against the working directory, which must be the project
        // directory.
        context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        context.setResourceBase(root.getPath());
        context.setContextPath("/");
        server.setHandler(context);
        server.start();
    }

    public void stop() throws Exception
    {
        server.stop();
    }

    public void write(String path, String... lines) throws Exception
    {
        File file = new File(root, path);
        // Creates missing folders such as app/sub before writing.
        file.getParentFile().mkdirs();
        // Lines are joined with "\n" and get no trailing newline, so argument n is template line
        // n, as the error-line tests rely on.
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** A browser: an HTTP client with its own cookie jar. */
    public static HttpClient browser()
    {
        // A new CookieManager for each call gives each client its own jar; ACCEPT_ALL keeps every
        // cookie the server sets.
        return HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
    }

    public HttpResponse<String> get(HttpClient browser, String path) throws Exception
    {
        return browser.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public String post(String path, String body) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // post uses a fresh client, so it never sends cookies from earlier requests.
        return browser().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private URI uri(String path)
    {
        // The connector is the one made from the constructor's address, and its local port is the
        // one actually bound.
        return URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
    }

    public String page(HttpClient browser, String path) throws Exception
    {
        // Trimming removes surrounding whitespace left by template lines, so tests can compare
        // exact text.
        return get(browser, path).body().trim();
    }
}
