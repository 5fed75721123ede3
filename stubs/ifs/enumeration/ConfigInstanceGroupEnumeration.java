// Stand-in for the IFS application layer (ifs.enumeration), which cannot be had: not IFS code.
package ifs.enumeration;

/**
 * The groups of configuration instances.
 */
public enum ConfigInstanceGroupEnumeration {
    MESSAGE_QUEUES,
    CONNECTOR_READERS
}
