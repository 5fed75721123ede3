// Stand-in for the IFS foundation framework (ifs.fnd.service), which cannot be had: not IFS code.
package ifs.fnd.service;

/**
 * Settings of this node, from system properties.
 */
public final class IfsSystemProperty {

    /** The id of this node in the cluster (system property fnd.nodeId). */
    public static final String NODE_ID = System.getProperty("fnd.nodeId", "NODE1");

    private IfsSystemProperty() {
    }
}
