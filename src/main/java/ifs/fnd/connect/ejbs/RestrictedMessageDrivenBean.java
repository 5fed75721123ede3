package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.views.BatchProcQueueMessage;

import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

/**
 * Implementation of MessageDrivenBean that has restricted access to resources 
 * (for example a specific entity) which must not be simultaneously accessed 
 * from multiple threads that process JMS messages.<p>
 * <br>
 *  
 * The processing works as follows:
 * <ol>
 *   <li>When a message on a restricted queue is processed the MDB tries to 
 *       lock the queue with queue type, name and "restricted_queue_thread_no".</li>
 *   <li>If the queue cannot be locked the message is skipped.</li>
 *   <li>If the queue is locked the message is processed; if the maximum 
 *       processing time has elapsed the message is resent to the JMS queue.</li>
 *   <li>After processing a delayed check message with the 
 *       "restricted_queue_check" property set is sent to the JMS queue.</li>
 *   <li>The check message checks the restricted queue for leaked messages and 
 *       if there are any it sends a message to trigger their processing.</li>
 * </ol><p>
 * 
 *
 */
abstract class RestrictedMessageDrivenBean extends AbstractMessageDrivenBean
{
   /**
    * Per-message state is kept in fields, because one MDB instance processes only one message at a
    * time. It is reset in doOnMessage's finally block.
    */
   private long restrictedQueueMaxProcessTime;
   private long startTime;

   /**
    * Keeps track of restricted queue thread used (if being processed by
    * restricted queue). It is the value of the "restricted_queue_thread_no" 
    * property found in the JMS based on which this MDB was called.
    */
   private int restrictedQueueThreadNo;


   /**
    * Called from onMessage(). Encapsulates control of restricted queue access.
    * 
    * @param m
    * @throws IfsException 
    * @throws JMSException 
    * @throws SQLException 
    */
   @Override
   void doOnMessage(Message m) throws IfsException, JMSException, SQLException
   {
      // Measured from entry, so maxProcessTimeElapsed() counts locking and processing time
      // together.
      startTime = System.currentTimeMillis();
      // The property is in seconds; the default 300 gives 300000 ms.
      restrictedQueueMaxProcessTime = ConfigCache.getProperty("fnd.restrictedQueueMaxProcessTime", 300)* 1_000;
      try
      {
      // Check messages are handled before any locking and are never processed as normal messages.
      boolean isRestrictedQueueCheck  = getBooleanProperty(m, "restricted_queue_check");
      if (isRestrictedQueueCheck)
      {
         // this is a delayed check message: check the restricted queue for 
         // leaked messages
         checkRestrictedQueue(m);
         return;
      }
      
      // check if this this is restricted queue message (and if so we will have
      // the name of that restricted queue)
      String restrictedQueueName = getStringProperty(m, "restricted_queue_name");
      // The presence of the name property alone marks a message as restricted. Without it the
      // message is processed with no lock.
      boolean isRestrictedQueue = restrictedQueueName != null;

      // lock restricted queue; if we cannot lock restricted queue we don't
      // call method onRestrictedMessage() and just return, otherwise store
      // information about restricted queue into respective member variables
      if (isRestrictedQueue && !lockRestrictedQueue(m, restrictedQueueName))
      {
         // if we cannot lock restricted queue then skip processing of current message
         if (log.info)
            log.info("[&1] skipped processing of JMS message: &2", new Object[] {getDebugName(), m.getJMSMessageID()});
         // The skipped message is not resent. Leftover work is picked up by the check message that
         // the lock holder sends after processing.
         return;
      }

      // now actually process the message
      if (onRestrictedMessage(m, isRestrictedQueue))
      {
         // The resend and the check message happen only for restricted messages that
         // onRestrictedMessage reported as processed.
         if (isRestrictedQueue)
         {
            // here we ensure that we don't stay in processing loop for too long
            // re-sending message so that other threads have a chance to do their part
            if (maxProcessTimeElapsed())
               resendMessage(m, restrictedQueueName);
            
            // after the processing is complete, send delayed message to check for 
            // messages that haven't been processed
            sendDelayedCheckMessage(m, restrictedQueueName);
         }
      }
      }
      finally
      {
         // Reset so values from this message are not seen while the next message on this instance
         // is handled; thread number 0 means no low-level queue.
         startTime = 0;
         restrictedQueueThreadNo =0;
      }
   }

   /**
    * Processes the message. Nested classes must implement their own logic here,
    * either with checking for (and/or skipping of) messages on restricted queue
    * (i.e. from the same batch) or not checking for (or skipping of) messages 
    * on restricted queue. 
    * 
    * @param isRestrictedQueue whether the processing specified in this message
    *       must go through a restricted queue
    * @return
    * @throws IfsException 
    * @throws JMSException 
    */
   abstract boolean onRestrictedMessage(Message m, boolean isRestrictedQueue) throws IfsException, JMSException;

   /**
    * Subclasses that process restricted messages must override this, because every sender below
    * calls getQueueName() on the result.
    */
   Queue getJmsQueue()
   {
      return null;
   }

   /**
    * Checks restricted queue named {@code queueName} for messages that should
    * be processed by sending JMS message through this MDB's JMS queue.<p>
    * 
    * Note that if the implementation of this method has code that somehow
    * locks the queue then it must also unlock the queue when finished (so that
    * in a subsequent call to on onRestrictedMessage() the queue can be locked 
    * again in the onMessage()).
    * 
    * @param m
    * @param queueName 
    * @return true if there are leaked message on any low-level queue defined for
    *           given high-level restricted queue and false otherwise
    * @throws JMSException 
    * @throws SQLException 
    * @throws IfsException 
    */
   boolean checkRestrictedQueue(Message m, String queueName) throws JMSException, SQLException, IfsException
   {
      // By default no leaked messages are reported, so a check message triggers nothing.
      return false;
   }
   
