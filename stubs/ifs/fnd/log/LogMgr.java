// Stand-in for the IFS foundation framework logging (ifs.fnd.log), which cannot be had: not IFS code.
package ifs.fnd.log;

import ifs.fnd.sf.j2ee.FndJ2eeContext;

/**
 * Gives the loggers of the current thread.
 */
public final class LogMgr {

    private LogMgr() {
    }

    public static ThreadLoggers getThreadLoggers() {
        return FndJ2eeContext.getCurrentJ2eeContext().getThreadLoggers();
    }

    public static Logger getBatchProcessorLogger() {
        return getThreadLoggers().getBatchProcessorLogger();
    }

    public static Logger getIntegrationLogger() {
        return getThreadLoggers().getIntegrationLogger();
    }

    public static TimingsLogger getTimingsLogger() {
        return new TimingsLogger();
    }

    /** The name of this application (system property fnd.applicationName). */
    public static String getApplicationName() {
        return System.getProperty("fnd.applicationName", "ifsapp-connect");
    }
}
