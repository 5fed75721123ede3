/*
 * Base for the enterprise beans here: the constructor takes the default JMS connection factory and
 * the FNDBAS data source, and the container callbacks init and destroy wrap the subclass hooks
 * doInit and doDestroy with logging. Each callback clears the current FndContext when it ends, so
 * context set up by a hook does not stay on the container thread. A per-message statistics cycle
 * uses two fields on one instance: initMessageStat records the start time, setOnMessageStat builds
 * an entry from it, and finalizeMessageStat submits the entry and resets both fields, so the three
 * must be called in that order.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.connect.config.Config;
import ifs.fnd.connect.impl.ApplicationMessageStat;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.TimingsLogger;
import ifs.fnd.sf.j2ee.FndConnectionFactory;
import ifs.fnd.sf.j2ee.FndDataSource;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.sql.DataSource;

public abstract class AbstractBean
{
 private final ConnectionFactory connectionFactory;
 private final DataSource ds;
 private long statStartTime;
 private ApplicationMessageStat.Entry statEntry;

 public AbstractBean()
 {
  this.connectionFactory = FndConnectionFactory.DEFAULT.getConnectionFactory();
  this.ds = FndDataSource.FNDBAS.getDataSource();
 }

 /**
  * Init failures are logged and rethrown as an unchecked IfsRuntimeException carrying only the
  * message text, so the container sees the bean fail to start and the original stack trace is only
  * in the log.
  */
 @PostConstruct
 private void init()
 {
  Logger log = initializeBatchProcessorLogger();

  try
  {
   String id = getDebugId();
   String name = getDebugName();

   if (log.info)
    log.info("Started initialization of [&1] instance [&2]", name, id);

   try
   {
    doInit();
   }
   catch (RuntimeException | IfsException | JMSException e)
   {
    String msg = "Error during initialization of [" + name + "]: " + e;
    log.error(e, msg);
    throw new IfsRuntimeException(msg);
   }

   if (log.info)
    log.info("Finished initialization of [&1] instance [&2]", name, id);
  }
  finally
  {
   FndContext.clearCurrentContext();
  }
 }

 ConnectionFactory getConnectionFactory()
 {
  return this.connectionFactory;
 }

 DataSource getDataSource()
 {
  return this.ds;
 }

 String getDebugId()
 {
  return toString();
 }

 String getDebugName()
 {
  return getClass().getSimpleName();
 }

 void doInit() throws IfsException, JMSException
 {
 }

 void doDestroy() throws IfsException, JMSException
 {
 }

 /**
  * Unlike init, errors from doDestroy are logged and swallowed, so shutdown goes on and the
  * destroyed line is still written.
  */
 @PreDestroy
 private void destroy()
 {
  Logger log = initializeBatchProcessorLogger();

  try
  {
   String id = getDebugId();
   String name = getDebugName();

   try
   {
    doDestroy();
   }
   catch (RuntimeException | IfsException | JMSException e)
   {
    log.error(e, "Ignored error when destroying [&1]: &2", name, e.toString());
   }

   if (log.info)
    log.info("Destroyed [&1] instance [&2]", name, id);
  }
  finally
  {
   FndContext.clearCurrentContext();
  }
 }

 /**
  * Binds the bean's data source and the Connect user to the current thread's context in
  * non-interactive mode; callers need this before database work, and the callbacks and onMessage
  * clear it afterwards.
  */
 void initializeFndContext()
 {
  FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();

  ctx.setDataSource(this.ds);
  ctx.setApplicationUser(Config.CONNECT_USER);
  ctx.setInteractiveMode(false);
 }

 Logger initializeBatchProcessorLogger()
 {
  return LogMgr.getBatchProcessorLogger();
 }

 TimingsLogger initMessageStat()
 {
  this.statStartTime = System.currentTimeMillis();
  TimingsLogger timingsLogger = LogMgr.getTimingsLogger();
  timingsLogger.startRequest(false);
  return timingsLogger;
 }

 /**
  * Submits an entry only if setOnMessageStat ran since initMessageStat, then resets both fields so
  * the next message on this instance starts fresh.
  */
 void finalizeMessageStat(TimingsLogger timingsLogger)
 {
  if (this.statEntry != null)
  {
   ApplicationMessageStat.add(this.statEntry);
   this.statEntry = null;
  }

  this.statStartTime = 0L;
  timingsLogger.endRequest();
 }

 /**
  * The entry's start time is the one recorded by initMessageStat; if that was not called first it
  * is 0.
  */
 void setOnMessageStat(long appMsgId, String type, String category)
 {
  this.statEntry = new ApplicationMessageStat.Entry(appMsgId, type, category, this.statStartTime);
 }
}
