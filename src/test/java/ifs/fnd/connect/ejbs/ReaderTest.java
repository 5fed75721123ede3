/*
 * Tests the FILE readers of the shared node. Each test writes configuration rows for a reader
 * feeding queue READ, drops .sql files into a directory under target/readers, and posts
 * SynchronizeReader or SynchronizeReaders rows so the node creates or removes the reader's timer.
 * Outcomes are read from application_message, from the files left on disk and from the captured
 * log. Some tests hold the reader's advisory lock themselves or feed it broken files or missing
 * directories. Several tests end by setting ENABLED to FALSE for their readers.
 */
package ifs.fnd.connect.ejbs;

import static ifs.fnd.connect.ejbs.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.service.IfsProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReaderTest {

    /**
     * Absolute, because this path goes into IN_DIRECTORY and ARCHIVE_DIRECTORY values that the
     * node reads.
     */
    private static final Path DIR = Paths.get("target", "readers").toAbsolutePath();

    @BeforeAll
    static void startNode() throws Exception {
        start();
        queue("READ", "EXECUTION_MODE=InParallel");
    }

    /** A FILE reader of queue READ with the given parameters, NAME=value. */
    private static void reader(String name, String... params) throws Exception {
        // Inserts the FILE instance, its QUEUE parameter, and one row per NAME=value. A value must
        // not contain '=', since only the text between the first and second '=' is kept.
        exec("insert into config_instance values ('CONNECTOR_READERS', ?, 'FILE')", name);
        exec("insert into config_instance_param values ('CONNECTOR_READERS', ?, 'QUEUE', 'READ')", name);
        for (String param : params)
            exec("insert into config_instance_param values ('CONNECTOR_READERS', ?, ?, ?)", name, param.split("=")[0], param.split("=")[1]);
        // Clears the config cache so the next configuration read sees the new rows.
        ConfigCache.clearCache();
    }

    private static Path directory(String name) throws Exception {
        return Files.createDirectories(DIR.resolve(name));
    }

    private static void synchronize(String reader) throws Exception {
        // A null reader posts SynchronizeReaders; otherwise SynchronizeReader names one instance.
        // The ::jsonb cast is needed because the JSON is bound as a string.
        exec("insert into batch_proc_queue (node_id, cluster, properties) values ('*', 'INT', ?::jsonb)", reader == null
                ? "{\"method\": \"SynchronizeReaders\"}" : "{\"method\": \"SynchronizeReader\", \"instance_name\": \"" + reader + "\"}");
    }

    private static void enable(String reader, String value) throws Exception {
        // Changes an existing ENABLED row only, so the reader must have been created with ENABLED,
        // and the config cache is not cleared here.
        exec("update config_instance_param set parameter_value = ? where instance_name = ? and parameter_name = 'ENABLED'", value, reader);
    }

    @Test
    void synchronizationCreatesAndCancelsTimersAndRejectsInvalidEnabledValues() throws Exception {
        reader("SYNC", "ENABLED=TRUE", "IN_DIRECTORY=" + directory("sync"));
        int mark = mark();
        synchronize("SYNC");
        awaitLog(mark, "Creating timer for Reader [SYNC]");

        // ENABLED=MAYBE is rejected. That fails the whole run for all readers, which the log
        // reports as readers [null].
        reader("INVALID", "ENABLED=MAYBE", "IN_DIRECTORY=" + directory("invalid"));
        enable("SYNC", "FALSE");
        try {
            synchronize(null);
            awaitLog(mark, "Parameter [ENABLED] not defined for Connector Reader 'INVALID'");
            awaitLog(mark, "Could not synchronize Connect Reader(s) [null]");
            // Because the run failed, SYNC keeps its timer even though it was disabled just
            // before.
            assertFalse(log(mark).contains("Removing timer [SYNC]"));
        } finally {
            // INVALID is deleted in finally so later synchronizations of all readers do not fail
            // on it.
            exec("delete from config_instance where instance_name = 'INVALID'");
        }
        // With INVALID gone, synchronizing SYNC alone removes its timer.
        synchronize("SYNC");
        awaitLog(mark, "Removing timer [SYNC]");
    }

    @Test
    void filesBecomeApplicationMessagesAndAreArchivedOrDeletedOnceListed() throws Exception {
        Path in = directory("in"), archive = directory("archive"), plain = directory("plain");
        Files.writeString(in.resolve("a.sql"), "insert into test_result values ('file a')");
        Files.writeString(in.resolve("listed.sql"), "insert into test_result values ('listed')");
        Files.writeString(plain.resolve("b.sql"), "insert into test_result values ('file b')");
        // listed.sql is already in reader_queue for ARCHIVING, so that reader must neither read it
        // nor move it.
        exec("insert into reader_queue (reader_name, file_name) values ('ARCHIVING', 'listed.sql')");
        reader("ARCHIVING", "ENABLED=TRUE", "IN_DIRECTORY=" + in, "ARCHIVE_DIRECTORY=" + archive);
        reader("DELETING", "ENABLED=TRUE", "IN_DIRECTORY=" + plain);

        int mark = mark();
        try (Connection c = connect(); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            // The test holds the advisory lock of DELETING's timer, so that turn is skipped and
            // logged. b.sql waits for a later turn after the rollback.
            st.execute("select pg_advisory_xact_lock(hashtext('READER_TIMER:DELETING'), 0)");
            synchronize("DELETING");
            awaitLog(mark, "Skipped processing of Connect Reader: DELETING");
            c.rollback();
        }
        synchronize("ARCHIVING");

        await("file a", () -> "Finished".equals(value("select state from application_message where body like '%file a%'")), 20);
        // With ARCHIVE_DIRECTORY set, a read file is moved there once its message exists.
        assertTrue(Files.exists(archive.resolve("a.sql")));
        assertFalse(Files.exists(in.resolve("a.sql")));
        assertTrue(Files.exists(in.resolve("listed.sql")), "a listed file is not listed twice");
        assertNull(value("select 1 from application_message where body like '%listed%'"));

        // Up to 40 seconds, because b.sql is only read on a later timer turn, after the skipped
        // one.
        await("file b", () -> "Finished".equals(value("select state from application_message where body like '%file b%'")), 40);
        // DELETING has no ARCHIVE_DIRECTORY, so its read file is deleted.
        assertFalse(Files.exists(plain.resolve("b.sql")));
        enable("ARCHIVING", "FALSE");
        enable("DELETING", "FALSE");
    }

    @Test
    void restrictedReaderProcessesItsFilesInFileOrder() throws Exception {
        Path in = directory("ordered");
        // Files are written as 3, 1, 2. Messages in id order must still read 1, 2, 3, so the
        // reader goes by file name, not creation order.
        for (String n : new String[] {"3", "1", "2"})
            Files.writeString(in.resolve(n + ".sql"), "insert into test_result values ('ordered " + n + "')");
        reader("ORDERED", "ENABLED=TRUE", "IN_ORDER=TRUE", "IN_DIRECTORY=" + in);
        // A 1-second check delay makes the restricted-queue check show up in the log quickly.
        IfsProperties.apply("fnd.restrictedQueueCheckDelay=1");
        int mark = mark();
        try {
            synchronize("ORDERED");
            await("ordered files", () -> (Long) value("select count(*) from application_message where body like '%ordered%' and state = 'Finished'") == 3, 20);
            awaitLog(mark, "[ReaderConsumerBean] checking restricted queue [ORDERED]");
        } finally {
            // ReaderTest has no AfterEach, so the property is reset here.
            IfsProperties.apply("");
            enable("ORDERED", "FALSE");
        }
        List<Object[]> bodies = query("select body from application_message where body like '%ordered%' order by application_message_id");
        for (int i = 0; i < 3; i++)
            assertTrue(((String) bodies.get(i)[0]).contains("ordered " + (i + 1)));
        // The lock key READER:ORDERED:0 shows that an IN_ORDER reader takes a restricted queue
        // lock for thread 0.
        assertTrue(log(mark).contains("trying to lock restricted queue [READER:ORDERED:0]"));
    }

    @Test
    void restrictedReaderKeepsTheFilesOfATurnThatIsRolledBack() throws Exception {
        Path in = directory("keeping");
        Files.writeString(in.resolve("1.sql"), "select 1");
        // 2.sql holds a byte the reader cannot read as text, so the turn fails, as the awaited log
        // line shows.
        Files.write(in.resolve("2.sql"), new byte[] {(byte) 0xe9});
        reader("KEEPING", "ENABLED=TRUE", "IN_ORDER=TRUE", "IN_DIRECTORY=" + in);
        int mark = mark();
        synchronize("KEEPING");
        awaitLog(mark, "Could not read file [" + in.resolve("2.sql"));
        // Both files belong to one turn that is rolled back, so 1.sql must stay on disk without a
        // committed message.
        assertTrue(Files.exists(in.resolve("1.sql")), "a file goes only with its committed message");
        Files.delete(in.resolve("2.sql"));
        exec("delete from reader_queue where reader_name = 'KEEPING'");
    }

    @Test
    void readerThatFailsAgainAndAgainIsDisabledAtTheNextSynchronization() throws Exception {
        // BROKEN's directory never exists, and RECOVERED's is deleted now, so both fail on every
        // turn.
        reader("BROKEN", "ENABLED=TRUE", "IN_DIRECTORY=" + DIR.resolve("missing"));
        Files.deleteIfExists(DIR.resolve("recovered"));
        reader("RECOVERED", "ENABLED=TRUE", "IN_DIRECTORY=" + DIR.resolve("recovered"));
        int mark = mark();
        // No synchronization row is posted. The timers come from the node's own synchronization
        // about once a minute, hence up to 65 seconds.
        await("the minute schedule", () -> log(mark).contains("Creating timer for Reader [BROKEN]"), 65);
        // Split with limit -1 gives one more piece than there are matches, so length > 3 means at
        // least three logged errors for each reader.
        await("three errors", () -> log(mark).split("Connect Reader \\[BROKEN]: ", -1).length > 3
                && log(mark).split("Connect Reader \\[RECOVERED]: ", -1).length > 3, 65);
        // Creating the directory lets RECOVERED succeed. A fresh mark makes sure the success comes
        // after that.
        directory("recovered");
        int turn = mark();
        await("a turn without error", () -> log(turn).contains("Locked reader timer for [RECOVERED]"), 35);

        // Synchronizing all readers now stops BROKEN, removes its timer and writes FALSE to its
        // ENABLED row. RECOVERED's earlier errors no longer count after its success.
        synchronize(null);
        awaitLog(mark, "Stopping reader [BROKEN]");
        awaitLog(mark, "Removing timer [BROKEN]");
        assertEquals("FALSE", value("select parameter_value from config_instance_param where instance_name = 'BROKEN' and parameter_name = 'ENABLED'"));
        assertFalse(log(mark).contains("Stopping reader [RECOVERED]"), "errors before a success do not count");
    }
}
