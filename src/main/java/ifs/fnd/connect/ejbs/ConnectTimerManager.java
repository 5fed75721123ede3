/*
 * Starts and supervises the six Connect timer beans. At startup it works out the node id and
 * cluster name, and on non-main applications it pushes logging and IFS properties to storage. It
 * then registers the node, links each TimerType to its bean and creates the first timers. A
 * one-minute schedule then recreates any timer whose type is not marked as created. On destroy it
 * unregisters the node. The static node id and cluster name set here are what
 * ConnectTimerBean.getNodeId and getClusterName return.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerCleanupLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerFallbackLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerHeartbeatLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerInvokeForwarderLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerPostForwarderLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerSpoolStatLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.TimerType;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.LoggerConfig;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.service.IfsSystemProperty;

import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.jms.JMSException;

/**
 * DependsOn makes the container start all six timer beans first, so the injected references below
 * can be used in doInit.
 */
@Singleton(name = "ConnectTimerManager")
@DependsOn({"ConnectTimerHeartbeat", "ConnectTimerPostForwarder", "ConnectTimerInvokeForwarder","ConnectTimerFallback", "ConnectTimerCleanup", "ConnectTimerSpoolStat"})
@Startup
public class ConnectTimerManager extends AbstractBean {
    // Static so the timer beans can read them without a reference to this singleton; set by
    // fetchNodeId.
    private static String nodeId;
    private static String clusterName;

    @EJB(name="ConnectTimerHeartbeat")
    ConnectTimerHeartbeatLocal heartbeatEjb;

    @EJB(name="ConnectTimerPostForwarder")
    ConnectTimerPostForwarderLocal postForwarderEjb;

    @EJB(name="ConnectTimerInvokeForwarder")
    ConnectTimerInvokeForwarderLocal invokeForwarderEjb;

    @EJB(name="ConnectTimerFallback")
    ConnectTimerFallbackLocal fallbackEjb;

    @EJB(name="ConnectTimerCleanup")
    ConnectTimerCleanupLocal cleanupEjb;

    @EJB(name="ConnectTimerSpoolStat")
    ConnectTimerSpoolStatLocal spoolStatEjb;

    //==========================================================================
    // Initialization/Destroy
    //==========================================================================

    @Override
    void doInit() throws IfsException, JMSException {
        // fetchNodeId runs before registration and before any timer starts, since both read nodeId
        // and clusterName.
        Logger log = initializeBatchProcessorLogger();

        initializeFndContext();

        fetchNodeId();

        try {
            boolean isMain = "ifsapp-main".equals(LogMgr.getApplicationName());

            // Only applications other than the main one store their logging and IFS property
            // snapshots.
            if (!isMain) {
                if (log.info) log.info(ConnectTimerBean.TAG, "Initializing Logging Properties...");

                String logProps = LoggerConfig.getInitConfig();

                ConnectFrameworkStorage.initJsfProperties("LOGGING", logProps);

                if (log.info) log.info(ConnectTimerBean.TAG, "Initializing IFS Properties...");

                String ifsProps = IfsProperties.getSnapshot().getImageProperties();

                ConnectFrameworkStorage.initJsfProperties("IFS", ifsProps);
            }

            if (log.info) log.info(ConnectTimerBean.TAG, "Registering node [&1]...", nodeId);

            ConnectFrameworkStorage.registerConnectNode(nodeId, clusterName, ConnectTimerBean.getNodeLoad());

        } catch (IfsException | RuntimeException e) {
            log.error(e, ConnectTimerBean.TAG, "Exception while registering node : &1", e.toString());
        }

        // Must come before startTimers, which throws if any TimerType still has no bean.
        TimerType.HEARTBEAT.ejb       = heartbeatEjb;
        TimerType.POST_FORWARDER.ejb  = postForwarderEjb;
        TimerType.INVOKE_FORWARDER.ejb= invokeForwarderEjb;
        TimerType.FALLBACK.ejb        = fallbackEjb;
        TimerType.CLEANUP.ejb         = cleanupEjb;
        TimerType.SPOOL_STAT.ejb      = spoolStatEjb;

        startTimers(true, log);
    }

    @Override
    void doDestroy() throws IfsException, JMSException {
        Logger log = initializeBatchProcessorLogger();

        try {
            initializeFndContext();

            if (log.info) log.info(ConnectTimerBean.TAG, "Unregistering node [&1]...", nodeId);

            ConnectFrameworkStorage.unregisterConnectNode(nodeId);

            // Cleared only after a successful unregister; if it fails, the id stays set.
            nodeId = null;
        } catch (IfsException | RuntimeException e) {
            log.error(e, ConnectTimerBean.TAG, "Exception while unregistering node : &1", e.toString());
        }
    }

    // this schedule is used to ensure all timers are defined and running (without reinstalling)
    @Schedule(minute = "*/1", hour = "*", persistent = false)
    public void checkTimers() {
        // Runs every minute with init false, so missing timers come back after their defined
        // delay, not the startup delay.
        Logger log = initializeBatchProcessorLogger();

        if (log.info) log.info(ConnectTimerBean.TAG, "Starting Manager timer...");

        startTimers(false, log);
    }

    // Creates a timer only for types not already marked as created, so running timers are not
    // scheduled a second time.
    private void startTimers(boolean init, Logger log) {
        for (TimerType timerType : TimerType.values()) {

            if (log.debug) log.debug(ConnectTimerBean.TAG, "Checking timer [&1]", timerType.name());

            if (timerType.ejb == null) {
                log.error(ConnectTimerBean.TAG, "Instance of timer [&1] not available", timerType.name());

                throw new RuntimeException("Instance of timer [" + timerType.name() + "] not available");
            }

            if (!timerType.isTimerCreated()) {
                if (log.debug) log.debug(ConnectTimerBean.TAG, " - creating timer...");

                // For example, at startup HEARTBEAT gets 0 and FALLBACK gets 15000 ms, while from
                // checkTimers CLEANUP gets its defined 60000 ms.
                long delay = (!init) ? timerType.definedDelay : (timerType == TimerType.HEARTBEAT) ? 0 : ConnectTimerBean.INIT_DELAY;

                // A start time of 0 makes createTimer skip the delay and duration figures for this
                // call.
                timerType.ejb.createTimer(timerType, delay, 0, log);

            }
        }
    }

    // The main application always gets the cluster MAIN with node MAIN1; any other application
    // gets cluster INT and the NODE_ID system property.
    private static void fetchNodeId() throws IfsException {
        boolean isMain = "ifsapp-main".equals(LogMgr.getApplicationName());

        if (isMain) {
            clusterName = "MAIN";
            nodeId      = "MAIN1";
        } else {
            clusterName = "INT";
            nodeId      = IfsSystemProperty.NODE_ID;
        }
    }

    static String getNodeId() { return nodeId; }

    static String getClusterName() { return clusterName; }
}
