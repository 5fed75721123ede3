/*
 * Runs the Connect Framework's self-rescheduling timers, with each subclass setting the timer type
 * through getTimerType and the work through action. On expiry, timeout sets up logging and the
 * FndContext, runs action, and reports success or failure to TimerErrorManager under "TIMER:" plus
 * the type name. It then always calls createTimer for the next single-action run. createTimer
 * keeps per-type delay and duration statistics in the shared TimerType constant, so all beans of a
 * type and the manager see one record. forward is the shared polling loop used by the POST and
 * INVOKE forwarder subclasses.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.impl.TimerErrorManager;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.log.Logger;
import ifs.fnd.log.Tags;
import ifs.fnd.sf.storage.FndConnection;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.jms.JMSException;

/**
 * EJB to run timers managing basic functionality of Connect Framework: scheduling and forwarding JMS messages.
 * All timers are created and managed by @link ConnectTimerManager
 *
 * @see ConnectTimerManager
 */
public abstract class ConnectTimerBean extends AbstractBean {
    /**
     * Wait timeouts handed to ConnectFrameworkStorage.waitForNotification when a forwarder poll
     * finds no messages; POST and INVOKE use separate constants.
     */
    static final int POST_NOTIFY_TIMEOUT   = 1;
    static final int INVOKE_NOTIFY_TIMEOUT = 1;

    /**
     * Upper bound for one forward run; the loop compares against startTime plus this value times
     * 1000 milliseconds.
     */
    static final int FORWARDER_LIFETIME = 10; // seconds
    /**
     * Age limits handed to the fallback and cleanup storage calls; their unit is set by those
     * storage methods.
     */
    static final int FALLBACK_AGE       = 60;
    static final int NODE_CLEANUP_AGE   = 60;
    static final int TOPIC_CLEANUP_AGE  = 300;

    static final String TIMER_PREFIX = "ifs.connect.";
    /**
     * Start delay in milliseconds that the manager gives every timer except HEARTBEAT on its first
     * creation.
     */
    static final long INIT_DELAY = 15000;

    static final Tags TAG = new Tags("CONNECT_TIMERS");

    @EJB(name="BatchProcessorForwarder")
    ForwarderBeanLocal forwarderEjb;

    @Resource
    TimerService timerService;

    /**
     * Per-type run record built by createTimer; lastEnd is a currentTimeMillis value, and maxDelay
     * and maxDuration are the largest gaps seen in milliseconds.
     */
    private static class TimerStat {
        private long maxDuration;
        private long maxDelay;
        private long lastEnd;
        private boolean timerCreated = false;

        @Override
        public String toString() {
            return "TimerStat{" +
                    "maxDuration=" + maxDuration +
                    ", maxDelay=" + maxDelay +
                    ", lastEnd=" + lastEnd +
                    ", timerCreated=" + timerCreated +
                    '}';
        }
    }

    /**
     * One constant per timer bean; definedDelay is the normal gap in milliseconds before the next
     * run, and 0 reschedules a forwarder at once.
     */
    public enum TimerType {
        HEARTBEAT(5000),
        POST_FORWARDER(0),
        INVOKE_FORWARDER(0),
        FALLBACK(60000),
        CLEANUP(60000),
        SPOOL_STAT(60000);

        final long definedDelay;

        /**
         * Bean that owns this timer type, assigned by ConnectTimerManager.doInit and needed before
         * startTimers runs.
         */
        ConnectTimerLocal ejb;

        /**
         * Null until createTimer first runs for this type, so isTimerCreated reports false until
         * then.
         */
        private TimerStat statistics;

        TimerType(long delay) {
            definedDelay = delay;
        }

        boolean isTimerCreated() {
            return statistics != null && statistics.timerCreated;
        }
    }

    /**
     * Common local view that lets the manager create a timer on any of the six beans through
     * TimerType.ejb.
     */
    public interface ConnectTimerLocal {
        void createTimer(TimerType timerDef, long delay, long startTime, Logger log);
    }

    @Local
    public interface ConnectTimerHeartbeatLocal extends ConnectTimerLocal {}

    @Local
    public interface ConnectTimerPostForwarderLocal extends ConnectTimerLocal {}

    @Local
    public interface ConnectTimerInvokeForwarderLocal extends ConnectTimerLocal {}

    @Local
    public interface ConnectTimerFallbackLocal extends ConnectTimerLocal {}

    @Local
    public interface ConnectTimerCleanupLocal extends ConnectTimerLocal {}

    @Local
    public interface ConnectTimerSpoolStatLocal extends ConnectTimerLocal {}

