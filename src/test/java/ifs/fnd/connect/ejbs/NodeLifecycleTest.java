/*
 * Checks a running Batch Processor node end to end through the database it writes and the log
 * captured by TestNode. Every test class calls TestNode.start, which starts the container only
 * once, so node NODE1, its property groups and its timers already exist when any test here runs.
 * Rows a test leaves behind stay for later tests. Timers run on their own schedule, so most tests
 * poll with await instead of calling the node. Tests steer the node only through tables, for
 * example a trigger that makes heartbeats fail or stale rows for cleanup to remove. The last test
 * starts a second node in its own JVM.
 */
package ifs.fnd.connect.ejbs;

import static ifs.fnd.connect.ejbs.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.connect.ejbs.ConnectTimerBean.ConnectTimerCleanupLocal;
import ifs.fnd.connect.ejbs.ConnectTimerBean.TimerType;
import ifs.fnd.connect.impl.TimerErrorManager;
import ifs.fnd.log.LogMgr;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodeLifecycleTest {

    /**
     * The first caller of start truncates the tables and creates the container; later callers
     * return at once and reuse it.
     */
    @BeforeAll
    static void startNode() throws Exception {
        start();
    }

    @Test
    void startupRegistersNodeStoresPropertyGroupsAndCreatesTimers() throws Exception {
        assertEquals("INT", value("select cluster from connect_node where node_id = 'NODE1'"));
        // The LOGGING group is kept as one properties text, which must hold a BatchProcessor
        // entry.
        assertTrue(((String) value("select properties from jsf_property where property_group = 'LOGGING'")).contains("BatchProcessor="));
        assertNotNull(value("select 1 from jsf_property where property_group = 'IFS'"));
        // The type name is the failure message, so a failed assertion names the timer that was not
        // created.
        for (TimerType type : TimerType.values())
            assertTrue(type.isTimerCreated(), type.name());
    }

    @Test
    void checkTimersCreatesATimerThatWasNotCreated() throws Exception {
        // Reflection sets the private timerCreated flag of CLEANUP's statistics object to false.
        // checkTimers must then create that timer again for the assertion to pass.
        Field statistics = TimerType.class.getDeclaredField("statistics");
        statistics.setAccessible(true);
        Object stat = statistics.get(TimerType.CLEANUP);
        Field created = stat.getClass().getDeclaredField("timerCreated");
        created.setAccessible(true);
        created.set(stat, false);

        lookup("ConnectTimerManager", ConnectTimerManager.class).checkTimers();

        assertTrue(TimerType.CLEANUP.isTimerCreated());
    }

    @Test
    void heartbeatUpdatesTheNodeAboutEveryFiveSeconds() throws Exception {
        Object first = value("select heartbeat from connect_node where node_id = 'NODE1'");
        // The wait is 8 seconds, which leaves room for one heartbeat period of about five seconds
        // plus scheduling delay.
        await("a new heartbeat", () -> !first.equals(value("select heartbeat from connect_node where node_id = 'NODE1'")), 8);
        assertNotNull(value("select node_load from connect_node where node_id = 'NODE1'"));
    }

    @Test
    void failingTimerRunsAgainAfterAGrowingDelayAndBackAtItsIntervalAfterSuccess() throws Exception {
        TimerErrorManager errors = TimerErrorManager.getInstance();
        // The log length now, so log(mark) only searches what is written during this test.
        int mark = mark();
        // A before-update trigger on connect_node raises on every row update, so every HEARTBEAT
        // run fails until the trigger is dropped.
        exec("create or replace function test_fail() returns trigger language plpgsql as $$ begin raise exception 'heartbeat refused'; end $$");
        exec("create trigger test_fail before update on connect_node for each row execute function test_fail()");
        try {
            // The error manager's delay for TIMER:HEARTBEAT grows with each repeated failure.
            // Reaching 10000 ms is what this test takes as two errors.
            await("two heartbeat errors", () -> errors.getDelay("TIMER:HEARTBEAT") >= 10000, 20);
            assertTrue(log(mark).contains("Exception in timer [HEARTBEAT]"));
        } finally {
            exec("drop trigger test_fail on connect_node");
        }
        Object before = value("select heartbeat from connect_node where node_id = 'NODE1'");
        await("a heartbeat after the errors", () -> !before.equals(value("select heartbeat from connect_node where node_id = 'NODE1'")), 15);
        // After one successful heartbeat the delay is back to 0, meaning the timer runs at its
        // plain interval again.
        assertEquals(0, errors.getDelay("TIMER:HEARTBEAT"));
    }

    @Test
    void cleanupDeletesDeadNodesOldTopicRowsAndSentRecordsOfGoneRows() throws Exception {
        // GONE's heartbeat is 61 seconds old and ALIVE's is current, so only GONE may be removed
        // as dead.
        exec("insert into connect_node values ('GONE', 'INT', now() - interval '61 seconds', 0), ('ALIVE', 'INT', now(), 0)");
        // One FndAdminTopic row is 301 seconds old and one is new. Cleanup must delete the first
        // and keep the second.
        long oldTopic = (Long) value("insert into batch_proc_queue (node_id, cluster, created, properties) values ('*', 'INT', now() - interval '301 seconds', '{\"method\": \"FndAdminTopic\"}') returning message_seq_no");
        long newTopic = (Long) value("insert into batch_proc_queue (node_id, cluster, properties) values ('*', 'INT', '{\"method\": \"FndAdminTopic\"}') returning message_seq_no");
        // The sent record with -1 points at no queue row and must go. The one for newTopic points
        // at a row that stays, so it must remain.
        exec("insert into batch_proc_queue_sent values ('GONE', -1), ('GONE', ?)", newTopic);

        int mark = mark();
        // Starts a CLEANUP timer directly rather than waiting for the node's schedule. The wait
        // ends once GONE's row is deleted.
        lookup("ConnectTimerCleanup", ConnectTimerCleanupLocal.class).createTimer(TimerType.CLEANUP, 0, 0, LogMgr.getBatchProcessorLogger());
        await("cleanup", () -> value("select 1 from connect_node where node_id = 'GONE'") == null, 10);

        assertNotNull(value("select 1 from connect_node where node_id = 'ALIVE'"));
        assertNull(value("select 1 from batch_proc_queue where message_seq_no = ?", oldTopic));
        assertNotNull(value("select 1 from batch_proc_queue where message_seq_no = ?", newTopic));
        assertNull(value("select 1 from batch_proc_queue_sent where message_seq_no = -1"));
        assertNotNull(value("select 1 from batch_proc_queue_sent where message_seq_no = ?", newTopic));
        assertFalse(log(mark).contains("Exception in timer [CLEANUP]"));
    }

    @Test
    void stoppedProgramDeletesItsNodeRow() throws Exception {
        // The child's class path is the test class path with empty entries dropped; a doubled
        // separator would otherwise produce them.
        String classPath = Arrays.stream(System.getProperty("surefire.test.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.isEmpty()).collect(Collectors.joining(File.pathSeparator));
        // Runs ifs.fnd.connect.Main as NODE2 in its own JVM with output discarded, so its shutdown
        // can be tested without stopping the shared container.
        Process node = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfnd.nodeId=NODE2", "-cp", classPath, "ifs.fnd.connect.Main")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // A fresh JVM can take long to register, hence 60 seconds. A later heartbeat change
            // shows NODE2 finished starting, not just that it inserted its row.
            await("NODE2 registered", () -> value("select 1 from connect_node where node_id = 'NODE2'") != null, 60);
            Object registered = value("select heartbeat from connect_node where node_id = 'NODE2'");
            await("NODE2 started", () -> !registered.equals(value("select heartbeat from connect_node where node_id = 'NODE2'")), 15);
        } finally {
            // destroy asks the process to end, and waitFor allows 60 seconds. After that, NODE2
            // must have deleted its own node row on exit.
            node.destroy();
            assertTrue(node.waitFor(60, TimeUnit.SECONDS));
        }
        assertNull(value("select 1 from connect_node where node_id = 'NODE2'"));
    }
}
