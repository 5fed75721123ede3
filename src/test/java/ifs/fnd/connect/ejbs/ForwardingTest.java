/*
 * Runs integration tests of how batch_proc_queue rows are forwarded to the JMS queues and topics
 * of a started test node, with one queue for each execution mode. The tests check routing by
 * method and execution mode, that a row is sent only once and recorded in batch_proc_queue_sent, a
 * preset delivery delay, the timer fallback for rows of a node named GONE, and how a consumer
 * treats a row it cannot lock. Sleeps leave time for a second, unwanted delivery to show up before
 * the log is counted.
 */
package ifs.fnd.connect.ejbs;

import static ifs.fnd.connect.ejbs.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerFallbackLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.TimerType;
import ifs.fnd.connect.jms.JmsQueue;
import ifs.fnd.log.LogMgr;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ForwardingTest {

    @BeforeAll
    static void startNode() throws Exception {
        start();
        queue("FWD_PARALLEL", "EXECUTION_MODE=InParallel");
        queue("FWD_INVOKE", "EXECUTION_MODE=Invoke");
        queue("FWD_ORDER", "EXECUTION_MODE=InOrder");
        queue("FWD_SEQUENCE", "EXECUTION_MODE=InSequence");
    }

    @Test
    void postRowReachesDefaultQueueWithinSecondsAndIsRemovedOnceProcessed() throws Exception {
        long id = message("FWD_PARALLEL", "insert into test_result values ('post')");
        long start = System.currentTimeMillis();
        // The returned sequence number is used below to find the row in batch_proc_queue and
        // batch_proc_queue_sent.
        long seqNo = process("FWD_PARALLEL", "InParallel", id);

        awaitState(id, "Finished");
        // Requires the whole path from posting to Finished to take under 3000 ms.
        assertTrue(System.currentTimeMillis() - start < 3000, "forwarded within a couple of seconds");
        assertNotNull(value("select 1 from batch_proc_queue_sent where node_id = 'NODE1' and message_seq_no = ?", seqNo));
        await("row removed", () -> value("select 1 from batch_proc_queue where message_seq_no = ?", seqNo) == null, 5);
    }

    @Test
    void invokeRowGoesThroughTheInvokeForwarder() throws Exception {
        int mark = mark();
        long id = message("FWD_INVOKE", "insert into test_result values ('invoke')");
        process("FWD_INVOKE", "Invoke", id);

        awaitState(id, "Finished");
        // A message of an Invoke queue goes through the invoke queue instead of the default one.
        assertTrue(log(mark).contains("Forwarding JMS message to queue [BatchProcessorInvokeQueue]"));
    }

    @Test
    void rowsAreRoutedByMethodAndExecutionMode() throws Exception {
        int mark = mark();
        long inOrder = message("FWD_ORDER", "select 1");
        long inSequence = message("FWD_SEQUENCE", "select 1");
        process("FWD_ORDER", "InOrder", inOrder);
        process("FWD_SEQUENCE", "InSequence", inSequence);
        post("{\"method\": \"ReleaseSuspendedMessages\", \"queue\": \"FWD_PARALLEL\"}");
        long fndTopic = post("{\"method\": \"FndAdminTopic\"}");
        // The topic row is readdressed to every node, and the NOTIFY on batch_proc_post with
        // payload '*' announces the change.
        exec("update batch_proc_queue set node_id = '*' where message_seq_no = ?", fndTopic);
        exec("notify batch_proc_post, '*'");
        // A queue row for every node, inserted directly, which must still be sent only once.
        exec("insert into batch_proc_queue (node_id, cluster, properties) values ('*', 'INT', '{\"method\": \"ReleaseSuspendedMessages\", \"queue\": \"FWD_ORDER\"}')");

        awaitState(inOrder, "Finished");
        awaitState(inSequence, "Finished");
        awaitLog(mark, "Forwarding JMS message to queue [BatchProcessorInOrderQueue] with restricted queue name [FWD_ORDER]");
        awaitLog(mark, "trying to lock restricted queue [QUEUE:FWD_ORDER:0]");
        awaitLog(mark, "Forwarding JMS message to queue [BatchProcessorInSequenceQueue] with restricted queue name [FWD_SEQUENCE]");
        awaitLog(mark, "trying to lock restricted queue [QUEUE:FWD_SEQUENCE:0]");
        // The admin method goes to the admin queue with no restricted queue name.
        awaitLog(mark, "Forwarding JMS message to queue [BatchProcessorAdminQueue] with restricted queue name [null]");
        awaitLog(mark, "Releasing suspended messages on queue [FWD_PARALLEL]");
        awaitLog(mark, "Forwarding JMS message to topic [FndAdminTopic]");

        // The sleep lets any repeated forwarding reach the log. Splitting with limit -1 keeps
        // trailing empty parts, so one match gives two parts, and length minus 1 counts 1.
        Thread.sleep(2500);
        assertEquals(1, log(mark).split("Forwarding JMS message to topic \\[FndAdminTopic]", -1).length - 1, "a topic row is published once");
        assertEquals(1L, value("select count(*) from batch_proc_queue_sent where message_seq_no = ?", fndTopic));
        assertEquals(1, log(mark).split("Releasing suspended messages on queue \\[FWD_ORDER]", -1).length - 1, "a queue row for every node is sent once");
    }

    @Test
    void presetJmsQueueIsDelayedByTheDeliveryDelay() throws Exception {
        long id = message("FWD_PARALLEL", "select 1");
        // jms_queue_name presets the target queue and jms_delivery_delay delays the delivery, so
        // the message is still Released after 2000 ms and finishes only later.
        post("{\"method\": \"ProcessMessage\", \"queue\": \"FWD_PARALLEL\", \"application_message_id\": \"" + id
                + "\", \"jms_queue_name\": \"BatchProcessorDefaultQueue\", \"jms_delivery_delay\": \"3\"}");
        Thread.sleep(2000);
        assertEquals("Released", state(id));
        awaitState(id, "Finished");
    }

    @Test
    void unknownMethodIsLoggedRecordedAsSentAndNotSentAgain() throws Exception {
        int mark = mark();
        long seqNo = post("{\"method\": \"Bogus\"}");
        awaitLog(mark, "Method [Bogus] ignored");
        // The unknown method is recorded as sent, and after 2500 ms it has still been logged only
        // once, so it is not forwarded again.
        assertNotNull(value("select 1 from batch_proc_queue_sent where message_seq_no = ?", seqNo));
        Thread.sleep(2500);
        assertEquals(1, log(mark).split("Method \\[Bogus] ignored", -1).length - 1);
    }

    @Test
    void fallbackForwardsOldRowsOfTheClusterAgain() throws Exception {
        long old = message("FWD_PARALLEL", "select 1");
        long recent = message("FWD_PARALLEL", "select 1");
        // Adds two rows of node GONE in cluster INT, created 61 and 10 seconds ago.
        for (Object[] row : new Object[][] {{old, 61}, {recent, 10}})
            exec("insert into batch_proc_queue (node_id, cluster, created, properties) values ('GONE', 'INT', now() - ? * interval '1 second',"
                    + " jsonb_build_object('method', 'ProcessMessage', 'execution_mode', 'InParallel', 'queue', 'FWD_PARALLEL', 'application_message_id', ?::text))",
                    row[1], row[0]);

        // Running the fallback timer at once forwards only the older row, so the old message
        // finishes while the recent one stays Released.
        lookup("ConnectTimerFallback", ConnectTimerFallbackLocal.class).createTimer(TimerType.FALLBACK, 0, 0, LogMgr.getBatchProcessorLogger());

        awaitState(old, "Finished");
        assertEquals("Released", state(recent));
    }

    @Test
    void deliveryOfALockedOrRemovedRowIsSkippedAndOneWithoutSequenceNumberFails() throws Exception {
        long id = message("FWD_PARALLEL", "select 1");
        // A row with no properties, locked below so that a delivery of it collides with the lock.
        long seqNo = (Long) value("insert into batch_proc_queue (node_id, cluster) values ('GONE', 'INT') returning message_seq_no");
        int mark = mark();
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                // SELECT FOR UPDATE with autocommit off holds the row lock until the rollback
                // below.
                st.execute("select * from batch_proc_queue where message_seq_no = " + seqNo + " for update");
            }
            // A delivery while the row is locked is skipped and logs "Could not lock message".
            send(JmsQueue.DEAFAULT.getJmsQueue(), "message_seq_no=" + seqNo, "node_id=GONE", "method=ProcessMessage", "queue=FWD_PARALLEL",
                    "application_message_id=" + id);
            awaitLog(mark, "Could not lock message [" + seqNo + "]");
            c.rollback();
        }
        // A sequence number that has no row is skipped in the same way, and the count below checks
        // that it is logged once and not delivered again.
        send(JmsQueue.DEAFAULT.getJmsQueue(), "message_seq_no=-1", "node_id=GONE", "method=ProcessMessage", "queue=FWD_PARALLEL", "application_message_id=" + id);
        awaitLog(mark, "Could not lock message [-1]");
        // Without message_seq_no the message fails as missing a mandatory property.
        send(JmsQueue.DEAFAULT.getJmsQueue(), "node_id=GONE", "method=ProcessMessage", "queue=FWD_PARALLEL", "application_message_id=" + id);
        awaitLog(mark, "Missing mandatory JMS property 'message_seq_no'");

        // None of the three deliveries processes the message.
        assertEquals("Released", state(id));
        assertEquals(1, log(mark).split("Could not lock message \\[-1]", -1).length - 1, "skipped, not failed and delivered again");
        // Deletes the row added for this test.
        exec("delete from batch_proc_queue where message_seq_no = ?", seqNo);
    }
}
