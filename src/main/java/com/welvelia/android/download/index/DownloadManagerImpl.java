/*
 * Runs one background worker thread that downloads queued media items a chunk at a time and keeps
 * their progress on disk. Each loop pass applies deferred deletions, retires the finished or
 * failed item, picks the forced item or else the queue cursor, runs one chunk, saves, and backs
 * off exponentially after errors. The queue cursors, the running flags and the active download are
 * read and changed under the instance monitor, and the listener list is guarded by its own lock.
 * Listener events are posted to the main thread through weak references. open must be called
 * first, since the store starts as null.
 */
package com.welvelia.android.download.index;

import android.content.Context;
import android.net.Uri;

import com.welvelia.android.config.Config;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.DataSourceProvider;
import com.welvelia.android.exo.download.DownloadItem;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.exo.download.DownloadTask;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.media.content.Content.ContentException;
import com.welvelia.android.player.dash.DashContent;
import com.welvelia.android.player.dash.SmoothStreamingDownloader;
import com.welvelia.android.f.a.smoothstreaming.SmoothStreamingContent;
import com.welvelia.android.f.a.smoothstreaming.SmoothStreamingDownload;
import com.welvelia.android.f.util.ExoUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.welvelia.android.cookie.LogFilter.isLoggable;
import static com.welvelia.android.cookie.LogFilter.isVerbose;
import static com.welvelia.android.util.AppLogger.debug;
import static com.welvelia.android.util.AppLogger.verbose;
import static com.welvelia.android.util.AppLogger.warn;

public class DownloadManagerImpl implements DownloadManager2 {

	private static final String TAG = "BaseDownloadManager";

	/**
	 * Only used to get the data source factory when content objects are built.
	 */
	private final DataSourceProvider config;

	private Context mContext;

	/**
	 * running stays true from start until getDownloadToProcess lets the worker exit. stopRequested
	 * asks the worker to exit at its next pick.
	 */
	private boolean running = false;
	private boolean stopRequested = false;

	private Thread thread = null;
	/**
	 * The queue cursor. When it is null, getDownloadToProcess searches the store instead, starting
	 * after failedDownload if there is one.
	 */
	private DownloadItem nextDownload = null;
	/**
	 * Takes priority over nextDownload. It is cleared once that item completes, fails or is
	 * deleted.
	 */
	private DownloadItem forcedDownload = null;
	/**
	 * Deletions requested while the worker runs are held here and applied at the top of the next
	 * loop pass, so an item is never removed in the middle of a chunk.
	 */
	private Set<DownloadItem> pendingDeletes = new HashSet<DownloadItem>();

	/**
	 * Kept across loop passes while the same item keeps being picked, so one item's download goes
	 * on over many chunks.
	 */
	private BaseActiveDownload activeDownload = null;

	/**
	 * Counts consecutive failed chunks. It is reset by a successful chunk or by
	 * stopActiveDownload, and it drives both the backoff and the maxFailures cut-off.
	 */
	private int errorCount = 0;
	private DownloadException lastError = null;

	/**
	 * The item most recently given up on. It is the starting point of the store search when no
	 * cursor is set, and it is cleared when the worker exits.
	 */
	private DownloadItem failedDownload = null;

	private DownloadIndex store = null;
	/**
	 * Values are weak, so a content object can be collected once nothing else holds it. A cleared
	 * reference is treated as a miss and the content is rebuilt.
	 */
	private HashMap<DownloadItem,WeakReference<BaseContent>> contentCache = new HashMap<DownloadItem,WeakReference<BaseContent>>();

	/**
	 * Listeners are held weakly. References found cleared during a notification go into
	 * staleListeners and are removed only after the loop, because removing from the ArrayList
	 * during the for-each would throw ConcurrentModificationException.
	 */
	private List<WeakReference<DownloadListener>> listeners = new ArrayList<WeakReference<DownloadListener>>();
	private HashSet<WeakReference<DownloadListener>> staleListeners = new HashSet<WeakReference<DownloadListener>>();


	public DownloadManagerImpl(Context ctx, DataSourceProvider config) {
		super();
		mContext = ctx;
		this.config = config;
	}

	/**
	 * If loadIndex throws, the worker is never started.
	 */
	public void open(File dir) throws DownloadException {
		store = new DownloadIndex(dir);
		store.loadIndex();
		start();
	}

