package ifs.fnd.connect.task;

import ifs.application.fndconnectframework.FndConnectHandlerLocal;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.MessageQueuesConfig;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

/**
 * Processes one application message of a message queue.
 */
public class MessageQueueTask {

    /**
     * Executes a Released message of the queue and sets it Finished; in a stopped queue (STOP_QUEUE) it is
     * set Suspended instead. Messages in other states are skipped. A failure is thrown to the caller.
     */
    public void processMessage(long appMsgId, String queue, FndConnectHandlerLocal handler) throws IfsException {
        Logger log = LogMgr.getBatchProcessorLogger();
        String state = ConnectFrameworkStorage.getApplicationMessageState(appMsgId, queue);

        // A null state is skipped too, so a gone or already handled message is not executed again.
        if (!"Released".equals(state)) {
            if (log.info) log.info("Skipped application message [&1] in state [&2]", appMsgId, state);
            return;
        }

        // Checked only for Released messages, so only they become Suspended.
        if (getQueueConfig(queue, handler).stopQueue) {
            if (log.info) log.info("Queue [&1] is stopped: suspending application message [&2]", queue, appMsgId);
            ConnectFrameworkStorage.setApplicationMessageState(appMsgId, "Suspended");
            return;
        }

        // If executeMessage throws, the state is not set to Finished and the caller gets the
        // failure.
        handler.executeMessage(appMsgId);
        ConnectFrameworkStorage.setApplicationMessageState(appMsgId, "Finished");

        if (log.info) log.info("Application message [&1] finished", appMsgId);
    }

    static MessageQueuesConfig getQueueConfig(String queue, FndConnectHandlerLocal handler) throws IfsException {
        ConfigCache cache = ConfigCache.getInstance();
        // With no current cache, the configuration is loaded through the handler and becomes the
        // current cache.
        if (cache == null)
            cache = handler.loadConfig().getConfigCache();
        return cache.getQueueConfig(queue);
    }
}
