/*
 * Receives administrative broadcasts from the BatchProcessorAdminTopic and dispatches on the
 * mandatory method property: clearing the configuration cache, resynchronizing one or all readers
 * through the reader timer bean, or reading a property group from the database and applying it in
 * this JVM. Because topic messages carry node_id "*", no stored queue row is locked for them.
 * Unknown methods or property groups are logged as warnings and ignored rather than failing the
 * message.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.log.LoggerConfig;
import ifs.fnd.service.IfsProperties;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.enterprise.context.ApplicationScoped;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

@ApplicationScoped
@MessageDriven(name="BatchProcessorAdminListener",
 activationConfig={@ActivationConfigProperty(propertyName="destinationType", propertyValue="javax.jms.Topic"),
 @ActivationConfigProperty(propertyName="destination", propertyValue="BatchProcessorAdminTopic")})
public class AdminListenerBean extends AbstractMessageDrivenBean implements MessageListener
{
 @EJB(name="BatchProcessorConfig")
 private ConfigLocal batchProcessorConfigEjb;
 @EJB(name="ReaderTimer")
 private ReaderTimerLocal readerTimerEjb;

 void doOnMessage(Message m) throws JMSException, IfsException
 {
  String method = forceStringProperty(m, "method");

  switch (method)
  {
   case "ClearConfigCache": {
    // group_name is optional here; a null value is passed on unchanged to clearCache.
    String groupName = getStringProperty(m, "group_name");
    this.batchProcessorConfigEjb.clearCache(groupName);
    break;
   }
   case "SynchronizeReader": {
    String readerName = forceStringProperty(m, "instance_name");
    this.readerTimerEjb.synchronizeReader(readerName);
    break;
   }
   case "SynchronizeReaders": {
    this.readerTimerEjb.synchronizeReaders();
    break;
   }
   case "ApplyProperties": {
    String group = forceStringProperty(m, "property_group");
    // The property text is fetched before the group is checked, so an unknown group still costs
    // this database read.
    String props = ConnectFrameworkStorage.getJsfProperties(group);

    switch (group)
    {
     case "LOGGING":
     {
      if (this.log.debug)
       this.log.debug("Applying new logging config:\n&1\n", props);

      // The returned text is only used for the info line below.
      String result = LoggerConfig.applyConfig(props);

      if (this.log.info)
       this.log.info("New logging configuration applied: &1", result);
      break;
     }
     case "IFS":
     {
      IfsProperties.apply(props);

      if (this.log.info)
       this.log.info("New IFS properties applied.");
      break;
     }
     default:
      if (this.log.warning)
       this.log.warning("Invalid property group [&1] in JMS message [&2] ignored.", group, m.getJMSMessageID());
    }
    break;
   }
   default: {
    warnInvalidMethod(method, m);
    break;
   }
  }
 }
}