    //==========================================================================
    // start timers
    //==========================================================================
    @Timeout
    public void timeout() {
        // Taken before any work so createTimer can measure this run's duration and the gap since
        // the last run ended.
        long startTime = System.currentTimeMillis();

        TimerType timerDef = getTimerType();

        TimerErrorManager errMgr = TimerErrorManager.getInstance();

        String timerName = timerDef.name();

        String uniqueTimerName = "TIMER:" + timerName;

        Logger log = initializeBatchProcessorLogger();

        if (log.trace) log.trace(TAG, "Starting timer [&1] at node [&2/&3]...", timerName, getNodeId(), getClusterName());

        try {
            initializeFndContext();

            action(startTime, log);

            errMgr.success(uniqueTimerName);
        } catch (IfsException | JMSException | RuntimeException e) {
            errMgr.error(uniqueTimerName, e, log);

            log.error(e, TAG, "Exception in timer [&1]: &2", timerName, e.toString());
        } finally {
            FndContext.clearCurrentContext();

            // Runs in finally so the timer chain goes on after a caught failure; for example, a
            // HEARTBEAT whose error delay is 20000 waits 20000 ms, while an error delay of 0
            // leaves its defined 5000 ms.
            createTimer(timerDef, Math.max(errMgr.getDelay(uniqueTimerName), timerDef.definedDelay), startTime, log);

            if (log.trace) log.trace(TAG, "Exiting timer [&1]...", timerName);
        }
    }

    /**
     * Schedules one non-persistent single-action timer named TIMER_PREFIX plus the type name and
     * records whether scheduling worked. A startTime of 0, as passed by the manager, skips the
     * delay and duration figures but still sets lastEnd.
     */
    public void createTimer(TimerType timerDef, long delay, long startTime, Logger log) {
        // Locks the shared enum constant because the manager's checkTimers and this bean's own
        // timeout may both reach this method for the same type.
        synchronized (timerDef) {
            TimerStat desc = timerDef.statistics;

            if (desc == null) {
                desc = new TimerStat();
            }

            String name = TIMER_PREFIX + timerDef.name();

            if (log.debug) log.debug(TAG, "Creating timer [&1] with delay [&2] ms", name, delay);

            try {
                timerService.createSingleActionTimer(delay, new TimerConfig(name, false));
                desc.timerCreated = true;
            } catch (RuntimeException e) {
                log.error(e, TAG, "Could not create timer [&1]", name);

                desc.timerCreated = false;
            }

            // Gap between the end of the previous run and the start of this one; for example,
            // lastEnd 1000 and startTime 6000 give 5000, which replaces maxDelay only if it is
            // larger.
            long lastDelay = startTime > 0 && desc.lastEnd > 0 ? startTime - desc.lastEnd : 0;

            if (lastDelay > desc.maxDelay) {
                if (log.debug) log.debug(TAG, "Replacing last delay [&1] with [&2] for [&3]", desc.maxDelay, lastDelay, name);

                desc.maxDelay = lastDelay;
            }

            desc.lastEnd = System.currentTimeMillis();

            // Measured from the timeout's start to after the new timer is created, so it includes
            // the action and the scheduling.
            long lastDuration = startTime > 0 ? desc.lastEnd - startTime : 0;

            if (startTime > 0 && lastDuration > desc.maxDuration) {
                if (log.debug) log.debug(TAG, "Replacing last duration [&1] with [&2] for [&3]", desc.maxDuration, lastDuration, name);

                desc.maxDuration = lastDuration;
            }

            timerDef.statistics = desc;

            if (log.debug) log.debug(TAG, "Timer [&1]: delay=&2, duration=&3", name, lastDelay, lastDuration);
        }
    }

    public static String getNodeId() {
        return ConnectTimerManager.getNodeId();
    }

    public static String getClusterName() {
        return ConnectTimerManager.getClusterName();
    }

    /**
     * Reports the JVM's system load average, which the JDK gives as a negative value where the
     * platform can't supply it.
     */
    public static double getNodeLoad() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

        return os.getSystemLoadAverage();
    }

    protected abstract TimerType getTimerType();

    protected abstract void action(long startTime, Logger log) throws IfsException, JMSException;

    //==========================================================================
    // forwarder
    //==========================================================================

    void forward(boolean isInvoke, long startTime, Logger log) throws IfsException, JMSException {
        String timerType = isInvoke ? "INVOKE" : "POST";

        if (log.trace) log.trace(TAG, "Fired &1 timer...", timerType);

        try (FndConnection conn = ConnectFrameworkStorage.getConnection()) {

            // Polls for this node's messages until the lifetime has passed; with startTime T the
            // loop runs while now is at most T + 10000 ms, and a single pass can end past that
            // limit.
            while (System.currentTimeMillis() <= startTime + (FORWARDER_LIFETIME * 1000)) {
                if (log.debug) log.debug(TAG, "Searching &1 messages for node [&2]...", timerType, getNodeId());

                List<BatchProcQueueMessage> list = ConnectFrameworkStorage.getBatchProcQueueMessages(conn, getNodeId(), isInvoke);

                if (list.isEmpty()) {
                    if (log.debug) log.debug(TAG, "Waiting for &1 notification...", timerType);

                    // Blocks on the same connection until a notification arrives or the timeout
                    // ends, so an empty queue does not spin.
                    ConnectFrameworkStorage.waitForNotification(conn, getNodeId(), isInvoke, isInvoke ? INVOKE_NOTIFY_TIMEOUT : POST_NOTIFY_TIMEOUT);

                    if (log.debug) log.debug(TAG, "&1 notification received", timerType);
                } else {
                    for (BatchProcQueueMessage msg : list) {
                        if (log.debug) log.debug(TAG, "Forwarding JMS message [&1]...", msg.messageSeqNo);

                        // Passes true here, where the fallback timer passes false for the same
                        // call.
                        forwarderEjb.forward(msg, true);
                    }
                }
            }
        }
    }
}
