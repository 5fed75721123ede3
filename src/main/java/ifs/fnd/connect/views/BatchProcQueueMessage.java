/*
 * Carries one batch processor queue message as a sequence number, a node id and a map of string
 * properties. One constructor takes these parts as given. The other rebuilds them from a received
 * JMS message, moving message_seq_no and node_id out of the map so that they are held only in the
 * fields. Callers read properties as optional strings, mandatory strings, longs or ints, and
 * setProperty stores every value in its String.valueOf form.
 */
package ifs.fnd.connect.views;

import ifs.fnd.base.IfsRuntimeException;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message of the batch processor queue (table batch_proc_queue): its sequence number, target node
 * and properties, which become the JMS properties of the forwarded message.
 */
public class BatchProcQueueMessage {

    /** Names of the properties. */
    public static final class Props {
        public static final String MESSAGE_SEQ_NO = "message_seq_no";
        public static final String NODE_ID = "node_id";
        public static final String METHOD = "method";
        public static final String EXECUTION_MODE = "execution_mode";
        public static final String QUEUE = "queue";
        public static final String APPLICATION_MESSAGE_ID = "application_message_id";
        public static final String JMS_QUEUE_NAME = "jms_queue_name";
        public static final String JMS_DELIVERY_DELAY = "jms_delivery_delay";
        public static final String RESTRICTED_QUEUE_TYPE = "restricted_queue_type";
        public static final String RESTRICTED_QUEUE_NAME = "restricted_queue_name";
        public static final String RESTRICTED_QUEUE_CHECK = "restricted_queue_check";
        public static final String INSTANCE_NAME = "instance_name";
        public static final String READER_MESSAGE_ID = "reader_message_id";

        private Props() {
        }
    }

    public final long messageSeqNo;
    public final String nodeId;
    /**
     * The first constructor keeps the caller's map itself, so setProperty changes that map.
     */
    private final Map<String, String> properties;

    public BatchProcQueueMessage(long messageSeqNo, String nodeId, Map<String, String> properties) {
        this.messageSeqNo = messageSeqNo;
        this.nodeId = nodeId;
        this.properties = properties;
    }

    /**
     * Copies the properties of a JMS message, less those of JMS and of the broker.
     */
    public BatchProcQueueMessage(Message m) throws JMSException {
        properties = new TreeMap<>();
        for (Enumeration<?> names = m.getPropertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            // Names from JMS and ActiveMQ, such as the AMQ_SCHEDULED_DELAY set by JmsQueueSender,
            // are left out so that they are not carried on as message properties.
            if (!name.startsWith("JMS") && !name.startsWith("AMQ_"))
                properties.put(name, String.valueOf(m.getObjectProperty(name)));
        }
        String seqNo = properties.remove(Props.MESSAGE_SEQ_NO);
        // A message without message_seq_no gets 0, and a non-numeric value throws
        // NumberFormatException.
        messageSeqNo = seqNo == null ? 0 : Long.parseLong(seqNo);
        nodeId = properties.remove(Props.NODE_ID);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getStringProperty(String name) {
        return properties.get(name);
    }

    public String forceStringProperty(String name) {
        String value = properties.get(name);
        if (value == null)
            throw new IfsRuntimeException("Missing mandatory property '&1' in Batch Processor Queue message [&2]", name, messageSeqNo);
        return value;
    }

    public long getLongProperty(String name) {
        // A missing property throws before parsing; a value such as " 42 " is trimmed and gives
        // 42.
        return Long.parseLong(forceStringProperty(name).trim());
    }

    /** The property as an int, 0 where it is not set. */
    public int getIntProperty(String name) {
        // Unlike getLongProperty, a missing value gives 0 here instead of throwing.
        String value = properties.get(name);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public void setProperty(String name, Object value) {
        properties.put(name, String.valueOf(value));
    }

    public String formatDebugMessage() {
        // The properties are listed in key order when the map is a TreeMap, as the JMS constructor
        // makes it.
        return Props.MESSAGE_SEQ_NO + "=" + messageSeqNo + ", " + Props.NODE_ID + "=" + nodeId + ", " + properties;
    }
}
