/*
 * A process-wide singleton that wires an action bar SearchView to suggestions and to search
 * navigation. attachSearch hooks up the search menu item's text field, its expand and collapse
 * events, and the query listener. While the field is empty, recent searches stored as global
 * passport keys fill the dropdown; for typed text, a playlist source supplies the suggestions. A
 * shared searchExpanded flag drives the keyboard, the hiding of two other menu items, and the
 * restored expand state when attachSearch runs on a new menu. submitSearch removes the term from
 * the stored keys, then navigates to /search with the term and a scope taken from the top
 * back-stack entry.
 */
package com.welvelia.android.tv.root.helpers;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ReplayPlaylistSource;
import com.welvelia.android.tv.root.data.account.SearchRepository;
import com.welvelia.android.tv.service.PassportService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchBarController {

    // LOGGER
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SearchBarController.class);

    // Singleton
    private static SearchBarController instance = null;

    // Search handler
    private SFRTvApplication app;
    /**
     * Typed as the ReplayPlaylistSource interface but holds a SearchRepository, whose loadPlaylist
     * delivers suggestion strings for typed text.
     */
    private ReplayPlaylistSource suggestionRepository;
    /**
     * The most recently attached search text field. clearInstance detaches its focus listener.
     */
    private AutoCompleteTextView suggestionField;
    private SimpleCursorAdapter suggestionAdapter;
    /**
     * Lives in the singleton, so it outlasts any one menu, and attachSearch reads it to restore
     * the expanded or collapsed state.
     */
    private AtomicBoolean searchExpanded = new AtomicBoolean(false);

    /**
     * app comes from the application context. The adapter starts with no cursor and binds its
     * "term" column to text1.
     */
    private SearchBarController(Context context) {
        app = (SFRTvApplication) context.getApplicationContext();
        suggestionRepository = new SearchRepository(app);
        suggestionAdapter = new SimpleCursorAdapter(context,
                R.layout.tv_search_dropdown_item, null,
                new String[]{"term"},
                new int[]{android.R.id.text1},
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    /**
     * Lazy and unsynchronized. The context from the first call is the one the adapter keeps until
     * clearInstance.
     */
    public static SearchBarController getInstance(Context context) {
        if (instance == null) {
            instance = new SearchBarController(context);
        }
        return instance;
    }

    /**
     * Attach search bar to an action bar.
     *
     * @param activity menu's activity
     * @param menu action bar's menu
     * @param searchMenuResId menu resource item id of search field
     */
    public final void attachSearch(final Activity activity, final Menu menu, int searchMenuResId) {
        final MenuItem searchMenuItem = menu.findItem(searchMenuResId);
        // Null when the menu lacks the item or the item has no action view, and then nothing is
        // attached.
        SearchView searchView = searchMenuItem != null ? (SearchView) MenuItemCompat.getActionView(searchMenuItem) : null;

        if (searchView != null) {
            // DropDown
            suggestionField = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
            // A threshold of 1 shows the dropdown after a single typed character.
            suggestionField.setThreshold(1);

            // Display the keyboard if the text field gain the focus
            suggestionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The keyboard is forced only while the item is expanded. Gaining focus while
                    // collapsed falls into the else branch.
                    if (hasFocus && searchExpanded.get()) {
                        InputMethodManager inputMethodManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    } else {
                        // Collapse the menu item if focus is lost
                        if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                            // Collapses only when the view is still expanded but the flag has
                            // already been cleared, as it is by submits.
                            if (!searchExpanded.get()) {
                                MenuItemCompat.collapseActionView(searchMenuItem);
                            }
                        }
                        // Reapplies the system UI visibility flags from the feature config
                        // whenever this branch runs.
                        activity.getWindow().getDecorView().setSystemUiVisibility(((SFRTvApplication) activity.getApplicationContext())
                                .getServiceProvider()
                                .getFeatureConfig()
                                .getSize());
                    }
                }
            });

            // Search
            SearchableInfo info = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE))
                    .getSearchableInfo(activity.getComponentName());
            // One listener object handles both query text events and suggestion events.
            SearchListener svListener = new SearchListener(searchView, searchMenuItem);
            searchView.setSearchableInfo(info);
            searchView.setOnQueryTextListener(svListener);
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    searchExpanded.set(false);
                    updateMenu(menu);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Loads the stored global keys before the flag is set, so the dropdown shows
                    // recent searches as soon as the item opens.
                    List<String> recentSearch = app.getServiceProvider().getPassportService().listScopedKeys(PassportService.PassportScope.GLOBAL, null);
                    suggestionAdapter.changeCursor(toCursor(recentSearch));
                    searchExpanded.set(true);
                    updateMenu(menu);
                    return true;
                }
            });

            //noinspection deprecation
            searchView.setSuggestionsAdapter(suggestionAdapter);
            if (suggestionAdapter != null) {
                suggestionAdapter.notifyDataSetChanged();
                searchView.setOnSuggestionListener(svListener);
            }
            // Restores the previous state on a re-created menu, because the flag is kept in the
            // singleton.
            if (searchExpanded.get()) {
                MenuItemCompat.expandActionView(searchMenuItem);
            } else {
                MenuItemCompat.collapseActionView(searchMenuItem);
            }

            updateMenu(menu);
        }
    }

    /**
     * Hides the companion and media route items while search is expanded and shows them otherwise.
     * findItem results are not checked, so the menu must contain both ids.
     */
    public void updateMenu(final Menu menu) {
        if (menu != null) {
            if (searchExpanded.get()) {
                menu.findItem(R.id.tv_menu_companion).setVisible(false);
                menu.findItem(R.id.media_route_main_menu_item).setVisible(false);
            } else {
                menu.findItem(R.id.tv_menu_companion).setVisible(true);
                menu.findItem(R.id.media_route_main_menu_item).setVisible(true);
            }
        }
    }

    /**
     * Drops the focus listener, which refers to the old activity, so that the next getInstance
     * builds a fresh controller.
     */
    public static void clearInstance() {
        if (instance != null) {
            if (instance.suggestionField != null) instance.suggestionField.setOnFocusChangeListener(null);
            instance = null;
        }
    }

    public boolean submitSearch(String query) {
        searchExpanded.set(false);
        // Trimming makes " news " and "news" the same key and the same search.
        final String trimmed = query.trim();
        app.getServiceProvider().getPassportService().removeScopedKey(PassportService.PassportScope.GLOBAL, trimmed);
        Bundle bundle = new Bundle();
        bundle.putString("sit", trimmed);
        // The scope is picked from the top back-stack entry: the fixed play scope when its bundle
        // holds a true tca_bkb_nf, "vod" when its tvptdc_bkspt string equals the my-videos menu
        // label, and otherwise that entry's key. The bundle is null-checked, but peek() itself
        // must return an entry.
        if (app.getBackStack().peek().bundle != null && app.getBackStack().peek().bundle.containsKey("tca_bkb_nf") && app.getBackStack().peek().bundle.getBoolean("tca_bkb_nf")) {
            bundle.putString("set", "sfrplay");
        } else if (app.getBackStack().peek().bundle != null &&
                app.getBackStack().peek().bundle.containsKey("tvptdc_bkspt") &&
                app.getBackStack().peek().bundle.getString("tvptdc_bkspt").equals(app.getString(R.string.tv_menu_my_videos))) {
            bundle.putString("set", "vod");
        } else {
            bundle.putString("set", app.getBackStack().peek().key);
        }
        app.getNavigator().navigate("/search", bundle);
        return true;
    }

    private MatrixCursor toCursor(List<String> elements) {
        // CursorAdapter needs an "_id" column, so the row index fills it.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "term"});
        // One row array is reused for every row, because addRow copies the values. For example,
        // ["a","b"] gives the rows (0,"a") and (1,"b").
        Object[] objects = new Object[]{0, "default"};

        for (int index = 0; index < elements.size(); index++) {
            objects[0] = index;
            objects[1] = elements.get(index);
            cursor.addRow(objects);
        }

        return cursor;
    }

    /**
     * An inner class so it can reach the controller's flag, adapter and submitSearch.
     */
    public class SearchListener implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

        final SearchView searchView;

        final MenuItem menuItem;

        public SearchListener(SearchView searchView, MenuItem menuItem) {
            this.searchView = searchView;
            this.menuItem = menuItem;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The flag is cleared before collapsing, so the collapse and focus listeners already
            // see search as closed.
            searchExpanded.set(false);
            MenuItemCompat.collapseActionView(menuItem);
            return submitSearch(query);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // An empty field shows recent searches filtered by that empty text. Typed text asks
            // the repository, whose callback swaps the cursor when results arrive.
            if (TextUtils.isEmpty(newText)) {
                List<String> recentSearch = app.getServiceProvider().getPassportService().listScopedKeys(PassportService.PassportScope.GLOBAL, newText);
                suggestionAdapter.changeCursor(toCursor(recentSearch));
            } else {
                suggestionRepository.loadPlaylist(newText, new ReplayPlaylistSource.PlaylistCallback() {
                    @Override
                    public void onPlaylist(List<String> playlist) {
                        suggestionAdapter.changeCursor(toCursor(playlist));
                    }

                    @Override
                    public void onEmpty() {

                    }
                });
            }
            return true;
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            // Returning false lets the SearchView keep its default handling when a suggestion is
            // highlighted.
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            MatrixCursor cursor = (MatrixCursor) suggestionAdapter.getItem(position);
            // Column 1 is "term", the text of the clicked row.
            String query = cursor.getString(1);
            searchExpanded.set(false);
            MenuItemCompat.collapseActionView(menuItem);
            submitSearch(query);
            // Returns true after submitting, so the SearchView does not run its own default
            // suggestion handling.
            return true;
        }
    }
}
