package ifs.fnd.connect.ejbs;

import ifs.application.fndconnectframework.FndConnectHandlerLocal;
import ifs.enumeration.ConfigInstanceGroupEnumeration;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.impl.TimerErrorManager;
import ifs.fnd.connect.views.ConfigInstance;
import ifs.fnd.connect.views.ConfigInstanceArray;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.TimingsLogger;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndSortField;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.ejb.AccessTimeout;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Schedule;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

/**
 * Implements timer used to periodically execute 
 * {@link ifs.fnd.connect.ejbs.ReaderProcessorBean#listMessages(String)} for 
 * all enabled readers of the {@code FND_CONNECT} framework.
 * 
 */
@Singleton(name="ReaderTimer")
@DependsOn("ConnectTimerHeartbeat")
@Startup
public class ReaderTimerBean extends AbstractBean implements ReaderTimerLocal
{
   /**
    * Constant used as prefix for timer name when registering entry in timer 
    * error table.
    */
   public static final String UNIQUE_TIMER_NAME_PREFIX = "READER:";
   
   /**
    * Timer interval: 30000 milliseconds = 30 seconds.
    */
   private final static int TIMER_INTERVAL = 30000;

   /**
    * Auto-injected session context.
    */
   @Resource
   private SessionContext sessionContext;

   /**
    * Timers created through this service carry the reader instance name as their info, and
    * synchronizeReaders(String) matches on that name.
    */
   @Resource
   private TimerService timerService;

   @EJB(name="FndConnectHandler")
   private FndConnectHandlerLocal connectHandlerEjb;

   @EJB(name="ReaderProcessor")
   private ReaderProcessorLocal readerProcessorEjb;

   
   /**
    * Erroneous readers are disabled before the configuration is read, so the same pass can treat
    * them as no longer enabled.
    */
   @Override
   public void synchronizeReaders()
   {
      // stop readers that failed repeatedly (with various failures)
      // we do it only when synchronizing all readers
      stopErroneousReaders();
      // synchronize readers according to configuration
      synchronizeReaders(null);
   }

   @Override
   public void synchronizeReader(String instanceName)
   {
      // Only a timer whose info equals this name is created or cancelled; timers of other readers
      // are left alone.
      synchronizeReaders(instanceName);
   }

   /**
    * Executed by the container when a scheduled time has been reached.
    */
   @Schedule(minute="*/1", hour="*")
   @AccessTimeout(value=60, unit=TimeUnit.SECONDS)
   public void scheduleSynchronizeReaders()
   {
      TimingsLogger timingsLogger = LogMgr.getTimingsLogger();
      timingsLogger.startRequest(false);

      Logger log = LogMgr.getIntegrationLogger();
      try
      {
         // synchronize readers according to configuration
         synchronizeReaders(null);
      }
      catch (RuntimeException e)
      {
         // Logged before rethrowing because the container handles the exception and does not log
         // it in the integration log.
         log.error(e, "RuntimeException in @Schedule method: &1", new Object[] {e.toString()});
         throw e;
      }
      finally
      {
         // The context set by initializeFndContext() is cleared so it does not carry over to the
         // next task run on this container thread.
         FndContext.clearCurrentContext();
         timingsLogger.endRequest();
      }
   }

   /**
    * Executed by the container when a timer has expired.<p>
    * 
    * @param timer the timer for which the timeout has occured
    */
   @Timeout
   @AccessTimeout(value=60, unit=TimeUnit.SECONDS)
   public void readerTimeout(Timer timer)
   {
      TimingsLogger timingsLogger = LogMgr.getTimingsLogger();
      timingsLogger.startRequest(false);
      
      Logger log = LogMgr.getIntegrationLogger();
      
      TimerErrorManager errMgr = TimerErrorManager.getInstance();

      String readerName = null;
      String uniqueTimerName = null;
      try
      {
         // The info is the reader name passed to TimerConfig when the timer was created.
         readerName = (String) timer.getInfo();
         // Key in the timer error table, e.g. reader "R1" gives "READER:R1".
         uniqueTimerName = UNIQUE_TIMER_NAME_PREFIX+readerName;
         if (log.info)
            log.info("Timeout fired for Connect Reader [&1]", new Object[] {readerName});
         initializeFndContext();

         // A run that finds the lock taken records neither success nor error, so its error count
         // stays the same.
         if (!lockReaderTimer(readerName, log))
         {
            if (log.info)
               log.info("Skipped processing of Connect Reader: &1", new Object[] {readerName});
            return;
         }
         
         // list messages for the reader
         readerProcessorEjb.listMessages(readerName);

         // Success is recorded only after listMessages returns normally.
         errMgr.success(uniqueTimerName);
      }
      catch (IfsException e)
      {
         // IfsException is checked, so the container would not roll back by itself. It is
         // swallowed here so the interval timer keeps firing.
         sessionContext.setRollbackOnly();
         errMgr.error(uniqueTimerName, e, log);
         log.error(e, "Caught IfsException in @Timeout method for Connect Reader [&1]: &2", new Object[] {readerName, e.toString()});
      }
      catch (RuntimeException e)
      {
         // Counted in the error table, which stopErroneousReaders() uses to pick readers to
         // disable, and then rethrown so the container rolls back.
         errMgr.error(uniqueTimerName, e, log);
         log.error(e, "RuntimeException in @Timeout method for Connect Reader [&1]: &2", new Object[] {readerName, e.toString()});
         throw e;
      }
      finally
      {
         FndContext.clearCurrentContext();
         timingsLogger.endRequest();
      }
   }

