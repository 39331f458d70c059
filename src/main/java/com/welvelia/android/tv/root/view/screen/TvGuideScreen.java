/*
 * Lays out a program guide: a two-dimensional channel grid is the master view, and a channel list
 * and a time grid are registered as puppets that follow it, each fed its own Adapter2D by the
 * caller. Day tabs are built once from startTime and the day count, a thematic spinner reports
 * picks to the TvGuideListener, and an optional floating button opens a GenreFilterDialog that
 * rewrites the genre list given to setGenreFilter. Grid, tab and spinner states pass through a
 * Bundle in onSaveState and onRestoreState, and release detaches adapters and listeners.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.SFRTabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.list2d.adapter.Adapter2D;
import com.welvelia.android.list2d.view.AbsListView;
import com.welvelia.android.list2d.view.AbsListView2D;
import com.welvelia.android.list2d.view.AdapterView2D;
import com.welvelia.android.list2d.view.PuppetAdapterView2D;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.ThemeBaseDialog;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GenreColors;
import com.welvelia.android.tv.root.helpers.GuideDateFormatter;
import com.welvelia.android.tv.root.view.widget.SearchController;
import com.welvelia.android.tv.root.view.widget.ThematicAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvGuideScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(TvGuideScreen.class);

    private final AdapterView2D channelGrid;
    private final PuppetAdapterView2D channelList;
    private final PuppetAdapterView2D timeGrid;
    private final SFRTabLayout dayTabs;
    private final AppCompatSpinner thematicSpinner;
    private final FloatingActionButton filterButton;
    private final SearchView searchView;
    /**
     * Epoch milliseconds of the first day tab; populateDays offsets every other tab from it.
     */
    private final long startTime;

    private ProgressBar progressBar;

    private GenreColors genreColors = null;
    /**
     * The caller's own list, held by reference; the filter dialog's OK button clears and refills
     * it in place.
     */
    private List<String> selectedGenres = null;
    private TvGuideListener listener = null;
    /**
     * When false, the spinner is made invisible and the filter button is built but never added to
     * the layout.
     */
    private boolean showFilterButton = true;

    public TvGuideScreen(Activity act, LayoutInflater li, ViewGroup root, long startTime, int days, boolean aShowFilterButton) {
        super(act, li, root, R.layout.tv_guide_screen);

        this.startTime = startTime;
        this.showFilterButton = aShowFilterButton;

        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        searchView = (SearchView) view.findViewById(R.id.tv_guide_channel_search);

        thematicSpinner = (AppCompatSpinner) view.findViewById(R.id.tv_guide_spinner);
        thematicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Casts the chosen item, so the adapter given to setThematicAdapter must hold
                    // SFRChannelThematic items.
                    listener.onThematicSelected((SFRChannelThematic) parent.getAdapter().getItem(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (!showFilterButton) {
            // INVISIBLE rather than GONE, so the spinner keeps its space in the layout.
            thematicSpinner.setVisibility(View.INVISIBLE);
        }

        channelGrid = (AdapterView2D) view.findViewById(R.id.gridview);
        channelList = (PuppetAdapterView2D) view.findViewById(R.id.listview);
        timeGrid = (PuppetAdapterView2D) view.findViewById(R.id.timegridview);
        dayTabs = (SFRTabLayout) view.findViewById(R.id.tv_guide_day_tablayout);


        SystemBarPadding.applyBottomInset(channelList);

        populateDays(days);

        // The grid and the channel list are made non-infinite vertically; the time grid keeps its
        // default.
        channelGrid.setInfiniteVertical(false);

        // Registering both puppets and giving each the grid as master ties their scrolling to it;
        // the two puppets get opposite scroll-suppression flags below.
        channelGrid.addPuppetView(channelList);
        channelGrid.addPuppetView(timeGrid);

        channelList.setScrollSuppression(true, false);
        channelList.setInfiniteVertical(false);
        // Neither puppet can take focus, so focus stays on the master grid.
        channelList.setFocusable(false);
        channelList.setFocusableInTouchMode(false);
        channelList.setMasterView(channelGrid);


        timeGrid.setScrollSuppression(false, true);
        timeGrid.setFocusable(false);
        timeGrid.setFocusableInTouchMode(false);
        timeGrid.setMasterView(channelGrid);


        channelGrid.setPadding(0, 0, 0, 0);
        channelGrid.setVerticalFadingEdgeEnabled(false);
        channelGrid.setHorizontalFadingEdgeEnabled(false);



        SystemBarPadding.applyBottomInset(channelGrid);

        // Inflated with the screen root only for layout params and not attached; it is added
        // further down only when showFilterButton is true.
        filterButton = (FloatingActionButton) li.inflate(R.layout.tv_floating_button, (ViewGroup) view, false);
        filterButton.setImageResource(R.drawable.btn_fab_filtre);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until setGenreFilter has supplied both a color table and a
                // selection list.
                if (genreColors == null || selectedGenres == null) {
                    return;
                }

                final GenreFilterDialog dialog = new GenreFilterDialog(TvGuideScreen.this.view.getContext());
                dialog.setTitle(R.string.tv_guide_genre_filter_title);
                dialog.bindGenres(genreColors != null ? genreColors.getGenres() : null, selectedGenres);
                dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedGenres.clear();
                        selectedGenres.addAll(dialog.getCheckedGenres());
                        if (dialog.getCheckedGenres().isEmpty()) {
                            filterButton.setSelected(false);
                        } else {
                            // The selected state marks an active filter: any checked genre selects
                            // the button, an empty selection clears it.
                            filterButton.setSelected(true);
                        }
                        dialog.dismiss();
                        if (listener != null) {
                            // onFilterApplied() carries no data. The new selection exists only in
                            // the list given to setGenreFilter(), which was updated above.
                            listener.onFilterApplied();
                        }
                    }
                });
                dialog.show();
            }
        });

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // On KitKat and later the bottom margin is the navigation bar height plus the dimension,
        // so the button sits above the bar; on older versions the params keep zero margins.
        int navBarHeight = SystemBarPadding.getNavigationBarHeight(act);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.setMargins(0, 0, act.getResources().getDimensionPixelSize(R.dimen.tv_fab_margin_r), navBarHeight + act.getResources().getDimensionPixelSize(R.dimen.tv_fab_margin_b));
        }

        if (showFilterButton) {
            ((RelativeLayout) view.findViewById(R.id.tv_guide_main_program)).addView(filterButton, layoutParams);
        }

    }

    public void setSearchController(SearchController controller) {

        if (controller != null) {

            controller.attachSearchView(searchView);

        }

    }

    /**
     * Populates the days in the TabLayout.
     */
    private void populateDays(int days) {

        // Each tab is one fixed 86,400,000 ms day after the previous: with days = 3 the tabs start
        // at startTime, startTime + 86,400,000 and startTime + 172,800,000, each labelled relative
        // to startTime; days of 0 or less add no tab.
        long currentDayEpoch = this.startTime;
        GuideDateFormatter formatter = GuideDateFormatter.getInstance(view.getContext());

        int i;
        for (i = 0; i < days; i++) {
            String label = formatter.formatDayLabel(currentDayEpoch, this.startTime).toString();
            dayTabs.addTab(dayTabs.newTab().setText(label), i);
            currentDayEpoch += (24 * 3600 * 1000);
        }
    }

    public void setGenreFilter(GenreColors genreColors, List<String> genres) {
        // Stores references, not copies; the filter button stays inert until both are non-null.
        this.genreColors = genreColors;
        this.selectedGenres = genres;
    }

    /**
     * Attach to the thematic Spinner an Adapter
     */
    public void setThematicAdapter(ThematicAdapter adapter) {
        this.thematicSpinner.setAdapter(adapter);
    }

    public void setThematicSelection(int selection) {
        this.thematicSpinner.setSelection(selection);
    }

    public void setDayPageListener(ViewPager.OnPageChangeListener pageListener) {
        dayTabs.setOnPageChangeListener(pageListener);
    }

    @Override
    public void release() {
        super.release();

        // Any exception in this block is swallowed, so the tab, button and listener cleanup below
        // still runs.
        try {
            channelGrid.setAdapter(null);
            channelGrid.setOnScrollListener(null);
            channelGrid.setOnItemClickListener(null);
            timeGrid.setAdapter(null);
            channelList.setAdapter(null);
            thematicSpinner.setOnItemSelectedListener(null);
        } catch (Exception e) {
        }

        dayTabs.setOnPageChangeListener(null);
        filterButton.setOnClickListener(null);

        listener = null;

    }

    public void setChannelAdapter(Adapter2D adapter) {
        channelGrid.setAdapter(adapter);
    }

    public void setListAdapter(Adapter2D adapter) {
        channelList.setAdapter(adapter);
    }

    public void setTimeAdapter(Adapter2D adapter) {
        timeGrid.setAdapter(adapter);
    }

    public void setChannelClickListener(AbsListView2D.OnItemClickListener clickListener) {
        channelGrid.setOnItemClickListener(clickListener);
    }

    public void setTvGuideListener(TvGuideListener tvGuideListener) {
        this.listener = tvGuideListener;
    }

    public void setChannelScrollListener(AbsListView.ScrollListener snapHelper) {
        channelGrid.setOnScrollListener(snapHelper);
    }

    public void setDay(int selectedDay) {
        dayTabs.setCurrentItem(selectedDay);
    }

    public void scrollToTime(long selectedTimeEpoch) {
        // The epoch is passed as an item id to the grid's selection.
        channelGrid.setSelectionById(selectedTimeEpoch);
    }

    public void showProgress() {

        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {

        progressBar.setVisibility(View.GONE);
    }

    public interface TvGuideListener {
        void onThematicSelected(SFRChannelThematic selected);

        void onFilterApplied();
    }

    @Override
    public void onSaveState(Bundle bundle) {
        // These three fixed keys must match the ones read in onRestoreState.
        bundle.putParcelable("tgs_srk_av2d", this.channelGrid.onSaveInstanceState());
        bundle.putParcelable("tgs_srk_tl", this.dayTabs.onSaveInstanceState());
        bundle.putParcelable("tgs_srk_ts", this.thematicSpinner.onSaveInstanceState());
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        // The grid state is restored even when its key is missing, while tab and spinner states
        // are applied only when present.
        this.channelGrid.onRestoreInstanceState(bundle.getParcelable("tgs_srk_av2d"));
        Parcelable tabState = bundle.getParcelable("tgs_srk_tl");
        if (null != tabState) {
            this.dayTabs.onRestoreInstanceState(tabState);
        }
        Parcelable spinnerState = bundle.getParcelable("tgs_srk_ts");
        if (null != spinnerState) {
            this.thematicSpinner.onRestoreInstanceState(spinnerState);
        }
    }

    /**
     * Inner class so its adapter can read the screen's genreColors and activity.
     */
    public class GenreFilterDialog extends ThemeBaseDialog {

        private List<String> checkedGenres = new ArrayList<>();

        public GenreFilterDialog(Context context) {
            super(context);

            this.inflateContent(context);

        }

        public void inflateContent(Context context) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and set as the custom view; bindGenres then finds the list
            // inside it.
            View parent = inflater.inflate(R.layout.theme_dialog_list, null);
            setCustomView(parent);
        }

        /**
         * genres must be non-null, and its positions match the list rows.
         */
        public void bindGenres(final List<String> genres, List<String> selected) {

            final Context context = getContext();

            // The dialog edits a copy of the caller's list. The OK button copies it back into the
            // list passed to setGenreFilter().
            checkedGenres = new ArrayList<>(selected);

            ListView listView = null;
            listView = (ListView) this.findViewById(R.id.theme_popup_dialog_list);
            if (listView != null) {

                listView.setVisibility(View.VISIBLE);
                // Rows come from an array copy of genres, while clicks look names up in genres
                // itself, so the two must stay the same length and order while the dialog is open.
                FilterItemAdapter adapter = new FilterItemAdapter(context, R.layout.tv_guide_filter_item, android.R.id.text1, genres.toArray(new String[genres.size()]));

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String genre = genres.get(position);

                        // Each click toggles the genre in checkedGenres and mirrors the new state
                        // on the row when the row view is Checkable.
                        if (checkedGenres.contains(genre)) {
                            checkedGenres.remove(genre);
                            if (view instanceof Checkable) {
                                ((Checkable) view).setChecked(false);
                            }
                        } else {
                            checkedGenres.add(genre);
                            if (view instanceof Checkable) {
                                ((Checkable) view).setChecked(true);
                            }
                        }
                    }
                });
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setAdapter(adapter);
                // Pre-checks the rows of selected genres; a selected name absent from genres
                // checks no row but stays in checkedGenres, so genres [A, B, C] with selected [B,
                // Z] checks row 1 only, and OK still returns both B and Z.
                for (String s : selected) {
                    int index = genres.indexOf(s);
                    if (index >= 0) {
                        listView.setItemChecked(index, true);
                    }
                }
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();

            // After dismissal the list drops its click listener and adapter.
            ListView listView = null;
            listView = (ListView) this.findViewById(R.id.theme_popup_dialog_list);
            if (listView != null) {
                listView.setOnItemClickListener(null);
                listView.setAdapter(null);
            }

        }

        /**
         * Returns the live working list, not a copy; the OK handler reads it before calling
         * dismiss.
         */
        public List<String> getCheckedGenres() {
            return checkedGenres;
        }

        private class FilterItemAdapter extends ArrayAdapter<String> {

            public FilterItemAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
                super(context, resource, textViewResourceId, objects);
            }

            @Override
            public boolean hasStableIds() {
                // Ids are row positions, which stay stable because the backing array is fixed for
                // the dialog's lifetime.
                return true;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView && genreColors != null) {
                    TextView tv = (TextView) view;
                    // Index 2 of getCompoundDrawables is the right-hand drawable, so the item
                    // layout must supply one; SRC_IN tints it with the genre's color resource
                    // while keeping its shape.
                    Drawable drawable = tv.getCompoundDrawables()[2];
                    drawable.setColorFilter(activity.getResources().getColor(genreColors.getColor(getItem(position))), PorterDuff.Mode.SRC_IN);
                }
                return view;
            }
        }
    }
}
