/*
 * Re-sends batch processor queue messages to local JMS queues and topics, and each call runs in a
 * new transaction. A message with a preset JMS queue name goes straight to that queue. Otherwise
 * doForward picks the destination from the message's method property and, for ProcessMessage, from
 * its execution mode. Queue sends go through forward and topic sends through forwardToAdminTopic.
 * Both build the JMS message with a sender or publisher that is closed afterwards, and when
 * msgSent is true both record the message as sent for this node in ConnectFrameworkStorage.
 * Failures are logged and rethrown unchecked.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.connect.impl.ApplicationMessageStat;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.jms.JmsQueue;
import ifs.fnd.connect.jms.JmsQueueSender;
import ifs.fnd.connect.jms.JmsTopic;
import ifs.fnd.connect.jms.JmsTopicPublisher;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.log.Logger;
import ifs.fnd.log.TimingsLogger;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

@Stateless(name = "BatchProcessorForwarder")
public class ForwarderBean extends AbstractBean implements ForwarderBeanLocal {

	/**
	 * Destinations are resolved once per bean instance and shared by every forward call made on
	 * that instance.
	 */
	private final Queue defaultQueue = JmsQueue.DEAFAULT.getJmsQueue();
	private final Queue inSequenceQueue = JmsQueue.IN_SEQUENCE.getJmsQueue();
	private final Queue inOrderQueue = JmsQueue.IN_ORDER.getJmsQueue();
	private final Queue invokeQueue = JmsQueue.INVOKE.getJmsQueue();
	private final Queue adminQueue = JmsQueue.ADMIN.getJmsQueue();
	private final Queue readerQueue = JmsQueue.READER.getJmsQueue();
	private final Topic adminTopic = JmsTopic.ADMIN_TOPIC.getJmsTopic();
	private final Topic fndAdminTopic = JmsTopic.FND_ADMIN_TOPIC.getJmsTopic();


	/**
	 * REQUIRES_NEW suspends any caller transaction, so the send and the sent record below run in a
	 * transaction of their own.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void forward(BatchProcQueueMessage msg, boolean msgSent) throws IfsException, JMSException {
		// The timing stat started here is closed in the finally block once the try block has been
		// entered.
		TimingsLogger timingsLogger = initMessageStat();
		Logger log = initializeBatchProcessorLogger();
		try {
			if (log.info) {
				log.info("[&1] got Batch Processor Queue message: &2", getDebugName(), msg.messageSeqNo);
			}
			initializeFndContext();
			// messages from batch processor jobs have the JMS destination queue preset
			String jmsQueueName = msg.getStringProperty(BatchProcQueueMessage.Props.JMS_QUEUE_NAME);
			// A preset queue name bypasses the method-based routing and sends with no restricted
			// queue settings.
			if (jmsQueueName != null) {
				if (log.trace) {
					log.trace("[&1] forward to JMS queue [&2]", getDebugName(), jmsQueueName);
				}
				forward(msg, JmsQueue.getJmsQueue(jmsQueueName), null, null, msgSent, log);
			}
			// messages from application code have the JMS destination name/queueName clear
			// and the destination is determined based on the data from the application
			// message
			else {
				doForward(msg, msgSent, log);
			}
			if (log.info) {
				log.info("[&1] finished processing of Batch Processor Queue message: &2", getDebugName(), msg.messageSeqNo);
			}
		}
		catch (JMSException | IfsException | RuntimeException e) {
			log.error(e, "[&1] failed to process JMS message: &2", getDebugName(), e.toString());
			throw new IfsRuntimeException(e, "[&1] failed to process JMS message: &2", getDebugName(), e.toString());
		}
		finally {
			finalizeMessageStat(timingsLogger);
		}
	}

	private void doForward(BatchProcQueueMessage m, boolean msgSent, Logger log) throws IfsException, JMSException {
		String method = m.forceStringProperty(BatchProcQueueMessage.Props.METHOD);
		switch (method) {
		case "ProcessMessage": {
			String executionMode = m.forceStringProperty(BatchProcQueueMessage.Props.EXECUTION_MODE);
			// Execution modes are matched case-insensitively. InParallel goes to the default
			// queue, Invoke to the invoke queue, and InOrder to the in-order queue. Any other
			// value goes to the in-sequence queue, including null, because equalsIgnoreCase(null)
			// is false.
			if ("InParallel".equalsIgnoreCase(executionMode)) {
				forwardToDefaultQueue(m, msgSent, log);
			}
			else if ("Invoke".equalsIgnoreCase(executionMode)) {
				// When statistics are enabled, the forward is recorded as FORWARD_MDB in category
				// INT against the message's application message id.
				if (ApplicationMessageStat.isEnabled()) {
					long appMsgId = m.getLongProperty(BatchProcQueueMessage.Props.APPLICATION_MESSAGE_ID);
					setOnMessageStat(appMsgId, ApplicationMessageStat.Type.FORWARD_MDB.name(), ApplicationMessageStat.Category.INT.name());
				}
				forwardToInvokeQueue(m, msgSent, log);
			}
			else {
				// in-sequence and in-order messages must be processed in user session defined
				// by the queue name
				String queue = m.forceStringProperty(BatchProcQueueMessage.Props.QUEUE);
				// The queue name read above is passed as the restricted queue name, with type
				// QUEUE, for both in-order and in-sequence sends.
				if ("InOrder".equalsIgnoreCase(executionMode)) {
					forwardToInOrderQueue(m, queue, msgSent, log);
				}
				else {
					forwardToInSequenceQueue(m, queue, msgSent, log);
				}
			}
			break;
		}
		case "SynchronizeReaders": // admin messages
		case "SynchronizeReader":
		case "ClearConfigCache":
		case "ApplyProperties":
			forwardToAdminTopic(adminTopic, m, msgSent, log);
			break;
		// These go to the admin queue with type ADMIN but a null restricted name, so forward does
		// not mark them as restricted.
		case "ReleaseSuspendedMessages":
		case "QueueParameterChanged":
			forwardToAdminQueue(m, null, msgSent, log);
			break;
		case "FndAdminTopic": // admin messages
			forwardToAdminTopic(fndAdminTopic, m, msgSent, log);
			break;
		// Unrecognized methods are only logged. With msgSent set they are still recorded as sent,
		// just like forwarded messages.
		default: {
			log.error("Method [&1] ignored for message:\n&2\n.", method, m.formatDebugMessage());
			if (msgSent) {
				ConnectFrameworkStorage.batchProcQueueMsgSent(ConnectTimerBean.getNodeId(), m.messageSeqNo);
			}
		}
		}
	}

	/**
	 * Sends msg to jmsQueue through a sender that try-with-resources closes. The restricted queue
	 * is set only for a non-null name, and the type is ignored otherwise. The delay property is in
	 * seconds: 30 becomes 30000 ms, while 0 or a negative value leaves the delay unset. The sent
	 * record is written only after sendLocal returns, so a failed send is never recorded as sent.
	 */
	private void forward(BatchProcQueueMessage msg, Queue jmsQueue, String restrictedQueueType, String restrictedQueueName, boolean msgSent, Logger log) throws JMSException, IfsException {
		if (log.info) {
			log.info("Forwarding JMS message to queue [&1] with restricted queue name [&2]", jmsQueue.getQueueName(), restrictedQueueName);
		}
		try (JmsQueueSender sender = new JmsQueueSender(getConnectionFactory(), jmsQueue, log)) {
			Message jmsMsg = sender.newJmsMessage(msg);
			if (restrictedQueueName != null) {
				sender.setRestrictedQueue(jmsMsg, restrictedQueueType, restrictedQueueName);
			}
			int deliveryDelay = msg.getIntProperty(BatchProcQueueMessage.Props.JMS_DELIVERY_DELAY);
			if (deliveryDelay > 0) {
				sender.setDeliveryDelay(deliveryDelay * 1000); // convert seconds to milliseconds
			}
			sender.sendLocal(jmsMsg);
			if (msgSent) {
				ConnectFrameworkStorage.batchProcQueueMsgSent(ConnectTimerBean.getNodeId(), msg.messageSeqNo);
			}
		}
	}

	private void forwardToDefaultQueue(BatchProcQueueMessage m, boolean msgSent, Logger log) throws JMSException, IfsException {
		forward(m, defaultQueue, null, null, msgSent, log);
	}

	/**
	 * In-sequence and in-order sends differ only in the JMS queue; both restrict by QUEUE with the
	 * given name.
	 */
	private void forwardToInSequenceQueue(BatchProcQueueMessage m, String restrictedQueueName, boolean msgSent, Logger log) throws JMSException, IfsException {
		forward(m, inSequenceQueue, "QUEUE", restrictedQueueName, msgSent, log);
	}

	private void forwardToInOrderQueue(BatchProcQueueMessage m, String restrictedQueueName, boolean msgSent, Logger log) throws JMSException, IfsException {
		forward(m, inOrderQueue, "QUEUE", restrictedQueueName, msgSent, log);
	}

	private void forwardToInvokeQueue(BatchProcQueueMessage m, boolean msgSent, Logger log) throws JMSException, IfsException {
		forward(m, invokeQueue, null, null, msgSent, log);
	}

	private void forwardToAdminQueue(BatchProcQueueMessage m, String restrictedQueueName, boolean msgSent, Logger log) throws JMSException, IfsException {
		forward(m, adminQueue, "ADMIN", restrictedQueueName, msgSent, log);
	}

	@SuppressWarnings("unused")
	private void forwardToReaderQueue(BatchProcQueueMessage m, String restrictedQueueName, boolean msgSent, Logger log) throws JMSException, IfsException {
		forward(m, readerQueue, "READER", restrictedQueueName, msgSent, log);
	}

	/**
	 * Publishes msg to the given topic. Unlike queue sends, it sets no restricted queue and no
	 * delivery delay, and it records the message as sent only after publishLocal returns.
	 */
	private void forwardToAdminTopic(Topic topic, BatchProcQueueMessage msg, boolean msgSent, Logger log) throws JMSException, IfsException {
		if (log.info) {
			log.info("Forwarding JMS message to topic [&1]", topic.getTopicName());
		}
		try (JmsTopicPublisher publisher = new JmsTopicPublisher(getConnectionFactory(), topic, log)) {
			Message newMsg = publisher.newJmsMessage(msg);
			publisher.publishLocal(newMsg);
			if (msgSent) {
				ConnectFrameworkStorage.batchProcQueueMsgSent(ConnectTimerBean.getNodeId(), msg.messageSeqNo);
			}
		}
	}


}