   /**
    * Creates timers for enabled readers that have none and cancels timers
    * of readers that are no longer enabled.
    * 
    * @param instanceName may be {@code null} which means process all enabled 
    *       {@code CONNECTOR_READERS} configuration instances, otherwise check if
    *       timer is defined only for given configuration instance.
    */
   private void synchronizeReaders(String instanceName)
   {
      Logger log = LogMgr.getIntegrationLogger();
      if (log.info)
         log.info("Synchronizing Connect Reader(s) [&1]", new Object[] {instanceName});

      initializeFndContext();

      // get array of all Connect Readers defined in the configuration
      Set<String> readers = getReaders(instanceName, log);
      // Null means the fetch failed, which is not the same as no readers. An empty set would
      // cancel every reader timer, so null must stop the pass.
      if (readers == null)
      {
         // there was an error fetching reader configurations from database, 
         // so we cannot do synchronization - just return back
         if (log.warning)
            log.warning(
                  "Could not synchronize Connect Reader(s) [&1] because of " +
                  "error when fetching reader configuration from database.", 
                  new Object[] {instanceName});
         
         return;
      }

      // get list of all existing timers
      Collection<Timer> timers = timerService.getTimers();
      if (log.debug)
         log.debug("Found #&1 timers", new Object[] {timers.size()});

      // go through existing timers and compare with configured readers
      for (Timer timer : timers)
      {
         // Timers whose info is null are never cancelled here.
         String timerName = (String)timer.getInfo();
         if (log.debug)
            log.debug("Found timer [&1]", new Object[] {timerName});

         // if we are checking timer for given configuration instance (e.g. 
         // due to change in configuration) then skip all other timers
         if (instanceName != null && !instanceName.equals(timerName))
            continue;
         
         // Removing a matched name leaves only readers without a timer for the loop below. A
         // second timer with the same name no longer matches and is cancelled, so duplicates
         // reduce to one.
         if (timerName != null && readers.contains(timerName))
         {
            // we found existing timer for configured enabled Connect Reader,
            // so remove it from the list
            readers.remove(timerName);
         }
         else
         {
            if (timerName != null)
            {
               // if we got here we have orphan timer (i.e. defined in timerService 
               // but not in configuration or not enabled in configuration)
               // so cancel it (i.e. remove from timerService)
               if (log.info)
                  log.info("Removing timer [&1]", new Object[] {timerName});
               timer.cancel();
            }
         }
      }

      // iterate over remaining enabled Connect Readers and create timer
      // since there were no timers for those Readers
      for (String reader : readers)
      {
         // Initial delay 0 fires the first timeout at once, then every 30 s. The timers are
         // non-persistent and do not survive a restart, so the per-minute schedule recreates them.
         if (log.info)
            log.info("Creating timer for Reader [&1]", new Object[] {reader});
         // timer for Connect Readers is interval-based and non-persistent
         timerService.createIntervalTimer(0, TIMER_INTERVAL, new TimerConfig(reader, false));
      }
      if (log.debug)
         log.debug("Timestamp: [&1]", new Object[] {new Date()});
   }

