/*
 * Wraps an ExoPlayer SampleSource so that PlayReady-protected samples are decrypted before they
 * reach the player. The wrapper reader forwards every call to the upstream reader. readData also
 * pulls the PlayReady header out of format DRM init data and opens a session for it on a
 * background thread. While that session is not open, it holds reads back, and once the library
 * reports a session error it fails reads. Encrypted samples read while the session is open are
 * decrypted in place and relabelled as clear. The header and the waiting flag are the state shared
 * between readData, the session checks and the session thread.
 */
package com.welvelia.android.exo.drm;

import android.widget.TextView;

import okhttp3.OkHttpClient;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.CryptoInfo;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.welvelia.android.drm.PlayReadyLibrary;
import com.welvelia.android.f.util.DebugFlags;
import com.welvelia.android.util.AppLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class DrmSampleSource implements SampleSource {

    /**
     * HTTP client passed to the PlayReady library when a session is opened.
     */
    private final OkHttpClient context;
    private final SampleSource upstream;

    /**
     * Single wrapper around the upstream reader; register hands out this same instance on every
     * call.
     */
    private DrmSampleReader drmReader;

    /**
     * PlayReady header from the last format that carried one; set in readData and read again by
     * openSession on the session thread.
     */
    private byte[] drmHeader;
    /**
     * Set after each delegate read from shouldWaitSession2; while true, readData checks the
     * session before reading again.
     */
    private boolean waitingForSession;

    public DrmSampleSource(OkHttpClient context, SampleSource upstream, TextView debugView) {
        this.drmHeader = null;
        this.waitingForSession = false;
        this.context = context;
        this.upstream = upstream;
        // The upstream reader is obtained once here, so all reads go through this one wrapped
        // reader.
        this.drmReader = new DrmSampleReader(upstream.register());
    }

    public DrmSampleSource(OkHttpClient context, SampleSource upstream) {
        this(context, upstream, null);
    }

    /**
     * Opens the session on a separate thread, so readData returns without waiting for the license
     * exchange.
     */
    private void startSessionThread() {
        // start thread to execute openSessionSync
        Thread drmThread = new Thread() {
            @Override
            public void run() {
                openSession();
            }
        };
        drmThread.start();
    }

    private void openSession() {
        // A format without a PlayReady header leaves nothing to open.
        if (drmHeader == null) {
            if (DebugFlags.isDebugEnabled()) {
                AppLogger.debug("BaseDrmSampleSource", "openSessionSync() - No DRM initialization data");
            }
            return;
        }

        try {
            PlayReadyLibrary.openSessionSync(context, drmHeader, null, true);
        } catch (PlayReadyLibrary.PlayReadyException e) {
            if (DebugFlags.isDebugEnabled()) {
                AppLogger.warn("BaseDrmSampleSource", "openSessionSync: cannot acquire license", e);
            }
        }
    }

    /**
     * True only when the library's current session belongs to this source's header and is in the
     * ERROR state; a session for another header never counts.
     */
    private boolean isSessionError() {
        return drmHeader != null && Arrays.equals(drmHeader, PlayReadyLibrary.getCurrentDrmHeader()) &&
                PlayReadyLibrary.getSessionState() == PlayReadyLibrary.SessionState.ERROR;
    }

    /**
     * True when this source has a header but the library's session is not opened from server or
     * store for that same header. With no header it is false. For example, once the header is read
     * and the thread started but the session is not yet opened, it is true, so the next readData
     * returns -2.
     */
    private boolean shouldWaitSession2() {
        boolean res = false;
        if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug("BaseDrmSampleSource", "shouldWaitSession() -> " + PlayReadyLibrary.getSessionState() + " drmHeader: " + drmHeader + " PlayReadyLibrary.getCurrentDrmHeader(): " + PlayReadyLibrary.getCurrentDrmHeader());
        }
        if (drmHeader != null) {
            if (Arrays.equals(drmHeader, PlayReadyLibrary.getCurrentDrmHeader()) &&
                    (PlayReadyLibrary.getSessionState() == PlayReadyLibrary.SessionState.OPENED_FROM_SERVER ||
                            PlayReadyLibrary.getSessionState() == PlayReadyLibrary.SessionState.OPENED_FROM_STORE)) {
                if (DebugFlags.isDebugEnabled()) {
                    AppLogger.debug("BaseDrmSampleSource", "shouldWaitSession()->false");
                }
            } else {
                if (DebugFlags.isDebugEnabled()) {
                    AppLogger.debug("BaseDrmSampleSource", "shouldWaitSession()->true");
                }
                res = true;
            }
        }
        return res;
    }

    @Override
    public SampleSourceReader register() {
        if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug("BaseDrmSampleSource", "register()");
        }
        return drmReader;
    }

    /**
     * Passes every call to the wrapped reader unchanged, except readData, which adds session
     * gating and in-place decryption.
     */
    public class DrmSampleReader implements SampleSourceReader {

        private final SampleSourceReader delegate;

        public DrmSampleReader(SampleSourceReader wrapped) {
            this.delegate = wrapped;
        }

        @Override
        public boolean prepare(long positionUs) {
            return delegate.prepare(positionUs);
        }

        @Override
        public int getTrackCount() {
            return delegate.getTrackCount();
        }

        @Override
        public MediaFormat getFormat(int i) {
            return delegate.getFormat(i);
        }

        @Override
        public void enable(int i, long l) {
            delegate.enable(i, l);
        }

        @Override
        public void disable(int i) {
            delegate.disable(i);
        }

        @Override
        public void maybeThrowError() throws IOException {
            delegate.maybeThrowError();
        }

        @Override
        public boolean continueBuffering(int i, long l) {
            return delegate.continueBuffering(i, l);
        }

        @Override
        public void seekToUs(long positionUs) {
            if (DebugFlags.isDebugEnabled()) {
                // Logs the position in minutes: 90,000,000 µs divided by 60,000,000 gives 1.5.
                AppLogger.debug("BaseDrmSampleSource", "seekToUs(position: " + (positionUs != 0 ? positionUs / (float) 60000000 : 0F) + "min))");
            }
            delegate.seekToUs(positionUs);
        }

        @Override
        public long getBufferedPositionUs() {
            return delegate.getBufferedPositionUs();
        }

        @Override
        public void release() {
            delegate.release();
        }

        @Override
        public long readDiscontinuity(int i) {
            return delegate.readDiscontinuity(i);
        }

        /**
         * Returns -1 on a session error and -2 while still waiting, both without touching the
         * delegate. Otherwise it returns the delegate's code unchanged, after header extraction
         * and decryption have run on the result.
         */
        @Override
        public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
            int res;
            if (isSessionError()) {
                res = -1;
            } else if (waitingForSession && shouldWaitSession2()) {
                res = -2;
            } else {
                res = delegate.readData(track, positionUs, formatHolder, sampleHolder);

                // check for DRM header
                if (res == -4) {
                    if (formatHolder.drmInitData != null) {
                        // read DRM header
                        UUID uuid = PlayReadyLibrary.getPlayReadyUUID();
                        drmHeader = formatHolder.drmInitData.get(uuid) != null ? formatHolder.drmInitData.get(uuid).data : null;
                        if (drmHeader == null) {
                            if (DebugFlags.isDebugEnabled()) {
                                AppLogger.debug("BaseDrmSampleSource", "readData(...) - No PlayReady header");
                            }
                        } else {
                            // The init data is removed from the format once the header is taken,
                            // so the format passed on carries none.
                            formatHolder.drmInitData = null;
                            startSessionThread();
                        }
                    } else {
                        if (DebugFlags.isDebugEnabled()) {
                            AppLogger.error("BaseDrmSampleSource", "readData(...) - No DRM initialization data");
                        }
                    }
                }

                // an encrypted sample was read: decrypt it in place
                if (res == -3 && ((sampleHolder.flags & C.SAMPLE_FLAG_ENCRYPTED) != 0) && sampleHolder.data != null) {

                    // An encrypted sample read before the session is ready is passed on still
                    // encrypted, with only a warning.
                    if (shouldWaitSession2()) {
                        if (DebugFlags.isDebugEnabled()) {
                            AppLogger.warn("BaseDrmSampleSource", "readData(...) - we have read an encrypted sample, but the PlayReady session is not ready.");
                        }
                    } else {

                        CryptoInfo cryptoInfo = sampleHolder.cryptoInfo;
                        // Bytes by which the buffer position exceeds the sample size are added as
                        // clear bytes of the first subsample. Position 110 with size 100 adds 10
                        // to numBytesOfClearData[0], creating a one-element array if none exists.
                        int clearData = sampleHolder.data.position() - sampleHolder.size;
                        if (clearData > 0) {
                            if (cryptoInfo.numBytesOfClearData == null) {
                                cryptoInfo.numBytesOfClearData = new int[1];
                            }
                            cryptoInfo.numBytesOfClearData[0] += clearData;
                        }

                        try {
                            PlayReadyLibrary.decryptDataSync(
                                    sampleHolder.data, cryptoInfo.numSubSamples, cryptoInfo.numBytesOfClearData,
                                    cryptoInfo.numBytesOfEncryptedData, cryptoInfo.iv);

                            // After decryption every subsample is all clear: clear 10 and
                            // encrypted 90 become clear 100 and encrypted 0. The encrypted flag is
                            // then dropped, so the sample is handled as plain data.
                            for (int i = 0; i < cryptoInfo.numSubSamples; ++i) {
                                cryptoInfo.numBytesOfClearData[i] += cryptoInfo.numBytesOfEncryptedData[i];
                                cryptoInfo.numBytesOfEncryptedData[i] = 0;
                            }
                            sampleHolder.flags &= ~C.SAMPLE_FLAG_ENCRYPTED;
                        } catch (PlayReadyLibrary.PlayReadyException e) {
                            if (DebugFlags.isDebugEnabled()) {
                                AppLogger.error("BaseDrmSampleSource", "readData(...) - could not decrypt the sample.");
                            }
                        }
                    }
                }

                // Recomputed after every delegate read, so later calls return -2 until the session
                // for the current header is opened.
                waitingForSession = shouldWaitSession2();
            }
            return res;
        }
    }
}
