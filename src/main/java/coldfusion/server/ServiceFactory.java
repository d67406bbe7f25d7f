/*
 * Builds every server service once, as static fields initialised in declaration order when the
 * class is first used, and hands them out through static getters. Settings load first, dataDir is
 * derived from them, and the cron service needs dataDir, so that order must be kept.
 * RuntimeService and SecurityService share the one Properties object. A failure to read the
 * settings aborts class initialisation, so no getter can be reached.
 */
package coldfusion.server;

import coldfusion.monitor.MonitoringService;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ClientScopeService;
import coldfusion.scheduling.CronServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Creates each service once, from the settings: coldfusion/server/settings.properties holds every
 * key with its default, and the file named by the system property coldfusion.settings overrides
 * them.
 */
public class ServiceFactory
{
    public static final String SETTINGS_PROPERTY = "coldfusion.settings";

    private static final Properties settings = loadSettings();
    /**
     * getProperty must find server.dataDir, which the defaults file is meant to supply; an empty
     * value picks the folder cfserver under java.io.tmpdir.
     */
    private static final File dataDir = settings.getProperty("server.dataDir").length() > 0
            ? new File(settings.getProperty("server.dataDir"))
            : new File(System.getProperty("java.io.tmpdir"), "cfserver");
    private static final LoggingService loggingService = new LoggingService();
    private static final SchedulerService schedulerService = new SchedulerService();
    private static final RuntimeService runtimeService = new RuntimeService(settings);
    private static final SecurityService securityService = new SecurityService(settings);
    private static final LicenseService licenseService = new LicenseService();
    /**
     * Boolean.parseBoolean gives false for anything but true in any case, including a missing key.
     */
    private static final DebuggingService debuggingService =
            new DebuggingService(Boolean.parseBoolean(settings.getProperty("debugging.enabled")));
    private static final MonitoringService monitoringService =
            new MonitoringService(Boolean.parseBoolean(settings.getProperty("monitoring.enabled")),
                    Boolean.parseBoolean(settings.getProperty("monitoring.rejectNewRequests")));
    private static final MetricsService metricsService = new MetricsService();
    private static final CronServiceImpl cronService = startCronService();
    private static final ClientScopeService clientScopeService = new ClientScopeService(settings.getProperty("runtime.clientStorage"));

    private static Properties loadSettings()
    {
        Properties props = new Properties();
        // Resolved next to this class, so the defaults come from
        // coldfusion/server/settings.properties on the class path.
        try (InputStream in = ServiceFactory.class.getResourceAsStream("settings.properties")) {
            props.load(in);
            String file = System.getProperty(SETTINGS_PROPERTY);
            if (file != null && file.length() > 0) {
                try (InputStream own = new FileInputStream(file)) {
                    // Loading into the same Properties replaces each default whose key the
                    // override file repeats and keeps the rest; an unset or empty system property
                    // skips the file.
                    props.load(own);
                }
            }
        } catch (IOException e) {
            // Thrown from a static initialiser, this surfaces as ExceptionInInitializerError on
            // the first use of the factory.
            throw new IllegalStateException("The server settings cannot be read: " + e.getMessage(), e);
        }
        return props;
    }

    /**
     * The scheduled tasks, kept in the file scheduler.tasks in the data folder; tasks saved there
     * are loaded and run again.
     */
    private static CronServiceImpl startCronService()
    {
        CronServiceImpl service = new CronServiceImpl(new File(dataDir, "scheduler.tasks"));
        try {
            // Loads only when the file exists, so a first start with no saved tasks does not fail;
            // a failed load is logged and the service is still returned.
            if (new File(dataDir, "scheduler.tasks").exists())
                service.load();
        } catch (ServiceException e) {
            CFLogs.SERVER_LOG.error(e);
        }
        return service;
    }

    /**
     * The folder where the server keeps its files.
     */
    public static File getDataDir()
    {
        return dataDir;
    }

    public static RuntimeService getRuntimeService()
    {
        return runtimeService;
    }

    public static SecurityService getSecurityService()
    {
        return securityService;
    }

    public static LicenseService getLicenseService()
    {
        return licenseService;
    }

    public static DebuggingService getDebuggingService()
    {
        return debuggingService;
    }

    public static MonitoringService getMonitoringService()
    {
        return monitoringService;
    }

    public static MetricsService getMetricsService()
    {
        return metricsService;
    }

    public static LoggingService getLoggingService()
    {
        return loggingService;
    }

    public static SchedulerService getSchedulerService()
    {
        return schedulerService;
    }

    public static CronServiceImpl getCronService()
    {
        return cronService;
    }

    public static ClientScopeService getClientScopeService()
    {
        return clientScopeService;
    }
}
