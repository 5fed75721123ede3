/*
 * Removes inactive node records, old topic messages and sent messages on each CLEANUP run, 60000
 * ms apart. The three storage calls run in this order. An exception from any of them stops the
 * rest for that run and goes to the base timeout handler.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.log.Logger;

import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Timer for handling cleanup: inactive nodes, old topic messages and sent messages.
 */
@Singleton(name = "ConnectTimerCleanup")
@DependsOn("BatchProcessorConfig")
@Startup
public class ConnectTimerCleanup extends ConnectTimerBean implements ConnectTimerBean.ConnectTimerCleanupLocal {

    @Override
    public TimerType getTimerType() {
        return TimerType.CLEANUP;
    }

    @Override
    public void action(long startTime, Logger log) throws IfsException {
        if (log.trace) log.trace(TAG, "Removing inactive nodes ...");

        ConnectFrameworkStorage.cleanupConnectNodes(NODE_CLEANUP_AGE);

        if (log.trace) log.trace(TAG, "Cleaning up old Topic messages ...");

        ConnectFrameworkStorage.cleanupTopicMessages(TOPIC_CLEANUP_AGE);

        if (log.trace) log.trace(TAG, "Cleaning up sent messages ...");

        // Takes no age argument, unlike the two calls before it.
        ConnectFrameworkStorage.cleanupSentMessages();
    }
}
