/*
 * Keeps one configuration instance's name and parameter map, reading LOG_LEVEL once when built;
 * subclasses read their own parameters through getParameter and isTrue.
 */
package ifs.fnd.connect.config;

import ifs.fnd.log.Logger;

import java.util.Map;

/**
 * The parameters of one configuration instance.
 */
abstract class InstanceConfig {

    final String name;
    private final Map<String, String> params;

    /** LOG_LEVEL of the instance, 0 where none is set. */
    public final int logLevel;

    InstanceConfig(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
        String level = params.get("LOG_LEVEL");
        // A missing LOG_LEVEL gives 0; any value that is set goes to Logger.parseLevel.
        this.logLevel = level == null ? 0 : Logger.parseLevel(level);
    }

    String getParameter(String parameterName) {
        return params.get(parameterName);
    }

    boolean isTrue(String parameterName) {
        // Case-insensitive, so "true" counts too; a missing parameter or any other text is false.
        return "TRUE".equalsIgnoreCase(params.get(parameterName));
    }
}
