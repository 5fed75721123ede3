/*
 * Gives the tests one embedded EJB container running the node over a database whose tables start
 * empty, plus helpers that reach that database over plain JDBC. start must run first. It truncates
 * the tables, copies System.out into an in-memory buffer that the tests search as the node's log,
 * creates the container and waits out the timers' initial delay. Tests then insert configuration,
 * application messages and batch_proc_queue rows as the application would, look up beans by name,
 * and poll with await until the node's effects show. Each JDBC helper opens and closes its own
 * connection.
 */
package ifs.fnd.connect.ejbs;

import static org.junit.jupiter.api.Assertions.fail;

import ifs.fnd.connect.Main;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.sf.j2ee.FndConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * The node under test: one container for all tests, started over empty tables, its log captured,
 * and SQL as the application feeds the Batch Processor.
 */
final class TestNode {

    /**
     * URL, user and password come from system properties, with local defaults.
     */
    static final String URL = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/ifsconnect");
    /**
     * Every byte written to System.out since start. The node writes from many threads while tests
     * read, so access goes through LOG's own lock.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static EJBContainer container;
    /**
     * Name of the first module under java:global/BatchProcessor, found by start and used by
     * lookup.
     */
    private static String module;

    private TestNode() {
    }

    static synchronized void start() throws Exception {
        // Later callers return at once, so all test classes share the first container;
        // synchronized keeps two threads from starting two containers.
        if (container != null)
            return;
        exec("create table if not exists test_result (txt text)");
        // Emptied before the container starts, so startup writes its node and property rows into
        // empty tables. cascade also empties tables that reference these.
        exec("truncate test_result, batch_proc_queue, batch_proc_queue_sent, connect_node, application_message, config_instance,"
                + " jsf_property, reader_queue, application_message_stat cascade");
        PrintStream out = System.out;
        // Each write goes to the old System.out and to LOG, so output stays visible while tests
        // search it. The stream flushes automatically.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // A single byte goes through the array method so both destinations get the same
                // bytes.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                synchronized (LOG) {
                    LOG.write(b, off, len);
                }
            }
        }, true));
        container = EJBContainer.createEJBContainer(Main.containerProperties());
        module = container.getContext().list("java:global/BatchProcessor").nextElement().getName();
        Thread.sleep(ConnectTimerBean.INIT_DELAY + 1000); // the forwarders start after their initial delay
    }

    @SuppressWarnings("unchecked")
    static <T> T lookup(String bean, Class<T> type) throws NamingException {
        // Portable global JNDI names take the form app/module/bean!interface, and the interface
        // selects one view of the bean.
        return (T) container.getContext().lookup("java:global/BatchProcessor/" + module + "/" + bean + "!" + type.getName());
    }

    /** The length of the log so far: a mark to search from. */
    static int mark() {
        // A character count of the decoded text, so it can be passed to log as a substring start.
        return log(0).length();
    }

    static String log(int mark) {
        synchronized (LOG) {
            // toString decodes the whole buffer with the platform charset on every call. A mark is
            // only meaningful as an offset into that same decoded text.
            return LOG.toString().substring(mark);
        }
    }

    static void awaitLog(int mark, String text) throws Exception {
        await("log line " + text, () -> log(mark).contains(text), 20);
    }

    static void await(String what, Callable<Boolean> condition, int seconds) throws Exception {
        // With seconds 20, the deadline is 20000 ms ahead. The condition is checked every 200 ms,
        // and fail throws once a check made after the deadline is still false.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, System.getProperty("db.user", "ifsconnect"), System.getProperty("db.password", "ifsconnect"));
    }

    static List<Object[]> query(String sql, Object... params) throws SQLException {
        // Autocommit is on, so each statement commits at once and is visible to the node.
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            List<Object[]> rows = new ArrayList<>();
            // execute is true only for a result set. An insert with returning yields one, which is
            // how message and post get ids; plain updates and DDL give an empty list.
            if (st.execute()) {
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) {
                        Object[] row = new Object[rs.getMetaData().getColumnCount()];
                        for (int i = 0; i < row.length; i++)
                            row[i] = rs.getObject(i + 1);
                        rows.add(row);
                    }
                }
            }
            return rows;
        }
    }

    static void exec(String sql, Object... params) throws SQLException {
        query(sql, params);
    }

    /** The first column of the first row, or null. */
    static Object value(String sql, Object... params) throws SQLException {
        List<Object[]> rows = query(sql, params);
        // An empty result gives null, which tests use to assert that a row is absent.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** A message queue with the given parameters, NAME=value. */
    static void queue(String name, String... params) throws SQLException {
        exec("insert into config_instance (group_name, instance_name) values ('MESSAGE_QUEUES', ?)", name);
        for (String param : params)
            exec("insert into config_instance_param values ('MESSAGE_QUEUES', ?, ?, ?)", name, param.split("=")[0], param.split("=")[1]);
        ConfigCache.clearCache(); // as a ClearConfigCache row does
    }

    /** A Released application message; its id. */
    static long message(String queue, String body) throws SQLException {
        // The cast needs the id to come back as a Long, that is, a bigint column.
        return (Long) value("insert into application_message (queue, state, body) values (?, 'Released', ?) returning application_message_id", queue, body);
    }

    static String state(long applicationMessageId) throws SQLException {
        return (String) value("select state from application_message where application_message_id = ?", applicationMessageId);
    }

    static void awaitState(long applicationMessageId, String state) throws Exception {
        // A missing message has a null state, which never equals the expected one, so the wait
        // times out after 20 seconds.
        await("message " + applicationMessageId + " " + state, () -> state.equals(state(applicationMessageId)), 20);
    }

    /** A ProcessMessage row for the message. */
    static long process(String queue, String executionMode, long applicationMessageId) throws SQLException {
        // The values are placed into the JSON unescaped, so the queue and mode must not contain
        // quotes. The id is sent as a JSON string.
        return post("{\"method\": \"ProcessMessage\", \"execution_mode\": \"" + executionMode + "\", \"queue\": \"" + queue
                + "\", \"application_message_id\": \"" + applicationMessageId + "\"}");
    }

    /** Sends a JMS message with the given properties, name=value, as a forwarder does. */
    static void send(Destination destination, String... properties) throws JMSException {
        try (javax.jms.Connection c = FndConnectionFactory.DEFAULT.getConnectionFactory().createConnection();
             Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            Message m = session.createMessage();
            for (String p : properties)
                m.setStringProperty(p.split("=")[0], p.split("=")[1]);
            session.createProducer(destination).send(m);
        }
    }

    /** A batch processor queue row for this node, as the application inserts it; its sequence number. */
    static long post(String propertiesJson) throws SQLException {
        // Rows go to NODE1 of cluster INT, the node the container registers as. The returned value
        // is the row's message_seq_no.
        return (Long) value("insert into batch_proc_queue (node_id, cluster, properties) values ('NODE1', 'INT', ?::jsonb) returning message_seq_no",
                propertiesJson);
    }
}
