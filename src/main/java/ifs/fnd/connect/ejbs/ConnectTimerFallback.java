/*
 * Each FALLBACK run, 60000 ms apart, reads this cluster's batch processor queue messages older
 * than FALLBACK_AGE from storage and forwards each through the forwarder bean. Selecting by
 * cluster rather than node lets any node of the cluster pick up messages the per-node forwarders
 * left behind.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.log.Logger;

import java.util.List;

import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.jms.JMSException;

/**
 * EJB to run timer that checks old batch processor queue messages of this cluster
 * and forwards them to JMS in fixed interval.
 */
@Singleton(name = "ConnectTimerFallback")
@DependsOn("BatchProcessorConfig")
@Startup
public class ConnectTimerFallback extends ConnectTimerBean implements ConnectTimerBean.ConnectTimerFallbackLocal {

    @Override
    public TimerType getTimerType() {
        return TimerType.FALLBACK;
    }

    @Override
    public void action(long startTime, Logger log) throws IfsException, JMSException {
        if (log.trace) log.trace(TAG, "Checking old messages...");

        List<BatchProcQueueMessage> list = ConnectFrameworkStorage.getOldBatchProcQueueMessages(getClusterName(), FALLBACK_AGE);

        for (BatchProcQueueMessage msg : list) {
            if (log.debug) log.debug(TAG, "Forwarding JMS message [&1]...", msg.messageSeqNo);

            // Passes false, while the per-node forward loop in the base class passes true.
            forwarderEjb.forward(msg, false);
        }
    }
}
