// Stand-in for the IFS foundation framework logging (ifs.fnd.log), which cannot be had: not IFS code.
package ifs.fnd.log;

import ifs.fnd.base.IfsException;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A logger at a fixed level: the public flags say which levels it writes. Lines go to standard output
 * with the logger's name, the thread, its tags and the message with its &amp;1-style arguments filled in;
 * errors and warnings add the stack trace of their exception, other levels only when debugging.
 */
public class Logger {

    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int TRACE = 5;
    static final String[] LEVEL_NAMES = {"NONE", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE"};

    public final boolean warning;
    public final boolean info;
    public final boolean debug;
    public final boolean trace;

    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();

    Logger(String name, int level) {
        this.name = name;
        this.warning = level >= WARNING;
        this.info = level >= INFO;
        this.debug = level >= DEBUG;
        this.trace = level >= TRACE;
    }

    /**
     * Parses a level name (ERROR, WARNING, INFO, DEBUG, TRACE) or number.
     */
    public static int parseLevel(String level) {
        String value = level.trim().toUpperCase();
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            if (LEVEL_NAMES[i].equals(value))
                return i;
        }
        return Integer.parseInt(value);
    }

    public void addTag(String value, String tagName) {
        tags.put(tagName, value);
    }

    public void error(String msg, Object... args) { log(ERROR, null, null, msg, args); }
    public void error(Throwable t, String msg, Object... args) { log(ERROR, t, null, msg, args); }
    public void error(Tags tag, String msg, Object... args) { log(ERROR, null, tag, msg, args); }
    public void error(Throwable t, Tags tag, String msg, Object... args) { log(ERROR, t, tag, msg, args); }

    public void warning(String msg, Object... args) { if (warning) log(WARNING, null, null, msg, args); }
    public void warning(Throwable t, String msg, Object... args) { if (warning) log(WARNING, t, null, msg, args); }

    public void info(String msg, Object... args) { if (info) log(INFO, null, null, msg, args); }
    public void info(Throwable t, String msg, Object... args) { if (info) log(INFO, t, null, msg, args); }
    public void info(Tags tag, String msg, Object... args) { if (info) log(INFO, null, tag, msg, args); }

    public void debug(String msg, Object... args) { if (debug) log(DEBUG, null, null, msg, args); }
    public void debug(Tags tag, String msg, Object... args) { if (debug) log(DEBUG, null, tag, msg, args); }

    public void trace(String msg, Object... args) { if (trace) log(TRACE, null, null, msg, args); }
    public void trace(Tags tag, String msg, Object... args) { if (trace) log(TRACE, null, tag, msg, args); }

    private void log(int level, Throwable t, Tags tag, String msg, Object[] args) {
        StringBuilder line = new StringBuilder();
        line.append(LocalDateTime.now()).append(' ').append(LEVEL_NAMES[level]).append(" [").append(name).append("] [")
                .append(Thread.currentThread().getName()).append(']');
        tags.forEach((tagName, value) -> line.append(" [").append(tagName).append('=').append(value).append(']'));
        if (tag != null)
            line.append(" [").append(tag).append(']');
        line.append(' ').append(IfsException.format(msg, args));
        synchronized (System.out) {
            System.out.println(line);
            if (t != null && (level <= WARNING || debug))
                t.printStackTrace(System.out);
        }
    }
}
