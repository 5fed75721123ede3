package ifs.fnd.connect.process;

import ifs.application.fndconnectframework.FndConnectHandlerLocal;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.ConnectorReadersConfig;
import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.sql.DataSource;

/**
 * What a Connect Reader works with: its configuration, its logger and the reader JMS queue.
 * The connection factory, handler and data source are the caller's; the reader reaches JMS through the
 * batch processor queue and the database through the thread's context.
 */
public class ReaderContext {

    /**
     * Package-private so that ReaderProcessor reads the fields directly.
     */
    final String readerName;
    final ConnectorReadersConfig config;
    final Logger log;
    final Queue readerQueue;

    public ReaderContext(String readerName, ConfigCache cache, Logger log, FndConnectHandlerLocal handler,
                         ConnectionFactory connectionFactory, Queue readerQueue, DataSource dataSource) throws IfsException {
        this.readerName = readerName;
        // The reader's configuration is taken once, here, so this context never sees a later
        // change of the cache.
        this.config = cache.getConnectReaderConfig(readerName);
        this.log = log;
        this.readerQueue = readerQueue;
    }
}
