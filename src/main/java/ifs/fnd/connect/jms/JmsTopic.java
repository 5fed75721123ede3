package ifs.fnd.connect.jms;

import ifs.fnd.log.Logger;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import javax.jms.Topic;

/**
 * The JMS topics of the Batch Processor, looked up once from the container.
 */
public enum JmsTopic {
    ADMIN_TOPIC("BatchProcessorAdminTopic"),
    FND_ADMIN_TOPIC("FndAdminTopic");

    /** The name of the topic in the broker and the container. */
    public final String topicName;
    /**
     * Set by init; null until init has run.
     */
    private Topic topic;

    JmsTopic(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Must run before getJmsTopic is used; each call looks all topics up again.
     */
    public static void init(Logger log) {
        for (JmsTopic t : values()) {
            t.topic = (Topic) FndJ2eeContext.lookupResource(t.topicName);
            if (log.info)
                log.info("JMS topic [&1] initialized", t.topicName);
        }
    }

    public Topic getJmsTopic() {
        return topic;
    }
}
