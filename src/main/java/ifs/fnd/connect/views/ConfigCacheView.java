package ifs.fnd.connect.views;

import ifs.fnd.connect.config.ConfigCache;

/**
 * The configuration as loaded from the database: every configuration instance with its parameters.
 */
public class ConfigCacheView {

    private final ConfigInstanceArray instances;

    public ConfigCacheView(ConfigInstanceArray instances) {
        // The array is kept as given, so a change to it shows in the next cache built.
        this.instances = instances;
    }

    /**
     * Builds the cache of this configuration; it becomes the current cache.
     */
    public ConfigCache getConfigCache() {
        return ConfigCache.load(instances);
    }
}
