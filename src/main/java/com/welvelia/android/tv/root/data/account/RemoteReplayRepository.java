/*
 * Turns a replay id string into a playable VOD item without blocking the main thread. loadItem
 * starts an AsyncTask whose background step parses the id with parseReplayId into a 13-character
 * code and a replay kind, builds a bare VodNCItem from them and asks the VOD item service for its
 * playback form. The main-thread step then calls the listener: onItem on success, onEmpty on a
 * parse or service failure. The task is returned so the caller can cancel it.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.VodNcItemSource;
import com.welvelia.android.tv.service.VodNcItemService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repository de récupération des replays distant
 */
public class RemoteReplayRepository implements VodNcItemSource {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(RemoteReplayRepository.class);

    private SFRTvApplication application;

    /**
     * Optional text ending in an underscore, then 3 characters, 2 digits, 8 characters and any
     * tail. Because ".*_" is greedy under find(), "abc_XYZ01ABCDEFGH" gives group 1 "abc_" and
     * groups 2 to 4 "XYZ", "01", "ABCDEFGH". With no underscore the match can only start at the
     * beginning of the string.
     */
    private static final Pattern REPLAY_ID_PATTERN = Pattern.compile("(.*_|^)(.{3})(\\d{2})(.{8})(.*)$");

    public RemoteReplayRepository(SFRTvApplication application) {
        this.application = application;
    }

    @Override
    public AsyncTask loadItem(final String id, final VodNcItemCallback listener) {
        AsyncTask taskRun = new AsyncTask<Void, String, VodNCItem>() {
            // Set during the background step and read in onResult on the main thread; AsyncTask
            // makes the write visible to onPostExecute.
            private Exception error;

            @Override
            protected VodNCItem doInBackground(Void... params) {
                return fetch();
            }

            // Receives each publishProgress message on the main thread; its body is empty, so the
            // progress strings have no effect here.
            protected void onProgressMessage(String... progress) {}

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgressMessage(progress);
            }

            @Override
            protected void onPostExecute(VodNCItem vodNCItemResult) {
                onResult(vodNCItemResult);
            }

            protected VodNCItem fetch(Void... params) {
                publishProgress("fetchDetailedInformationForRemoteReplay(id=" + id + ", ...) - Init");
                VodNCItem _queryResults = null;
                ReplayIdInfo replayIdInfo = parseReplayId(id);
                // An id the pattern rejects, or whose digit pair is neither 01 nor 03, stops here
                // with NOT_VALID_CONTENT before any service call, so the listener gets onEmpty.
                if(replayIdInfo == null
                        || replayIdInfo.code == null
                        || replayIdInfo.code.length() != 13
                        || replayIdInfo.type == null) {
                    this.error = new VodNcItemService.VodNcException(VodNcItemService.VodNcException.VodNcErrorCode.NOT_VALID_CONTENT);
                    return null;
                }


                try {
                    // Only the id and kind are set; the service supplies everything else. The
                    // false flag matches the call VodNCRepository makes for replay kinds.
                    VodNCItem vodNCItem = VodNCItem
                            .newBuilder()
                            .setId(replayIdInfo.code)
                            .setType(replayIdInfo.type)
                            .build();

                    _queryResults = application.getServiceProvider().getVodNcItemService().getItemForPlayback(vodNCItem, false);
                    publishProgress("getVodNCItemSync() - finish - _queryResults=" + _queryResults.toString());

                } catch (ServiceException e) {
                    publishProgress("Error " + e.getMessage());
                    // Only ServiceException is caught; recording it makes onResult choose onEmpty
                    // over onItem.
                    this.error = e;
                    _queryResults = null;
                }
                return _queryResults;
            }

            protected void onResult(VodNCItem vodNCItemResult) {
                // The error is tested first, so a failed load never reaches onItem; with a null
                // listener either outcome is dropped.
                if (this.error != null) {
                    if (listener != null) {
                        listener.onEmpty();
                    }
                } else if (!isCancelled() && listener != null) {
                    listener.onItem(vodNCItemResult);
                }
            }
        };
        // No execute parameters are needed because the id is captured from the enclosing method.
        taskRun.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);

        return taskRun;
    }

    private ReplayIdInfo parseReplayId(String contentId) {
        ReplayIdInfo replayIdInfo = null;
        Matcher replayIdMatcher = REPLAY_ID_PATTERN.matcher(contentId);
        if (replayIdMatcher.find()) {
            replayIdInfo = new ReplayIdInfo();
            // The two digits after the three-character part pick the kind: 01 is a film replay, 03
            // an episode replay. Any other pair returns null, as does a string the pattern does
            // not match at all.
            if (replayIdMatcher.group(3).equals("01")) {
                replayIdInfo.type = VodTypes.VodKind.FILM_REPLAY;
            } else if (replayIdMatcher.group(3).equals("03")) {
                replayIdInfo.type = VodTypes.VodKind.EPISODE_REPLAY;
            } else {
                return null;
            }
            replayIdInfo.prefix = replayIdMatcher.group(2);
            // Groups 2, 3 and 4 joined, so every match yields 3 + 2 + 8 = 13 characters, e.g.
            // XYZ01ABCDEFGH; the leading part and the tail are dropped.
            replayIdInfo.code = replayIdMatcher.group(2)+  replayIdMatcher.group(3)+replayIdMatcher.group(4);
        }
        return replayIdInfo;
    }


    /**
     * Parts of a parsed replay id: the 13-character lookup code, its first three characters as
     * prefix, and the replay kind taken from the digit pair.
     */
    public class ReplayIdInfo {
        public String code;
        public String prefix;
        public VodTypes.VodKind type;

    }

}
