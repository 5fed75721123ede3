package ifs.fnd.connect.impl;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.ejbs.ConnectTimerBean;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.sf.j2ee.FndDataSource;
import ifs.fnd.sf.j2ee.FndJ2eeContext;
import ifs.fnd.sf.storage.FndConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

/**
 * The SQL statements of the Connect framework. They run on the data source of the thread's
 * FndJ2eeContext, inside the container transaction; locks return false instead of waiting.
 */
public final class ConnectFrameworkStorage {

    /**
     * The left join on true yields one row per property, and one row with null key and value for a
     * message without properties; callers append the where clause, and toMessages folds the rows
     * back into messages.
     */
    private static final String MESSAGES = "select q.message_seq_no, q.node_id, p.key, p.value from batch_proc_queue q"
            + " left join lateral jsonb_each_text(q.properties) p on true where ";

    /** Posts a ProcessMessage row for each application message of the statement before it, named posted. */
    private static final String POST_MESSAGES = " insert into batch_proc_queue (node_id, cluster, properties)"
            + " select ?, ?, jsonb_build_object('method', 'ProcessMessage', 'queue', m.queue,"
            + " 'application_message_id', m.application_message_id::text, 'execution_mode', coalesce(c.execution_mode, 'InParallel'),"
            + " 'restricted_queue_thread_no', (m.application_message_id % coalesce(c.thread_count, 1))::text)"
            + " from posted m left join message_queue c on c.queue = m.queue order by m.application_message_id";

    private ConnectFrameworkStorage() {
    }

    //==========================================================================
    // Batch processor queue
    //==========================================================================

