/*
 * Supplies home-screen suggestions by sampling the injected content services at random, and falls
 * back to locally built entries when those services come up short. The constructor builds three
 * editorial Edito entries and a placeholder image once from string resources. getChannelsByPage
 * and getPrograms draw from those Editos, and getContent uses the placeholder when it finds no
 * real item. The other methods pick a random favourite channel, VOD item, VodNC item or replay
 * sub-category. They often retry with a filtered lookup or another category before giving up with
 * null, UNAVAILABLE or a no-content exception. updateSources swaps four of the services after
 * construction, while the passport, VodNC and VOD services keep the ones given to the constructor.
 */
package com.welvelia.android.mobiletv.otg;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.welvelia.android.imageloader.AbstractImageLoader;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.ProgramListService;
import com.welvelia.android.tv.service.ReplayService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.TvService;
import com.welvelia.android.tv.service.VodNcCategoryService;
import com.welvelia.android.tv.service.VodService;
import com.welvelia.android.tv.service.VodService.VodStatus.VodState;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Provider de suggestions.
 */
public class SuggestionProvider implements TvService {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SuggestionProvider.class);

    // context
    private Context context;

    /**
     * Backs refreshPrograms and is the first source tried in getPrograms; updateSources can
     * replace it.
     */
    private ProgramListService remoteSource;
    private ChannelService2 channelRepository;
    private EpgService epgRepository;
    private ReplayService replayRepository;
    private PassportService passportRepository;
    private VodNcCategoryService vodNcRepository;
    private VodService vodRepository;
    /**
     * The constructor adds exactly three entries and nothing adds any later, so getPrograms
     * accepts a count of at most three. Each shuffle reorders this list in place.
     */
    private final List<Edito> suggestions = new ArrayList<>();
    /**
     * Image that getContent uses for its fallback item when no content is found.
     */
    private final SFRImageInfo placeholderImage;

    public SuggestionProvider(Application context,
                              ProgramListService remoteSource,
                              ChannelService2 channelRepository,
                              EpgService epgRepository,
                              ReplayService replayRepository,
                              PassportService passportRepository,
                              VodNcCategoryService vodNcRepository,
                              VodService vodRepository ) {
        this.context = context;
        this.remoteSource = remoteSource;
        this.channelRepository =  channelRepository;
        this.epgRepository = epgRepository;
        this.replayRepository = replayRepository;
        this.passportRepository = passportRepository;
        this.vodNcRepository = vodNcRepository;
        this.vodRepository = vodRepository;

        // debug builds use the ".dev" package suffix
        String packageName = context.getPackageName()+("".contains("debug")?".dev":"");

        // Each entry uses the same label string as its title and its description. Its image is a
        // resource URI built from a drawable name held in strings, within the package name
        // computed above.
        suggestions.add(Edito.newBuilder()
                .setTitle(context.getString(R.string.tv_news_edito_a_label))
                .setDescription(context.getString(R.string.tv_news_edito_a_label))
                .setImageInfo(SFRImageInfo.builder()
                        .setUri(AbstractImageLoader.buildResUri(packageName,context.getString(R.string.tv_news_edito_a_drawable)))
                        .build())
                .build());
        suggestions.add(Edito.newBuilder()
                .setTitle(context.getString(R.string.tv_news_edito_b_label))
                .setDescription(context.getString(R.string.tv_news_edito_b_label))
                .setImageInfo(SFRImageInfo.builder()
                        .setUri(AbstractImageLoader.buildResUri(packageName,context.getString(R.string.tv_news_edito_b_drawable)))
                        .build())
                .build());
        suggestions.add(Edito.newBuilder()
                .setTitle(context.getString(R.string.tv_news_edito_c_label))
                .setDescription(context.getString(R.string.tv_news_edito_c_label))
                .setImageInfo(SFRImageInfo.builder()
                        .setUri(AbstractImageLoader.buildResUri(packageName,context.getString(R.string.tv_news_edito_c_drawable)))
                        .build())
                .build());

        this.placeholderImage = SFRImageInfo.builder()
                .setUri(AbstractImageLoader.buildResUri(packageName,context.getString(R.string.tv_mesvod_placeholder_drawable)))
                .build();
    }

    /**
     * Replaces only the program, channel, EPG and replay sources; the passport, VodNC and VOD
     * sources keep their constructor values.
     */
    public void updateSources(ProgramListService remoteSource,
                              ChannelService2 channelRepository,
                              EpgService epgRepository, ReplayService replayRepository) {
        this.remoteSource = remoteSource;
        this.channelRepository =  channelRepository;
        this.epgRepository = epgRepository;
        this.replayRepository = replayRepository;
    }

    @Override
    public void refreshPrograms() throws ServiceException {
        remoteSource.refreshPrograms();
    }

    @Override
    public List<Edito> getChannelsByPage(int pageNumber) {
        List<Edito> suggestionsForThisPage = new ArrayList<>();
        // Shuffling the shared list also changes the order that later calls see. Indices wrap
        // modulo the list size: pageNumber 5 with three entries yields positions 0,1,2,0,1 of the
        // shuffled list, so entries repeat. A pageNumber of 0 or less yields an empty list.
        Collections.shuffle(suggestions);
        for (int i = 0; i < pageNumber; i++) {
            suggestionsForThisPage.add(suggestions.get(i % suggestions.size()));
        }
        return suggestionsForThisPage;
    }

    @Override
    public List<Edito> getPrograms(int count) throws ServiceException {
        if (count > suggestions.size()) {
            // Padding below draws distinct local entries, so a count of 4 with three Editos is
            // rejected before any remote call is made.
            throw new ServiceException(ServiceException.byDesignException, "Count " + count + " can not be greater than jam size=" + suggestions.size() + " without duplication in result");
        }
        List<Edito> suggestionsForThisPage = null;
        try {
            // Recover suggestions from remote and shuffle to get random entries
            suggestionsForThisPage = this.remoteSource.getPrograms(count);
            Collections.shuffle(suggestionsForThisPage);
        } catch (ServiceException ex) {
            // Swallow exception to get local suggestions
        }
        if (suggestionsForThisPage == null) {
            // No suggestions from remote
            suggestionsForThisPage = new ArrayList<>();
        }

        // We may not have retrieved enough from remote
        int gottenProgramsCount = suggestionsForThisPage.size();
        // Example: with count 3 and one remote item, the first two entries of the newly shuffled
        // local list are appended, giving 3. A remote result that already has count items or more
        // is returned as it is.
        if (gottenProgramsCount < count) {
            // Shuffle suggestions local not to get the same answer each time
            Collections.shuffle(suggestions);

            for (int i = 0; i < count - gottenProgramsCount; i++) {
                suggestionsForThisPage.add(suggestions.get(i));
            }
        }

        return suggestionsForThisPage;
    }

    @Override
    public SFREpgProgram getCurrentProgram() throws ServiceException {
        // get a current program from a favorite channel
        SFRPassportItem passportChannel = this.passportRepository.findPassportItem(SFRPassportItem.ItemType.CHANNEL);
        String expectedId = null;

        // A passport item with a non-null id is used first. Otherwise a random channel from the
        // passport list is chosen, and an empty list returns UNAVAILABLE without querying the EPG.
        if (passportChannel.getId() != null) { // One bookmarked channel, choose it
            expectedId = passportChannel.getId();
        } else {
            List<SFRPassportItem> passportChannels =  this.passportRepository.listPassportItems(
                    SFRPassportItem.ItemType.CHANNEL);
            if (passportChannels.isEmpty()) {
                return SFREpgProgram.UNAVAILABLE;
            }
            Random r = new Random();
            expectedId = passportChannels.get(r.nextInt(passportChannels.size())).getId();
        }
        SFREpgProgram currentProgram;
        try {
            // A null result, UNAVAILABLE or a ServiceException all fall through to the
            // channel-based fallback below.
            currentProgram = epgRepository.findCurrentProgram(SFRChannel.ChannelKey.CHANNEL_ID,expectedId);
            if (currentProgram != null
                    && !currentProgram.equals(SFREpgProgram.UNAVAILABLE)) {
                return currentProgram;
            }
        } catch (ServiceException e) {
            // Silently swallow exception and build a program from the channel
        }

        // The fallback program carries the channel's EPG id, title and image with channel number
        // -2 rather than schedule data. Exceptions from findChannel propagate.
        SFRChannel firstChannel = this.channelRepository.findChannel(SFRChannel.ChannelKey.CHANNEL_ID,
                expectedId);
        currentProgram = SFREpgProgram.newBuilder()
                .withChannelNumber(-2)
                .withEpgId(firstChannel.getEpgId())
                .withTitle(firstChannel.getTitle())
                .withImageInfo(firstChannel.getImageInfo())
                .build();
        return currentProgram;
    }

    @Override
    public SFREpgProgram getNextProgram() throws ServiceException {
        // get the next program from a favorite channel
        List<SFRPassportItem> passportChannels =  this.passportRepository.listPassportItems(SFRPassportItem.ItemType.CHANNEL);
        SFREpgProgram nextProgram;
        // Unlike getCurrentProgram, this does not consult the single passport item, lets any
        // ServiceException from the EPG lookup propagate, and builds no channel fallback.
        if (passportChannels.size() > 0) {
            String expectedId;
            Random r = new Random();
            expectedId = passportChannels.get(r.nextInt(passportChannels.size())).getId();
            nextProgram = epgRepository.findNextProgram(SFRChannel.ChannelKey.CHANNEL_ID, expectedId);
        } else {
            nextProgram = SFREpgProgram.UNAVAILABLE;
        }
        return nextProgram;
    }

    @Override
    public VodNCItem getVodNcItem(String catalog, String catGpac) throws ServiceException {
        List<VodNCItem> itemsList = this.vodNcRepository.searchItemsIn(catalog,catGpac);
        Random r = new Random();
        if (itemsList.size() > 0) { // Choose a random item
            // Picks uniformly among the items found. An empty search raises noVodContent rather
            // than returning null.
            return itemsList.get(r.nextInt(itemsList.size()));
        } else {
            throw new VodService.VodException(VodService.VodException.VodErrorType.noVodContent);
        }
    }

    @Override
    public List<SFRVodItem> getVodItems(VodCategory category, int maxModels) throws ServiceException {

        // Check if we have ids downloaded
        if (vodRepository.getVodStatus(category.getCatalog()).getState() != VodState.UP_TO_DATE) {
            if (!vodRepository.hasVodContent(category.getCatalog())) {
                // Return empty list if no content is available
                throw new VodService.VodException(VodService.VodException.VodErrorType.noVodContent);
            }
        }

        // Limit questions and answers model build to lower processing time
        List<SFRVodItem> filteredVodContents = new ArrayList<>();

        // recover sub categories
        try {
            // Any ServiceException raised in this block is rethrown as a new noVodContent
            // VodException.
            if (!vodRepository.isPassCategory(category)) {
                List<SFRContent> items = null;
                List<VodCategory> subCategories = this.vodRepository.getSubCategories(category);
                if (subCategories == null || subCategories.isEmpty()) {
                    throw new VodService.VodException(VodService.VodException.VodErrorType.noVodContent);
                }

                VodCategory newCategory = null;
                boolean suggestionCategoryFound = false;
                for (VodCategory newCat : subCategories) {
                    // The sub-category titled exactly "Nouveautés" is preferred; if none has that
                    // title, the first sub-category is used.
                    if (TextUtils.equals(newCat.getTitle(), "Nouveaut\u00e9s")) {
                        newCategory = newCat;
                        suggestionCategoryFound = true;
                        break;
                    }
                }

                if (!suggestionCategoryFound) {
                    newCategory = subCategories.get(0);
                }

                items = this.vodRepository.getContentsOfCategory(newCategory);

                if (items == null || items.isEmpty()) {
                    throw new VodService.VodException(VodService.VodException.VodErrorType.noVodContent);
                }

                // Items are shuffled and then scanned in order. Only those whose image URL answers
                // within 1000 ms are kept, until maxModels are kept or the items run out. Fewer
                // than maxModels items may be returned, and possibly none, without any exception.
                Collections.shuffle(items);
                for (int currentItem = 0; filteredVodContents.size() < maxModels && currentItem < items.size(); currentItem++) {
                    SFRVodItem nextItem = (SFRVodItem) items.get(currentItem);

                    if (isUrlReachable(nextItem.getImageInfo().getUri(), 1000)) {
                        filteredVodContents.add(nextItem);
                    }
                }

            } else {
                List<SFRContent> items = this.vodRepository.getContentsOfSection(category);
                if (items == null || items.isEmpty()) {
                    throw new VodService.VodException(VodService.VodException.VodErrorType.noVodContent);
                }
                Collections.shuffle(items);
                // Pass categories skip the image probe and return the first maxModels shuffled
                // items directly; for example, maxModels 4 with 10 items gives 4.
                for (int currentItem = 0; currentItem < maxModels && currentItem < items.size(); currentItem++) {
                    filteredVodContents.add((SFRVodItem) items.get(currentItem));
                }
            }

        } catch (ServiceException ex) {
            // Empty list - no content
            throw new VodService.VodException(VodService.VodException.VodErrorType.noVodContent);
        }

        return filteredVodContents;
    }

    /**
     * Checks whether the url answers a HEAD request with a 2xx or 3xx status within the timeout.
     */
    public static boolean isUrlReachable(String url, int timeoutMs) {
        boolean exists = false;
        try {
            // Only a leading "https" is rewritten, so the probe goes over plain http; other
            // schemes pass through unchanged.
            String httpsUrl = url.replaceFirst("^https", "http");

            HttpURLConnection con =
                    (HttpURLConnection) new URL(httpsUrl).openConnection();
            // The connect and read timeouts are set separately, so one probe can wait up to about
            // twice timeoutMs.
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            con.setRequestMethod("HEAD");
            con.setUseCaches(false);
            int responseCode = con.getResponseCode();
            // HTTP_OK is 200, so any status from 200 to 399 inclusive counts as reachable. 4xx,
            // 5xx and -1 (no valid HTTP response) do not.
            exists = (HttpURLConnection.HTTP_OK <= responseCode && responseCode <= 399);
        } catch (final UnknownHostException probablyNetworkDown) {

        } catch (Exception e) {

        }
        // Any exception, including an unknown host, a malformed or null url, or a timeout, leaves
        // the result false.
        return exists;
    }

    @Override
    public VodNCItem getVodNcItemByCategory(VodNCCategory category) throws ServiceException {

        // Unfiltered sub-categories of the root are tried first. The filtered listing with false
        // is used only when that result is null or empty, and the item lists below follow the same
        // pattern.
        List<VodNCCategory> mLpopularCatChild = vodNcRepository.listSubCategories(vodNcRepository.getRootCategory());

        if (mLpopularCatChild == null || mLpopularCatChild.size() == 0) {
            mLpopularCatChild = vodNcRepository.listSubCategoriesFiltered(vodNcRepository.getRootCategory(), false);
        }

        // The category argument is only tested for null. A non-null value selects the
        // default-category path below, and that category's own content is never read.
        if (category == null) {
            // The null path uses the second root sub-category (index 1), so it needs at least two;
            // with one or none the method returns null.
            if (mLpopularCatChild != null && mLpopularCatChild.size() > 1) {
                VodNCCategory defaultCat = mLpopularCatChild.get(1);

                List<VodNCItem> listItems = vodNcRepository.listItemsByCategory(defaultCat);
                if (listItems == null || listItems.size() == 0) {
                    listItems = vodNcRepository.listItemsByCategoryFiltered(defaultCat, false);
                }

                Random r = new Random();
                if (listItems != null && listItems.size() > 0) { // Choose a random item
                    return listItems.get(r.nextInt(listItems.size()));
                }
            }
        } else {
            // Access default category
            VodNCCategory freeCategory = vodNcRepository.getDefaultCategory();

            // Get first subcategory
            if (freeCategory.getNodeList() == null || freeCategory.getNodeList().isEmpty()) {
                // A default category without child nodes yields null; otherwise its first node
                // supplies the items.
                return null;
            }
            VodNCCategory nextCategory = freeCategory.getNodeList().get(0);

            List<VodNCItem> listItems = vodNcRepository.listItemsByCategory(nextCategory);
            if (listItems == null || listItems.size() == 0) {
                listItems = vodNcRepository.listItemsByCategoryFiltered(nextCategory, false);
            }

            Random r = new Random();
            if (listItems != null && listItems.size() > 0) { // Choose a random item
                return listItems.get(r.nextInt(listItems.size()));
            }
        }

        // Failed : return nothing
        return null;
    }

    @Override
    public List<SFRReplayCategory> getReplayCategories(int maxModels) throws ServiceException {
        final List filteredVodContents = new ArrayList<>();

        // Disabled branch
        if (false) {
            ((SFRPassportItem) null).getId();
            throw new ServiceException(ServiceException.unavailable);
        }

        // recover sub categories
        try {
            // The repository is set to replay-disabled before any category is read, whatever the
            // outcome of this call.
            replayRepository.setReplayEnabled(false);
            List<SFRReplayCategory> allCategories = this.replayRepository.listCategories();
            if (allCategories == null || allCategories.size() <= 0) {
                throw new ReplayService.ReplayException(ReplayService.ReplayException.ReplayErrorCode.NO_REPLAY_CONTENT);
            } else {

                // At least one non-excluded category must exist before the loop below, because its
                // inner redraw loop only ends on a non-excluded bundle.
                boolean hasUsableCategory = false;
                for (SFRReplayCategory cat : allCategories) {
                    if (!isExcludedReplayBundle(cat.getBundleId())) {
                        hasUsableCategory = true;
                        break;
                    }
                }
                if (!hasUsableCategory) {
                    throw new ReplayService.ReplayException(ReplayService.ReplayException.ReplayErrorCode.NO_REPLAY_CONTENT);
                }

                int catIndex = 0;
                // At most maxModels+3 draws are made, so a few draws that find no sub-categories
                // or sub-sub-categories are tolerated. For maxModels 2 the loop stops after 2
                // additions or 5 draws. The same entry can be added twice.
                while (filteredVodContents.size() < maxModels && catIndex < maxModels+3) {
                    catIndex++;

                    // Choose random category
                    Random r = new Random();
                    SFRReplayCategory replayCat = allCategories.get(r.nextInt(allCategories.size()));
                    String catPid = replayCat.getBundleId();

                    // Redraws at random until a bundle id is not excluded; the earlier check
                    // guarantees that such a bundle exists.
                    while (isExcludedReplayBundle(catPid)) {
                        replayCat = allCategories.get(r.nextInt(allCategories.size()));
                        catPid = replayCat.getBundleId();
                    }

                    List<SFRReplayCategory> subCategories = this.replayRepository.listSubCategories(replayCat);

                    if (subCategories != null && subCategories.size() > 0) {

                        // Each successful draw adds one random sub-category's randomly chosen
                        // child.
                        SFRReplayCategory newCategory = subCategories.get(r.nextInt(subCategories.size()));
                        List subSubCategories = newCategory.getSubcategories();
                        if (subSubCategories != null && subSubCategories.size() > 0) {
                            filteredVodContents.add(subSubCategories.get(r.nextInt(subSubCategories.size())));
                        }

                    }
                }
                // A draw loop that adds nothing is a no-content error. Any ServiceException raised
                // in this block is rethrown as NO_REPLAY_CONTENT.
                if (filteredVodContents.size() == 0) {
                    throw new ReplayService.ReplayException(ReplayService.ReplayException.ReplayErrorCode.NO_REPLAY_CONTENT);
                }
            }
        } catch (ServiceException ex) {
            // Empty list - no content
            throw new ReplayService.ReplayException(ReplayService.ReplayException.ReplayErrorCode.NO_REPLAY_CONTENT);
        }

        return filteredVodContents;
    }

    /**
     * Case-sensitive substring test: a bundle id that contains any listed fragment anywhere is
     * excluded, e.g. "replay_lci_news" matches "replay_lci".
     */
    private static boolean isExcludedReplayBundle(String catPid) {
        return catPid.contains("m6") || catPid.contains("w9") || catPid.contains("teva") || catPid.contains("Paris")
                || catPid.contains("replay_cine") || catPid.contains("replay_lci") || catPid.contains("replay_mtv")
                || catPid.contains("replay_cartoon_network") || catPid.contains("replay_nickelodeon") || catPid.contains("replay_j_one")
                || catPid.contains("replay_nickelodeon_junior") || catPid.contains("bouquet_ocs_go")
                || catPid.contains("euronews") || catPid.contains("voyage");
    }

    /**
     * Recover subscription specific content.
     */
    @Override
    public SFRContent getContent(ServiceProvider.OfferType type) throws ServiceException {
        SFRContent content;
        // Each offer type has its own fallback chain, which ends in a placeholder video titled
        // with the tv_menu_my_videos string and using placeholderImage. Offer types without a
        // case, such as BOX_FTTB_RED_FIBRE_SFR, get that placeholder directly.
        switch (type) {
            case BOX_ADSL:{
                // Get free vod contents
                List<SFRContent> listItems = new ArrayList<>();

                // ADSL offers try free VOD contents first and use favourites only when there are
                // none.
                List<SFRContent> filteredVodContents = vodRepository.getFreeContents();
                listItems.addAll(filteredVodContents);

                if (listItems.size() == 0) {
                     // Try favorites contents
                      listItems.addAll(vodRepository.getFavoriteContents());
                }

                if (listItems.size() > 0) {
                    Random rand = new Random();
                    content = listItems.get(rand.nextInt(listItems.size()));
                }
                else {
                    content = SFRVodItem.newBuilder()
                                        .withTitle(context.getString(R.string.tv_menu_my_videos))
                                        .withImageInfo(placeholderImage)
                                        .build();
                }
                break;
            }
            case BOX_FTTB_SFR:
            case BOX_FTTB_NUMERICABLE : {
                List<SFRContent> listItems = new ArrayList<>();
                // For the fibre offers, each step runs only while the list is still empty. The
                // order is: popular items (unfiltered, else filtered), then recent items in the
                // same way, then a random node of a random filtered top sub-category, then
                // listOtherContents.
                List<VodNCItem> filteredVodContents = vodNcRepository.listItemsByCategory(vodNcRepository.getPopularCategory());

                if (filteredVodContents != null && filteredVodContents.size() != 0) {
                    listItems.addAll(filteredVodContents);
                } else {
                    listItems.addAll(vodNcRepository.listItemsByCategoryFiltered(vodNcRepository.getPopularCategory(), false));
                }

                if (listItems.size() == 0) {
                    filteredVodContents = vodNcRepository.listItemsByCategory(vodNcRepository.getRecentCategory());

                    if (filteredVodContents != null && filteredVodContents.size() != 0) {
                        listItems.addAll(filteredVodContents);
                    } else {
                        listItems.addAll(vodNcRepository.listItemsByCategoryFiltered(vodNcRepository.getRecentCategory(), false));
                    }
                }

                // Try with vod categories list
                if (listItems.size() == 0) {
                    List<VodNCCategory> mLpopularCatChild;
                    mLpopularCatChild = vodNcRepository.listSubCategoriesFiltered(vodNcRepository.getTopCategory(), false);

                    if (mLpopularCatChild != null && mLpopularCatChild.size() > 0) {
                        Random randCat = new Random();
                        // Two independent draws pick a sub-category and then one of its nodes. A
                        // sub-category without nodes adds nothing, and the chain moves on.
                        int catIndex = randCat.nextInt(mLpopularCatChild.size());

                        Random randSubCat = new Random();
                        if (mLpopularCatChild.get(catIndex).getNodeList() != null && mLpopularCatChild.get(catIndex).getNodeList().size() > 0) {
                            int indexItem = randSubCat.nextInt(mLpopularCatChild.get(catIndex).getNodeList().size());
                            listItems.addAll(vodNcRepository.listItemsByCategoryFiltered(mLpopularCatChild.get(catIndex).getNodeList().get(indexItem), false));
                        }
                    }
                }

                if (listItems.size() == 0) {
                    listItems.addAll(vodNcRepository.listOtherContents());
                }

                if (listItems.size() > 0) {
                    Random rand = new Random();
                    // A uniform pick from whatever the chain collected.
                    content = listItems.get(rand.nextInt(listItems.size()));
                }
                else {
                    content = VodNCItem.newBuilder()
                                       .setTitle(context.getString(R.string.tv_menu_my_videos))
                                       .setImageInfo(placeholderImage)
                                       .build();
                }
                break;
            }
            case MOBILE_SFR:
            case MOBILE_SRR: {
                // Mobile offers use favourite contents only.
                List<SFRContent> listItems = new ArrayList<>();

                // Try favorites contents
                listItems.addAll(vodRepository.getFavoriteContents());

                if (listItems.size() > 0) {
                    Random rand = new Random();
                    content = listItems.get(rand.nextInt(listItems.size()));
                }
                else {
                    content = SFRVodItem.newBuilder()
                                        .withTitle(context.getString(R.string.tv_menu_my_videos))
                                        .withImageInfo(placeholderImage)
                                        .build();
                }
                break;
            }
            default : {
                content = SFRVodItem.newBuilder()
                                    .withTitle(context.getString(R.string.tv_menu_my_videos))
                                    .withImageInfo(placeholderImage)
                                    .build();
                break;
            }
        }

        return content;
    }

    /**
     * Holds no resource of its own: the sources are released by the service provider.
     */
    @Override
    public void release() {
    }
}
