/*
 * Drives one grid screen that can show a VOD category, the bookmarks, the rentals or the passes,
 * chosen by keys of the options bundle given to createScreen. Every load goes through
 * vodRepository with this controller as the callback, so the answers come back in onContents,
 * onContentsEmpty, onItem or onError. onContents fills the sectioned adapter either as sections or
 * as a flat list; for a pass category, onItem first checks the pass item and only then loads the
 * category. A click sends the whole adapter list to the item screen, and offerContent lends a
 * random item image to the slideshow.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.VodSource;
import com.welvelia.android.tv.root.data.account.VodRepository;
import com.welvelia.android.tv.root.view.content.adapter.PositionFilter;
import com.welvelia.android.tv.root.view.content.adapter.SectionedContentAdapter;
import com.welvelia.android.tv.root.view.screen.SpanGridScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controleur de l'ecran d'items de Vod
 */


public class VodGenericItemsController extends BaseTvScreen implements VodSource.VodItemErrorCallback,
        VodSource.VodContentListCallback, SectionedContentAdapter.ContentClickListener, BaseContentView.SlideshowSource {

    private static final Logger logger = LoggerFactory.getLogger(VodGenericItemsController.class);

    /**
     * Built in the constructor; every request passes this controller as the callback.
     */
    private final VodSource vodRepository;

    /**
     * L'adapter de la grille.
     */
    private final SectionedContentAdapter adapter;

    /**
     * Taken from the "category" option and kept across createScreen calls; it stays null for the
     * bookmarks, rentals and pass lists unless an earlier call set it.
     */
    private VodCategory category;

    /**
     * When true, onContents splits the list into two sections with buildRentalSections.
     */
    private boolean rentals;

    /**
     * When true, empty results show the no-pass message instead of the no-item one.
     */
    private boolean pass;

    /**
     * Set only by onItem, to the title of the pass item; once non-empty, a pass category is shown
     * as a single section with this name.
     */
    private String groupingId;

    /**
     * Title of the chosen list; onContentClick prefers it over the category title for the item
     * screen.
     */
    private String title;

    /**
     * Reset to null on each createScreen, then filled from the "pass_category_id" option and
     * forwarded to the item screen on click.
     */
    private String passCategoryId;

    @Override
    public ViewProvider inflateScreen(final LayoutInflater inflater, final ViewGroup parent, final String title, final Bundle options) {
        return createScreen(inflater, parent, title, options);
    }


    public VodGenericItemsController(final ActivityHost activity, final Bundle options) {
        super(activity, options);
        vodRepository = new VodRepository((SFRTvApplication) app);
        // The adapter gets this controller as its click listener, so grid clicks arrive in
        // onContentClick.
        adapter = new SectionedContentAdapter(this);
        adapter.setActivity(this.activity);
    }

    /**
     * Creation du screen
     */
    public SpanGridScreen createScreen(final LayoutInflater inflater, final ViewGroup parent, final String title, final Bundle options) {
        super.inflateScreen(inflater, parent, title, options);
        if (!toolbarHidden) {
            getToolbarController().show();
        }
        if (screen == null) {
            screen = new SpanGridScreen(inflater, parent, activity);
            // The first status flags follow the toolbar: all off when it is hidden, the first two
            // on when it is shown.
            if (toolbarHidden) {
                ((SpanGridScreen) screen).resetStatusFlags(false, false, false);
            } else {
                ((SpanGridScreen) screen).resetStatusFlags(true, true, false);
            }
            ((SpanGridScreen) screen).setStatusFlags(true, false, false);
            ((SpanGridScreen) screen).setAdapter((RecyclerView.Adapter) adapter);
        }
        // Cleared so an id from an earlier bundle is not sent with clicks on this list.
        passCategoryId = null;
        if (options != null) {
            // Presence du flag special d'erreur
            if (options.containsKey("back_from_error_screen") && options.getBoolean("back_from_error_screen")) {
                // With this flag the controller goes back at once and loads nothing; the screen is
                // still returned.
                getRouter().goBack();
            } else {
                // Each key is checked on its own, so one bundle can start several loads, and the
                // last matching key sets title. For example, favorites=true with pass=true starts
                // two loads and leaves title as the pass string.
                if (options.containsKey("category")) {
                    category = (VodCategory) options.getSerializable("category");
                    if (screen != null) {
                        ((SpanGridScreen) screen).setProgressVisible(true);
                    }
                    // For pass categories the pass item itself is fetched first. The category
                    // items are loaded later, from onItem.
                    if (((SFRTvApplication) app).getServiceProvider().getVodCatalogService().isPassCategory(category)) {
                        // loadItemDetails takes the user id and the category catalog; its answer
                        // lands in onItem or onError.
                        vodRepository.loadItemDetails(((SFRTvApplication) app).getServiceProvider().getVodCatalogService().getUserId(),
                                category.getCatalog(), this);
                    } else {
                        vodRepository.loadCategoryContents(category, this);
                    }
                }
                if (options.containsKey("favorites")) {
                    final Boolean favorites = options.getBoolean("favorites");
                    if (favorites) {
                        if (screen != null) {
                            ((SpanGridScreen) screen).setProgressVisible(true);
                        }
                        vodRepository.loadContents(this);
                    }
                    // The bookmarks title is set whenever the key is present, even when its value
                    // is false; the same holds for rentals and pass below.
                    this.title = activity.getString(R.string.my_videos_bookmarks);
                }
                if (options.containsKey("rentals")) {
                    rentals = options.getBoolean("rentals");
                    if (rentals) {
                        if (screen != null) {
                            ((SpanGridScreen) screen).setProgressVisible(true);
                        }
                        // For rentals the controller is handed to vodRepository.unsubscribe as the
                        // callback.
                        vodRepository.unsubscribe(this);
                    }
                    this.title = activity.getString(R.string.my_videos_rent);
                }
                if (options.containsKey("pass")) {
                    pass = options.getBoolean("pass");
                    if (pass) {
                        if (screen != null) {
                            ((SpanGridScreen) screen).setProgressVisible(true);
                        }
                        vodRepository.subscribe(this);
                    }
                    this.title = activity.getString(R.string.my_videos_pass);
                }
                if (options.containsKey("pass_category_id")) {
                    passCategoryId = options.getString("pass_category_id");
                }
            }
        }

        if (category != null) {
            ((SpanGridScreen) screen).showTitle(category.getTitle());
        } else {
            ((SpanGridScreen) screen).setStatusFlags(false, false, false);
        }

        return (SpanGridScreen) screen;
    }

    @Override
    protected void applyDefaultBackground() {

    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/vod/generic/items"};
    }

    /**
     * Libere le screen
     */
    @Override
    public void onTitleChanged(final String title) {
        super.onTitleChanged(title);
        if (screen != null) {
            ((SpanGridScreen) screen).unbind();
            // After this, callbacks skip all screen updates and the next createScreen builds a new
            // screen.
            screen = null;
        }
    }

    /**
     * Evenement lorsque les contenus sont charges
     * @param items
     */
    @Override
    public void onContents(final List<SFRContent> items) {
        // A null list changes nothing, not even the spinner.
        if (items != null) {
            // Rentals are split into sections. A pass category with a known groupingId gets a
            // single section named after it. Everything else is a flat list. groupingId is only
            // set by onItem.
            if (rentals) {
                if (screen != null) {
                    ((SpanGridScreen) screen).setSpanChecker((PositionFilter) adapter);
                }
                adapter.setSections(buildRentalSections(items));
            } else if (((SFRTvApplication) app).getServiceProvider().getVodCatalogService().isPassCategory(category) && !TextUtils.isEmpty(groupingId)) {
                if (screen != null) {
                    ((SpanGridScreen) screen).setSpanChecker((PositionFilter) adapter);
                }
                adapter.setSections(buildPackSections(items));
            } else {
                adapter.setContents(items);
            }
            if (screen != null) {
                ((SpanGridScreen) screen).setProgressVisible(false);
                // The message depends on pass; the adapter is filled above even when the list is
                // empty.
                if (items.isEmpty()) {
                    ((SpanGridScreen) screen).setMessage(pass ? activity.getString(R.string.tv_vod_no_pass) : activity.getString(R.string.tv_vod_no_item));
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Splits items by isNew() into a section named by my_videos_rented_section and one named by
     * my_videos_not_rented_section, in that order, keeping item order within each. A section is
     * built only once it gets its first item, so an empty group produces no header. For example,
     * [A new, B not new, C new] gives [A, C] then [B]. Every item is cast to SFRVodItem, so the
     * list must hold only SFRVodItem.
     */
    private SectionedContentAdapter.SectionList buildRentalSections(final List<SFRContent> items) {
        final SectionedContentAdapter.SectionList.SectionListBuilder listBuilder = SectionedContentAdapter.SectionList.builder();
        SectionedContentAdapter.Section.SectionBuilder rentedBuilder = null;
        SectionedContentAdapter.Section.SectionBuilder notRentedBuilder = null;
        for (SFRContent item : items) {
            if (((SFRVodItem) item).isNew()) {
                if (rentedBuilder == null) {
                    rentedBuilder = SectionedContentAdapter.Section.builder().setName(activity.getString(R.string.my_videos_rented_section));
                }
                rentedBuilder.addContent(item);
            } else {
                if (notRentedBuilder == null) {
                    notRentedBuilder = SectionedContentAdapter.Section.builder().setName(activity.getString(R.string.my_videos_not_rented_section));
                }
                notRentedBuilder.addContent(item);
            }
        }

        if (rentedBuilder != null) {
            listBuilder.addSection(rentedBuilder.build());
        }
        if (notRentedBuilder != null) {
            listBuilder.addSection(notRentedBuilder.build());
        }

        return listBuilder.build();
    }

    /**
     * Puts all items, in order, into one section named groupingId; an empty list yields a
     * SectionList with no section.
     */
    private SectionedContentAdapter.SectionList buildPackSections(final List<SFRContent> items) {
        final SectionedContentAdapter.SectionList.SectionListBuilder listBuilder = SectionedContentAdapter.SectionList.builder();
        SectionedContentAdapter.Section.SectionBuilder notRentedBuilder = null;
        for (SFRContent item : items) {
            if (notRentedBuilder == null) {
                notRentedBuilder = SectionedContentAdapter.Section.builder().setName(groupingId);
            }
            notRentedBuilder.addContent(item);
        }

        if (notRentedBuilder != null) {
            listBuilder.addSection(notRentedBuilder.build());
        }

        return listBuilder.build();
    }

    @Override
    public void onContentsEmpty() {
        // Same message choice as an empty list in onContents.
        if (screen != null) {
            ((SpanGridScreen) screen).setProgressVisible(false);
            if (!pass) {
                ((SpanGridScreen) screen).setMessage(activity.getString(R.string.tv_vod_no_item));
            } else {
                ((SpanGridScreen) screen).setMessage(activity.getString(R.string.tv_vod_no_pass));
            }
        }
    }

    /**
     * Click sur un << SFRContent >>
     * @param item
     */
    @Override
    public void onContentClick(final SFRContent item) {
        final Bundle bundle = new Bundle();
        final SFRContent content = item;

        // The list title wins over the category title; with neither, no title key is sent.
        if (title != null && !TextUtils.isEmpty(title)) {
            bundle.putString("tvptdc_bkspt", title);
        } else if (category != null) {
            bundle.putString("tvptdc_bkspt", category.getTitle());
        }

        final List<SFRContent> items = adapter.getContents();
        // putParcelableArrayList needs an ArrayList, so the adapter list is passed as is when it
        // already is one and copied otherwise.
        if (items instanceof ArrayList) {
            bundle.putParcelableArrayList("items", (ArrayList<SFRContent>) items);
        } else {
            bundle.putParcelableArrayList("items", new ArrayList<>(items));
        }
        bundle.putParcelable("selectedItem", content);

        // Passage eventuel de l'identifiant de categorie pass
        if (!TextUtils.isEmpty(passCategoryId)) {
            bundle.putString("pass_category_id", passCategoryId);
        }

        // Ajout du parametre de preference de background
        bundle.putBoolean("tca_bkb_nf", useSfrBackground);

        // navigation vers la fiche de l'item
        getRouter().navigate("/vod/tab/item", bundle);
    }

    /**
     * Traitement de l'item pass recupere
     */
    @Override
    public void onItem(final SFRVodItem item) {
        // Decides from the pass item whether the pass category may be shown. Rented, new and
        // getYear2() above zero: groupingId becomes the item title and the category is loaded, so
        // onContents shows one section under that title. Rented and new with getYear2() of zero or
        // less shows the empty-pack error, rented but not new shows the not-rented error, and not
        // rented only hides the spinner without loading anything. For example, getYear2() of 3
        // loads the category, while 0 shows the empty-pack message.
        if (((SFRTvApplication) app).getServiceProvider().getVodCatalogService().isRented(item)) {
            if (item.isNew()) {
                if (item.getYear2() > 0) {
                    groupingId = item.getTitle();
                    vodRepository.loadCategoryContents(category, this);
                } else {
                    if (screen != null) {
                        ((SpanGridScreen) screen).setProgressVisible(false);
                    }
                    getMenuHelper().showErrorMessage("/vod/generic/items",
                            activity.getString(R.string.tv_vod_pack3vod_empty_title),
                            activity.getString(R.string.tv_vod_pack3vod_empty_description));
                }
            } else {
                if (screen != null) {
                    ((SpanGridScreen) screen).setProgressVisible(false);
                }
                getMenuHelper().showErrorMessage("/vod/generic/items",
                        activity.getString(R.string.tv_vod_pack3vod_not_rented_title),
                        activity.getString(R.string.tv_vod_pack3vod_not_rented_description));
            }
        } else {
            if (screen != null) {
                ((SpanGridScreen) screen).setProgressVisible(false);
            }
        }
    }

    /**
     * Traitement des erreurs fetch item pour pass 3vod.
     * @param ex
     */
    @Override
    public void onError(final Exception ex) {
        // Every error reported to this callback shows the same pack error, under the
        // /vod/generic/items route.
        if (screen != null) {
            ((SpanGridScreen) screen).setProgressVisible(false);
        }
        getMenuHelper().showErrorMessage("/vod/generic/items",
                activity.getString(R.string.tv_vod_pack3vod_error_title),
                activity.getString(R.string.tv_vod_pack3vod_error_description));
    }

    @Override
    public boolean offerContent(final ImageInfoListener imageInfoListener) {
        // Picks one item at random: with 5 items, nextInt(5) gives an index from 0 to 4. Returns
        // false when the list is null or empty, or when the picked item has no image info, even if
        // other items have one.
        boolean done = false;
        final Random random = new Random();
        SFRImageInfo imageInfo = null;

        final List<SFRContent> items = adapter.getContents();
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
