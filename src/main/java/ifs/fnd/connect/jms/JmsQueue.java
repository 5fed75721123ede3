package ifs.fnd.connect.jms;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import javax.jms.Queue;

/**
 * The JMS queues of the Batch Processor, looked up once from the container.
 */
public enum JmsQueue {
    DEAFAULT("BatchProcessorDefaultQueue"),
    IN_SEQUENCE("BatchProcessorInSequenceQueue"),
    IN_ORDER("BatchProcessorInOrderQueue"),
    INVOKE("BatchProcessorInvokeQueue"),
    ADMIN("BatchProcessorAdminQueue"),
    READER("BatchProcessorReaderQueue");

    /** The name of the queue in the broker and the container. */
    public final String queueName;
    /**
     * Set by init; null until init has run, so getJmsQueue returns null before that.
     */
    private Queue queue;

    JmsQueue(String queueName) {
        this.queueName = queueName;
    }

    /**
     * Must run before any queue is used; each call looks all queues up again and replaces them.
     */
    public static void init(Logger log) {
        for (JmsQueue q : values()) {
            q.queue = (Queue) FndJ2eeContext.lookupResource(q.queueName);
            if (log.info)
                log.info("JMS queue [&1] initialized", q.queueName);
        }
    }

    public Queue getJmsQueue() {
        return queue;
    }

    /**
     * The queue of the given name.
     */
    public static Queue getJmsQueue(String queueName) {
        // Matches queueName exactly, not the constant name: "BatchProcessorAdminQueue" finds
        // ADMIN, while "ADMIN" throws.
        for (JmsQueue q : values()) {
            if (q.queueName.equals(queueName))
                return q.queue;
        }
        throw new IfsRuntimeException("Unknown JMS queue [&1]", queueName);
    }
}