	@Override
	public State getState() {
		State s = State.IDLE;
		if (running) {
			s = (running & !stopRequested)? State.STARTED : State.STOPPED;
		}
		return s;
	}

	@Override
	public synchronized void start() {

		stopRequested = false;
		if (!running) {
			running = true;

			thread = new Thread(TAG) {

				@Override
				public void run() {
					processDownloads();
				}
			};
			thread.start();
		}
	}

	@Override
	public synchronized void stop() {
		if (running) {
			// Only a flag. The worker notices it at its next getDownloadToProcess, after the
			// current chunk.
			stopRequested = true;
		}
	}

	private void processDownloads() {

		while (true) {

			if (isLoggable(TAG)) {
				verbose(TAG, "processDownloads()");
			}

			// Finished items and deletions are handled before picking, so the pick sees the
			// updated cursors.
			checkActiveDownloadFinished();
			checkDownloadsToDelete();

			// Check preserve bandwidth mode
			if (isPreserveBandwidthMode()) {
				if (isLoggable(TAG)) {
					warn(TAG, "processDownloads: preserve bandwidth - Skip " + Config.skipPeriods + " download periods");
				}
				// Sleep
				try {
					// With skipPeriods 3 and pollInterval 1000 the worker sleeps 3000 ms. The
					// active download is left in place and the mode is checked again on the next
					// pass.
					Thread.sleep(Config.skipPeriods * Config.pollInterval);
				}
				catch (InterruptedException ie) {
					if (isVerbose()) {
						warn(TAG, "processDownloads: interrupted", ie);
					}
				}
				continue;
			}

			// Find a download
			DownloadItem download = getDownloadToProcess();
			// null means the worker was told to stop or the queue is empty. getDownloadToProcess
			// has already reset running and released the active download.
			if (download == null) {
				if (isVerbose()) {
					debug(TAG, "processDownloads: worker has stopped");
				}
				break;
			}

			// A different pick means forceStartDownload chose another item. The current one is
			// released with a stopped event, and the new one is started below.
			if (activeDownload != null && activeDownload.getDownload() != download) {
				stopActiveDownload(true); // Stop active download if content is not the same
			}

			long chunkTimeMs = ExoUtils.now();
			try {
				// Check content
				checkDownloadIsPossible();

				// Start content download
				if (activeDownload == null) {
					startActiveDownload(download);
				}

				// Download content for the specified duration, or until finished
				long durationUs = Config.chunkPeriods * Config.pollInterval * 1000L;
				long timeoutMs = Config.pollInterval;
				activeDownload.continueDownloadSync(durationUs, timeoutMs);

				try {
					// The cache is saved after every chunk, so data already fetched survives if
					// the process ends before the next chunk.
					activeDownload.getCache().save();
				}
				catch (IOException ioe) {
					throw new DownloadException("Cannot save download store", ioe);
				}

				// Save if progress went forward
				int oldProgress = download.getProgress();
				long lastUpdateTime = activeDownload.getLastUpdateTime();
				activeDownload.updateProgressSync();

				// lastUpdateTime was read before updateProgressSync and is moved only by
				// notifyDownloadProgressed. The item is therefore saved and announced when
				// progress grew, or when no notification went out for more than saveIntervalMs.
				if (download.getProgress() > oldProgress || chunkTimeMs - lastUpdateTime > Config.saveIntervalMs) {
					try {
						((BaseDownload)download).save();
					}
					catch (IOException ioe) {
						throw new DownloadException("Cannot save download download", ioe);
					}

					notifyDownloadProgressed(activeDownload);
				}

				// Reached only if the whole chunk succeeded, so errorCount counts consecutive
				// failures only.
				errorCount = 0;
			}
			catch (DownloadException de) {
				if (isVerbose()) {
					warn(TAG, "processDownloads: exception while downloading", de);
				}

				// The active download is kept after a failure. It is retried on later passes until
				// checkActiveDownloadFinished sees errorCount equal Config.maxFailures.
				errorCount += 1;
				lastError = de;
			}
			finally {
				// Small time out according to error count
				long passedTime = ExoUtils.now() - chunkTimeMs;
				// The delay doubles with each error, minus the time the chunk already took. With
				// pollInterval 1000 and errorCount 2 the wait is 4000 ms less the elapsed time.
				// With no errors there is no sleep at all.
				long sleepTime = (Config.pollInterval << errorCount) - passedTime;
				if (errorCount > 0 && sleepTime > 0) {
					if (isLoggable(TAG)) {
						warn(TAG, "processDownloads: sleeping " + sleepTime + " ms (due to " + errorCount + " errors)");
					}
					try {
						Thread.sleep(sleepTime);
					}
					catch (InterruptedException ie) {
						if (isVerbose()) {
							warn(TAG, "processDownloads: interrupted", ie);
						}
					}
				}
			}
		}
	}
	
