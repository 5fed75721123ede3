package ifs.fnd.connect.jms;

import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

/**
 * Sends messages to a queue of this node, at once or after a delivery delay.
 */
public class JmsQueueSender extends JmsMessageProducer {

    /** ActiveMQ's property for a scheduled delivery: JMS 2.0 delivery delay is not supported. */
    private static final String AMQ_SCHEDULED_DELAY = "AMQ_SCHEDULED_DELAY";

    /**
     * Kept for every later sendLocal until it is set again; 0 or less sends at once.
     */
    private long deliveryDelay;

    public JmsQueueSender(ConnectionFactory connectionFactory, Queue queue, Logger log) throws JMSException {
        super(connectionFactory, queue, log);
    }

    /**
     * Only sets the two properties on the message; the message is sent by sendLocal.
     */
    public void setRestrictedQueue(Message m, String restrictedQueueType, String restrictedQueueName) throws JMSException {
        m.setStringProperty(BatchProcQueueMessage.Props.RESTRICTED_QUEUE_TYPE, restrictedQueueType);
        m.setStringProperty(BatchProcQueueMessage.Props.RESTRICTED_QUEUE_NAME, restrictedQueueName);
    }

    /**
     * Delays the delivery of the messages sent after this call.
     */
    public void setDeliveryDelay(long milliseconds) {
        deliveryDelay = milliseconds;
    }

    public void sendLocal(Message m) throws JMSException {
        // Set on the message itself, in milliseconds: a delay of 3000 holds the message for about
        // 3 seconds.
        if (deliveryDelay > 0)
            m.setLongProperty(AMQ_SCHEDULED_DELAY, deliveryDelay);
        send(m);
    }
}
