/*
 * Message-driven consumer of BatchProcessorReaderQueue, built on RestrictedMessageDrivenBean, that
 * hands reader work to the ReaderProcessor EJB. Each message carries a reader instance name and a
 * reader message id. A restricted delivery processes the whole restricted reader with this bean
 * passed along; otherwise only that one message is processed.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.jms.JmsQueue;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.enterprise.context.ApplicationScoped;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;

@ApplicationScoped
@MessageDriven(name = "BatchProcessorReaderConsumer", activationConfig = { @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"), @ActivationConfigProperty(propertyName = "destination", propertyValue = "BatchProcessorReaderQueue"),
})

public class ReaderConsumerBean extends RestrictedMessageDrivenBean implements MessageListener {

	@EJB(name = "ReaderProcessor")
	private ReaderProcessorLocal readerProcessorEjb;

	@Override
	boolean onRestrictedMessage(Message m, boolean isRestricted) throws IfsException, JMSException {
		String readerName = forceStringProperty(m, "instance_name");
		String messageId = forceStringProperty(m, "reader_message_id");
		if (log.info) {
			log.info("Connect Reader '&1': processing message [&2]", readerName, messageId);
		}
		// Both properties are read and logged first, but the restricted branch uses only the
		// reader name. The method returns true on both branches.
		if (isRestricted) {
			readerProcessorEjb.processRestrictedReader(readerName, this);
		} else {
			readerProcessorEjb.processMessage(readerName, messageId);
		}
		return true;
	}

	@Override
	Queue getJmsQueue() {
		return JmsQueue.READER.getJmsQueue();
	}

	@Override
	boolean checkRestrictedQueue(Message m, String readerName) throws IfsException {
		return readerProcessorEjb.checkRestrictedQueue(readerName);
	}

}