   /**
    * Returns set of enabled Connect Reader instances from configuration.
    * 
    * @param readerName may be null which means process all enabled 
    *       {@code CONNECTOR_READERS} configuration instances
    * @param log 
    * @return set of enabled reader instance names,
    *       or null if an error occurs
    */
   private Set<String> getReaders(String readerName, Logger log)
   {
      if (log.debug)
         log.debug("Fetching Connect Reader&1 from database...", 
               new Object[] {(readerName == null ? "s" : " ["+readerName+"]")});

      try
      {
         // get all enabled Connect Readers from configuration
         ConfigInstance cond = new ConfigInstance();

         // Only the key and the nested parameters are fetched. The instance name read below is
         // part of the key.
         cond.excludeQueryResults();
         cond.primaryKey.include();
         cond.parameters.include();

         cond.groupName.setValue(ConfigInstanceGroupEnumeration.CONNECTOR_READERS);
         if (readerName != null)
            cond.instanceName.setValue(readerName);
         ConfigInstanceParam param = new ConfigInstanceParam();
         
         param.excludeQueryResults();
         param.parameterName.include();
         param.parameterValue.include();
         
         // Nested condition that limits each instance's parameter list to ENABLED, which is why
         // exactly one parameter is expected per instance.
         param.parameterName.setValue("ENABLED");
         cond.parameters.add(param);

         FndQueryRecord qry = new FndQueryRecord(cond);
         qry.setOrderBy(new FndSortField[] {cond.groupName, cond.instanceType, cond.instanceName});

         // get all enabled reader instances from configuration
         ConfigInstanceArray readerArr = connectHandlerEjb.queryConfigInstance(qry);
         Set<String> set = new TreeSet<String>();
         int size = readerArr.size();
         // Without a name, an empty result returns an empty set and every reader timer is
         // cancelled. With a name, the exception below makes the method return null.
         if (size == 0)
         {
            if (readerName != null)
               throw new SystemException("Connector Reader &1 not found", new String[] {readerName});
            if (log.warning)
               log.warning("Connector Readers not found");
         }
         else if (readerName != null & size > 1)
         {
            // A single instance name must not match more than one configuration instance.
            throw new SystemException("size > 1 for [&1]", new String[] {readerName});
         }
         
         for (int i = 0; i < size; ++i)
         {
            ConfigInstance readerInst = readerArr.get(i);
            String instName = readerInst.instanceName.getTrimmedValue();
            if (log.debug)
               log.debug("Found Connect Reader [&1]", new Object[] {instName});
   
            ConfigInstanceParamArray params = readerInst.parameters;
            int parSize = params.size();
            if (log.debug)
               log.debug("parameter array size=&1", new Object[] {parSize});
            
            // Zero or several ENABLED rows fail the whole fetch, not just this reader.
            if (parSize != 1)
               throw new SystemException("ENABLED size &1!=1 for [&2]", new String[] {String.valueOf(parSize), instName});

            for (int j = 0; j < parSize; ++j)
            {
               param = params.get(j);
               String paramName = param.parameterName.getTrimmedValue();
               if (log.debug)
                  log.debug("Found Parameter [&1]", new Object[] {paramName});
               if ("ENABLED".equals(paramName))
               {
                  // A missing value counts as FALSE, so the reader is disabled. The comparisons
                  // are case-insensitive.
                  String value = param.parameterValue.getTrimmedValue("FALSE");
                  if (log.debug)
                     log.debug("ENABLED=&1", new Object[] {value});
                  if ("TRUE".equalsIgnoreCase(value))
                  {
                     set.add(instName);
                  }
                  else if (!"FALSE".equalsIgnoreCase(value))
                  {
                     // any value other than TRUE or FALSE is treated as SystemException
                     throw new SystemException("Parameter [ENABLED] not defined for Connector Reader '&1'", new String[] {instName});
                  }
               }
               else
               {
                  if (log.debug)
                     log.debug("We shouldn't be here (with param name=&1)", new Object[] {paramName});
               }
            }
         }
         if (log.debug)
            log.debug("Returning set with #&1 elements", new Object[] {set.size()});
         return set;
      }
      catch (IfsException | RuntimeException e)
      {
         // Every failure, including the SystemExceptions thrown above, returns null so the caller
         // skips synchronization instead of cancelling timers.
         log.error(e, "Error while fetching reader list");
         if (log.debug)
            log.debug("Returning NULL");
         return null;
      }
   }
   
   
   /**
    * Locks reader timer in order to prevent timeout call to execute if it is
    * still being executed.
    * 
    * @param readerName
    * @param log
    * @return true if lock is successfully obtained
    * @throws IfsException
    */
   private boolean lockReaderTimer(String readerName, Logger log) throws IfsException
   {
      // try to lock reader
      if (log.info)
         log.info("Trying to lock reader timer for [&1]", new Object[] {readerName});
      // False means another execution already holds the lock for this reader.
      if (ConnectFrameworkStorage.lockReaderTimer(readerName))
      {
         if (log.info)
            log.info("Locked reader timer for [&1]", new Object[] {readerName});
         return true;
      }
      if (log.info)
         log.info("Could not lock reader timer for [&1]", new Object[] {readerName});
      return false;
   }

   /**
    * Stops readers that have too many errors during message processing.
    */
   private void stopErroneousReaders()
   {
      Logger log = LogMgr.getIntegrationLogger();
      if (log.info)
         log.info("Stopping erroneous readers");
      
      TimerErrorManager errMgr = TimerErrorManager.getInstance();
      Set<String> readers = errMgr.getTimersToStop();

      try
      {
         for (String reader : readers)
         {
            if (log.info)
               log.info("Stopping reader [&1]", new Object[] {reader});
            // The first failure stops the loop. Readers already disabled stay disabled, and the
            // wrapped exception leaves synchronizeReaders() before any timer is synchronized.
            ConnectFrameworkStorage.disableReader(reader);
         }
         if (log.info)
            log.info("&1 readers stopped", new Object[] {readers.size()});
      }
      catch (IfsException e)
      {
         throw new IfsRuntimeException(e, "Failed to stop erroneous readers");
      }
   }

}