	private void checkDownloadIsPossible() throws DownloadException {
		if (isLoggable(TAG)) {
			verbose(TAG, "checkDownloadIsPossible()");
		}
	}

	private boolean isPreserveBandwidthMode() {
		if (isLoggable(TAG)) {
			verbose(TAG, "checkPreserveBandwidthMode()");
		}
		
		return BaseMediaPlayer.shouldPreserveBandwidth();
	}

	/**
	 * Runs at the top of each pass, before a new item is chosen. It retires the active item when
	 * it has completed or when errorCount equals Config.maxFailures.
	 */
	private synchronized void checkActiveDownloadFinished() {
		if (isLoggable(TAG)) {
			verbose(TAG, "checkActiveDownloadFinished()");
		}

		if (activeDownload != null) {
			boolean stop = false;
			DownloadItem download = activeDownload.getDownload();

			// Check complete state before
			if (download.isDownloaded()) {
				if (isVerbose()) {
					debug(TAG, "checkActiveDownloadFinished() content download has completed: " + download);
				}
				stop = true;
				notifyDownloadCompleted(download);
			}
			// Check error due
			else if (errorCount == Config.maxFailures) {
				if (isVerbose()) {
					debug(TAG, "checkActiveDownloadFinished() content download has failed: " + download);
				}
				stop = true;
				notifyDownloadFailed(download, lastError);

				// Recorded so that a later store search starts from this item rather than from the
				// head of the queue.
				failedDownload = activeDownload.getDownload();
			}

			// Advance past the finished item so the next call to getDownloadToProcess picks
			// something else. A cleared forcedDownload falls back to nextDownload.
			if (stop) {
				if (download == forcedDownload) {
					forcedDownload = null;
				}
				else if (download == nextDownload) {
					// The new cursor is looked up from the finished item. If the lookup returns
					// null, the next pick falls back to a fresh store search.
					nextDownload = store.getNextQueuedDownload(nextDownload);
				}

				// No stopped event is sent, because a completed or failed event has already been
				// posted for this item.
				stopActiveDownload(false);
			}
		}
	}

	private synchronized void checkDownloadsToDelete() {
		if (!pendingDeletes.isEmpty()) {
			if (isVerbose()) {
				debug(TAG, "checkDownloadsToDelete() - " + pendingDeletes.size() + " item(s)");
			}

			for (DownloadItem dwnld : pendingDeletes) {
				deleteDownload(dwnld);
			}
			// The set is cleared only after the loop, because deleteDownload does not touch
			// pendingDeletes.
			pendingDeletes.clear();
		}
	}

	/**
	 * Called by the worker for deferred deletions and by enqueue directly when no worker is
	 * running. Either way it runs under the instance lock.
	 */
	private synchronized void deleteDownload(DownloadItem download) {
		if (isVerbose()) {
			debug(TAG, "deleteDownload(" + download + ")");
		}

		// The item leaves the store before the next queued item is looked up, so
		// getNextQueuedDownload cannot return it again.
		store.removeDownload(download);

		notifyDownloadDeleted(download);

		// Reset forced download
		if (download == forcedDownload) {
			forcedDownload = null;
		}
		else if (download == nextDownload) {
			nextDownload = store.getNextQueuedDownload(nextDownload);
		}
	}

