/*
 * Shows one replay category as a pager with one tab per subcategory. The category comes either
 * from the arguments directly or from an asynchronous lookup by name, whose onCategory callback
 * feeds the same showCategory path. showCategory stores the category, reports a view event, sets
 * up the info button and background, asks the source for subcategories, and may schedule
 * redirectAction. The subcategory callbacks then fill the shared CategoryAdapter or show an error.
 * Each adapter page hosts a ReplayCategoryController built from a bundle carrying the subcategory
 * and its children.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.root.data.account.ReplayRepository;
import com.welvelia.android.tv.root.helpers.ImmersiveModeHelper;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayCategoryScreen extends BaseContentView implements ReplaySource.ReplayCategoryCallback, ReplaySource.ReplayCategoriesCallback, ImmersiveModeHelper.VisibilityFilter {

    private static final Logger logger = LoggerFactory.getLogger(ReplayCategoryScreen.class);
    /**
     * Category currently shown; cleared on each createTabScreen call and set in showCategory, then
     * read by showError and by the info button click.
     */
    private SFRReplayCategory category;
    /**
     * Built once in the constructor from the application object and used for both the name lookup
     * and the subcategory load, with this screen as callback.
     */
    private final ReplaySource replayManager;

    /**
     * Created on the first createTabScreen call and kept for later ones, so later calls reuse the
     * same instance.
     */
    private CategoryAdapter adapter;
    /**
     * Starts true and changes only when the arguments carry the key, so a value set by earlier
     * arguments stays for later calls without it.
     */
    private boolean useSpotlightLogo = true;
    /**
     * Copied from the category in showCategory and read by redirectAction when the posted runnable
     * fires, so it holds the most recent category's action.
     */
    private JSONObject actionJson;

    // Opens the target app, or its store page when the app is missing
    private final Runnable redirectAction = new Runnable() {
        @Override
        public void run() {
            // Nothing to do until showCategory has set a category with an action object.
            if (actionJson == null) {
                return;
            }
            // optString yields an empty string for a missing key, so an absent "action" fails the
            // check below; the match ignores case, so "REDIRECT_APP" also passes.
            String action = actionJson.optString("action");
            if (!StringUtils.isEmpty(action) && StringUtils.equalsIgnoreCaseSafe(action, "redirect_app")) {
                String storeUri = actionJson.optString("store_uri");
                String pkgName = actionJson.optString("pkg-name");
                // Both values are required even when the app is installed, since the store URI is
                // the fallback.
                if (!StringUtils.isEmpty(pkgName) && !StringUtils.isEmpty(storeUri)) {
                    // The package manager returns null when the package has no launchable
                    // activity, which sends control to the store branch below.
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkgName);
                    if (intent != null) {
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // The launch intent exists but no activity accepted it, so the store
                            // page is tried instead.
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e2) {

                            }
                        }
                    } else {
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e2) {

                        }
                    }
                }
            }
        }
    };

    @Override
    public ViewProvider inflateScreen(LayoutInflater infl, ViewGroup container, String url, Bundle args) {
        // Inflation goes through createTabScreen so both entry points build the same pager.
        return createTabScreen(infl, container, url, args);
    }

    public ReplayCategoryScreen(ActivityHost hostActivity, Bundle args) {
        super(hostActivity, args);
        this.replayManager = new ReplayRepository((SFRTvApplication) app);
    }

    @Override
    public ViewPagerTabScreen createTabScreen(LayoutInflater infl, ViewGroup container, String url, Bundle args) {
        super.createTabScreen(infl, container, url, args);

        // The pager view and adapter are created only once; later calls with new arguments reuse
        // them and just reload content.
        if (screen == null) {
            screen = new ViewPagerTabScreen(infl, container, activity, false);

            if (adapter == null) {
                adapter = new CategoryAdapter();
            }
            setAdapter(adapter);
        }

        if (args != null) {
            if (args.containsKey("title")) {
                String title = args.getString("title", null);
                // A present but empty title leaves the current title untouched.
                if (!TextUtils.isEmpty(title)) {
                    ((ViewPagerTabScreen) screen).showTitle(title);
                }
            }
            if (args.containsKey("useSpotlightLogo")) {
                useSpotlightLogo = args.getBoolean("useSpotlightLogo", true);
            }
        }

        // Keeps a category from an earlier call from carrying over into this one when the new
        // arguments carry neither key.
        category = null;

        // "category" wins over "bundleId". The bundleId path leaves the progress indicator on
        // until onCategory or onCategoryEmpty arrives.
        if (args != null) {
            if (args.containsKey("category")) {
                showCategory((SFRReplayCategory) args.getParcelable("category"));
            } else if (args.containsKey("bundleId")) {
                ((ViewPagerTabScreen) screen).setProgressVisible(true);
                final String bundleId = args.getString("bundleId");
                // The result comes back through onCategory, which runs showCategory, or
                // onCategoryEmpty, which only hides the progress indicator.
                replayManager.loadCategoryByName(bundleId, this);
            }
        }
        disableBackground = true;
        return (ViewPagerTabScreen) screen;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/replay/tab/category"};
    }

    private void showCategory(SFRReplayCategory category) {
        // Does nothing before the screen exists. A null category only turns the progress indicator
        // on and requests nothing.
        if (screen != null) {
            ((ViewPagerTabScreen) screen).setProgressVisible(true);
            this.category = category;

            if (this.category != null) {
                final Report.ReportBuilder reportBuilder = Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_REPLAY_CORNER);
                // The title is attached to the view report only when it is non-empty.
                if (!TextUtils.isEmpty(this.category.getTitle())) {
                    reportBuilder.setMessage(this.category.getTitle());
                }

                ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(reportBuilder.build());

                // The info button appears only for categories with a link; its click shows the
                // legal text with that link inserted.
                if (!TextUtils.isEmpty(this.category.getLink())) {
                    ((ViewPagerTabScreen) screen).setFloatingAction(true, R.drawable.picto_info, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getMenuHelper().showErrorMessage("/replay/tab/category", activity.getString(R.string.tv_replay_legal_menu_title), activity.getString(R.string.tv_replay_legal, ReplayCategoryScreen.this.category.getLink()));
                        }
                    });
                }

                // The background image follows the category only when spotlight logos are enabled
                // by the arguments.
                if (useSpotlightLogo) {
                    loadBackground(this.category.getImageInfo());
                }

                // Subcategories arrive later through onCategoriesLoaded or onCategoriesEmpty.
                replayManager.loadSubcategories(this.category, this);

                // redirectAction runs on the handler 100 ms after this call, after the subcategory
                // request has already been made.
                actionJson = this.category.getActionJson();
                if (actionJson != null) {
                    handler.postDelayed(redirectAction, 100);
                }
            }
        }
    }

    @Override
    public void onCategoriesLoaded(List<SFRReplayCategory> categories) {
        if (screen != null) {
            ((ViewPagerTabScreen) screen).setProgressVisible(false);
            // A null or empty list is handled like onCategoriesEmpty and clears the pager.
            if (categories != null && categories.size() > 0) {
                adapter.setItems(categories);
                // showImage is a base-class flag; when true, only the first page created after
                // this call gets the highlight marker.
                adapter.setHighlightFirst(showImage);
                adapter.notifyDataSetChanged();
            } else {
                showError();
            }
        }
    }

    @Override
    public void onCategoriesEmpty() {
        showError();
    }

    /**
     * Clears the pager so tabs from an earlier load do not stay visible. The message includes the
     * current category title, or an empty title when no category is set.
     */
    private void showError() {
        adapter.setItems(new ArrayList<SFRReplayCategory>());
        adapter.notifyDataSetChanged();
        ((ViewPagerTabScreen) screen).showStatusMessage(activity.getString(R.string.tv_replay_error_no_replay_categories, category != null ? category.getTitle() : ""));
    }

    @Override
    public void onCategory(SFRReplayCategory category) {
        showCategory(category);
    }

    @Override
    public void onCategoryEmpty() {
        // Only hides the progress indicator; no message is shown and the pager keeps whatever
        // pages it had.
        if (screen != null) {
            ((ViewPagerTabScreen) screen).setProgressVisible(false);
        }
    }

    @Override
    public boolean accepts3(String url) {
        ((MainView) activity).setTitle(url);
        return false;
    }

    /**
     * Pager adapter whose pages are ReplayCategoryController instances routed at
     * "/replay/category", one per subcategory, each tab titled by its category title.
     */
    public class CategoryAdapter extends ContentPagerAdapter<SFRReplayCategory> {

        /**
         * Page id source for this adapter; the first page gets 1 and the count never resets, so
         * refilling continues from the last id.
         */
        private final AtomicInteger counter = new AtomicInteger(0);
        /**
         * One-shot flag consumed by the next createItem call.
         */
        private boolean highlightFirst;

        public void setHighlightFirst(boolean highlightFirst) {
            this.highlightFirst = highlightFirst;
        }

        @Override
        public String getItemTitle(SFRReplayCategory category) {
            return category.getTitle();
        }

        @Override
        public PageItem createItem(SFRReplayCategory position, int cbi) {
            PageItem it = null;
            // A null category yields a null page.
            if (position != null) {
                final int bki = counter.incrementAndGet();
                Bundle itemBundle = new Bundle();
                itemBundle.putInt("tca_bki_ti", bki);
                itemBundle.putParcelable("parent_category", position);
                // The raw cast requires getSubcategories to return an ArrayList or null.
                itemBundle.putParcelableArrayList("sub_categories", (ArrayList) position.getSubcategories());

                // Example: after setHighlightFirst(true), creating pages A then B marks only A,
                // because the flag is cleared here.
                if (highlightFirst) {
                    itemBundle.putBoolean("tca_bkb_is", true);
                    highlightFirst = false;
                }

                // The controller gets null arguments; its data travels in itemBundle through the
                // PageItem, with bki also used as the page id.
                ReplayCategoryController controller = new ReplayCategoryController(host, null);
                controller.setRouter(getRouter());
                it = new ContentPagerAdapter.PageItem<>(controller, "/replay/category", itemBundle, bki, false);
            }
            return it;
        }
    }

}
