package ifs.fnd.connect.task;

import ifs.application.fndconnectframework.FndConnectHandlerLocal;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.ejbs.ApplicationMessageConsumerBean;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

/**
 * Processes the Released messages of a restricted queue one at a time, in id order. In order, a Failed
 * message blocks the queue; in sequence, the next message follows a failed one. Where THREAD_COUNT is
 * over 1, only the messages of the bean's thread number (id modulo THREAD_COUNT) are taken.
 */
public class RestrictedQueueTask {

    private final ApplicationMessageConsumerBean mdb;
    private final String queue;
    private final boolean inOrder;

    public RestrictedQueueTask(ApplicationMessageConsumerBean mdb, String queue, boolean inOrder) {
        this.mdb = mdb;
        this.queue = queue;
        this.inOrder = inOrder;
    }

    /**
     * Processes messages until none is left, the queue is blocked or the maximum processing time has elapsed.
     *
     * @return whether any message was processed
     */
    public boolean processQueue() throws IfsException {
        Logger log = LogMgr.getBatchProcessorLogger();
        FndConnectHandlerLocal handler = mdb.getConnectHandler();
        // Read once per call, so a THREAD_COUNT change takes effect from the next call.
        int threadCount = MessageQueueTask.getQueueConfig(queue, handler).threadCount;
        boolean processed = false;

        for (Object[] next; (next = ConnectFrameworkStorage.getNextApplicationMessage(queue, threadCount, mdb.getRestrictedQueueThreadNo(), inOrder)) != null;) {
            long id = (Long) next[0];

            // next holds the id and the state. A Failed one ends processing here and is not
            // retried.
            if ("Failed".equals(next[1])) {
                if (log.info) log.info("Queue [&1] is blocked by failed application message [&2]", queue, id);
                break;
            }

            try {
                new MessageQueueTask().processMessage(id, queue, handler);
            } catch (IfsException | RuntimeException e) {
                // The failure is recorded on the message and processing goes on with the next one;
                // it still counts as processed.
                log.error(e, "Application message [&1] failed: &2", id, e.toString());
                handler.setError(id, e.toString());
            }
            processed = true;

            // Checked after each message, so once a Released message is found, at least one is
            // processed.
            if (mdb.maxProcessTimeElapsed())
                break;
        }
        return processed;
    }

    /**
     * Whether Released messages are left in the queue.
     */
    public boolean checkRestrictedQueue() throws IfsException {
        return ConnectFrameworkStorage.hasReleasedMessages(queue);
    }
}
