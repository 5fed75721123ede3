/*
 * Refreshes this node's record with its id, cluster name and current system load every HEARTBEAT
 * run. The record is written every 5000 ms.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.log.Logger;

import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Timer to update the configuration of this node
 */
@Singleton(name = "ConnectTimerHeartbeat")
@DependsOn("BatchProcessorConfig")
@Startup
public class ConnectTimerHeartbeat extends ConnectTimerBean implements ConnectTimerBean.ConnectTimerHeartbeatLocal {

    @Override
    protected TimerType getTimerType() {
        return TimerType.HEARTBEAT;
    }

    @Override
    protected void action(long startTime, Logger log) throws IfsException {
        if (log.trace) log.trace(TAG, "Updating node configuration for [&1]...", getNodeId());

        // The manager creates this timer first at startup, with a delay of 0.
        ConnectFrameworkStorage.updateConnectNode(getNodeId(), getClusterName(), getNodeLoad());
    }
}
