/*
 * Common JMS listener flow: onMessage sets up statistics, the logger and the context, reads
 * message_seq_no and node_id, and for queue messages locks the matching stored queue row before
 * calling the subclass doOnMessage, removing the row afterwards. A failed lock becomes an
 * SQLException with the resource-busy code, which is logged and swallowed; any other failure is
 * rethrown as IfsRuntimeException. The log field is only set while onMessage runs, so the property
 * helpers, which log through it, may only be used from inside doOnMessage.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.jms.JmsMessageProducer;
import ifs.fnd.log.Logger;
import ifs.fnd.log.TimingsLogger;

import java.sql.SQLException;

import javax.annotation.Resource;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public abstract class AbstractMessageDrivenBean extends AbstractBean implements MessageListener
{
 /**
  * Error code given to the lock-failure SQLException; onMessage tests it to tell a busy row from
  * other SQL errors.
  */
 private static final int RESOURCE_BUSY = 54;
 @Resource
 private MessageDrivenContext mdctx;
 Logger log; // Contains the logger during processing

 @TransactionAttribute(TransactionAttributeType.REQUIRED)
 public void onMessage(Message m)
 {
  TimingsLogger timingsLogger = initMessageStat();
  this.log = initializeBatchProcessorLogger();

  try
  {
   if (this.log.info)
    this.log.info("[&1] got JMS message: &2", getDebugName(), m.getJMSMessageID());

   initializeFndContext();

   // Both properties are mandatory; a missing one throws IfsRuntimeException, which the catch
   // below logs and wraps again.
   long msgSeqNo = forceLongProperty(m, "message_seq_no");
   // A node_id of "*" marks a topic broadcast, which has no stored queue row to lock or remove.
   boolean isTopic = "*".equals(forceStringProperty(m, "node_id"));

   if (!isTopic && !ConnectFrameworkStorage.lockBatchProcQueueMsg(msgSeqNo))
   {
    throw new SQLException("Could not lock message [" + msgSeqNo + "]", null, RESOURCE_BUSY);
   }

   doOnMessage(m);

   // The row is removed only after doOnMessage returns normally, within the same required
   // transaction as the lock.
   if (!isTopic)
    ConnectFrameworkStorage.removeBatchProcQueueMsg(msgSeqNo);

   if (this.log.info)
    this.log.info("[&1] finished processing of JMS message: &2", getDebugName(), m.getJMSMessageID());
  }
  catch (SQLException e)
  {
   // This is debug output in case of recoverable (resource busy) error   
   this.log.info(e, "[&1] failed to process JMS message: &2", getDebugName(), e.toString());

   // With code RESOURCE_BUSY nothing is rethrown, so onMessage returns normally after the info
   // line.
   if (e.getErrorCode() != RESOURCE_BUSY)
   {
    // Errors other than RESOURCE_BUSY are considered fatal
    throw new IfsRuntimeException(e, "[&1] failed to process JMS message: &2", getDebugName(), e.toString());
   }
  }
  catch (JMSException | IfsException | RuntimeException e)
  {
   // This is debug output in case of fatal (non recoverable) error
   this.log.error(e, "[&1] failed to process JMS message: &2", getDebugName(), e.toString());
   throw new IfsRuntimeException(e, "[&1] failed to process JMS message: &2", getDebugName(), e.toString());
  }
  finally
  {
   // Reset in every case, so a helper called outside onMessage finds log null.
   this.log = null;
   FndContext.clearCurrentContext();
   finalizeMessageStat(timingsLogger);
  }
 }

 abstract void doOnMessage(Message m) throws IfsException, JMSException, SQLException;

 MessageDrivenContext getMdbContext()
 {
  return this.mdctx;
 }

 /**
  * Returns the exception instead of throwing it so callers can write throw
  * missingMandatoryProperty(...) and the compiler sees that path end.
  */
 private IfsRuntimeException missingMandatoryProperty(Message m, String name)
 {
  this.log.error("Missing mandatory JMS property '&1' for JMS message:\n&2", name, JmsMessageProducer.formatDebugMessage(m));
  return new IfsRuntimeException("Missing mandatory JMS property '&1'", name);
 }

 private long forceLongProperty(Message m, String name) throws JMSException
 {
  if (!m.propertyExists(name))
   throw missingMandatoryProperty(m, name);

  return m.getLongProperty(name);
 }

 String forceStringProperty(Message m, String name) throws JMSException, IfsRuntimeException
 {
  String value = getStringProperty(m, name);

  if (value == null)
   throw missingMandatoryProperty(m, name);

  return value;
 }

 String getStringProperty(Message m, String name) throws JMSException
 {
  String value = m.getStringProperty(name);

  if (this.log.trace)
   this.log.trace("   &1 = &2", name, value);

  return value;
 }

 /**
  * The property is read as a string and parsed: "5" gives 5, an absent property gives
  * defaultValue, and a non-numeric value throws NumberFormatException, which onMessage treats as
  * fatal.
  */
 int getIntProperty(Message m, String name, int defaultValue) throws JMSException
 {
  String value = m.getStringProperty(name);

  if (this.log.trace)
   this.log.trace("   &1 = &2", name, value);

  return (value == null) ? defaultValue : Integer.parseInt(value);
 }

 /**
  * Per JMS, an absent boolean property reads as false, so this cannot tell missing from false.
  */
 boolean getBooleanProperty(Message m, String name) throws JMSException
 {
  boolean value = m.getBooleanProperty(name);

  if (this.log.trace)
   this.log.trace("   &1 = &2", name, Boolean.valueOf(value));

  return value;
 }

 void warnInvalidMethod(String method, Message m) throws JMSException
 {
  if (this.log.warning)
   this.log.warning("Invalid method [&1] in JMS message [&2] ignored.", method, m.getJMSMessageID());
 }
}
