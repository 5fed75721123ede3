/*
 * Message-driven consumer of BatchProcessorInOrderQueue. Each delivery runs a RestrictedQueueTask
 * over the queue name from queueConfig, and getJmsQueue gives the in-order JMS queue to the
 * ApplicationMessageConsumerBean base.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.jms.JmsQueue;
import ifs.fnd.connect.task.RestrictedQueueTask;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.enterprise.context.ApplicationScoped;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;

@ApplicationScoped
@MessageDriven(name = "BatchProcessorInOrderConsumer", activationConfig = { @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"), @ActivationConfigProperty(propertyName = "destination", propertyValue = "BatchProcessorInOrderQueue"),
})

public class InOrderConsumerBean extends ApplicationMessageConsumerBean implements MessageListener {

	@Override
	boolean processJmsMessage(Message m) throws IfsException, JMSException {
		// The JMS message itself is not read here. The true flag is the only difference from the
		// in-sequence consumer, and the task's result is returned as is.
		return new RestrictedQueueTask(this, queueConfig.getQueueName(), true).processQueue();
	}

	@Override
	Queue getJmsQueue() {
		return JmsQueue.IN_ORDER.getJmsQueue();
	}

}
