package ifs.fnd.connect;

import ifs.fnd.connect.jms.JmsQueue;
import ifs.fnd.connect.jms.JmsTopic;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

/**
 * Starts the Batch Processor in an embedded OpenEJB container and keeps it running until the process
 * is stopped; closing the container at shutdown runs the beans' @PreDestroy.
 */
public final class Main {

    private Main() {
    }

    /**
     * The container's resources: the data sources, the ActiveMQ broker and adapter, the connection factory,
     * and the queues and topics of JmsQueue and JmsTopic. Settings are system properties: db.url, db.user,
     * db.password (and fnd.nodeId, fnd.applicationName, read where they are used).
     */
    public static Properties containerProperties() {
        Properties p = new Properties();
        p.put(EJBContainer.APP_NAME, "BatchProcessor");
        for (String ds : new String[] {"jdbc/FNDBAS", "jdbc/FNDBAS_NOTX"}) {
            p.put(ds, "new://Resource?type=DataSource");
            p.put(ds + ".JdbcDriver", "org.postgresql.Driver");
            p.put(ds + ".JdbcUrl", System.getProperty("db.url", "jdbc:postgresql://localhost:5432/ifsconnect"));
            p.put(ds + ".UserName", System.getProperty("db.user", "ifsconnect"));
            p.put(ds + ".Password", System.getProperty("db.password", "ifsconnect"));
            // Only jdbc/FNDBAS joins container transactions; jdbc/FNDBAS_NOTX hands out
            // connections outside them, which the forwarders' LISTEN connection in
            // ConnectFrameworkStorage.getConnection needs.
            p.put(ds + ".JtaManaged", String.valueOf(ds.equals("jdbc/FNDBAS")));
        }
        p.put("ActiveMQ", "new://Resource?type=ActiveMQResourceAdapter");
        // The broker runs in this JVM and is not persistent, so JMS messages still unsent or
        // unconsumed are lost when the process stops.
        p.put("ActiveMQ.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false&schedulerSupport=true");
        p.put("ActiveMQ.ServerUrl", "vm://localhost");
        p.put("jms/ConnectionFactory", "new://Resource?type=javax.jms.ConnectionFactory");
        p.put("jms/ConnectionFactory.ResourceAdapter", "ActiveMQ");
        p.put("MdbContainer", "new://Container?type=MESSAGE");
        p.put("MdbContainer.ResourceAdapter", "ActiveMQ");
        for (JmsQueue q : JmsQueue.values())
            destination(p, q.queueName, "javax.jms.Queue");
        for (JmsTopic t : JmsTopic.values())
            destination(p, t.topicName, "javax.jms.Topic");
        return p;
    }

    private static void destination(Properties p, String name, String type) {
        p.put(name, "new://Resource?type=" + type);
        // The resource name and the physical destination name are the same, so a bean finds a
        // destination by its JmsQueue or JmsTopic name.
        p.put(name + ".destination", name);
    }

    public static void main(String[] args) throws InterruptedException {
        EJBContainer container = EJBContainer.createEJBContainer(containerProperties());
        // Closing the container in the hook runs the beans' @PreDestroy at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(container::close));
        // A thread joining itself never returns, so the main thread blocks until the process is
        // stopped.
        Thread.currentThread().join();
    }
}
