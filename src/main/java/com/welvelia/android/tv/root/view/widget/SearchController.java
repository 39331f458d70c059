/*
 * Connects a support SearchView to the TV guide search. attachSearchView installs one
 * SearchListener for both text and suggestion events. Each keystroke filters the search thematic's
 * channels into at most five title suggestions, fed through a MatrixCursor to the shared adapter.
 * A submit or a suggestion click trims the text, stores it in query and the passport service, and
 * hands it to SearchCallback. showSearch and hideSearch toggle the view, the focus-driven soft
 * keyboard and the MainView title listener; query and channels are shared by all these paths.
 */
package com.welvelia.android.tv.root.view.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.PassportService;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>SearchController handles most of the work necessary to configure a SearchView to act as the search controller
 * for the TV guide.
 */
public class SearchController {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SearchController.class);
    private final Activity activity;
    private final PassportService preferences;
    private SearchView searchView;
    private SearchCallback callback;
    private String query;
    private final SimpleCursorAdapter suggestionAdapter;
    private List<SFRChannel> channels;
    private AutoCompleteTextView searchText;
    /**
     * Gaining focus forces the soft keyboard open. Losing focus resets the decor view's system UI
     * flags to whatever the feature config's getSize returns. This listener is installed only
     * while search is shown.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @SuppressLint("InlinedApi")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            else {
                activity.getWindow().getDecorView().setSystemUiVisibility((((SFRTvApplication) activity.getApplicationContext()).getServiceProvider().getFeatureConfig().getSize()));
            }
        }
    };
    /**
     * Registered on MainView by showSearch, so every title change is submitted as a query.
     */
    private final MainView.TitleListener queryListener = new MainView.TitleListener() {
        @Override
        public void onTitleChanged(String title) {
            submitQuery(title);
        }
    };

    public SearchController(Activity activity, SearchCallback callback) {
        this.activity = activity;
        this.preferences = ((ConfigProvider) this.activity.getApplication()).getServiceProvider().getPassportService();
        this.callback = callback;
        // Starts with no cursor. The "term" column is bound to text1, and onQueryTextChange swaps
        // cursors in later.
        this.suggestionAdapter = new SimpleCursorAdapter(activity, R.layout.tv_search_dropdown_item, null, new String[] { "term" },
                new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    public void attachSearchView(SearchView searchView) {
        attachSearchView(searchView, true);
    }

    /**
     * Detaches from any earlier view first so its listeners stop firing. Assumes the view holds
     * R.id.search_src_text as an AutoCompleteTextView.
     */
    public void attachSearchView(SearchView searchView, boolean hasSearchableInfo) {
        detach();
        this.searchView = searchView;

        if (this.searchView != null) {
            this.searchText = (AutoCompleteTextView) this.searchView.findViewById(R.id.search_src_text);

            restoreQuery();

            // With a threshold of 1, the dropdown appears after a single typed character.
            this.searchText.setThreshold(1);
            if (hasSearchableInfo) {
                SearchManager options = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                this.searchView.setSearchableInfo(options.getSearchableInfo(activity.getComponentName()));
            }

            final SearchListener searchListener = new SearchListener(this.searchView);

            this.searchView.setOnQueryTextListener(searchListener);
            this.searchView.setSuggestionsAdapter(suggestionAdapter);
            this.searchView.setOnSuggestionListener(searchListener);
        }
    }

    /**
     * Only removes listeners. searchView and searchText stay set, so later show or hide calls
     * still reach them.
     */
    public void detach() {
        if(searchView != null) {
            searchView.setOnQueryTextListener(null);
            searchView.setSuggestionsAdapter(null);
            searchView.setOnSuggestionListener(null);
        }
        if(searchText != null) {
            searchText.setOnFocusChangeListener(null);
        }
    }

    public void restoreQuery() {
        // The query comes from addPassportData for the TV scope. Passing false to setQuery fills
        // the box without submitting.
        this.query = this.preferences.addPassportData(PassportService.PassportScope.TV);
        if (this.searchView != null) {
            if (this.searchText != null) {
            }

            this.searchView.setQuery(this.query, false);

            if (this.searchText != null) {
            }
        }
    }

    /**
     * Only the search thematic's list is kept as the suggestion source; other thematics are
     * ignored. The callback is re-run with the current query so results follow the new list.
     */
    public void setThematicChannels(SFRChannelThematic thematic, List<SFRChannel> channels) {
        if (thematic.equals(SFRChannelThematic.search)) {
            this.channels = channels;

            if (this.callback != null) {
                this.callback.onQueryChanged(this.query);
            }
        }
    }

    public void dismiss() {
        if (this.activity instanceof MainView) {
            ((MainView) this.activity).reload();
        }
        detach();
    }

    /**
     * visibility goes straight to setVisibility, for example View.GONE. showSearch passes -1,
     * which the visible path never reads.
     */
    public void hideSearch(int visibility) {
        updateVisibility(false, visibility);
    }

    public void showSearch() {
        updateVisibility(true, -1);
    }

    private void updateVisibility(boolean visible, int visibility) {
        if( this.activity instanceof MainView) {
            if(visible) {
                ((MainView) this.activity).addTitleListener(this.queryListener);
            }
            else {
                ((MainView) this.activity).reload();
            }
        }
        // Showing puts the stored query back into the box without submitting it, yet still
        // notifies the callback so results for that query appear.
        if (visible) {
            if (this.searchView != null) {
                this.searchView.setVisibility(View.VISIBLE);
                this.searchView.setQuery(this.query, false);
            }

            if (this.callback != null) {
                this.callback.onQueryChanged(this.query);
            }

            if(this.searchText != null) {
                this.searchText.setOnFocusChangeListener(focusListener);
            }
        } else {
            if (this.searchView != null) {
                this.searchView.clearFocus();
                this.searchView.setVisibility(visibility);
            }

            if(this.searchText != null) {
                this.searchText.setOnFocusChangeListener(null);
            }
        }
    }

    /**
     * Returns null, not an empty list, when there are no channels or no match. Otherwise it
     * returns the titles of the first five matches in filter order; for example, eight matches
     * give five titles.
     */
    private static List<String> suggestChannelNames(List<SFRChannel> channels, String query) {
        List<String> suggestions = null;
        if (channels != null) {
            List<SFRChannel> filteredChannels = SFRChannel.ChannelUtils.filterByQuery(query, channels);
            if (filteredChannels != null && filteredChannels.size() > 0) {
                filteredChannels = new ArrayList<>(filteredChannels.subList(0, Math.min(filteredChannels.size(), 5)));
                suggestions = new ArrayList<>(filteredChannels.size());
                for (SFRChannel channel : filteredChannels) {
                    suggestions.add(channel.getTitle());
                }
            }
        }
        return suggestions;
    }

    public boolean submitQuery(String query) {

        // searchView and searchText are used without checks, so an attach with a non-null view
        // must come first. The trimmed text replaces both query and the box contents, so "  news "
        // becomes "news".
        this.searchView.clearFocus();
        String passportQuery = query.trim();
        this.query = passportQuery;
        this.searchText.setText(passportQuery);

        this.preferences.addScopedKey(PassportService.PassportScope.TV, passportQuery);
        this.preferences.removeScopedKey(PassportService.PassportScope.TV, passportQuery);

        if (this.callback != null) {
            this.callback.onQueryChanged(passportQuery);
        }

        return true;
    }

    public String getQuery() {
        return this.query;
    }

    public class SearchListener implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

        final SearchView searchView;

        public SearchListener(SearchView searchView) {
            this.searchView = searchView;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return SearchController.this.submitQuery(query);
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // A null result leaves the adapter's current cursor, so the previous suggestions stay
            // listed.
            List<String> suggestions = suggestChannelNames(SearchController.this.channels, query);

            if (suggestions != null) {
                SearchController.this.suggestionAdapter.changeCursor(buildSuggestionCursor(suggestions));
            }

            return true;
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            // getItem returns the adapter's cursor moved to that row. Column 1 is "term", as built
            // in buildSuggestionCursor.
            MatrixCursor cursor = (MatrixCursor) SearchController.this.suggestionAdapter.getItem(position);
            String query = cursor.getString(1);

            SearchController.this.submitQuery(query);

            // Returning true keeps SearchView from also running its default click handling.
            return true;
        }
    }

    private static MatrixCursor buildSuggestionCursor(List<String> suggestions) {
        // One row array is reused for every row because MatrixCursor.addRow copies its values. _ID
        // is the list index, so ids run 0..n-1.
        Object[] aSuggestion = { 0, "default" };
        MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, "term" });

        for (int index = 0; index < suggestions.size(); index++) {
            aSuggestion[0] = index;
            aSuggestion[1] = suggestions.get(index);
            cursor.addRow(aSuggestion);
        }

        return cursor;
    }

    /**
     * Receives the trimmed query after a submit, or the stored query when search is shown or the
     * search thematic's channels change.
     */
    public interface SearchCallback {
        void onQueryChanged(String query);
    }
}
