package ifs.fnd.connect.ejbs;

import ifs.fnd.connect.jms.JmsQueue;
import ifs.fnd.connect.jms.JmsTopic;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.j2ee.FndConnectionFactory;
import ifs.fnd.sf.j2ee.FndDataSource;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Singleton bean created at application startup.
 * It is used for initialization of JNDI objects used by BatchProcessor/Connect framework.
 */
@Startup
@Singleton
public class InitConnectBean {

	/**
	 * Initialization of the IFS Connect framework: data source, connection factory,
	 * JMS queues and topics
	 */
	@PostConstruct
	public void doInit() {

		// Runs once at deployment start, since this is a @Startup singleton. Other beans in this
		// package read JmsQueue and JmsTopic values in their field initializers.
		Logger log = LogMgr.getIntegrationLogger();
		if (log.info) {
			log.info(">>> Initializing IFS Connect framework <<<");
		}
		// The data source and connection factory are set up before the JMS queues and topics.
		FndDataSource.init(log);
		FndConnectionFactory.init(log);
		JmsQueue.init(log);
		JmsTopic.init(log);
	}

	/**
	 * Logs the shutdown of the IFS Connect framework
	 */
	@PreDestroy
	public void doDestroy() {

		Logger log = LogMgr.getIntegrationLogger();
		if (log.info) {
			log.info(">>> Shutting down IFS Connect framework <<<");
		}
	}

}
