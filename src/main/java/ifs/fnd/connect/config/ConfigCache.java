package ifs.fnd.connect.config;

import ifs.enumeration.ConfigInstanceGroupEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.views.ConfigInstance;
import ifs.fnd.connect.views.ConfigInstanceArray;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.service.IfsProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The loaded configuration: message queues and Connect Readers. It is null until loaded and after a clear,
 * so that the next caller loads it again.
 */
public class ConfigCache {

    /**
     * Volatile, so a cache that load() has fully built is seen by other threads; null means not
     * loaded.
     */
    private static volatile ConfigCache instance;

    private final Map<String, MessageQueuesConfig> queues = new HashMap<>();
    private final Map<String, ConnectorReadersConfig> readers = new HashMap<>();

    /**
     * Instances of other groups are ignored; a later instance or parameter with the same name
     * replaces the earlier one.
     */
    private ConfigCache(ConfigInstanceArray instances) {
        for (ConfigInstance inst : instances) {
            String name = inst.instanceName.getTrimmedValue();
            Map<String, String> params = new HashMap<>();
            for (ConfigInstanceParam param : inst.parameters)
                params.put(param.parameterName.getTrimmedValue(), param.parameterValue.getTrimmedValue());

            String group = inst.groupName.getTrimmedValue();
            if (ConfigInstanceGroupEnumeration.MESSAGE_QUEUES.name().equals(group))
                queues.put(name, new MessageQueuesConfig(name, params));
            else if (ConfigInstanceGroupEnumeration.CONNECTOR_READERS.name().equals(group))
                readers.put(name, new ConnectorReadersConfig(name, inst.instanceType.getTrimmedValue(), params));
        }
    }

    /**
     * Builds the cache of the given configuration instances and makes it the current one.
     */
    public static ConfigCache load(ConfigInstanceArray instances) {
        ConfigCache cache = new ConfigCache(instances);
        // The cache is published only after its maps are filled, so getInstance() never returns a
        // half-built one.
        instance = cache;
        return cache;
    }

    public static ConfigCache getInstance() {
        return instance;
    }

    public static void clearCache() {
        instance = null;
    }

    /**
     * Drops the cache; every group is loaded together, so the whole cache goes.
     */
    public static void clearCache(String groupName) {
        // The group name is not used.
        clearCache();
    }

    /**
     * Null where the queue is unknown; getQueueConfig throws instead.
     */
    public MessageQueuesConfig findQueueConfig(String queue) {
        return queues.get(queue);
    }

    public MessageQueuesConfig getQueueConfig(String queue) throws IfsException {
        MessageQueuesConfig config = queues.get(queue);
        if (config == null)
            throw new SystemException("Message queue [&1] does not exist", queue);
        return config;
    }

    public ConnectorReadersConfig getConnectReaderConfig(String readerName) throws IfsException {
        ConnectorReadersConfig config = readers.get(readerName);
        if (config == null)
            throw new SystemException("Connect Reader [&1] does not exist", readerName);
        return config;
    }

    /**
     * An int property of the IFS property group, or the default where it is not set.
     */
    public static int getProperty(String name, int defaultValue) {
        String value = IfsProperties.getSnapshot().getProperty(name, null);
        // Blanks around the value are allowed; a value that is not an integer throws
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
