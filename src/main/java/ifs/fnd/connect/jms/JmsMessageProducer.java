package ifs.fnd.connect.jms;

import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.log.Logger;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Sends JMS messages made of batch processor queue messages to one destination of this node's broker.
 * Inside a container transaction the send takes effect when the transaction commits.
 */
public abstract class JmsMessageProducer implements AutoCloseable {

    private final Connection connection;
    private final MessageProducer producer;
    private final Session session;
    final Logger log;

    JmsMessageProducer(ConnectionFactory connectionFactory, Destination destination, Logger log) throws JMSException {
        this.log = log;
        connection = connectionFactory.createConnection();
        try {
            // Inside a container transaction these arguments are ignored and the session joins the
            // transaction, so sends take effect at commit.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createProducer(destination);
        } catch (JMSException | RuntimeException e) {
            // Closing the connection on failure keeps a half-built producer from holding it; the
            // exception is then rethrown unchanged.
            connection.close();
            throw e;
        }
    }

    /**
     * A JMS message with the sequence number, the node id and every property of the given message.
     */
    public Message newJmsMessage(BatchProcQueueMessage msg) throws JMSException {
        Message m = session.createMessage();
        // The map's properties are set afterwards, so one with the same name replaces the sequence
        // number or node id.
        m.setLongProperty(BatchProcQueueMessage.Props.MESSAGE_SEQ_NO, msg.messageSeqNo);
        m.setStringProperty(BatchProcQueueMessage.Props.NODE_ID, msg.nodeId);
        for (Map.Entry<String, String> prop : msg.getProperties().entrySet())
            m.setStringProperty(prop.getKey(), prop.getValue());
        return m;
    }

    void send(Message m) throws JMSException {
        producer.send(m);
        // The text is built only when debug logging is on.
        if (log.debug)
            log.debug("Sent JMS message: &1", formatDebugMessage(m));
    }

    @Override
    public void close() throws JMSException {
        // Closing the connection also closes its session and producer.
        connection.close();
    }

    /**
     * The properties of a JMS message, for the log.
     */
    public static String formatDebugMessage(Message m) {
        try {
            // Any failure becomes its text, so logging a message never throws.
            return new BatchProcQueueMessage(m).formatDebugMessage();
        } catch (JMSException | RuntimeException e) {
            return e.toString();
        }
    }
}