	/**
	 * Under the lock, this both chooses the item and decides whether the worker exits, so start
	 * sees either a live worker or a fully reset state. An item found by the store search is not
	 * written back to nextDownload, so the search is repeated on each call while the cursor is
	 * null.
	 */
	private synchronized DownloadItem getDownloadToProcess() {
		DownloadItem download = null;

		// Priority to forced download
		if (forcedDownload != null) {
			download = forcedDownload;
		}
		else {
			download = nextDownload;
		}

		// Find next download if no assignment
		if (download == null) {
			download = (failedDownload == null? store.getNextQueuedDownload(null) : store.getNextQueuedDownload(failedDownload));
		}

		if (stopRequested || download == null) {
			// Releases the active download and sends a stopped event before the flags are reset,
			// so nothing is left running after the worker exits.
			stopActiveDownload(true);

			stopRequested = false;
			running = false;
			thread = null;
			failedDownload = null;
			download = null;
		}

		if (isLoggable(TAG)) {
			verbose(TAG, "getDownloadToProcess() = " + download);
		}

		return download;
	}

	/**
	 * Resetting errorCount and lastError means the next item starts with a clean failure count.
	 * notify is false only when a completed or failed event was already sent.
	 */
	private void stopActiveDownload(boolean notify) {
		if (isLoggable(TAG)) {
			verbose(TAG, "stopActiveDownload(" + notify + ")");
		}
		
		if (activeDownload != null) {
			if (notify) {
				notifyDownloadStopped(activeDownload.getDownload());
			}
			
			activeDownload.release();
			activeDownload = null;
			
			errorCount = 0;
			lastError = null;
		}
	}
	
	/**
	 * The started event is sent only after the content has been obtained and the task created and
	 * prepared. If either step throws, no event goes out and the failure is counted by the worker.
	 */
	private void startActiveDownload(DownloadItem download) throws DownloadException {
		if (activeDownload == null) {
			BaseContent content = getOrCreateContent(download);

			activeDownload = createActiveDownload(content);
			notifyDownloadStarted(download);
		}
	}

	@Override
	public void setItems(List<DownloadItem> filter) {
		store.getUnfinishedDownloads(filter);
	}

	@Override
	public void remove(List<DownloadItem> filter) {
		store.getAllDownloads(filter);
	}

	@Override
	public DownloadItem getItem(Uri uri) {
		return store.getDownloadByUri(uri);
	}
	
	@Override
	public DownloadItem createItem(Content content, TrackList trackSelection) throws DownloadException {
		if (isVerbose()) {
			debug(TAG, "enqueueDownloadSync(" + content + ", " + trackSelection + ")");
		}

		long size = 0;
		try {
			// A ContentException here aborts the call before any item is created or saved.
			size = content.getDuration(trackSelection);
		}
		catch (ContentException ce) {
			throw new DownloadException("Cannot estimate download size", ce);
		}

		// Check existing download
		DownloadItem dwnld = getItem(content.getContentUri());
		if (dwnld == null) {
			dwnld = store.createDownload(
					content.getContentId(),
					content.getContentType(),
					content.getContentUri(),
					content.getUserAgent(),
					trackSelection,
					size);

			if (isVerbose()) {
				debug(TAG, "enqueueDownloadSync(" + content + ", " + trackSelection + ") - created download: " + dwnld);
			}

			// Save
			try {
				((BaseDownload)dwnld).save();
			}
			catch (IOException ioe) {
				throw new DownloadException("Cannot save download download", ioe);
			}

			// Add to store
			store.addDownload((BaseDownload)dwnld);
		}
		else if (isVerbose()) {
			warn(TAG, "enqueueDownloadSync(" + content + ", " + trackSelection + ") - content already in download queue: " + dwnld);
		}

		start();

        return dwnld;
	}

	@Override
	public synchronized void enqueue(DownloadItem download) throws DownloadException {
		if (isLoggable(TAG)) {
			verbose(TAG, "deleteDownloadSync(" + download + ")");
		}

		if (running) {
			// Mark content to remove
			pendingDeletes.add(download);
		}
		else {
			deleteDownload(download);
		}
	}

	/**
	 * An item that is already downloaded is ignored. Otherwise it replaces any earlier forced
	 * item, and the worker switches to it at its next pick, stopping the current item with a
	 * stopped event.
	 */
	public synchronized void forceStartDownload(DownloadItem download) throws DownloadException {
		if (download.isDownloaded()) {
			if (isVerbose()) {
				debug(TAG, "forceStartDownload: download is already completed: " + download);
			}
		}
		else {
			if (isVerbose()) {
				debug(TAG, "forceStartDownload: forcing download: " + download);
			}

			forcedDownload = download;

			// Ensure the downloader works...
			start();
		}
	}

