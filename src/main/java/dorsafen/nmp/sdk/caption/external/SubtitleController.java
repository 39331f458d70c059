/*
 * Plays externally loaded captions in step with a player reached through MediaPlayerBridge.
 * addTimedTexts stores a caption array per language and registers an NMPTrackInfo for it.
 * Selecting a track calls setProgress, which finds the caption index for a playback position. An
 * UPDATE_SUBTITLE message loop on mHandler then calls updateSubtitle, which posts due captions and
 * returns the delay until the next one. start, pause, seekTo and track changes queue or cancel
 * that loop.
 */
package dorsafen.nmp.sdk.caption.external;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;
import dorsafen.nmp.sdk.NMPTrackInfo;

public class SubtitleController {
    private static final String TAG = "SubtitleController";
    private static final int DEFAULT_TIME_IN_MILLISECONDS = 1000;

    private MediaPlayerBridge mMediaPlayerBridge = null;
    private ArrayList<NMPTrackInfo> mTracks = new ArrayList<NMPTrackInfo>();
    protected HashMap<String, NMPTimedText[]> mCaptions = new HashMap<String, NMPTimedText[]>();
    protected String mSelectedTrack = null;
    /**
     * Index into the selected language's array, kept between calls so searches resume from it
     * instead of from 0.
     */
    protected int mCurrentCaption = 0;
    protected boolean mPlaying = false;
    /**
     * Set false once setProgress finds the position past the last caption's begin time, which
     * keeps start from scheduling updates.
     */
    protected boolean mValid = false;

