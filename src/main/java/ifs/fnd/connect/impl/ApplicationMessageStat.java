package ifs.fnd.connect.impl;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.Logger;
import ifs.fnd.service.IfsProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Statistics of application message processing. When the IFS property fnd.applicationMessageStat is TRUE,
 * entries are collected in memory and spool() writes them to the database.
 */
public final class ApplicationMessageStat {

    public enum Type { FORWARD_MDB, INVOKE_MDB }

    public enum Category { INT }

    /**
     * The processing of one application message by one bean: from its start until it is added.
     */
    public static class Entry {
        final long appMsgId;
        final String type;
        final String category;
        final long startTime;
        long duration;

        public Entry(long appMsgId, String type, String category, long startTime) {
            this.appMsgId = appMsgId;
            this.type = type;
            this.category = category;
            this.startTime = startTime;
        }
    }

    /**
     * A lock-free queue, since beans add entries from many threads while spool() drains it.
     */
    private static final ConcurrentLinkedQueue<Entry> ENTRIES = new ConcurrentLinkedQueue<>();

    private ApplicationMessageStat() {
    }

    public static boolean isEnabled() {
        return "TRUE".equalsIgnoreCase(IfsProperties.getSnapshot().getProperty("fnd.applicationMessageStat", "FALSE"));
    }

    public static void add(Entry entry) {
        // The duration runs from startTime to this call, so an entry is added once, when its
        // processing ends.
        entry.duration = System.currentTimeMillis() - entry.startTime;
        ENTRIES.add(entry);
    }

    /**
     * Writes the collected entries to the database.
     */
    public static void spool(Logger log) {
        List<Entry> entries = new ArrayList<>();
        // Drains only what is queued now; entries added meanwhile wait for the next spool.
        for (Entry e; (e = ENTRIES.poll()) != null;)
            entries.add(e);
        if (entries.isEmpty())
            return;
        try {
            ConnectFrameworkStorage.insertApplicationMessageStat(entries);
        } catch (IfsException e) {
            // The entries are put back so the next spool retries them, possibly after newer ones.
            ENTRIES.addAll(entries);
            throw new IfsRuntimeException(e, "Could not spool application message statistics: &1", e.toString());
        }
        if (log.debug)
            log.debug("Spooled &1 application message statistics entries", entries.size());
    }
}