	@Override
	public synchronized DownloadTask getTask() {
		return activeDownload;
	}

	/**
	 * The returned content may still be partly downloaded. An unfinished item is forced to the
	 * front so the download goes on while it plays.
	 */
	public synchronized BaseContent getContentToPlaySync(DownloadItem download) throws DownloadException {
		if (isLoggable(TAG)) {
			debug(TAG, "getContentToPlaySync(" + download + ")");
		}

		BaseContent content = getOrCreateContent(download);

		// Ensure downloading
		if (!download.isDownloaded()) {
			forceStartDownload(download);
		}

		return content;
	}

	/**
	 * Shared by the worker, through startActiveDownload, and by playback callers, so both use the
	 * same content object while it stays reachable.
	 */
	private synchronized BaseContent getOrCreateContent(DownloadItem download) throws DownloadException {
		if (isLoggable(TAG)) {
			debug(TAG, "getContent(" + download + ")");
		}

		BaseContent content = null;

		// Find content in cache
		WeakReference<BaseContent> cache = contentCache.get(download);
		if (cache != null) {
			content = cache.get();
		}

		if (content != null) {
			if (isVerbose()) {
				debug(TAG, "getContent: content is in cache for download: " + download);
			}
		}
		else {
			if (isVerbose()) {
				debug(TAG, "getContent: need to create content for download: " + download);
			}

			// Create the content
			content = createDownloadableContent((BaseDownload)download);

			// Add to cache
			cache = new WeakReference<BaseContent>(content);
			contentCache.put(download, cache);
		}

		return content;
	}

	/**
	 * Only SS and DASH items are supported, and any other type throws. prepare failures are
	 * wrapped, so callers see only DownloadException.
	 */
	private BaseContent createDownloadableContent(DownloadItem download) throws DownloadException {
		if (isLoggable(TAG)) {
			debug(TAG, "createDownloadableContent(" + download + ")");
		}

		BaseContent content = null;

		// Create new content
		switch (download.getContentType()) {
			case SS:
				content = new SmoothStreamingContent(mContext, (BaseDownload)download, config.getDataSourceFactory());
				break;
			case DASH:
				content = new DashContent(mContext, (BaseDownload)download, config.getDataSourceFactory());
				break;
			default:
				throw new DownloadException("Unsupported content type: " + download.getContentType());
		}

		// Prepare content
		try {
			content.prepare();
		}
		catch (ContentException ce) {
			throw new DownloadException("Could not initialize content", ce);
		}

		return content;
	}

	/**
	 * The task type follows the content type: SS maps to SmoothStreamingDownload and DASH to
	 * SmoothStreamingDownloader. The task is prepared before it is returned, so the worker never
	 * receives an unprepared task.
	 */
	private BaseActiveDownload createActiveDownload(BaseContent content) throws DownloadException {
		if (isLoggable(TAG)) {
			debug(TAG, "createActiveDownload(" + content + ")");
		}

		BaseActiveDownload download;
		switch (content.getContentType()) {
			case SS:
				download = new SmoothStreamingDownload((SmoothStreamingContent) content);
				break;
			case DASH:
				download = new SmoothStreamingDownloader((DashContent) content);
				break;
			default:
				throw new DownloadException("Unsupported content type: " + content.getContentType());
		}
		// Prepare download before using it
		download.prepare();

		return download;
	}

	/**
	 * Called while the listeners lock is already held. Java monitors are reentrant, so taking it
	 * again does not block.
	 */
	private void purgeStaleListeners() {
		synchronized (listeners) {
			if (!staleListeners.isEmpty()) {
				for (WeakReference<DownloadManager2.DownloadListener> staleRef : staleListeners) {
					listeners.remove(staleRef);
				}
				staleListeners.clear();
			}
		}
	}

	private void addStaleListener(WeakReference<DownloadManager2.DownloadListener> ref) {
		synchronized (listeners) {
			staleListeners.add(ref);
		}
	}

