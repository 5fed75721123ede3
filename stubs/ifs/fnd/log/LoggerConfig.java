// Stand-in for the IFS foundation framework logging (ifs.fnd.log), which cannot be had: not IFS code.
package ifs.fnd.log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The log levels of the node, as the text of the LOGGING property group: one line a logger, name=LEVEL.
 */
public final class LoggerConfig {

    static final String BATCH_PROCESSOR = "BatchProcessor";
    static final String INTEGRATION = "Integration";

    private static final Map<String, Integer> LEVELS = new TreeMap<>(Map.of(BATCH_PROCESSOR, Logger.INFO, INTEGRATION, Logger.INFO));

    private LoggerConfig() {
    }

    static synchronized int getLevel(String logger) {
        return LEVELS.get(logger);
    }

    /**
     * Sets the levels that the text names and says what it set. Unknown loggers are left out.
     */
    public static synchronized String applyConfig(String text) {
        Properties props = new Properties();
        try {
            props.load(new StringReader(text == null ? "" : text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : props.stringPropertyNames()) {
            if (LEVELS.containsKey(name))
                LEVELS.put(name, Logger.parseLevel(props.getProperty(name)));
        }
        return getInitConfig().trim().replace('\n', ' ');
    }

    /**
     * The current levels as text.
     */
    public static synchronized String getInitConfig() {
        StringBuilder text = new StringBuilder();
        LEVELS.forEach((name, level) -> text.append(name).append('=').append(Logger.LEVEL_NAMES[level]).append('\n'));
        return text.toString();
    }
}
