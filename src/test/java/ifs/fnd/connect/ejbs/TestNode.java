package ifs.fnd.connect.ejbs;

import static org.junit.jupiter.api.Assertions.fail;

import ifs.fnd.connect.Main;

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
import javax.naming.NamingException;

/**
 * The node under test: one container for all tests, started over empty tables, its log captured,
 * and SQL as the application feeds the Batch Processor.
 */
final class TestNode {

    static final String URL = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/ifsconnect");
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static EJBContainer container;
    private static String module;

    private TestNode() {
    }

    static synchronized void start() throws Exception {
        if (container != null)
            return;
        exec("truncate batch_proc_queue, batch_proc_queue_sent, connect_node, application_message, config_instance,"
                + " jsf_property, reader_queue, application_message_stat cascade");
        exec("create table if not exists test_result (txt text)");
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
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
    }

    @SuppressWarnings("unchecked")
    static <T> T lookup(String bean, Class<T> type) throws NamingException {
        return (T) container.getContext().lookup("java:global/BatchProcessor/" + module + "/" + bean + "!" + type.getName());
    }

    /** The length of the log so far: a mark to search from. */
    static int mark() {
        return log(0).length();
    }

    static String log(int mark) {
        synchronized (LOG) {
            return LOG.toString().substring(mark);
        }
    }

    static void awaitLog(int mark, String text) throws Exception {
        await("log line " + text, () -> log(mark).contains(text), 20);
    }

    static void await(String what, Callable<Boolean> condition, int seconds) throws Exception {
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
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            List<Object[]> rows = new ArrayList<>();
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
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** A batch processor queue row for this node, as the application inserts it; its sequence number. */
    static long post(String propertiesJson) throws SQLException {
        return (Long) value("insert into batch_proc_queue (node_id, cluster, properties) values ('NODE1', 'INT', ?::jsonb) returning message_seq_no",
                propertiesJson);
    }
}
