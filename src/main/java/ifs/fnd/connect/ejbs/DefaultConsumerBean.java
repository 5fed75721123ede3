/*
 * Consumes messages from BatchProcessorDefaultQueue and dispatches on the string property
 * "method". A "ProcessMessage" message carries the long property application_message_id, which is
 * handed with the configured queue name to a new MessageQueueTask. Any other method value is
 * reported through warnInvalidMethod. Every path returns false.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.task.MessageQueueTask;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.enterprise.context.ApplicationScoped;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

@ApplicationScoped
@MessageDriven(
        name="BatchProcessorDefaultConsumer",
        activationConfig = {
                @ActivationConfigProperty(propertyName = "destinationType",
                        propertyValue = "javax.jms.Queue"),
                @ActivationConfigProperty(propertyName = "destination",
                        propertyValue = "BatchProcessorDefaultQueue")
        }
)
public class DefaultConsumerBean extends ApplicationMessageConsumerBean implements MessageListener {

    @Override
    boolean processJmsMessage(Message m) throws IfsException, JMSException {
        String method = forceStringProperty(m, "method");
        // Read before dispatch so the task processes the message under the queue this consumer is
        // configured for.
        String queue = queueConfig.getQueueName();

        switch (method) {
            case "ProcessMessage": {
                long appMsgId = m.getLongProperty("application_message_id");

                if (log.info) log.info("Processing application message [&1]", appMsgId);

                new MessageQueueTask().processMessage(appMsgId, queue, connectHandlerEjb);
            } break;

            default: warnInvalidMethod(method, m); break;
        }
        return false;
    }
}
