/*
 * Builds search suggestions for a filter string off the UI thread and reports them to a
 * PlaylistCallback. One AsyncTask on the default executor collects string ids from several
 * services and collapses duplicates. onPostExecute, on the UI thread, then calls onEmpty or
 * onPlaylist depending on the recorded error.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ReplayPlaylistSource;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchRepository implements ReplayPlaylistSource {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SearchRepository.class);

    private SFRTvApplication app;

    public SearchRepository(final SFRTvApplication app) {
        this.app = app;
    }

    @Override
    public void loadPlaylist(final String filter, final PlaylistCallback callback) {
        // Suggestions are merged from passport keys, VOD NC, VOD, EPG and replay ids. A
        // ServiceException from any of the four services discards everything, passport keys
        // included, and reports onEmpty (no matches give onPlaylist with an empty list).
        final AsyncTask task = new AsyncTask<String, Void, List<String>>() {
            private Exception error;

            @Override
            protected List<String> doInBackground(String... params) {

                // The list returned by listScopedKeys is extended and then cleared in place, so
                // that list must be mutable.
                List<String> result = SearchRepository.this.app.getServiceProvider().getPassportService().listScopedKeys(
                        PassportService.PassportScope.GLOBAL, params[0]);
                try {
                    // VOD NC titles are requested with 10 as the second argument; the other three
                    // sources receive only the filter.
                    result.addAll(SearchRepository.this.app.getServiceProvider().getVodNcCategoryService().listTitles(params[0], 10));
                    result.addAll(SearchRepository.this.app.getServiceProvider().getVodCatalogService().getIds(params[0]));
                    result.addAll(SearchRepository.this.app.getServiceProvider().getEpgService().listProgramIds(params[0]));
                    result.addAll(SearchRepository.this.app.getServiceProvider().getReplayService().listReplayItemIds(params[0]));
                } catch (ServiceException e) {
                    error = e;
                    return null;
                }

                // organize to remove duplicates
                final Set<String> organizer = new HashSet<>();
                // Passing the ids through a HashSet keeps one copy of each but drops their order,
                // so suggestions come back in hash order rather than source order. For example, a
                // passport key that is also a replay id appears once.
                organizer.addAll(result);
                result.clear();
                result.addAll(organizer);
                return result;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                if (error != null) {
                    if (callback != null) {
                        callback.onEmpty();
                    }
                } else {
                    if (!isCancelled() && callback != null) {
                        callback.onPlaylist(result);
                    }
                }
            }
        };
        // The filter is the task's single parameter, read back as params[0].
        task.executeOnExecutor(Executors2.defaultExecutor, new String[]{filter});
    }
}
