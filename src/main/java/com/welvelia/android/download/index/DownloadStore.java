/*
 * Keeps downloaded URI content as numbered files in one directory, with an index file listing the
 * completed downloads. getStore hands out one shared instance per directory from a weak-reference
 * cache, building it and loading the index when none is live. getOrDownload either claims a new
 * entry and copies the data source into its file, or waits on the store's monitor until the
 * claiming caller marks it downloaded or removes it. Entries, counters and the dirty flag change
 * only inside synchronized methods. save rewrites the index through a temporary file, and
 * saveIfDirty calls it only after a change.
 */
package com.welvelia.android.download.index;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.util.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class DownloadStore {

    /**
     * Weak references let a store nobody holds be collected; the next getStore for that directory
     * then finds a cleared reference, builds a new store and reloads its state from the index
     * file.
     */
    private static HashMap<File, WeakReference<DownloadStore>> storeCache = new HashMap<>();

    private static final String LOG_TAG = "BaseDownloadStore";
    /**
     * Index layout: these four bytes, the version int, nextFileIndex, completedCount, then one
     * pair of UTF strings (URI, file name) per completed entry.
     */
    private static final byte[] magic = {'S', 'T', 'O', 'R'};
    private static final int VERSION = 1001;

    /**
     * An entry is downloading while its file is being written, complete once markDownloaded runs,
     * and removed for good after removeEntry; a removed object is no longer in the entries map.
     */
    private static class  DownloadEntry {
        private final Uri uri;
        private final File file;
        private boolean downloading;
        private boolean complete;
        private boolean removed;

        public DownloadEntry(final Uri uri, final File file) {
            this.uri = uri;
            this.file = file;
        }
    }

    private final File directory;
    private final File storeFile;
    private final File tempStoreFile;

    private HashMap<Uri, DownloadEntry> entries = new HashMap<>();
    /**
     * Must equal the number of entries with complete set, because save writes this count before
     * the pairs and checks it afterwards.
     */
    private int completedCount = 0;
    private int downloadingCount = 0;
    /**
     * Only grows and is saved in the index, so a new file name never repeats a number handed out
     * earlier, even for downloads that never finished.
     */
    private int nextFileIndex = 0;
    private boolean dirty = false;

    /**
     * The class lock makes lookup and creation atomic, so two callers for the same directory get
     * one instance. If init throws, nothing is cached and the IOException reaches the caller.
     */
    public synchronized static DownloadStore getStore(final File dir) throws IOException {
        if (LogFilter.isLoggable(LOG_TAG)) {
            AppLogger.verbose(LOG_TAG, "getStoreSync(" + dir.getName() + ")");
        }


        DownloadStore store = null;
        WeakReference<DownloadStore> storeRef = storeCache.get(dir);
        if (storeRef != null) {
            store = storeRef.get();
        }
        if (store != null) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(LOG_TAG, "getStoreSync(" + dir.getName() + ") - Recover from cache");
            }
        } else {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(LOG_TAG, "getStoreSync(" + dir.getName() + ") - Need to create download store from directory: " + dir.getName());
            }
            store = new DownloadStore(dir);
            store.init();
            storeRef = new WeakReference<>(store);
            storeCache.put(dir, storeRef);
        }

        return store;
    }

    private DownloadStore(final File dir) {
        if (LogFilter.isLoggable(LOG_TAG)) {
            AppLogger.error(LOG_TAG, "@@ new instanceof " +  DownloadStore.class.getSimpleName() + " (" + dir.getName() + ")");
        }
        this.directory = dir;
        this.storeFile = new File(directory, ".stor");
        this.tempStoreFile = new File(directory, ".stor.temp");
    }

    /**
     * A missing directory is created, and a missing index leaves the store empty; only an existing
     * index is read.
     */
    private synchronized void init() throws IOException {
        if (LogFilter.isLoggable(LOG_TAG)) {
            AppLogger.error(LOG_TAG, "init()");
        }

        if (!directory.exists()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(LOG_TAG, "init() - need to create directory: " + directory);
            }
            directory.mkdirs();
        }

        if (!storeFile.exists()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(LOG_TAG, "init() - no store file");
            }
        } else {
            load();
        }
    }

    /**
     * A wrong magic or version throws IOException, which makes getStore fail. Every loaded entry
     * is marked complete and downloadingCount stays zero; whether each file still exists is
     * checked later by isComplete.
     */
    private synchronized void load() throws IOException {
        DataInputStream input = null;
        try {
            input = new DataInputStream(new BufferedInputStream(new FileInputStream(storeFile)));
            final byte[] storeMagic = new byte[4];
            input.read(storeMagic);
            if (!Arrays.equals(storeMagic, magic)) {
                throw new IOException("load() - Bad store code");
            }
            final int version = input.readInt();
            if (version != VERSION) {
                throw new IOException("load() - Bad store version: " + version);
            }
            nextFileIndex = input.readInt();
            completedCount = input.readInt();
            if (LogFilter.isVerbose()) {
                AppLogger.debug(LOG_TAG, "load() - num downloaded URIs: " + completedCount);
            }
            for (int i = 0; i < completedCount; ++i) {
                final Uri uri = Uri.parse(input.readUTF());
                final String fileName = input.readUTF();
                final File file = new File(directory, fileName);
                DownloadEntry entry = new DownloadEntry(uri, file);
                entry.downloading = false;
                entry.complete = true;
                entry.removed = false;

                entries.put(uri, entry);
                if (LogFilter.isLoggable(LOG_TAG)) {
                    AppLogger.verbose(LOG_TAG, "load() - added to store: URI: " + uri + ", file: " + file);
                }

            }


        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (final IOException e) {
                    if (LogFilter.isLoggable(LOG_TAG)) {
                        AppLogger.warn(LOG_TAG, "load() - close() ", e);
                    }
                }
        }
    }

    /**
     * Only complete entries are written, so in-progress downloads are forgotten on reload, but
     * their file numbers are not reused because nextFileIndex is saved. Writing goes to the temp
     * file and the rename comes last, so a throw before it leaves the previous index in place.
     */
    public synchronized void save() throws IOException {
        DataOutputStream output = null;
        try {

            long t0 = System.currentTimeMillis();
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempStoreFile)));
            output.write(magic);
            output.writeInt(VERSION);
            output.writeInt(nextFileIndex);
            if (LogFilter.isVerbose()) {
                AppLogger.debug(LOG_TAG, "doSave() - num downloaded URIs: " + completedCount + ", num downloading URIs: " + downloadingCount);
            }
            output.writeInt(completedCount);

            int count = 0;
            for (DownloadEntry e : entries.values()) {
                if (e.complete) {
                    output.writeUTF(e.uri.toString());
                    output.writeUTF(e.file.getName());
                    ++count;
                }
            }

            // A mismatch throws before the rename, so an inconsistent index never replaces the
            // saved one.
            if (count != completedCount) {
                if (LogFilter.isVerbose()) {
                    AppLogger.debug(LOG_TAG, "doSave() - unexpected num written: " + count);
                }
                throw new IOException("inconsistent state");
            }
            output.close();
            output = null;
            tempStoreFile.renameTo(storeFile);
            long t1 = System.currentTimeMillis();
            if (LogFilter.isVerbose()) {
                AppLogger.debug(LOG_TAG, "doSave() - Done in " + (t1 - t0) + " ms");
            }


        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (final IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * dirty is cleared only after save returns; if save throws, the flag stays set and the next
     * call tries again.
     */
    public synchronized boolean saveIfDirty() throws IOException {
        if (dirty) {
            save();
            dirty = false;
            return true;
        }
        return false;
    }

    public synchronized boolean isDownloading() {
        return downloadingCount > 0;
    }

    public synchronized boolean isComplete(DownloadEntry e) {
        // The flag alone is not enough: a complete entry whose file was deleted or is zero bytes
        // long counts as not complete, and getOrDownload then drops and downloads it again.
        return e != null && e.complete &&  e.file.exists() && e.file.length() != 0;
    }

    public synchronized boolean isDownloaded(Uri uri) {
        return isComplete(getEntry(uri));
    }

    private synchronized DownloadEntry getEntry(Uri uri) {
        return entries.get(uri);
    }

    private synchronized DownloadEntry createEntry(Uri uri) {
        // For example nextFileIndex 7 gives stor-0007.data; %04d pads to at least four digits, so
        // 12345 gives stor-12345.data.
        final String fileName = String.format(Locale.US, "stor-%04d.data", nextFileIndex);
        final File file = new File(directory, fileName);
        final DownloadEntry entry = new DownloadEntry(uri, file);
        entry.downloading = true;
        entry.complete = false;
        entry.removed = false;
        entries.put(entry.uri, entry);
        ++downloadingCount;
        ++nextFileIndex;
        // The store is marked dirty even though save skips downloading entries, because
        // nextFileIndex has moved and must be persisted.
        dirty = true;

        return entry;
    }

    // Returns true when a new entry was created; the entry is handed back in entries[0]
    private synchronized boolean getOrCreateEntry(final Uri uri, DownloadEntry[] entries) {
        // Lookup and creation run under one lock, so for a given URI only one caller gets true and
        // downloads; the others receive the same entry and wait on it.
        DownloadEntry entry = getEntry(uri);
        boolean created = false;
        if (entry == null) {
            entry = createEntry(uri);
            created = true;
        }

        entries[0] = entry;
        return created;
    }

    /**
     * wait releases the monitor until markDownloaded or removeEntry calls notifyAll. An interrupt
     * is swallowed and the loop waits again. Entries loaded from the index are already complete,
     * so this returns at once for them.
     */
    private synchronized void awaitEntry(DownloadEntry e) {
        while (!e.complete && !e.removed) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // Ignore
            }
        }
    }

    private synchronized void markDownloaded(DownloadEntry e) {
        // If the entry was removed mid-download, counters are left alone and complete stays false,
        // which getOrDownload reads as a signal to start over.
        if (e.removed) {
            return;
        }
        e.complete = true;
        e.downloading = false;
        --downloadingCount;
        ++completedCount;
        dirty = true;
        notifyAll();
    }

    private synchronized void removeEntry(final DownloadEntry entry) {
        if (LogFilter.isVerbose()) {
            AppLogger.debug(LOG_TAG, "removeUriDownload(" + entry + ")");
        }


        if (entry.removed) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(LOG_TAG, "removeUriDownload(" + entry + ") - already removed");
            }
        } else {
            // Removes by URI; the removed flag checked above ensures this only runs while this
            // entry is still the mapped one.
            entries.remove(entry.uri);
            // Exactly one counter is decremented, matching the entry's state, so completedCount
            // stays equal to the number of complete entries.
            if (entry.complete) {
                --completedCount;
            } else if (entry.downloading) {
                --downloadingCount;
            }

            entry.downloading = false;
            entry.complete = false;
            entry.removed = true;
            dirty = true;
            // Deletes the data file whether it was finished or partial.
            entry.file.delete();
            notifyAll(); // Warn other awaiting operations

        }
    }

    /**
     * An unknown URI is ignored. Removing a URI another thread is downloading makes that thread's
     * markDownloaded do nothing, so it loops and downloads again.
     */
    public synchronized void removeDownload(final Uri uri) {
        if (LogFilter.isLoggable(LOG_TAG)) {
            AppLogger.debug(LOG_TAG, "removeUriDownload(" + uri + ")");
        }

        final DownloadEntry entry = getEntry(uri);
        if (entry != null) {
            removeEntry(entry);
        }
    }

    /**
     * Not synchronized, so the network copy runs without holding the store lock and other callers
     * can look up or remove entries meanwhile; only the bookkeeping calls take the lock.
     */
    public File getOrDownload(final Uri uri, final DataSource dataSource) throws IOException {
        if (LogFilter.isLoggable(LOG_TAG)) {
            AppLogger.debug(LOG_TAG, "getOrDownloadUri(" + uri + ")");
        }

        do {
            final DownloadEntry[] dl = new DownloadEntry[1];
            final boolean created = getOrCreateEntry(uri, dl);
            final DownloadEntry entry = dl[0];
            if (created) {
                if (LogFilter.isVerbose()) {
                    AppLogger.debug(LOG_TAG, "getOrDownloadUri(" + uri + ") - downloading ...");
                }

                OutputStream out = null;
                try {
                    if (LogFilter.isLoggable(LOG_TAG)) {
                        AppLogger.verbose(LOG_TAG, "getOrDownloadUri(" + uri + ") - opening file to write: " + entry.file);
                    }
                    // The output file is opened before the source, so a failure in dataSource.open
                    // goes through the catch below and the entry and its empty file are removed.
                    out = new BufferedOutputStream(new FileOutputStream(entry.file));
                    final DataSpec dataSpec = new DataSpec(uri);
                    final long dataLength = dataSource.open(dataSpec);
                    if (LogFilter.isLoggable(LOG_TAG)) {
                        AppLogger.verbose(LOG_TAG, "getOrDownloadUri(" + uri + ") - data length from source: " + (dataLength >> 10) + " KB");
                    }
                    byte[] buffer = new byte[4096];
                    int read;
                    int totalRead = 0;
                    // Copies in 4096-byte chunks until read returns a negative value; totalRead is
                    // only used for the log line.
                    while ((read = dataSource.read(buffer, 0, buffer.length)) >= 0) {
                        out.write(buffer, 0, read);
                        totalRead += read;
                    }
                    if (LogFilter.isLoggable(LOG_TAG)) {
                        AppLogger.verbose(LOG_TAG, "getOrDownloadUri(" + uri + ") - downloaded: " + (totalRead >> 10) + " KB");
                    }
                    out.flush();
                    out.close();
                    out = null;
                    markDownloaded(entry);
                    if (!entry.complete) {
                        // Removed while downloading; retry with a fresh entry.
                        continue;
                    }

                    if (LogFilter.isVerbose()) {
                        AppLogger.debug(LOG_TAG, "getOrDownloadUri(" + uri + ") - URI downloaded: " + entry.uri);
                    }
                    return entry.file;
                } catch (final IOException e) {
                    if (LogFilter.isVerbose()) {
                        AppLogger.warn(LOG_TAG, "getOrDownloadUri(" + uri + ") - Error - Could not download ", e);
                    }
                    removeEntry(entry);
                    throw e;
                } finally {
                    // Runs on every exit from the try, including the continue path, so the source
                    // is always closed before a retry opens it again.
                    dataSource.close();
                    if (out != null) {
                        try {
                            out.close();
                        } catch (final IOException ee) {
                            // Can be ignored
                        }
                    }
                }
            } else {
                // Returns once the downloading caller finishes or fails. After a failure
                // isComplete is false, removeEntry below does nothing for the already removed
                // entry, and the next pass creates a fresh entry so this caller downloads.
                awaitEntry(entry);
                if (isComplete(entry)) {
                    if (LogFilter.isLoggable(LOG_TAG)) {
                        AppLogger.debug(LOG_TAG, "getOrDownloadUri(...) - already stored: " + entry.file);
                    }
                    return entry.file;
                }
                // A complete entry whose file is missing or empty is dropped so the next pass
                // downloads it again; an already removed entry is left as it is.
                removeEntry(entry);
            }
        }
        while (true);
    }

}
