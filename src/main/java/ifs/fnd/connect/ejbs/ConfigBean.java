/*
 * Singleton started with the application after the framework and Connect initialization beans,
 * serving the integration configuration cache: loading it from the database through the connect
 * handler and clearing it by group. Concurrency is bean-managed and this class takes no locks, so
 * concurrent calls run in parallel.
 */
package ifs.fnd.connect.ejbs;

import ifs.application.fndconnectframework.FndConnectHandlerLocal;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.views.ConfigCacheView;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@Singleton(name="BatchProcessorConfig")
@DependsOn({"FndJ2eeFrameworkBean","InitConnectBean"})
@Startup
public class ConfigBean extends AbstractBean implements ConfigLocal
{
 @EJB(name="FndConnectHandler")
 private FndConnectHandlerLocal connectHandlerEjb;

 public ConfigCache loadConfig() throws IfsException
 {
  return loadConfigFromDb();
 }

 public void clearCache(String groupName)
 {
  Logger log = LogMgr.getBatchProcessorLogger();

  if (log.info)
   log.info("Clearing Integration configuration cache for group [&1]", groupName);

  ConfigCache.clearCache(groupName);
 }

 // A failed startup load is only logged and the cache cleared, so deployment continues and later
 // callers that find no cache instance load it again through loadConfig.
 void doInit() throws IfsException
 {
  try
  {
   loadConfigFromDb();
  }
  catch (IfsException | RuntimeException e)
  {
   ConfigCache.clearCache();
   Logger log = LogMgr.getBatchProcessorLogger();
   log.warning(e, "Ignored exception during startup of Batch Processor: &1", e.getMessage());
  }
 }

 private ConfigCache loadConfigFromDb() throws IfsException
 {
  // The handler call needs the data source and Connect user set on the thread context first.
  initializeFndContext();
  ConfigCacheView view = this.connectHandlerEjb.loadConfig();
  return view.getConfigCache();
 }
}
