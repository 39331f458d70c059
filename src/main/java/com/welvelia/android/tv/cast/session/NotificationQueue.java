/*
 * Keeps one process-wide list of pending entries, each tagged with a LaBoxCommand and, for
 * StreamEntry, an SFRStream. Callers reach the single instance lazily through getInstance, then
 * add, read and remove entries; entries typed Undefined are never stored.
 */
package com.welvelia.android.tv.cast.session;

import com.welvelia.android.tv.model.common.SFRStream;

import java.util.ArrayList;

public class NotificationQueue {

    private static NotificationQueue instance = null;
    private ArrayList<QueueEntry> entries = new ArrayList<>();

    private NotificationQueue() {
    }

    public static NotificationQueue getInstance() {
        if (instance == null) {
            instance = new NotificationQueue();
        }
        return instance;
    }

    /**
     * The entry's type is compared with equals, so it must not be null.
     */
    public void add(QueueEntry iPushNotificationQueueEntry) {
        if (!iPushNotificationQueueEntry.getType().equals(LaBoxCommand.Undefined)) {
            entries.add(iPushNotificationQueueEntry);
        }
    }

    /**
     * QueueEntry does not override equals, so only the very object that was added is removed, not
     * another entry with the same type.
     */
    public void remove(QueueEntry iQueueEntry) {
        if (entries.contains(iQueueEntry)) {
            entries.remove(iQueueEntry);
        }
    }

    public boolean isEmpty() {
        return entries.size() == 0;
    }

    /**
     * Returns the live backing list, so changes made through it change the queue.
     */
    public ArrayList<QueueEntry> getEntries() {
        return entries;
    }

    /**
     * Inner non-static class, so creating one needs a queue instance, e.g.
     * NotificationQueue.getInstance().new QueueEntry(type).
     */
    public class QueueEntry {
        private LaBoxCommand type;

        public QueueEntry(LaBoxCommand iLaBoxCommandType) {
            this.type = iLaBoxCommandType;
        }

        public LaBoxCommand getType() {
            return type;
        }
    }

    public class StreamEntry extends QueueEntry {
        private SFRStream stream;

        public StreamEntry(LaBoxCommand type, SFRStream stream) {
            super(type);
            this.stream = stream;
        }

        public SFRStream getStream() {
            return stream;
        }
    }
}
