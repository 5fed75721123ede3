// Stand-in for the IFS foundation framework logging (ifs.fnd.log), which cannot be had: not IFS code.
package ifs.fnd.log;

/**
 * The loggers of one thread. Their levels start from LoggerConfig and may be raised for the thread.
 */
public class ThreadLoggers {

    private int batchProcessorLevel = LoggerConfig.getLevel(LoggerConfig.BATCH_PROCESSOR);
    private int integrationLevel = LoggerConfig.getLevel(LoggerConfig.INTEGRATION);
    private Logger batchProcessorLogger;
    private Logger integrationLogger;

    public int getBatchProcessorLevel() {
        return batchProcessorLevel;
    }

    public void setBatchProcessorLevel(int level) {
        batchProcessorLevel = level;
        batchProcessorLogger = null;
    }

    public Logger getBatchProcessorLogger() {
        if (batchProcessorLogger == null)
            batchProcessorLogger = new Logger(LoggerConfig.BATCH_PROCESSOR, batchProcessorLevel);
        return batchProcessorLogger;
    }

    public int getIntegrationLevel() {
        return integrationLevel;
    }

    public void setIntegrationLevel(int level) {
        integrationLevel = level;
        integrationLogger = null;
    }

    public Logger getIntegrationLogger() {
        if (integrationLogger == null)
            integrationLogger = new Logger(LoggerConfig.INTEGRATION, integrationLevel);
        return integrationLogger;
    }
}
