/*
 * Stateless EJB behind ReaderProcessorLocal. Every call builds a fresh ReaderProcessor for the
 * named reader and delegates to it, so no processor outlives a call. The ReaderContext it receives
 * bundles the reader name, the configuration cache, a logger tagged with the reader, the connect
 * handler, the connection factory, the reader JMS queue and the data source.
 */
package ifs.fnd.connect.ejbs;

import ifs.application.fndconnectframework.FndConnectHandlerLocal;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.ConnectorReadersConfig;
import ifs.fnd.connect.jms.JmsQueue;
import ifs.fnd.connect.process.ReaderContext;
import ifs.fnd.connect.process.ReaderProcessor;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.ThreadLoggers;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jms.JMSException;
import javax.jms.Queue;

@Stateless(name = "ReaderProcessor")
public class ReaderProcessorBean extends AbstractBean implements ReaderProcessorLocal {

	private final Queue readerQueue = JmsQueue.READER.getJmsQueue();

	@EJB(name = "BatchProcessorConfig")
	private ConfigLocal batchProcessorConfigEjb;

	@EJB(name = "FndConnectHandler")
	private FndConnectHandlerLocal connectHandlerEjb;

	@Override
	public void listMessages(String readerName) throws IfsException {
		getReaderProcessor(readerName).listMessages();
	}

	@Override
	public void processMessage(String readerName, String messageId) throws IfsException, JMSException {
		getReaderProcessor(readerName).processMessage(messageId);
	}

	@Override
	public void processRestrictedReader(String readerName, ReaderConsumerBean mdb) throws IfsException, JMSException {
		getReaderProcessor(readerName).processRestrictedReader(mdb);
	}

	@Override
	public boolean checkRestrictedQueue(String readerName) throws IfsException {
		return getReaderProcessor(readerName).checkRestrictedQueue();
	}

	private ReaderProcessor getReaderProcessor(String readerName) throws IfsException {
		return new ReaderProcessor(createReaderContext(readerName));
	}

	private ReaderContext createReaderContext(String readerName) throws IfsException {
		Logger log = LogMgr.getIntegrationLogger();
		ConfigCache cache = ConfigCache.getInstance();
		// When no cache instance exists, the configuration is loaded through the config EJB and
		// that result is used for this call.
		if (cache == null) {
			cache = batchProcessorConfigEjb.loadConfig();
		}
		ConnectorReadersConfig readerCfg = cache.getConnectReaderConfig(readerName);
		log = reinitializeLogger(readerName, readerCfg.logLevel, log);
		ReaderContext ctx = new ReaderContext(readerName, cache, log, connectHandlerEjb, getConnectionFactory(), readerQueue, getDataSource());
		// The context is initialized after the ReaderContext is built and before the caller runs
		// the processor.
		initializeFndContext();
		return ctx;
	}

	/**
	 * Only ever raises the thread's integration log level, never lowers it. With current 2 and
	 * reader 4, the level becomes 4 and a new logger is fetched. With current 4 and reader 2,
	 * nothing changes and the passed logger is kept. Either way, the logger is tagged with the
	 * reader name under READER.
	 */
	private Logger reinitializeLogger(String readerName, int newLevel, Logger log) {
		ThreadLoggers logs = LogMgr.getThreadLoggers();
		int currentLevel = logs.getIntegrationLevel();
		if (newLevel > currentLevel) {
			logs.setIntegrationLevel(newLevel);
			// get a new logger instance for the new log level
			log = logs.getIntegrationLogger();
		}
		log.addTag(readerName, "READER");
		if (log.trace) {
			log.trace("Setting Integration log level: current = &1, reader = &2, changed = &3", currentLevel, newLevel, newLevel > currentLevel);
		}
		return log;
	}

}
