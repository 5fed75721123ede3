/*
 * Drives message processing the way the application does. Each test inserts Released
 * application_message rows and ProcessMessage rows in batch_proc_queue, then polls message states
 * and the captured log while the shared node works. startNode creates one queue per execution
 * mode, plus a stopped queue and a queue with two threads. InOrder and InSequence queues are
 * restricted and locked per queue, so one test holds a PostgreSQL advisory lock itself to watch a
 * node skip a turn. Properties a test sets through IfsProperties are reset after each test.
 */
package ifs.fnd.connect.ejbs;

import static ifs.fnd.connect.ejbs.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerSpoolStatLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.TimerType;
import ifs.fnd.log.LogMgr;
import ifs.fnd.service.IfsProperties;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessingTest {

    /**
     * A body that fails in the database because the table does not exist; the stored error text
     * must name that table.
     */
    private static final String FAIL = "insert into no_such_table values (1)";

    @BeforeAll
    static void startNode() throws Exception {
        start();
        queue("PARALLEL", "EXECUTION_MODE=InParallel");
        // STOP_QUEUE=TRUE makes messages on STOPPED end Suspended instead of running.
        queue("STOPPED", "EXECUTION_MODE=InParallel", "STOP_QUEUE=TRUE");
        queue("INVOKE", "EXECUTION_MODE=Invoke");
        queue("ORDER", "EXECUTION_MODE=InOrder");
        queue("SEQUENCE", "EXECUTION_MODE=InSequence");
        // THREAD_COUNT=2 gives THREADS two threads. A test below addresses one of them as id % 2.
        queue("THREADS", "EXECUTION_MODE=InSequence", "THREAD_COUNT=2");
    }

    @AfterEach
    void resetProperties() {
        // An empty property string undoes fnd.* settings made by a test, so they do not carry into
        // the next test.
        IfsProperties.apply("");
    }

    @Test
    void inParallelMessagesAreExecutedFailedOrSuspended() throws Exception {
        long first = message("PARALLEL", "insert into test_result values ('parallel 1')");
        long second = message("PARALLEL", "insert into test_result values ('parallel 2')");
        long failing = message("PARALLEL", FAIL);
        long stopped = message("STOPPED", "insert into test_result values ('stopped')");
        // Each InParallel message gets its own ProcessMessage row.
        for (long id : new long[] {first, second, failing})
            process("PARALLEL", "InParallel", id);
        // failingRow is the queue row of the STOPPED message. The last wait expects that row to be
        // deleted even though its message ends Suspended.
        long failingRow = process("STOPPED", "InParallel", stopped);

        awaitState(first, "Finished");
        awaitState(second, "Finished");
        awaitState(failing, "Failed");
        awaitState(stopped, "Suspended");
        // Only the two good PARALLEL bodies insert rows. The failing body rolls back, and the
        // stopped message never runs.
        assertEquals(2L, value("select count(*) from test_result where txt like 'parallel _'"));
        assertNull(value("select 1 from test_result where txt = 'stopped'"));
        assertTrue(((String) value("select error_text from application_message where application_message_id = ?", failing)).contains("no_such_table"));
        await("rows removed", () -> value("select 1 from batch_proc_queue where message_seq_no = ?", failingRow) == null, 5);
    }

    @Test
    void invokeMessageIsExecutedAndItsStatisticsSpooled() throws Exception {
        // Statistics are recorded only with this property on; resetProperties turns it off after
        // the test.
        IfsProperties.apply("fnd.applicationMessageStat=TRUE");
        long id = message("INVOKE", "insert into test_result values ('invoke')");
        process("INVOKE", "Invoke", id);
        awaitState(id, "Finished");

        // Runs SPOOL_STAT now. Counting distinct stat types means 2 requires both FORWARD_MDB and
        // INVOKE_MDB rows, not two rows of one type.
        lookup("ConnectTimerSpoolStat", ConnectTimerSpoolStatLocal.class).createTimer(TimerType.SPOOL_STAT, 0, 0, LogMgr.getBatchProcessorLogger());
        await("statistics", () -> (Long) value("select count(distinct stat_type) from application_message_stat"
                + " where application_message_id = ? and stat_type in ('FORWARD_MDB', 'INVOKE_MDB')", id) == 2, 10);
    }

    @Test
    void inOrderFailureBlocksTheRestUntilResolved() throws Exception {
        long first = message("ORDER", "insert into test_result values ('order 1')");
        long failing = message("ORDER", FAIL);
        long last = message("ORDER", "insert into test_result values ('order 3')");
        // Only the first message gets a ProcessMessage row. The node moves on to the following
        // Released messages of the queue by itself.
        process("ORDER", "InOrder", first);

        awaitState(failing, "Failed");
        assertEquals("Finished", state(first));
        // This is a fixed sleep because the check is that nothing happens: the last message must
        // stay Released behind the failed one.
        Thread.sleep(1500);
        assertEquals("Released", state(last));

        // Marking the failed message Finished by hand resolves it, and a new ProcessMessage row
        // for the last message restarts the queue.
        exec("update application_message set state = 'Finished' where application_message_id = ?", failing);
        process("ORDER", "InOrder", last);
        awaitState(last, "Finished");
    }

    @Test
    void inSequenceFailureDoesNotBlockAndThreadsTakeTheirOwnMessages() throws Exception {
        long failing = message("SEQUENCE", FAIL);
        long next = message("SEQUENCE", "insert into test_result values ('sequence 2')");
        // Unlike InOrder, the failure does not stop the queue: next still finishes and failing
        // stays Failed.
        process("SEQUENCE", "InSequence", failing);
        awaitState(next, "Finished");
        assertEquals("Failed", state(failing));

        long mine = message("THREADS", "select 1");
        long other = message("THREADS", "select 1");
        // Names restricted_queue_thread_no as mine % 2, so the turn serves only that thread. other
        // must still be Released afterwards.
        post("{\"method\": \"ProcessMessage\", \"execution_mode\": \"InSequence\", \"queue\": \"THREADS\", \"application_message_id\": \""
                + mine + "\", \"restricted_queue_thread_no\": \"" + mine % 2 + "\"}");
        awaitState(mine, "Finished");
        Thread.sleep(1500);
        assertEquals("Released", state(other));
    }

    @Test
    void restrictedQueueSkipsWhenLockedChecksLeftMessagesAndResendsAfterMaxTime() throws Exception {
        int mark = mark();
        long skipped = message("SEQUENCE", "select 1");
        try (Connection c = connect(); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            // Holds a transaction-level advisory lock on the same keys the node logs as
            // QUEUE:SEQUENCE:0. Autocommit is off so the lock lives until rollback, and the node's
            // turn must fail to lock.
            st.execute("select pg_advisory_xact_lock(hashtext('QUEUE:SEQUENCE'), 0)");
            process("SEQUENCE", "InSequence", skipped);
            awaitLog(mark, "Could not lock restricted queue [QUEUE:SEQUENCE:0]");
            // Rollback ends the transaction and releases the lock.
            c.rollback();
        }
        Thread.sleep(1000);
        // A second later, the skipped message is still Released: the node did not wait for the
        // lock.
        assertEquals("Released", state(skipped));

        // With a 2-second check delay, the node looks again for messages left Released on the
        // queue. Both the skipped one and leftBehind, which gets no ProcessMessage row, must
        // finish.
        IfsProperties.apply("fnd.restrictedQueueCheckDelay=2");
        long triggered = message("SEQUENCE", "select 1");
        process("SEQUENCE", "InSequence", triggered);
        awaitState(skipped, "Finished");
        long leftBehind = message("SEQUENCE", "select 1");
        awaitState(leftBehind, "Finished");
        awaitLog(mark, "to trigger processing of leaked messages on restricted queue [SEQUENCE]");

        // With a maximum process time of 0, the turn resends its current message to the queue
        // instead of going on, as the log shows. Message two still finishes.
        IfsProperties.apply("fnd.restrictedQueueMaxProcessTime=0");
        long one = message("ORDER", "select 1");
        long two = message("ORDER", "select 1");
        process("ORDER", "InOrder", one);
        awaitState(two, "Finished");
        awaitLog(mark, "resending current message to restricted queue [ORDER]");
    }
}
