/*
 * Shows either the pass list or the bookmarks as a portrait jacket grid and marks the items that
 * have download state. createScreen builds a new DownloadGridAdapter, registers contentListener
 * with the OTG repository and starts one AsyncTask from the bookmark repository. onContents fills
 * the adapter and the items field, then asks the OTG repository for a content pair for each
 * qualifying item; answers in onContentPair and live events in contentListener both go to
 * adapter.onOtgContentChanged. Clicks route by item type and by which list is shown, and
 * onTitleChanged cancels the task and releases the screen, adapter, listener and click listener.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ContentTaskSource;
import com.welvelia.android.tv.root.data.source.OtgContentSource;
import com.welvelia.android.tv.root.data.account.FavoriteRepositoryImpl;
import com.welvelia.android.tv.root.data.account.OtgRepositoryImpl;
import com.welvelia.android.tv.root.view.content.adapter.DownloadGridAdapter;
import com.welvelia.android.tv.root.view.screen.VodGridScreen;
import com.welvelia.android.tv.service.OtgService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controlleur de l'ecran d'items de Vod
 */

public class VodJacketsController extends BaseTvScreen implements OtgContentSource.OtgContentPairCallback,
        ContentTaskSource.ContentListCallback, BaseContentView.SlideshowSource {

    private static final Logger logger = LoggerFactory.getLogger(VodJacketsController.class);

    /**
     * Le titre de la liste consultee.
     */
    private String currentTitle = "";

    /**
     * Tache asynchrone de chargement des contenus
     */
    private AsyncTask loadTask;

    /**
     * L'adapter utilisé pour la grille
     */
    private DownloadGridAdapter adapter;

    /**
     * Les contenus en cours de consultation.
     */
    private List<SFRContent> items;

    /**
     * Ecoute des evenement du repository de download.
     */
    private final OtgService.OtgCallback<OTGContent> contentListener = new OtgService.OtgCallback<OTGContent>(true) {
        @Override
        public void onResult(final OTGContent result) {
            // adapter is null after onTitleChanged, so events arriving then are dropped.
            if (adapter != null) {
                adapter.onOtgContentChanged(result);
            }
        }
    };

    /**
     * Passed to each new adapter in createScreen; onTitleChanged sets it to null.
     */
    private DownloadGridAdapter.ItemClickListener clickListener = new DownloadGridAdapter.ItemClickListener() {

        /**
         * Click sur un << item >> d'une grille
         * @param item
         * @param position
         */
        @Override
        public void onItemClick(final SFRContent item, final int position) {
            // NC categories open their own tab at the clicked position, with the category title
            // and image.
            if (item instanceof VodNCCategory) {
                final Bundle bundle = new Bundle();
                bundle.putParcelable("displayCategoryItems", item);
                bundle.putInt("bksp", position);
                bundle.putString("tvptdc_bkspt", item.getTitle());
                bundle.putParcelable("tvptgc_bks", item.getImageInfo());
                getRouter().navigate("/vodnctab/" + position, bundle);
            } else if (currentTitle.equals(activity.getString(R.string.my_videos_pass))) { // Packages 3VOD

                // The pass list is recognised by comparing currentTitle with the pass string; the
                // item is cast to SFRVodItem, so every pass item must be one.
                final Bundle bundle = new Bundle();
                bundle.putString("title", item.getTitle());
                bundle.putParcelable("item", item);
                bundle.putString("cio", "PORTRAIT");
                bundle.putBoolean("tca_bkb_eau", true);
                bundle.putParcelable("tca_bkp_bii", item.getImageInfo());
                bundle.putBoolean("tca_bkb_nf", ((SFRVodItem) item).getCatalog().equals(VodTypes.Provider.ZIVE));
                getRouter().navigate("/vod/sfr/item", bundle);

            } else {
                // Envoi toute la liste des contents au screen item
                final Bundle bundle = new Bundle();
                bundle.putParcelable("selectedItem", item);
                // A copy of the whole list set by onContents goes with the selected item.
                bundle.putParcelableArrayList("items", new ArrayList<>(items));
                bundle.putString("tvptdc_bkspt", currentTitle);
                // True only for an SFRVodItem from the ZIVE catalog; NC items always send false.
                bundle.putBoolean("tca_bkb_nf",
                        (item instanceof SFRVodItem && ((SFRVodItem) item).getCatalog().equals(VodTypes.Provider.ZIVE)));
                getRouter().navigate("/vod/tab/item", bundle);
            }
        }

    };

    private final ContentTaskSource bookmarkRepository;
    private final OtgContentSource repository;

    @Override
    public ViewProvider inflateScreen(final LayoutInflater inflater, final ViewGroup parent, final String title, final Bundle options) {
        return createScreen(inflater, parent, title, options);
    }


    public VodJacketsController(final ActivityHost activity, final Bundle options) {
        super(activity, options);
        this.bookmarkRepository = new FavoriteRepositoryImpl((SFRTvApplication) app);
        this.repository = new OtgRepositoryImpl((SFRTvApplication) app);
    }

    public VodGridScreen createScreen(final LayoutInflater inflater, final ViewGroup parent, final String title, final Bundle options) {
        super.inflateScreen(inflater, parent, title, options);
        if (screen == null) {
            screen = new VodGridScreen(inflater, parent, activity);
            ((VodGridScreen) screen).setStatusFlags(false, false, false);
        }
        // Registered on every createScreen and unregistered in onTitleChanged.
        repository.registerCallback(contentListener);
        if (screen != null) {
            ((VodGridScreen) screen).setProgressVisible(true);
        }
        // A fresh adapter each time, so download state held by an earlier adapter is not carried
        // over.
        adapter = new DownloadGridAdapter(VodTypes.Orientation.PORTRAIT);
        adapter.setActivity(activity);
        adapter.setItemClickListener(clickListener);
        ((VodGridScreen) screen).setAdapter(adapter);

        // options must not be null. The "pass" key takes precedence: when it is present, bookmarks
        // is not checked, so pass=false with bookmarks=true loads nothing.
        if (options.containsKey("pass")) {
            final boolean isPass = options.getBoolean("pass");

            if (isPass) {
                currentTitle = activity.getString(R.string.my_videos_pass);
                if (screen != null) {
                    ((VodGridScreen) screen).setProgressVisible(true);
                }
                // A load still held in loadTask is cancelled before a new one is started.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                // Passes use loadContentsAlt and bookmarks use loadContents below; both answer
                // through onContents.
                loadTask = bookmarkRepository.loadContentsAlt(this);
            }
        } else if (options.containsKey("bookmarks")
                && options.getBoolean("bookmarks")) {
            currentTitle = activity.getString(R.string.my_videos_bookmarks);
            if (screen != null) {
                ((VodGridScreen) screen).setProgressVisible(true);
            }
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = bookmarkRepository.loadContents(this);
        }
        return (VodGridScreen) screen;
    }

    @Override
    protected void applyDefaultBackground() {

    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/vod/jackets"};
    }

    @Override
    public void onTitleChanged(final String title) {
        super.onTitleChanged(title);
        // The task is cancelled first; the field keeps the cancelled task.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (screen != null) {
            ((VodGridScreen) screen).unbind();
            screen = null;
        }
        if (adapter != null) {
            adapter.setItemClickListener(null);
            adapter = null;
        }
        repository.unregisterCallback(contentListener);
        clickListener = null;

    }

    @Override
    public void onContents(final List<SFRContent> result) {
        // Results are applied only while a screen exists; result must not be null, since its size
        // is read.
        if (screen != null) {
            ((VodGridScreen) screen).setProgressVisible(false);
            adapter.setItems(result);
            // items holds the same list the adapter got; clicks and offerContent read it.
            items = result;
            adapter.notifyDataSetChanged();

            // Chargement des telechargements associes aux contenus
            if (result.size() > 0) {
                // Download state is requested only for adult VOD items and sold NC items. The
                // answers arrive in onContentPair.
                for (final SFRContent o : result) {
                    // Download pairs are requested only for adult SFRVodItem and sold VodNCItem
                    // entries, one request each; the answers reach onContentPair.
                    if (o instanceof SFRVodItem && ((SFRVodItem) o).isAdult()) {
                        repository.loadContentPair(o, this);
                    } else if (o instanceof VodNCItem) {
                        if (((VodNCItem) o).isSold()) {
                            repository.loadContentPair(o, this);
                        }
                    }
                }
            } else {
                ((VodGridScreen) screen)
                        .setMessage(currentTitle.equals(activity.getString(R.string.my_videos_pass)) ? activity
                                .getString(R.string.tv_vod_no_pass) : activity.getString(R.string.tv_vod_no_item));
            }
        }
        if (screen != null) {
            ((VodGridScreen) screen).setProgressVisible(false);
        }
    }

    @Override
    public void onError(final Exception ex) {
        // A failed list load shows the same message as an empty list, chosen by currentTitle.
        if (screen != null) {
            ((VodGridScreen) screen).setProgressVisible(false);
            ((VodGridScreen) screen)
                    .setMessage(currentTitle.equals(activity.getString(R.string.my_videos_pass)) ? activity
                            .getString(R.string.tv_vod_no_pass) : activity.getString(R.string.tv_vod_no_item));
        }
    }

    @Override
    public void onContentPair(final SFRContent content, final OTGContent otgContent) {
        // Dropped once onTitleChanged has nulled the adapter.
        if (adapter != null) {
            adapter.onOtgContentChanged(otgContent);
        }
    }

    /**
     * A failed pair request is ignored, leaving that item as the adapter already shows it.
     */
    @Override
    public void onError(final SFRContent item, final Exception ex) {

    }

    @Override
    public void onConfigChanged(final Configuration newConfig, final boolean resume) {

        // Only delegates to the base class.
        super.onConfigChanged(newConfig, resume);
    }

    @Override
    public boolean offerContent(final ImageInfoListener imageInfoListener) {
        // Same random pick as the generic items grid, but from the items field, which is null
        // before the first onContents, so it returns false then.
        boolean done = false;
        final Random random = new Random();
        SFRImageInfo imageInfo = null;

        if (items != null && items.size() > 0) {
            final int index = random.nextInt(items.size());
            final SFRContent item = items.get(index);
            imageInfo = item.getImageInfo();
        }

        if (imageInfo != null) {
            imageInfoListener.onImageInfoReceived(sourceId, imageInfo);
            done = true;
        }

        return done;
    }

}