    /**
     * A connection outside the container transaction, in autocommit mode, for the forwarders' LISTEN.
     */
    public static FndConnection getConnection() throws IfsException {
        try {
            // LISTEN only takes effect when its transaction commits, so the listening connection
            // works outside the container transaction.
            return new FndConnection(FndDataSource.FNDBAS_NOTX.getDataSource().getConnection());
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /**
     * The rows of the node and the topic rows that the node has not sent, POST or INVOKE ones.
     */
    public static List<BatchProcQueueMessage> getBatchProcQueueMessages(FndConnection conn, String nodeId, boolean isInvoke) throws IfsException {
        try {
            // Node '*' marks topic rows meant for every node; batch_proc_queue_sent keeps each
            // node from sending one twice. A row without execution_mode counts as POST.
            return toMessages(query(conn.getConnection(), MESSAGES + "q.node_id in (?, '*')"
                    + " and (lower(coalesce(q.properties->>'execution_mode', '')) = 'invoke') = ?"
                    + " and not exists (select 1 from batch_proc_queue_sent s where s.node_id = ? and s.message_seq_no = q.message_seq_no)"
                    + " order by q.message_seq_no", nodeId, isInvoke, nodeId));
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /**
     * Waits at most the timeout (seconds) for a new row of the node or a topic row.
     */
    public static void waitForNotification(FndConnection conn, String nodeId, boolean isInvoke, int timeout) throws IfsException {
        try {
            Connection c = conn.getConnection();
            try (Statement st = c.createStatement()) {
                // Repeated on every call; PostgreSQL does nothing for a channel this session
                // already listens to.
                st.execute(isInvoke ? "listen batch_proc_invoke" : "listen batch_proc_post");
            }
            PGConnection pg = c.unwrap(PGConnection.class);
            // The end is fixed once, so notifications for other nodes do not lengthen the wait.
            // For example, a timeout of 30 ends the wait 30000 ms after the start.
            long end = System.currentTimeMillis() + timeout * 1000L;
            for (long left = timeout * 1000L; left > 0; left = end - System.currentTimeMillis()) {
                // The loop only runs while left is above 0, so the driver is never asked to wait 0
                // ms.
                PGNotification[] notifications = pg.getNotifications((int) left);
                // The driver may return null where nothing arrived in time.
                for (PGNotification n : notifications == null ? new PGNotification[0] : notifications) {
                    // The payload is a node id or '*'; other nodes' notifications are skipped. A
                    // timeout also returns normally, so callers query again either way.
                    if (nodeId.equals(n.getParameter()) || "*".equals(n.getParameter()))
                        return;
                }
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /**
     * Rows of other than topic messages of the cluster, older than the age (seconds).
     */
    public static List<BatchProcQueueMessage> getOldBatchProcQueueMessages(String cluster, int age) throws IfsException {
        // Topic rows are left out; cleanupTopicMessages removes those by age. The age counts
        // seconds: 300 selects rows older than five minutes.
        return toMessages(query(MESSAGES + "q.cluster = ? and q.node_id <> '*' and q.created < now() - ? * interval '1 second'"
                + " order by q.message_seq_no", cluster, age));
    }

    public static void batchProcQueueMsgSent(String nodeId, long messageSeqNo) throws IfsException {
        // Marking a row sent twice does nothing, so a retry cannot fail here.
        update("insert into batch_proc_queue_sent (node_id, message_seq_no) values (?, ?) on conflict do nothing", nodeId, messageSeqNo);
    }

    /**
     * Locks the row until the transaction ends; false where it is locked or gone.
     */
    public static boolean lockBatchProcQueueMsg(long messageSeqNo) throws IfsException {
        // A row locked by another transaction, or deleted, yields no row at once instead of
        // blocking, so the caller gets false.
        return !query("select 1 from batch_proc_queue where message_seq_no = ? for update skip locked", messageSeqNo).isEmpty();
    }

    public static void removeBatchProcQueueMsg(long messageSeqNo) throws IfsException {
        update("delete from batch_proc_queue where message_seq_no = ?", messageSeqNo);
    }

    /**
     * Posts a row for this node.
     */
    public static void sendJmsMessage(BatchProcQueueMessage msg) throws IfsException {
        Map<String, String> props = msg.getProperties();
        // keySet() and values() of one unchanged map iterate in the same order, so jsonb_object
        // pairs each key with its own value.
        update("insert into batch_proc_queue (node_id, cluster, properties) values (?, ?, jsonb_object(?::text[], ?::text[]))",
                ConnectTimerBean.getNodeId(), ConnectTimerBean.getClusterName(),
                props.keySet().toArray(new String[0]), props.values().toArray(new String[0]));
    }

    public static void cleanupTopicMessages(int age) throws IfsException {
        update("delete from batch_proc_queue where node_id = '*' and created < now() - ? * interval '1 second'", age);
    }

    public static void cleanupSentMessages() throws IfsException {
        // Drops the marks of rows that are gone, so batch_proc_queue_sent does not keep growing.
        update("delete from batch_proc_queue_sent s where not exists"
                + " (select 1 from batch_proc_queue q where q.message_seq_no = s.message_seq_no)");
    }

    //==========================================================================
    // Connect nodes
    //==========================================================================

    public static void registerConnectNode(String nodeId, String cluster, double load) throws IfsException {
        // A node that registers again under the same id refreshes its row instead of failing; the
        // heartbeat is the database time.
        update("insert into connect_node (node_id, cluster, heartbeat, node_load) values (?, ?, now(), ?)"
                + " on conflict (node_id) do update set cluster = excluded.cluster, heartbeat = excluded.heartbeat, node_load = excluded.node_load",
                nodeId, cluster, load);
    }

    public static void updateConnectNode(String nodeId, String cluster, double load) throws IfsException {
        registerConnectNode(nodeId, cluster, load);
    }

    public static void unregisterConnectNode(String nodeId) throws IfsException {
        update("delete from connect_node where node_id = ?", nodeId);
    }

    /**
     * Deletes the nodes without a heartbeat for the age (seconds).
     */
    public static void cleanupConnectNodes(int age) throws IfsException {
        // For example, an age of 120 deletes nodes without a heartbeat for more than two minutes.
        update("delete from connect_node where heartbeat < now() - ? * interval '1 second'", age);
    }

    //==========================================================================
    // Property groups
    //==========================================================================

    /**
     * Stores the group's initial text where none is stored.
     */
    public static void initJsfProperties(String group, String properties) throws IfsException {
        // An existing group keeps its stored text; this never overwrites it.
        update("insert into jsf_property (property_group, properties) values (?, ?) on conflict do nothing", group, properties);
    }

    public static String getJsfProperties(String group) throws IfsException {
        List<Object[]> rows = query("select properties from jsf_property where property_group = ?", group);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    //==========================================================================
    // Application messages and queues
    //==========================================================================

    /**
     * Sets the queue's Suspended messages Released and posts them.
     */
    public static void releaseSuspendedMessages(String queue) throws IfsException {
        // Updating and posting in one statement posts exactly the rows this update released.
        // POST_MESSAGES takes node id and cluster after the queue, and gives each message thread
        // id % thread_count: id 17 with THREAD_COUNT 4 gives thread 1. A queue without a
        // message_queue row gets thread 0 and InParallel.
        update("with posted as (update application_message set state = 'Released' where queue = ? and state = 'Suspended'"
                + " returning application_message_id, queue)" + POST_MESSAGES, queue, ConnectTimerBean.getNodeId(), ConnectTimerBean.getClusterName());
    }

    /**
     * The database side of a change of a queue parameter: a queue that is no longer stopped has its
     * suspended messages released.
     */
    public static void queueParameterChanged(String queue, String parameterName) throws IfsException {
        // Reads the stored stop_queue, so the new value must already be written in this
        // transaction; a queue without a message_queue row counts as not stopped.
        if ("STOP_QUEUE".equals(parameterName)
                && query("select 1 from message_queue where queue = ? and upper(stop_queue) = 'TRUE'", queue).isEmpty())
            releaseSuspendedMessages(queue);
    }

    /**
     * Makes a Released application message in the queue and posts it.
     */
    public static void createApplicationMessage(String queue, String body) throws IfsException {
        // Parameters are queue and body, then node id and cluster for POST_MESSAGES.
        update("with posted as (insert into application_message (queue, state, body) values (?, 'Released', ?)"
                + " returning application_message_id, queue)" + POST_MESSAGES, queue, body, ConnectTimerBean.getNodeId(), ConnectTimerBean.getClusterName());
    }

    /**
     * The state of the message, or null where the queue has no such message.
     */
    public static String getApplicationMessageState(long id, String queue) throws IfsException {
        List<Object[]> rows = query("select state from application_message where application_message_id = ? and queue = ?", id, queue);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    public static void setApplicationMessageState(long id, String state) throws IfsException {
        update("update application_message set state = ? where application_message_id = ?", state, id);
    }

    /**
     * The id and state of the first message of the queue's thread that is Released, or, in order, Failed;
     * null where there is none.
     */
    public static Object[] getNextApplicationMessage(String queue, int threadCount, int threadNo, boolean inOrder) throws IfsException {
        // threadCount must be at least 1; 0 makes the database raise division by zero. threadNo is
        // folded into range: with threadCount 3, thread 4 takes ids 1, 4, 7 and so on. In order,
        // the lowest Released or Failed id comes back, so a Failed message is returned before the
        // Released ones after it. Otherwise both state parameters are Released.
        List<Object[]> rows = query("select application_message_id, state from application_message where queue = ? and state in ('Released', ?)"
                + " and application_message_id % ? = ? order by application_message_id limit 1",
                queue, inOrder ? "Failed" : "Released", threadCount, threadNo % threadCount);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean hasReleasedMessages(String queue) throws IfsException {
        return !query("select 1 from application_message where queue = ? and state = 'Released' limit 1", queue).isEmpty();
    }

    /**
     * Locks the restricted queue (thread) until the transaction ends; false where another holds it.
     */
    public static boolean lockRestrictedQueue(String type, String name, int threadNo) throws IfsException {
        // Each thread number of a queue gets its own lock; the lock is released at commit or
        // rollback, with no explicit unlock.
        return tryLock(type + ":" + name, threadNo);
    }

    public static void insertApplicationMessageStat(List<ApplicationMessageStat.Entry> entries) throws IfsException {
        // One insert per entry, all in the caller's transaction, so a failure stores none of them.
        for (ApplicationMessageStat.Entry e : entries)
            update("insert into application_message_stat (application_message_id, stat_type, category, started, duration_ms) values (?, ?, ?, ?, ?)",
                    e.appMsgId, e.type, e.category, new Timestamp(e.startTime), e.duration);
    }

    //==========================================================================
    // Connect Readers
    //==========================================================================

    /**
     * Locks the reader's timer until the transaction ends; false where another holds it.
     */
    public static boolean lockReaderTimer(String readerName) throws IfsException {
        // A reader has a single timer, so the second key is always 0; the READER_TIMER: prefix
        // keeps its key apart from the queue locks.
        return tryLock("READER_TIMER:" + readerName, 0);
    }

    public static void disableReader(String readerName) throws IfsException {
        // Only the stored parameter changes; a loaded ConfigCache keeps its values until cleared.
        update("update config_instance_param set parameter_value = 'FALSE'"
                + " where group_name = 'CONNECTOR_READERS' and instance_name = ? and parameter_name = 'ENABLED'", readerName);
    }

    /**
     * Enters the file in the reader queue; the new entry's id, or null where the file is listed already.
     */
    public static Long addReaderMessage(String readerName, String fileName) throws IfsException {
        // Where the insert is skipped by a conflict, returning yields no row, hence null.
        List<Object[]> rows = query("insert into reader_queue (reader_name, file_name) values (?, ?) on conflict do nothing returning reader_message_id",
                readerName, fileName);
        return rows.isEmpty() ? null : (Long) rows.get(0)[0];
    }

    /**
     * Removes the entry; its file name, or null where it is gone.
     */
    public static String removeReaderMessage(String readerName, long messageId) throws IfsException {
        // When two callers remove the same entry, only one gets the file name; the other gets
        // null.
        List<Object[]> rows = query("delete from reader_queue where reader_name = ? and reader_message_id = ? returning file_name", readerName, messageId);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /**
     * The ids of the reader's entries, in the order they were listed.
     */
    public static List<Long> getReaderMessages(String readerName) throws IfsException {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : query("select reader_message_id from reader_queue where reader_name = ? order by reader_message_id", readerName))
            ids.add((Long) row[0]);
        return ids;
    }

    //==========================================================================
    // JDBC
    //==========================================================================

    private static boolean tryLock(String key, int n) throws IfsException {
        // Returns at once with true or false instead of waiting; the lock lasts until the
        // transaction ends.
        return (Boolean) query("select pg_try_advisory_xact_lock(hashtext(?), ?)", key, n).get(0)[0];
    }

    private static List<BatchProcQueueMessage> toMessages(List<Object[]> rows) {
        Map<Long, BatchProcQueueMessage> messages = new LinkedHashMap<>();
        for (Object[] row : rows) {
            // The LinkedHashMap keeps the rows' message_seq_no order, while the TreeMap sorts each
            // message's properties by name.
            BatchProcQueueMessage msg = messages.computeIfAbsent((Long) row[0], seqNo -> new BatchProcQueueMessage(seqNo, (String) row[1], new TreeMap<>()));
            // A null key is the single row of a message without properties, which stays with an
            // empty map.
            if (row[2] != null)
                msg.setProperty((String) row[2], row[3]);
        }
        return new ArrayList<>(messages.values());
    }

    private static Connection getTransactionConnection() throws SQLException {
        // Statements run on the data source of the current FndJ2eeContext and join its container
        // transaction.
        return FndJ2eeContext.getCurrentJ2eeContext().getDataSource().getConnection();
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement st = c.prepareStatement(sql);
        // A String[] is bound as a SQL text[] array, as jsonb_object needs; other values are bound
        // as given. JDBC parameters count from 1.
        for (int i = 0; i < params.length; i++)
            st.setObject(i + 1, params[i] instanceof String[] ? c.createArrayOf("text", (String[]) params[i]) : params[i]);
        return st;
    }

    private static List<Object[]> query(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(c, sql, params); ResultSet rs = st.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            // Rows are copied into arrays so they remain usable after the result set is closed.
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++)
                    row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
            return rows;
        }
    }

    private static List<Object[]> query(String sql, Object... params) throws IfsException {
        // The connection is closed after each statement; the transaction it belongs to goes on.
        try (Connection c = getTransactionConnection()) {
            return query(c, sql, params);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static void update(String sql, Object... params) throws IfsException {
        try (Connection c = getTransactionConnection(); PreparedStatement st = prepare(c, sql, params)) {
            st.executeUpdate();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static SystemException error(SQLException e) {
        // Keeps the SQLException as the cause.
        return new SystemException(e, "Database error: &1", e.getMessage());
    }
}
