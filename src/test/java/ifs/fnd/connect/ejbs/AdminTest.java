/*
 * Runs integration tests of the Batch Processor's admin messages on a started test node whose
 * ADMIN queue starts stopped. Each test takes a log mark, then inserts batch_proc_queue rows,
 * posts messages or sends JMS messages, and waits for log lines or application message states that
 * appear after the mark. Tests that change STOP_QUEUE, LOG_LEVEL or properties set them back at
 * the end, so that the shared node stays as the setup left it.
 */
package ifs.fnd.connect.ejbs;

import static ifs.fnd.connect.ejbs.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.jms.JmsTopic;
import ifs.fnd.log.LoggerConfig;
import ifs.fnd.service.IfsProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminTest {

    @BeforeAll
    static void startNode() throws Exception {
        start();
        // With STOP_QUEUE=TRUE a processed message becomes Suspended, and the tests release it by
        // setting the parameter to FALSE.
        queue("ADMIN", "EXECUTION_MODE=InParallel", "STOP_QUEUE=TRUE", "LOG_LEVEL=INFO");
    }

    /** A topic row, as the application inserts it for every node. */
    private static void topic(String propertiesJson) throws Exception {
        // The node_id '*' marks the row as meant for every node.
        exec("insert into batch_proc_queue (node_id, cluster, properties) values ('*', 'INT', ?::jsonb)", propertiesJson);
    }

    private static void setStopQueue(String value) throws Exception {
        exec("update config_instance_param set parameter_value = ? where instance_name = 'ADMIN' and parameter_name = 'STOP_QUEUE'", value);
    }

    @Test
    void releaseSuspendedMessagesProcessesThemAndIgnoresUnknownQueues() throws Exception {
        long id = (Long) value("insert into application_message (queue, state, body) values ('ADMIN', 'Suspended', 'select 1') returning application_message_id");
        setStopQueue("FALSE");
        // The cache is cleared and the clearing awaited first, so that STOP_QUEUE=FALSE is read
        // before the release is processed.
        topic("{\"method\": \"ClearConfigCache\"}");
        int mark = mark();
        awaitLog(mark, "Clearing Integration configuration cache for group [null]");
        post("{\"method\": \"ReleaseSuspendedMessages\", \"queue\": \"ADMIN\"}");
        // A release for a queue that does not exist is only logged as ignored.
        post("{\"method\": \"ReleaseSuspendedMessages\", \"queue\": \"NOPE\"}");

        awaitState(id, "Finished");
        awaitLog(mark, "Ignored JMS message [ReleaseSuspendedMessages] for non-existent queue [NOPE]");
        // Restores the stopped state that the other tests expect.
        setStopQueue("TRUE");
    }

    @Test
    void clearConfigCacheMakesQueueParameterChangesTakeEffect() throws Exception {
        exec("update config_instance_param set parameter_value = 'TRACE' where instance_name = 'ADMIN' and parameter_name = 'LOG_LEVEL'");
        setStopQueue("TRUE");
        int mark = mark();
        // Clearing only the MESSAGE_QUEUES group is enough for the new LOG_LEVEL and STOP_QUEUE
        // values to be read.
        topic("{\"method\": \"ClearConfigCache\", \"group_name\": \"MESSAGE_QUEUES\"}");
        awaitLog(mark, "Clearing Integration configuration cache for group [MESSAGE_QUEUES]");
        long id = message("ADMIN", "select 1");
        process("ADMIN", "InParallel", id);
        awaitState(id, "Suspended");
        // The logged line shows that the queue's own LOG_LEVEL is applied while it processes the
        // message.
        assertTrue(log(mark).contains("[QUEUE=ADMIN] Setting Batch Processor log level: current = 3, queue = 5"));

        setStopQueue("FALSE");
        topic("{\"method\": \"ClearConfigCache\"}");
        awaitLog(mark, "Clearing Integration configuration cache for group [null]");
        // Announcing the STOP_QUEUE change releases the message suspended above, which then
        // finishes.
        post("{\"method\": \"QueueParameterChanged\", \"queue\": \"ADMIN\", \"parameter_name\": \"STOP_QUEUE\"}");
        awaitState(id, "Finished");
        exec("update config_instance_param set parameter_value = 'INFO' where instance_name = 'ADMIN' and parameter_name = 'LOG_LEVEL'");
    }

    @Test
    void applyPropertiesSetsLogLevelsAndIfsPropertiesAndWarnsOfOtherGroups() throws Exception {
        int mark = mark();
        try {
            exec("update jsf_property set properties = 'BatchProcessor=DEBUG' where property_group = 'LOGGING'");
            exec("update jsf_property set properties = 'fnd.restrictedQueueCheckDelay=7' where property_group = 'IFS'");
            topic("{\"method\": \"ApplyProperties\", \"property_group\": \"LOGGING\"}");
            topic("{\"method\": \"ApplyProperties\", \"property_group\": \"IFS\"}");
            topic("{\"method\": \"ApplyProperties\", \"property_group\": \"OTHER\"}");

            awaitLog(mark, "New logging configuration applied: BatchProcessor=DEBUG Integration=INFO");
            awaitLog(mark, "DEBUG [BatchProcessor]");
            awaitLog(mark, "New IFS properties applied.");
            // The applied IFS property, 7, takes the place of the default of 30 passed to
            // getProperty.
            assertEquals(7, ConfigCache.getProperty("fnd.restrictedQueueCheckDelay", 30));
            awaitLog(mark, "Invalid property group [OTHER]");
        } finally {
            // The finally block restores the logging and IFS properties even when an await fails,
            // so that later tests are unaffected.
            LoggerConfig.applyConfig("BatchProcessor=INFO");
            IfsProperties.apply("");
        }
    }

    @Test
    void unknownOrMissingMethodIsWarnedOrFailsOnBothBeans() throws Exception {
        int mark = mark();
        // On the admin queue an unknown method is only warned of, while a missing method fails as
        // a missing mandatory property.
        post("{\"method\": \"Nope\", \"jms_queue_name\": \"BatchProcessorAdminQueue\"}");
        awaitLog(mark, "Invalid method [Nope]");
        post("{\"jms_queue_name\": \"BatchProcessorAdminQueue\"}");
        awaitLog(mark, "Missing mandatory JMS property 'method'");

        mark = mark();
        // The same two cases on the admin topic, sent directly as JMS properties addressed to node
        // '*'.
        send(JmsTopic.ADMIN_TOPIC.getJmsTopic(), "message_seq_no=0", "node_id=*", "method=Nope");
        awaitLog(mark, "Invalid method [Nope]");
        send(JmsTopic.ADMIN_TOPIC.getJmsTopic(), "message_seq_no=0", "node_id=*");
        awaitLog(mark, "Missing mandatory JMS property 'method'");
    }
}