	private void notifyDownloadStarted(final DownloadItem item) {
		if (isVerbose()) {
			debug(TAG, "notifyDownloadStarted(" + item.getContentId() + ") to " + listeners.size() + " listener(s)");
		}

		// Listeners are always called on the main thread, so events arrive after the worker has
		// already moved on.
		ExoUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (WeakReference<DownloadListener> ref : listeners) {
						DownloadListener listener = ref.get();
						if (listener != null) {
							listener.onItemStarted(item);
						}
						else {
							addStaleListener(ref);
						}
					}
					purgeStaleListeners();
				}
			}
		});
	}

	private void notifyDownloadStopped(final DownloadItem item) {
		if (isVerbose()) {
			debug(TAG, "notifyDownloadStopped(" + item.getContentId() + ") to " + listeners.size() + " listener(s)");
		}

		ExoUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (WeakReference<DownloadListener> ref : listeners) {
						DownloadListener listener = ref.get();
						if (listener != null) {
							listener.onItemStopped(item);
						}
						else {
							addStaleListener(ref);
						}
					}
					purgeStaleListeners();
				}
			}
		});
	}

	private void notifyDownloadProgressed(final DownloadTask task) {
		// Stamped before posting. processDownloads reads this time to decide when an unchanged
		// item is saved and announced again.
		task.setLastUpdateTime(ExoUtils.now());

		if (isVerbose()) {
			debug(TAG, "notifyDownloadProgressed("+task.getItem().getContentId()+") - "+task.getItem().getProgress()+"%" +
					" - to " + listeners.size() + " listener(s)");
		}

		ExoUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (WeakReference<DownloadListener> ref : listeners) {
						DownloadListener listener = ref.get();
						if (listener != null) {
							listener.onTaskChanged(task);
						}
						else {
							addStaleListener(ref);
						}
					}
					purgeStaleListeners();
				}
			}
		});
	}

	private void notifyDownloadCompleted(final DownloadItem item) {
		if (isVerbose()) {
			debug(TAG, "notifyDownloadCompleted(" + item.getContentId() + ") to " + listeners.size() + " listener(s)");
		}

		ExoUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (WeakReference<DownloadListener> ref : listeners) {
						DownloadListener listener = ref.get();
						if (listener != null) {
							listener.onItemCompleted(item);
						}
						else {
							addStaleListener(ref);
						}
					}
					purgeStaleListeners();
				}
			}
		});
	}

	private void notifyDownloadDeleted(final DownloadItem item) {
		if (isVerbose()) {
			debug(TAG, "notifyDownloadDeleted(" + item.getContentId() + ") to " + listeners.size() + " listener(s)");
		}

		ExoUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (WeakReference<DownloadListener> ref : listeners) {
						DownloadListener listener = ref.get();
						if (listener != null) {
							listener.onItemRemoved(item);
						}
						else {
							addStaleListener(ref);
						}
					}
					purgeStaleListeners();
				}
			}
		});
	}

	private void notifyDownloadFailed(final DownloadItem item, final DownloadException e) {
		if (isVerbose()) {
			debug(TAG, "notifyDownloadFailed(" + item.getContentId() + ") to " + listeners.size() + " listener(s)");
		}

		ExoUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listeners) {
					for (WeakReference<DownloadListener> ref : listeners) {
						DownloadListener listener = ref.get();
						if (listener != null) {
							listener.onItemError(item, e);
						}
						else {
							addStaleListener(ref);
						}
					}
					purgeStaleListeners();
				}
			}
		});
	}

	@Override
	public void addListener(DownloadListener listener) {
		if (isVerbose()) {
			debug(TAG, "addDownloadListener(...)");
		}
		synchronized (listeners) {
			listeners.add(new WeakReference<DownloadListener>(listener));
		}
	}

	@Override
	public void release() {
		if (isVerbose()) {
			debug(TAG, "cleanup()");
		}
		// Deletes the store directory and loads a new index from the now-empty path. A load
		// failure is only logged, and the old store object has already been replaced by then.
		if (store != null) {
			// Recreate store directory
			File dir = store.getDirectory();
			ExoUtils.deleteRecursively(dir);

			if (isVerbose()) {
				debug(TAG, "deleteDir("+dir.getAbsolutePath()+") ");
			}

			try {
				store = new DownloadIndex(dir);
				store.loadIndex();
			}
			catch (DownloadException de) {
				if (isVerbose()) {
					warn(TAG, "cleanup() - Error", de);
				}
			}
		}
	}

    @Override
	public Content getMediaItem(DownloadItem item) throws DownloadException {
		return getContentToPlaySync(item);
	}

}
