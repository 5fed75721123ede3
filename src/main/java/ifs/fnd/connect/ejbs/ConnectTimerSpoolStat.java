/*
 * Spools ApplicationMessageStat entries each SPOOL_STAT run, 60000 ms apart. The work is wrapped
 * in a timings-logger request that is ended in finally, so it is closed even when spooling throws.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.connect.impl.ApplicationMessageStat;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.TimingsLogger;

import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Timer for spooling ApplicationMessageStat entries
 */
@Singleton(name = "ConnectTimerSpoolStat")
@DependsOn("BatchProcessorConfig")
@Startup
public class ConnectTimerSpoolStat extends ConnectTimerBean implements ConnectTimerBean.ConnectTimerSpoolStatLocal {

    @Override
    public TimerType getTimerType() {
        return TimerType.SPOOL_STAT;
    }

    @Override
    public void action(long startTime, Logger log) {
        TimingsLogger timingsLogger = LogMgr.getTimingsLogger();
        // Paired with endRequest in the finally block below.
        timingsLogger.startRequest(false);

        try {
            if (log.trace) log.trace(TAG, "Spooling ApplicationMessageStat entries");

            ApplicationMessageStat.spool(log);
        } finally {
            timingsLogger.endRequest();
        }
    }
}
