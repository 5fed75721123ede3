/*
 * Consumes administrative requests from the BatchProcessorAdminQueue, dispatching on the mandatory
 * method property. ReleaseSuspendedMessages and QueueParameterChanged each name a queue and act
 * only when that queue exists in the configuration cache, handing the actual work to
 * ConnectFrameworkStorage; any other method name is logged as a warning and dropped without
 * failing the message.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.enterprise.context.ApplicationScoped;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

@ApplicationScoped
@MessageDriven(name="BatchProcessorAdminConsumer",
 activationConfig={@ActivationConfigProperty(propertyName="destinationType", propertyValue="javax.jms.Queue"),
 @ActivationConfigProperty(propertyName="destination", propertyValue="BatchProcessorAdminQueue")})
public class AdminConsumerBean extends AbstractMessageDrivenBean implements MessageListener
{
 @EJB(name="BatchProcessorConfig")
 private ConfigLocal batchProcessorConfigEjb;

 void doOnMessage(Message m) throws IfsException, JMSException
 {
  String method = forceStringProperty(m, "method");

  switch (method)
  {
   case "ReleaseSuspendedMessages": {
    String queue = forceStringProperty(m, "queue");

    if (existsQueue(method, queue))
    {
     if (this.log.info)
      this.log.info("Releasing suspended messages on queue [&1]", queue);

     ConnectFrameworkStorage.releaseSuspendedMessages(queue);
    }

    break;
   }
   case "QueueParameterChanged": {
    String queue = forceStringProperty(m, "queue");

    if (existsQueue(method, queue))
    {
     // parameter_name is read only for a known queue, so a message for an unknown queue without it
     // is ignored rather than rejected.
     String parameterName = forceStringProperty(m, "parameter_name");

     if (this.log.info)
      this.log.info("Parameter [&1] for Queue [&2] has been changed. Delegating to PLSQL code.", parameterName, queue);

     // Delegate to PLSQL code
     ConnectFrameworkStorage.queueParameterChanged(queue, parameterName);
    }

    break;
   }
   default: {
    warnInvalidMethod(method, m);
    break;
   }
  }
 }

 // Uses the shared cache, loading it through the config bean when no instance exists, for example
 // after a failed startup load cleared it; an unknown queue is logged and reported as false so the
 // message completes without effect.
 private boolean existsQueue(String method, String queue) throws IfsException
 {
  ConfigCache cache = ConfigCache.getInstance();
  if (cache == null)
   cache = this.batchProcessorConfigEjb.loadConfig();

  if (cache.findQueueConfig(queue) == null)
  {
   if (this.log.info)
    this.log.info("Ignored JMS message [&1] for non-existent queue [&2]", method, queue);

   return false;
  }

  return true;
 }
}
