/*
 * Runs up to two searches from the arguments, one over TV programs and one over replay items, and
 * shows the results as a list grouped into day sections. Each search reports through a callback
 * that clears the loading state and passes a new ContentListAdapter to the screen. When both
 * searches run, the adapter from the later callback is set last. Programs are sorted newest first
 * and kept only if they have not ended, while replay items are sorted oldest first. ContentBinder
 * fills each row and routes a click to the program or replay item page, and onTitleChanged drops
 * the screen so the next inflation builds a fresh one.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EpgService;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.data.account.ReplayRepository;
import com.welvelia.android.tv.root.helpers.TimeFormatter;
import com.welvelia.android.tv.root.view.content.adapter.ContentListAdapter;
import com.welvelia.android.tv.root.view.screen.ItemsScreen;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.theme.viewpagerindicator.PageIndicatorItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchScreen extends BaseTvScreen implements
        PageIndicatorItem, EpgService.ProgramsCallback,
        ReplaySource.ReplayItemsCallback, BaseContentView.SlideshowSource {

    private static final Logger logger = LoggerFactory.getLogger(SearchScreen.class);
    /**
     * Program search, backed by a ChannelDataLoader built from the application cast to
     * ConfigProvider; results come to onPrograms.
     */
    private final EpgService tvSearchManager;
    /**
     * Replay search by name; results come to onItems.
     */
    private final ReplaySource replaySearchManager;

    @Override
    public ViewProvider inflateScreen(LayoutInflater infl, ViewGroup container, String url, Bundle args) {
        return createScreen(infl, container, url, args);
    }

    public SearchScreen(ActivityHost hostActivity, Bundle args) {
        super(hostActivity, args);
        this.tvSearchManager = new ChannelDataLoader((ConfigProvider) app);
        this.replaySearchManager = new ReplayRepository((SFRTvApplication) app);
    }

    public ItemsScreen createScreen(LayoutInflater infl, ViewGroup container, String url, Bundle args) {
        // Base inflation runs before this screen's view is built.
        super.inflateScreen(infl, container, url, args);

        // Built only when absent, with the column count from resources; onTitleChanged clears it
        // so the next call builds a new one.
        if (screen == null) {
            screen = new ItemsScreen(infl, container, activity.getResources().getInteger(R.integer.tv_search_category_column));
        }

        if (args != null) {
            // Both keys may be present, in which case both searches start and report separately.
            if (args.containsKey("stvr")) {
                String searchTerm = args.getString("stvr");
                tvSearchManager.search(searchTerm, SearchScreen.this);
            }

            if (args.containsKey("srr")) {
                String searchTerm = args.getString("srr");
                replaySearchManager.loadItemsByName(searchTerm, SearchScreen.this);
            }
        }

        ((ItemsScreen) screen).setLoading(true);
        return (ItemsScreen) screen;
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
        // Later callbacks find screen null and do nothing, so results from the old search are not
        // shown.
        if (screen != null) {
            ((ItemsScreen) screen).clearAdapter();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/search/category"};
    }

    @Override
    public void onPageSelected() {
    }

    @Override
    public void onPageUnselected() {
    }

    @Override
    public void onPrograms(List<SFREpgProgram> programs) {
        // Sorts the caller's list in place, newest first; the list must be non-null.
        Collections.sort(programs, SFREpgProgram.comparator(SFREpgProgram.SortOrder.DATE_DESCENDING));
        final List<SFREpgProgram> availablePrograms = new ArrayList<>();
        for (SFREpgProgram program : programs) {
            // Keeps only programs ending after now: results arriving at 10:05 drop a program that
            // ended at 10:00 and keep one ending at 10:30.
            if (program.getEndDateMs() > DateUtils.now()) {
                availablePrograms.add(program);
            }
        }

        if (screen != null) {
            ((ItemsScreen) screen).setLoading(false);
            if (availablePrograms.size() == 0) {
                ((ItemsScreen) screen).setMessage(activity.getString(R.string.tv_search__no_item));
            } else {
                // Sections follow the descending order, so the latest day comes first.
                final ContentListAdapter adapter = new ContentListAdapter(activity, groupProgramsByDay(availablePrograms), new ContentBinder());
                ((ItemsScreen) screen).setAdapter(adapter);
            }
        }
    }

    @Override
    public void onComplete() {
        // Shows the no-item message whenever a screen exists, replacing what was shown.
        if (screen != null) {
            ((ItemsScreen) screen).setMessage(activity.getResources().getString(R.string.tv_vod_no_item));
        }
    }

    @Override
    public void onItems(List<SFRReplayItem> items, boolean complete, boolean isEpisode) {
        // items must be non-null; an empty list gets the no-item message.
        if (screen != null) {
            ((ItemsScreen) screen).setLoading(false);
            if (items.size() == 0) {
                ((ItemsScreen) screen).setMessage(activity.getString(R.string.tv_vod_no_item));
            } else {
                final ContentListAdapter adapter = new ContentListAdapter(activity, groupItemsByDay(items), new ContentBinder());
                ((ItemsScreen) screen).setAdapter(adapter);
            }
        }
    }

    @Override
    public void onItemsEmpty() {
    }

    /**
     * Builds sections in one pass over the list in its given order. An item joins the open section
     * when its start falls on the same calendar day as cal, the first start of that section;
     * otherwise the open section is closed and a new one, named by formatRelativeDate, is opened.
     * Only adjacent items merge, so the input must be sorted. Example: starts Mon 20:00, Mon
     * 18:00, Sun 22:00 give sections Mon with two items and Sun with one. An empty list yields no
     * sections.
     */
    private ContentListAdapter.SectionList groupProgramsByDay(List<SFREpgProgram> contentList) {
        final ContentListAdapter.SectionList.SectionListBuilder sectionList = ContentListAdapter.SectionList.builder();
        final Calendar cal = Calendar.getInstance();
        final Calendar contentDate = Calendar.getInstance();
        ContentListAdapter.Section.SectionBuilder sectionBuilder = null;

        Iterator<SFREpgProgram> iterator = contentList.iterator();
        SFREpgProgram content;
        while (iterator.hasNext()) {
            content = iterator.next();
            // Calendar.getInstance uses the default time zone, so day boundaries are local.
            contentDate.setTimeInMillis(content.getStartDateMs());
            // Check in which section this date should go
            if (sectionBuilder != null &&
                    contentDate.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                    contentDate.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                    contentDate.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                sectionBuilder.addContent(content);
            } else {
                // cal moves to the new section's first item, and later items are compared against
                // it.
                cal.setTimeInMillis(content.getStartDateMs());
                if (sectionBuilder != null) {
                    // Close previous
                    sectionList.addSection(sectionBuilder.build());
                }
                // Open a new one
                sectionBuilder = ContentListAdapter.Section.builder();
                sectionBuilder.setName(TimeFormatter.formatRelativeDate(activity, new Date(content.getStartDateMs())))
                        .addContent(content);
            }
            // Last one, close the section
            if (!iterator.hasNext()) {
                sectionList.addSection(sectionBuilder.build());
            }
        }
        return sectionList.build();
    }

    /**
     * Same grouping as groupProgramsByDay, keyed on broadcast date. The list is first sorted in
     * place oldest first, so sections run from the earliest day to the latest.
     */
    private ContentListAdapter.SectionList groupItemsByDay(List<SFRReplayItem> contentList) {
        final ContentListAdapter.SectionList.SectionListBuilder sectionList = ContentListAdapter.SectionList.builder();

        ContentListAdapter.Section.SectionBuilder sectionBuilder = null;
        Calendar cal = Calendar.getInstance();
        Calendar contentDate = Calendar.getInstance();

        Collections.sort(contentList, SFRReplayItem.comparatorFor(SFRReplayItem.DateSortOrder.DATE_ASCENDING));

        SFRReplayItem content;
        Iterator<SFRReplayItem> iterator = contentList.iterator();
        while (iterator.hasNext()) {
            content = iterator.next();
            contentDate.setTimeInMillis(content.getBroadcastDateInMs());
            // Check in which section this date should go
            if (sectionBuilder != null &&
                    contentDate.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                    contentDate.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                    contentDate.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                sectionBuilder.addContent(content);
            } else {
                cal.setTimeInMillis(content.getBroadcastDateInMs());
                if (sectionBuilder != null) {
                    // Close previous
                    sectionList.addSection(sectionBuilder.build());
                }
                // Open a new one
                sectionBuilder = ContentListAdapter.Section.builder();
                sectionBuilder.setName(TimeFormatter.formatRelativeDate(activity, new Date(content.getBroadcastDateInMs())))
                        .addContent(content);
            }
            // Last one, close the section
            if (!iterator.hasNext()) {
                sectionList.addSection(sectionBuilder.build());
            }
        }
        return sectionList.build();
    }

    @Override
    public boolean offerContent(ImageInfoListener imageInfoListener) {
        refreshBackground();
        return true;
    }

    /**
     * Row callbacks for both content types: bindTitle writes the subtitle or episode label through
     * loadLabel, and bindSubtitle writes the content title through loadImage.
     */
    private class ContentBinder implements ContentListAdapter.ContentCallback<SFRContent> {

        public void onContentClick(Object o) {
            onContentSelected((SFRContent) o);
        }

        public void bindTitle(Object o, TextView label) {
            loadLabel((SFRContent) o, label);
        }

        public void bindSubtitle(Object o, TextView image) {
            loadImage((SFRContent) o, image);
        }

        public void loadImage(SFRContent content, TextView label) {
            label.setText(content.getTitle());
        }

        public void loadLabel(SFRContent content, TextView label) {
            // Types other than programs and replay items leave the label as it is.
            if (content instanceof SFREpgProgram) {
                label.setText(content.getSubtitle());
            } else if (content instanceof SFRReplayItem) {
                label.setText(((SFRReplayItem) content).getEpisodeLabel());
            }
        }

        public void onContentSelected(SFRContent content) {
            // Programs open the guide page with the program and its image info, and replay items
            // open the replay item page; any other type does nothing.
            if (content instanceof SFREpgProgram) {
                Bundle extras = new Bundle();
                extras.putParcelable("program", content);
                extras.putParcelable("tca_bkp_bii", content.getImageInfo());
                getRouter().navigate("/guide/program", extras);
            } else if (content instanceof SFRReplayItem) {
                Bundle extras = new Bundle();
                extras.putParcelable("item", content);
                extras.putBoolean("tca_bkb_eau", true);
                getRouter().navigate("/replay/item", extras);
            }
        }
    }

}