    protected static final int UPDATE_SUBTITLE = 2;
    /**
     * Handler() binds to the Looper of the thread that constructs the controller, so updates run
     * on that thread and construction needs a thread with a Looper.
     */
    protected Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case UPDATE_SUBTITLE:
                    int nextTimer = updateSubtitle();
                    // A non-positive delay means every caption has begun, so the loop stops
                    // instead of rescheduling.
                    if (nextTimer > 0)
                    {
                        Message newMsg = obtainMessage(UPDATE_SUBTITLE);
                        sendMessageDelayed(newMsg, nextTimer);
                    }
                    break;
            }
        }
    };

    public SubtitleController(MediaPlayerBridge mediaPlayerBridge) {
        mMediaPlayerBridge = mediaPlayerBridge;
    }

    public void addTimedTexts(String language, NMPTimedText[] subtitles) {
        NMPLog.d(TAG, "Enter with language " + language);

        // Re-adding a language replaces both its captions and its track; the break leaves the
        // for-each right after the removal, so the list is not iterated again after the change.
        if (mCaptions.containsKey(language)) {
            NMPLog.w(TAG, language + " is existed, remove old firstly");
            mCaptions.remove(language);

            for (NMPTrackInfo track : mTracks) {
                if (track.getLanguage().equals(language)) {
                    mTracks.remove(track);
                    break;
                }
            }
        }

        mCaptions.put(language, subtitles);

        NMPTrackInfo track = new NMPTrackInfo(3,
                5,
                language, false);
        mTracks.add(track);

        NMPLog.d(TAG, "Leave");
    }

    public ArrayList<NMPTrackInfo> getTracks() {
        return mTracks;
    }

    /**
     * Compares by reference, so only NMPTrackInfo objects handed out by getTracks are accepted,
     * not equal copies.
     */
    private boolean isExternalTrack(NMPTrackInfo sub) {
        if (mTracks != null) {
            Iterator<NMPTrackInfo> it = mTracks.iterator();

            while(it.hasNext()) {
                if (sub == it.next()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false for an unknown track or one already selected. Deselecting a track that is not
     * the selected one still returns true and changes nothing.
     */
    public boolean selectOrDeselectTrack(NMPTrackInfo sub, boolean select) {
        NMPLog.d(TAG, "Enter");

        if (!isExternalTrack(sub)) {
            NMPLog.e(TAG, "Subtitle Track does not exist");
            return false;
        } else if (select) {
            if (sub.getLanguage().equals(mSelectedTrack)) {
                NMPLog.w(TAG, "Leave with already selected");
                return false;
            }

            if (mSelectedTrack != null) {
                mHandler.removeMessages(UPDATE_SUBTITLE);
                for (NMPTrackInfo track : mTracks) {
                    if (track.getLanguage().equals(mSelectedTrack)) {
                        track.setActive(false);
                    }
                }
                mSelectedTrack = null;
            }

            sub.setActive(true);
            mSelectedTrack = sub.getLanguage();
            mValid = setProgress(mMediaPlayerBridge.getCurrentPosition());
            if (mPlaying && mValid) {
                mHandler.sendEmptyMessage(UPDATE_SUBTITLE);
            }
        } else if (sub.getLanguage().equals(mSelectedTrack)) {
            sub.setActive(false);
            mHandler.removeMessages(UPDATE_SUBTITLE);
            mSelectedTrack = null;
        }

        NMPLog.d(TAG, "Leave");

        return true;
    }

    public void start() {
        NMPLog.d(TAG, "Enter");

        mPlaying = true;
        if (mSelectedTrack != null && mValid) {
            mHandler.sendEmptyMessage(UPDATE_SUBTITLE);
        }

        NMPLog.d(TAG, "Leave");
    }

    public void pause() {
        NMPLog.d(TAG, "Enter");

        mPlaying = false;
        if (mSelectedTrack != null) {
            mHandler.removeMessages(UPDATE_SUBTITLE);
        }

        NMPLog.d(TAG, "Leave");
    }

    public void seekTo(int timeMs) {
        NMPLog.d(TAG, "Enter with msec " + timeMs);

        if (mSelectedTrack != null) {
            mHandler.removeMessages(UPDATE_SUBTITLE);
            mValid = setProgress(timeMs);
        }

        NMPLog.d(TAG, "Leave");
    }

    public void reset() {
        mHandler.removeMessages(UPDATE_SUBTITLE);
        mTracks.clear();
        mCaptions.clear();
        mSelectedTrack = null;
        mCurrentCaption = 0;
        mPlaying = false;
        mValid = false;
    }

    /**
     * Expects a selected language with at least one caption. With begin times 0, 2000 and 5000 and
     * index 2, msec 3000 is before 5000, so indices 0 and 1 are scanned and the index settles on
     * 1. msec 6000 is past 5000 and returns false without moving the index.
     */
    private boolean setProgress(int msec) {
        NMPLog.d(TAG, "Enter with msec " + msec);

        boolean ret = true;
        NMPTimedText[] subs = mCaptions.get(mSelectedTrack);
        // The index can exceed a shorter array after a switch of language.
        if (mCurrentCaption >= subs.length) {
            mCurrentCaption = 0;
        }
        int start = 0;
        int last = mCurrentCaption;
        final int lastBeginTime = subs[subs.length - 1].getBeginTime();

        if (msec > lastBeginTime) {
            NMPLog.w(TAG, "Leave with no subtitle any more");
            ret = false;
        } else {
            // Search forward from the current caption, or from the start when seeking backwards
            if (msec >= subs[mCurrentCaption].getBeginTime()) {
                start = mCurrentCaption;
                last = subs.length;
            }

            mCurrentCaption = start;
            for (int i = start; i < last; i++) {
                if (subs[i].getBeginTime() > msec) break;
                mCurrentCaption = i;
            }
            NMPLog.d(TAG, "Leave with mCurrentCaption " + mCurrentCaption);
        }

        return ret;
    }

    /**
     * With begins 0, 2000, 5000, ends 1500, 4000, 6000, index 0 and position 2100: caption 2 is
     * 2900 ms away, so caption 1 is posted because it ends after 2100. The index moves to 2 and
     * 2900 is returned. Near 5000 caption 2 is posted as the last one, and the non-positive delay
     * ends the loop.
     */
    private int updateSubtitle() {
        NMPTimedText[] subs = mCaptions.get(mSelectedTrack);
        int nextTimer = 0;
        int msec = mMediaPlayerBridge.getCurrentPosition();

        for (int i = mCurrentCaption; i < subs.length; i++) {
            nextTimer = subs[i].getBeginTime() - msec;
            if (nextTimer > 0) {
                if (mCurrentCaption != i) {
                    if (subs[i-1].getEndTime() > msec) {
                        mMediaPlayerBridge.postTimedText(subs[i-1]);
                    }
                    mCurrentCaption = i;
                }
                break;
            } else if (i == subs.length - 1) {
                NMPLog.w(TAG, "last frame, i " + i);
                mMediaPlayerBridge.postTimedText(subs[i]);
                break;
            }
        }

        return nextTimer;
    }

    public interface MediaPlayerBridge {
        void postTimedText(NMPTimedText subtitle);
        int getCurrentPosition();
    }
}
