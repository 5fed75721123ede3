package ifs.fnd.connect.config;

import java.util.Map;

/**
 * A message queue: an instance of group MESSAGE_QUEUES.
 */
public class MessageQueuesConfig extends InstanceConfig {

    /** STOP_QUEUE: messages are suspended instead of executed. */
    public final boolean stopQueue;
    /** THREAD_COUNT: the number of threads of a restricted queue, 1 where none is set. */
    public final int threadCount;

    MessageQueuesConfig(String name, Map<String, String> params) {
        super(name, params);
        stopQueue = isTrue("STOP_QUEUE");
        String threads = getParameter("THREAD_COUNT");
        // A THREAD_COUNT that is not a number throws NumberFormatException here, and the whole
        // ConfigCache then fails to load.
        threadCount = threads == null ? 1 : Integer.parseInt(threads.trim());
    }

    public String getQueueName() {
        return name;
    }
}
