package ifs.fnd.connect.impl;

import ifs.fnd.log.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the consecutive errors of each timer. The delay before a timer's next run grows with them;
 * readers (timers named READER:name) past a fixed count are to be stopped.
 */
public final class TimerErrorManager {

    private static final String READER_PREFIX = "READER:";
    private static final int READER_MAX_ERRORS = 3;
    private static final long ERROR_DELAY = 5000;
    private static final long MAX_DELAY = 60000;

    private static final TimerErrorManager INSTANCE = new TimerErrorManager();

    /**
     * Timers fail on different threads; merge() counts atomically.
     */
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();

    private TimerErrorManager() {
    }

    public static TimerErrorManager getInstance() {
        return INSTANCE;
    }

    public void success(String timerName) {
        // Removing the count sets the timer's delay back to 0.
        errors.remove(timerName);
    }

    public void error(String timerName, Throwable e, Logger log) {
        int count = errors.merge(timerName, 1, Integer::sum);
        if (log.debug)
            log.debug("Timer [&1] failed &2 time(s) in a row: &3", timerName, count, e.toString());
    }

    /**
     * The delay (ms) before the timer runs again: 0 after a success, growing with consecutive errors.
     */
    public long getDelay(String timerName) {
        // 5000 ms per consecutive error, capped at 60000: 3 errors give 15000 ms, and 12 or more
        // give 60000 ms.
        return Math.min(errors.getOrDefault(timerName, 0) * ERROR_DELAY, MAX_DELAY);
    }

    /**
     * The names of the readers with too many consecutive errors; they are forgotten here once named.
     */
    public Set<String> getTimersToStop() {
        Set<String> readers = new HashSet<>();
        for (Map.Entry<String, Integer> e : errors.entrySet()) {
            // Only READER: timers are stopped; other timers keep retrying at the capped delay.
            if (e.getKey().startsWith(READER_PREFIX) && e.getValue() >= READER_MAX_ERRORS) {
                readers.add(e.getKey().substring(READER_PREFIX.length()));
                // Removing during iteration is allowed for a ConcurrentHashMap; a reader started
                // again begins at 0 errors.
                errors.remove(e.getKey());
            }
        }
        return readers;
    }
}
