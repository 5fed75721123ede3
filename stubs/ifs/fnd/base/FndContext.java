// Stand-in for the IFS foundation framework (ifs.fnd.base), which cannot be had: not IFS code.
package ifs.fnd.base;

import ifs.fnd.log.ThreadLoggers;

/**
 * The context of the current thread: its loggers and, in the J2EE subclass, its data source.
 */
public class FndContext {

    protected static final ThreadLocal<FndContext> CURRENT = new ThreadLocal<>();

    private final ThreadLoggers threadLoggers = new ThreadLoggers();

    public ThreadLoggers getThreadLoggers() {
        return threadLoggers;
    }

    public static void clearCurrentContext() {
        CURRENT.remove();
    }
}
