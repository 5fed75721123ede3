/*
 * Publishes each message unchanged to its topic through the send of the JmsMessageProducer base
 * class.
 */
package ifs.fnd.connect.jms;

import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;

/**
 * Publishes messages to a topic of this node.
 */
public class JmsTopicPublisher extends JmsMessageProducer {

    public JmsTopicPublisher(ConnectionFactory connectionFactory, Topic topic, Logger log) throws JMSException {
        super(connectionFactory, topic, log);
    }

    /**
     * Sets no delivery delay or properties, unlike JmsQueueSender.sendLocal.
     */
    public void publishLocal(Message m) throws JMSException {
        send(m);
    }
}