   /**
    * Returns true if the MaxProcessTime has elapsed.
    * @return
    */
   public boolean maxProcessTimeElapsed()
   {
      // True once more than restrictedQueueMaxProcessTime ms have passed since startTime. After
      // startTime is reset to 0 this is true for any realistic limit.
      return System.currentTimeMillis()-startTime > restrictedQueueMaxProcessTime;
   }
   
   /**
    * Returns low level queue thread no. This is used for restricted queues
    * consisting of multiple low-level queues.
    * 
    * @return returns low level queue thread no, or 0 if there was no low level
    *       queue
    */
   public int getRestrictedQueueThreadNo()
   {
      return restrictedQueueThreadNo;
   }


   /**
    * Checks if there are any messages left on restricted queue and if so it 
    * creates a JMS message to be processed by appropriate queue, since when 
    * there are no messages in the restricted queue table there won't be any 
    * other messages coming in that would trigger processing of messages on
    * restricted queue.
    * 
    * @throws SQLException 
    */
   private void checkRestrictedQueue(Message m) throws JMSException, SQLException, IfsException
   {
      String queueName = getStringProperty(m, "restricted_queue_name");
      if (log.info)
         log.info("[&1] checking restricted queue [&2]", new Object[] {getDebugName(), queueName});
      // The queue name comes from the check message's own "restricted_queue_name" property.
      boolean result = checkRestrictedQueue(m, queueName);
      
      if (result)
      {
         if (log.info)
            log.info(
                  "[&1] sending JMS message [&2] to trigger processing of leaked messages on restricted queue [&3]", 
                  new Object[] {getDebugName(), m.getJMSMessageID(), queueName});
         // The check flag must be cleared. Otherwise the triggered message would be handled as
         // another check and nothing would be processed.
         BatchProcQueueMessage msg = new BatchProcQueueMessage(m);
         msg.setProperty(BatchProcQueueMessage.Props.JMS_QUEUE_NAME, getJmsQueue().getQueueName());
         // make sure that the triggered message is not a check message
         msg.setProperty(BatchProcQueueMessage.Props.RESTRICTED_QUEUE_CHECK, false);
         ConnectFrameworkStorage.sendJmsMessage(msg);
      }
      else
      {
         if (log.info)
            log.info("[&1] nothing to do on restricted queue [&2]", new Object[] {getDebugName(), queueName});
      }
   }

   /**
    * Locks restricted queue by putting restricted queue type and name and if 
    * necessary also restricted queue thread number in local lock table in
    * database.
    * 
    * @param m
    * @return true if queue is successfully locked
    * @throws JMSException 
    * @throws IfsException 
    */
   private boolean lockRestrictedQueue(Message m, String restrictedQueueName) throws JMSException, IfsException
   {
      String restrictedQueueType = forceStringProperty(m, "restricted_queue_type");
      // A missing thread number defaults to 0. It is stored even if locking fails, until the reset
      // in doOnMessage.
      int threadNo = getIntProperty(m, "restricted_queue_thread_no", 0);
      restrictedQueueThreadNo = threadNo;
      if (log.info)
         log.info("[&1] trying to lock restricted queue [&2:&3:&4]", 
               new Object[] {getDebugName(), restrictedQueueType, restrictedQueueName, threadNo});

      if (ConnectFrameworkStorage.lockRestrictedQueue(restrictedQueueType, restrictedQueueName, threadNo))
         return true;
      
      if (log.info)
         log.info("Could not lock restricted queue [&1:&2:&3]", 
               new Object[] {restrictedQueueType, restrictedQueueName, threadNo});
      return false;
   }

   /**
    * Resends message to the same restricted queue with same specifications
    * if the max processing time has elapsed.
    * @param m
    * @throws JMSException 
    * @throws IfsException 
    */
   private void resendMessage(Message m, String restrictedQueueName) throws JMSException, IfsException
   {
      BatchProcQueueMessage msg = new BatchProcQueueMessage(m);
      
      if (log.info)
         log.info("[&1] resending current message to restricted queue [&2] because maximum processing time [&3] has elapsed",
               new Object[] {getDebugName(), restrictedQueueName, restrictedQueueMaxProcessTime});
            // organize the same message in order to resend it
            msg.setProperty(BatchProcQueueMessage.Props.JMS_QUEUE_NAME, getJmsQueue().getQueueName());
            // Sent before the delayed check message, so the resent message is already queued when
            // the check runs.
            ConnectFrameworkStorage.sendJmsMessage(msg);
   }
   
   /**
    * Sends a delayed message to the JMS queue to trigger check of restricted
    * queue for leaked messages. The restricted queue check property is set to true.
    * @param m
    * @throws JMSException 
    * @throws IfsException 
    */
   private void sendDelayedCheckMessage(Message m, String restrictedQueueName) throws JMSException, IfsException
   {
      BatchProcQueueMessage msg = new BatchProcQueueMessage(m);
      
      if (log.info)
         log.info("[&1] sending delayed check message to restricted queue [&2]", new Object[] {getDebugName(), restrictedQueueName});

      msg.setProperty(BatchProcQueueMessage.Props.JMS_QUEUE_NAME, getJmsQueue().getQueueName());
      // On receipt, the flag sends this message down the checkRestrictedQueue(m) path instead of
      // normal processing.
      msg.setProperty(BatchProcQueueMessage.Props.RESTRICTED_QUEUE_CHECK, true);
      msg.setProperty(BatchProcQueueMessage.Props.JMS_DELIVERY_DELAY, ConfigCache.getProperty("fnd.restrictedQueueCheckDelay", 30));

      ConnectFrameworkStorage.sendJmsMessage(msg);
   }
   

}
