package ifs.fnd.connect.config;

import java.util.Map;

/**
 * A Connect Reader: an instance of group CONNECTOR_READERS.
 */
public class ConnectorReadersConfig extends InstanceConfig {

    /** The instance type, such as FILE. */
    public final String instanceType;
    /** IN_DIRECTORY: where the reader reads files. */
    public final String inDirectory;
    /** ARCHIVE_DIRECTORY: where read files are moved, or null to delete them. */
    public final String archiveDirectory;
    /** QUEUE: the message queue of the application messages that the reader makes. */
    public final String queue;
    /** IN_ORDER: the reader's messages are processed one at a time in file order. */
    public final boolean inOrder;

    ConnectorReadersConfig(String name, String instanceType, Map<String, String> params) {
        super(name, params);
        this.instanceType = instanceType;
        inDirectory = getParameter("IN_DIRECTORY");
        archiveDirectory = getParameter("ARCHIVE_DIRECTORY");
        queue = getParameter("QUEUE");
        // Parameters that are not set leave their fields null, while IN_ORDER then gives false.
        inOrder = isTrue("IN_ORDER");
    }
}
