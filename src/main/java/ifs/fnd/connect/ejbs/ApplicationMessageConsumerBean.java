/*
 * Base for consumers of application messages on restricted queues. Before processing, the
 * message's queue property selects that queue's configuration from the shared cache, loading it if
 * absent, and the thread's batch-processor logger is raised to the queue's log level and tagged
 * with its name. When processing fails, the error is written onto the application message where
 * possible and the message then counts as handled; otherwise the exception propagates. queueConfig
 * is only set during a call.
 */
package ifs.fnd.connect.ejbs;

import ifs.application.fndconnectframework.FndConnectHandlerLocal;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.MessageQueuesConfig;
import ifs.fnd.connect.task.RestrictedQueueTask;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.ThreadLoggers;

import java.sql.SQLException;

import javax.ejb.EJB;
import javax.jms.JMSException;
import javax.jms.Message;

public abstract class ApplicationMessageConsumerBean extends RestrictedMessageDrivenBean
{
 @EJB(name="FndConnectHandler")
 FndConnectHandlerLocal connectHandlerEjb;
 @EJB(name="BatchProcessorConfig")
 private ConfigLocal batchProcessorConfigEjb;

 MessageQueuesConfig queueConfig; // Contains queue parameters during processing

 /**
  * Returns true when the failure was stored on the application message, so it is absorbed instead
  * of rethrown.
  */
 boolean onRestrictedMessage(Message m, boolean isRestricted) throws IfsException, JMSException
 {
  try
  {
   initConfigAndLogger(m);
   return processJmsMessage(m);
  }
  catch (IfsException | JMSException | RuntimeException e)
  {
   // This is debug output in case of recoverable or fatal error

   this.log.error(e, "[&1] failed to process JMS message: &2", getDebugName(), e.toString());

   if (setApplicationMessageError(m, e.toString(), isRestricted))
    return true;

   throw e;
  }
  finally
  {
   this.queueConfig = null;
  }
 }

 abstract boolean processJmsMessage(Message m) throws IfsException, JMSException;

 boolean checkRestrictedQueue(Message m, String restrictedQueueName) throws JMSException, SQLException, IfsException
 {
  initConfigAndLogger(m);

  String queue = this.queueConfig.getQueueName();

  // Rejects a message whose queue property differs from the restricted queue being checked.
  if (!queue.equals(restrictedQueueName))
   throw new IfsRuntimeException("Queue name mismatch in checkRestrictedQueue: &1 <> &2", queue, restrictedQueueName);

  return new RestrictedQueueTask(this, queue, false).checkRestrictedQueue();
 }

 public FndConnectHandlerLocal getConnectHandler()
 {
  return this.connectHandlerEjb;
 }

 private void initConfigAndLogger(Message m) throws JMSException, IfsException
 {
  String queue = forceStringProperty(m, "queue");

  ConfigCache cache = ConfigCache.getInstance();
  if (cache == null)
   cache = this.batchProcessorConfigEjb.loadConfig();

  this.queueConfig = cache.getQueueConfig(queue);

  reinitializeBatchProcessorLogger();
 }

 /**
  * Returns false, leaving the caller to rethrow, when there is no application_message_id, the
  * transaction is already rollback-only so any write would be undone, no queue config was loaded,
  * the message is restricted, or the error is a lock error on the message, body or address label.
  */
 private boolean setApplicationMessageError(Message m, String errorMsg, boolean isRestricted) throws IfsException, JMSException
 {
  String msgId = getStringProperty(m, "application_message_id");

  if (msgId == null)
   return false;

  if (getMdbContext().getRollbackOnly())
   return false;

  if (this.queueConfig == null)
   return false;

  if (isRestricted)
   return false;

  if ((errorMsg.contains("ApplicationMessage.FND_LOCKED")) || (errorMsg.contains("MessageBody.FND_LOCKED")) || (errorMsg.contains("AddressLabel.FND_LOCKED")))
   return false;

  if (this.log.info)
   this.log.info("Setting error on application message [&1]: '&2'", msgId, errorMsg);

  initializeFndContext();

  // A non-numeric id throws NumberFormatException here.
  this.connectHandlerEjb.setError(Long.parseLong(msgId), errorMsg);
  return true;
 }

 private void reinitializeBatchProcessorLogger()
 {
  ThreadLoggers logs = LogMgr.getThreadLoggers();

  int currentLevel = logs.getBatchProcessorLevel();
  // The level is only ever raised: with current 2 and queue 4 it switches to 4 and fetches the
  // logger again, while a queue level of 1 keeps 2 and the existing logger.
  if (this.queueConfig.logLevel > currentLevel)
  {
   logs.setBatchProcessorLevel(this.queueConfig.logLevel);
   this.log = logs.getBatchProcessorLogger();
  }

  this.log.addTag(this.queueConfig.getQueueName(), "QUEUE");

  if (this.log.trace)
   this.log.trace("Setting Batch Processor log level: current = &1, queue = &2, changed = &3", currentLevel, this.queueConfig.logLevel, this.queueConfig.logLevel > currentLevel);
 }
}
