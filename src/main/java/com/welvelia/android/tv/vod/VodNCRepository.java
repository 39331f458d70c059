/*
 * Fetches VOD catalogue data from a remote JSON service and maps it into VodNCItem and SFRContent
 * objects: item detail (with a series' episode list and a favorite flag), search, home tiles, the
 * favorites list, and adding or removing a favorite. Every method builds its URL through the
 * inherited builders and calls HttpRequestHelper.fetchJson with an empty body, a form content type
 * and a Tvi-Authorization header carrying CredentialEncryptor's primary token. Each call is
 * reported to the registry as a ReportEvent whose service-call type matches the URL chosen, keyed
 * SUCCESS or FAILURE. A response is usable when its "Data" member is not null, and a "Status" of 0
 * is read as success. Errors are caught and reported, so the list methods return whatever was
 * collected, often an empty list; only getItemDetails throws, when no item could be built, and it
 * may call getFavoriteContents itself.
 */
package com.welvelia.android.tv.vod;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.network.CredentialEncryptor;
import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.model.common.util.AgeRatingMapper;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.VodNcItemService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repository commun pour les requetes VOD NC.
 */
public class VodNCRepository extends VodUrls {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(VodNCRepository.class);

    /**
     * Retourne le detail d'un contenu VOD du catalogue NC.
     *
     * @param baseUrl URL de base du service NC
     * @return detail du contenu
     * @throws VodNcException . Remonte VodNcErrorCode.NO_VOD_NC_CONTENT
     */
    public static final VodNCItem getItemDetails(final String baseUrl, final String userId, final AppContext appContext, final AppEventListenerRegistry registry, final VodNCItem vodNCItem, final boolean checkInFavorite) throws VodNcItemService.VodNcException {

        // Stays null unless the detail response carries a non-null "Data" object; that null state
        // decides the exception thrown at the end, and it also decides whether series episodes can
        // be attached.
        VodNCItem.Builder returnedVodNCItem = null;
        // Only the branches below assign a real URL; an input with no usable type, id or filename,
        // or a kind outside the switch, leaves it empty, and the request is still attempted inside
        // the try.
        String url = "";
        // Typed by whichever branch picks the URL, so the SUCCESS or FAILURE event names the
        // endpoint actually called.
        ReportEvent.Builder reportBuilder = ReportEvent.builder();
        // A null input skips every request and falls straight through to the NO_VOD_NC_CONTENT
        // exception.
        if (vodNCItem != null) {
            // An id-based lookup needs both a kind and a non-empty id; only when either is missing
            // is the filename tried as a fallback.
            if (vodNCItem.getType() != null && vodNCItem.getId() != null && !TextUtils.isEmpty(vodNCItem.getId())) {

                // FILM uses the shopping-cart endpoint keyed by contentId when one is set,
                // otherwise content details by id; SERIE uses content details; EPISODE and
                // EPISODE_REPLAY use episode details; FILM_REPLAY uses the shopping-cart endpoint
                // keyed by id. Any other kind leaves url empty.
                switch (vodNCItem.getType()) {
                    case FILM:
                        // For example, a FILM with id "12" and contentId "34" is looked up through
                        // the shopping cart with "34"; the same film with an empty contentId is
                        // looked up through content details with "12".
                        if(!TextUtils.isEmpty(vodNCItem.getContentId())){
                            url = buildShoppingCartDetailsUrl(baseUrl, vodNCItem.getContentId());
                            reportBuilder.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTDETAILSSHOPPINGCART);
                        }else {
                            url = buildContentDetailsUrl(baseUrl, vodNCItem.getId());
                            reportBuilder.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTDETAILS);
                        }
                        break;
                    case SERIE:
                        url = buildContentDetailsUrl(baseUrl, vodNCItem.getId());
                        reportBuilder.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTDETAILS);
                        break;
                    case EPISODE:
                        url = buildEpisodeDetailsUrl(baseUrl, vodNCItem.getId());
                        reportBuilder.setType(ReportEvent.ServiceCall.WS_NCTV_GET_EPISODEDETAILS);
                        break;
                    case FILM_REPLAY:
                        url = buildShoppingCartDetailsUrl(baseUrl, vodNCItem.getId());
                        reportBuilder.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTDETAILSSHOPPINGCART);
                        break;
                    case EPISODE_REPLAY:
                        url = buildEpisodeDetailsUrl(baseUrl, vodNCItem.getId());
                        reportBuilder.setType(ReportEvent.ServiceCall.WS_NCTV_GET_EPISODEDETAILS);
                        break;
                    default:
                        break;
                }


            } else if (vodNCItem.getFilename() != null && !TextUtils.isEmpty(vodNCItem.getFilename())) {
                // Filename lookup, used only when the id-based branch above could not apply.
                url = buildContentDetailsFileUrl(baseUrl, vodNCItem.getFilename());
                reportBuilder.setType(ReportEvent.ServiceCall.WS_NCTV_GET_CONTENTDETAILSFILE);
            }


            try {
                // Same request shape as every other call in this class: empty byte body,
                // form-encoded content type, one authorization header, UTF-8.
                JSONObject myJsonResponse = HttpRequestHelper.fetchJson(appContext, url, new byte[0], "application/x-www-form-urlencoded", HttpRequestHelper.HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization").addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");
                int response = -1;

                // SUCCESS is reported as soon as "Data" is present, before any parsing, so a parse
                // error below adds a FAILURE event for the same call.
                if (myJsonResponse != null && !myJsonResponse.isNull("Data")) {
                    // org.json throws JSONException if "Data" is not an object, for instance an
                    // array; that lands in the catch at the end of this block, so no item is
                    // built.
                    JSONObject data = myJsonResponse.getJSONObject("Data");
                    registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    // Lecture du statut technique (0 = OK, autre = ERREUR)
                    response = myJsonResponse.optInt("Status", -1);

                    try {
                        if (data != null) {
                            // Title, synopsis, duration, kind, picture, year (stored as count) and
                            // rating come from the response; parent id, sold, rented, in-pass and
                            // contentId are copied from the input item. The picture path is
                            // appended to imagesUrl. Favorite starts false and may be set later by
                            // the favorites check.
                            returnedVodNCItem = VodNCItem.newBuilder()
                                    .setId(data.optString("Id"))
                                    .setTitle(data.optString("Title"))
                                    .setExtra(data.optString("Synopsis"))
                                    .setDuration(data.optInt("Duration"))
                                    .setType(VodTypes.VodKind.fromName(data.optString("Type")))
                                    .setImageInfo(SFRImageInfo.builder().setUri(imagesUrl + data.optString("Picture")).build())
                                    .setFavorite(false)
                                    .setParentId(vodNCItem.getParentId())
                                    .setSold(vodNCItem.isSold())
                                    .setRented(vodNCItem.isRented())
                                    .setInPass(vodNCItem.isInPass())
                                    .setCount(data.optInt("Year"))
                                    .setAgeRating(AgeRatingMapper.fromNumericString(data.optString("Rating")))
                                    .setContentId(vodNCItem.getContentId());
                            // With a contentId, the offer whose ProgramId equals it supplies the
                            // file and trailer, and if several match the last one wins; without
                            // one, only the first offer is used. When nothing matches, the
                            // filename stays unset.
                            if (!data.isNull("Offers")) {
                                JSONArray versionArray = data.getJSONArray("Offers");
                                if (versionArray != null && versionArray.length() > 0) {
                                    for (int i = 0; i < versionArray.length(); i++) {
                                        JSONObject versionJson = versionArray.getJSONObject(i);
                                        if (!TextUtils.isEmpty(vodNCItem.getContentId())) {
                                            // Mise a jour des fichiers de l'offre correspondant au contenu
                                            if (versionJson.optString("ProgramId") != null && versionJson.optString("ProgramId").equals(vodNCItem.getContentId())) {
                                                returnedVodNCItem.setFilename(versionJson.optString("FileName"));
                                                // optString turns a JSON null into the text "null",
                                                // which is mapped to an empty trailer name here.
                                                returnedVodNCItem.setTrailerFilename(versionJson.optString("TrailerFileName").equals("null") ? "" : versionJson.optString("TrailerFileName"));
                                                returnedVodNCItem.setTrailerDuration(versionJson.optInt("TrailerDuration"));
                                            }
                                        } else {
                                            // Mise a jour de la version par defaut
                                            if (i == 0) {
                                                returnedVodNCItem.setFilename(versionJson.optString("FileName"));
                                                returnedVodNCItem.setTrailerFilename(versionJson.optString("TrailerFileName").equals("null") ? "" : versionJson.optString("TrailerFileName"));
                                                returnedVodNCItem.setTrailerDuration(versionJson.optInt("TrailerDuration"));
                                            }
                                        }
                                    }
                                }
                            }
                            // The audio version defaults to VF and switches to VM if any entry of
                            // "AvailableVersions" equals "VM"; entries that are not strings never
                            // match.
                            returnedVodNCItem.setAudioVersion(SFRCommonType.AudioVersion.VF);
                            JSONArray availableVersion = data.optJSONArray("AvailableVersions");
                            if (availableVersion != null && availableVersion.length() > 0) {
                                for (int j = 0; j < availableVersion.length(); j++) {
                                    if (availableVersion.get(j).equals("VM")) {
                                        returnedVodNCItem.setAudioVersion(SFRCommonType.AudioVersion.VM);
                                    }
                                }
                            }

                            JSONArray definitionArray = data.optJSONArray("Definitions");
                            if (definitionArray != null && definitionArray.length() > 0) {
                                for (int j = 0; j < definitionArray.length(); j++) {
                                    // Each entry overwrites the previous quality, so the last one
                                    // wins: ["SD","HD"] ends with the value for "HD". A non-string
                                    // entry fails the cast, which the generic catch below handles.
                                    returnedVodNCItem.setVideoQuality(SFRCommonType.VIDEO_QUALITY.fromString((String) definitionArray.get(j)));
                                }
                            }

                            JSONArray categoriesArray = data.optJSONArray("Categories");
                            if (categoriesArray != null && categoriesArray.length() > 0) {
                                // Only the first category is kept, and it becomes the subtitle.
                                returnedVodNCItem.setSubtitle((String) categoriesArray.get(0));
                            }

                            // Details crew

                            List<ServiceInfo2> serviceInfos = new ArrayList<ServiceInfo2>();
                            // Actors are added first and directors after them, each in response
                            // order, labelled with the function strings "ACTEUR" and
                            // "REALISATEUR".
                            JSONArray actorsArray = data.optJSONArray("Actors");
                            if (actorsArray != null && actorsArray.length() > 0) {
                                for (int j = 0; j < actorsArray.length(); j++) {
                                    serviceInfos.add(ServiceInfo2.builder().setFunction("ACTEUR").setRealName(actorsArray.getString(j)).build());
                                }
                            }

                            JSONArray directorsArray = data.optJSONArray("Directors");
                            if (directorsArray != null && directorsArray.length() > 0) {
                                for (int j = 0; j < directorsArray.length(); j++) {
                                    serviceInfos.add(ServiceInfo2.builder().setFunction("REALISATEUR").setRealName(directorsArray.getString(j)).build());
                                }
                            }

                            // Set even when both arrays are absent, giving the item an empty
                            // people list.
                            returnedVodNCItem.setPeople(serviceInfos);
                        }
                    } catch (JSONException e) {
                        // The builder already exists by now, so fields set before the error are
                        // kept and the partly filled item is still returned.
                        registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
                    } catch (Exception e) {
                        registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
                    }
                } else if (myJsonResponse != null && myJsonResponse.isNull("Data")) {
                    // No usable payload: the whole response text becomes the failure message, the
                    // builder stays null and the method ends in the exception.
                    registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build());
                    response = myJsonResponse.optInt("Status", -1);
                }
            } catch (Exception e) {
                // Covers network errors, a missing token and a "Data" that is not an object; the
                // builder stays null.
                registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            }

            // The episode request runs for a SERIE input whatever the detail call returned, but
            // its result is kept only when the detail item was built.
            if (vodNCItem.getType() == VodTypes.VodKind.SERIE) {
                ReportEvent.Builder reportBuilderSerie = ReportEvent.builder();
                // Appel pour recuperer les episodes
                if (vodNCItem.getParentId().equals(estParentId)) {
                    url = buildEpisodesPurchasesUrl(baseUrl, vodNCItem.getId(), userId);
                    reportBuilderSerie.setType(ReportEvent.ServiceCall.WS_NCTV_GET_PURCHASESHOPPINGCART);
                } else {
                    url = buildEpisodesUrl(baseUrl, vodNCItem.getId());
                    reportBuilderSerie.setType(ReportEvent.ServiceCall.WS_NCTV_GET_EPISODES);
                }
                try {
                    JSONObject myJsonResponse = HttpRequestHelper.fetchJson(appContext, url, new byte[0], "application/x-www-form-urlencoded", HttpRequestHelper.HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization").addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");
                    int response = -1;
                    if (myJsonResponse != null && !myJsonResponse.isNull("Data")) {
                        // Here "Data" must be an array; anything else throws and is reported by
                        // the outer catch.
                        JSONArray dataArray = myJsonResponse.getJSONArray("Data");
                        // Lecture du statut technique (0 = OK, autre = ERREUR)
                        response = myJsonResponse.optInt("Status", -1);
                        registry.trackEvent(reportBuilderSerie.setKey(ReportEvent.Outcome.SUCCESS).build());
                        try {
                            if (dataArray != null && dataArray.length() > 0) {
                                List<VodNCItem> list = new ArrayList<VodNCItem>();
                                // Each episode takes its response position as its order before the
                                // list is sorted, so getOrder keeps the server order while the
                                // list itself ends up in title order. The episode id doubles as
                                // contentId, and sold and rented are inherited from the series.
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject episodeJson = dataArray.getJSONObject(i);
                                    list.add(
                                            VodNCItem.newBuilder()
                                                    .setTitle(episodeJson.optString("Title"))
                                                    .setId(episodeJson.optString("Id"))
                                                    .setType(VodTypes.VodKind.fromName(episodeJson.optString("Type")))
                                                    .setImageInfo(SFRImageInfo.builder().setUri(imagesUrl + episodeJson.optString("Picture")).build())
                                                    .setOrder(i)
                                                    .setExtra(episodeJson.optString("Synopsis"))
                                                    .setFavorite(episodeJson.optBoolean("IsFavorite"))
                                                    .setContentId(episodeJson.optString("Id"))
                                                    .setSold(vodNCItem.isSold())
                                                    .setRented(vodNCItem.isRented())
                                                    .build());
                                }
                                // Sorting only matters from two entries on; the list is sorted
                                // ascending by title through the shared SFRContent comparator.
                                if (list != null && list.size() > 1) {
                                    Collections.sort(list, SFRContent.comparatorFor(SFRContent.SortOrder.TITLE_ASCENDING));
                                }
                                // Episodes are dropped when the detail call produced no item,
                                // since there is nothing to attach them to.
                                if(returnedVodNCItem!=null){
                                    returnedVodNCItem.setChildren(list);
                                }
                            }
                        } catch (JSONException e) {
                            // A failure inside the loop discards the whole list built so far,
                            // because children are set only after the loop completes.
                            registry.trackEvent(reportBuilderSerie.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
                        } catch (Exception e) {
                            registry.trackEvent(reportBuilderSerie.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
                        }

                    } else if (myJsonResponse != null && myJsonResponse.isNull("Data")) {
                        registry.trackEvent(reportBuilderSerie.setKey(ReportEvent.Outcome.FAILURE).setThrowable(new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build());
                        response = myJsonResponse.optInt("Status", -1);
                    }

                } catch (JSONException e) {
                    registry.trackEvent(reportBuilderSerie.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
                } catch (Exception e) {
                    registry.trackEvent(reportBuilderSerie.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
                }
            }

            // The favorites lookup runs only on request, only when an item was built, and only for
            // FILM inputs, which costs one more network call.
            if (returnedVodNCItem != null && checkInFavorite) {
                if (vodNCItem.getType() == VodTypes.VodKind.FILM) {
                    // getFavoriteContents reports its own errors and returns an empty list on
                    // failure, which simply leaves the item marked not favorite.
                    List<SFRContent> favoriteContents = getFavoriteContents(baseUrl, appContext, registry);
                    if (favoriteContents != null && favoriteContents.size() > 0) {
                        for (SFRContent favorite : favoriteContents) {
                            // Compares each favorite's id with the id parsed from the detail
                            // response, not the input id; build() is called on every pass just to
                            // read that id.
                            if (favorite.getId().equals(returnedVodNCItem.build().getId())) {
                                returnedVodNCItem.setFavorite(true);
                            }
                        }
                    }
                }
            }
        }

        // Reached with a null builder after a null input, a missing "Data", or a failed request or
        // JSON parse before the builder was created.
        if (returnedVodNCItem == null) {
            throw new VodNcItemService.VodNcException(VodNcItemService.VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT);
        }
        return returnedVodNCItem.build();
    }

    /**
     * Retourne la liste des contenus associes a la recherche.
     * @param baseUrl           URL de base du service VOD
     * @param searchKey         String de recherche servant a comparer au nom du contenu
     */
    public static List<VodNCItem> searchVod(final AppContext appContext, final AppEventListenerRegistry registry, final String baseUrl, final String searchKey) throws VodNcItemService.VodNcException {
        // Returned as is, and empty, on every failure path; this method never throws despite its
        // signature.
        List<VodNCItem> returnedList = new ArrayList<VodNCItem>();
        String searchKeyLc;
        try {
            // Lowercasing uses the default locale; a null key fails here and is passed on
            // unchanged.
            searchKeyLc = searchKey.toLowerCase();
        } catch (Exception ex) {
            searchKeyLc = searchKey;
        }
        // Normalization trims a trailing " hd" and then leading articles in the order "le ", "la
        // ", "les ". Example: "Les Misérables HD" becomes "les misérables hd", then "les
        // misérables", then "misérables", and is finally encoded as "mis%C3%A9rables".
        String searchKeyUniformed = "";
        try {
                searchKeyUniformed = searchKeyLc;
                // Checked after lowercasing, so "HD", "Hd" and "hd" suffixes are all removed; only
                // a suffix preceded by a space counts.
                if (searchKeyUniformed.endsWith(" hd")) {
                    searchKeyUniformed = searchKeyUniformed.substring(0, searchKeyUniformed.length() - 3);
                }
                // The article checks run in sequence on the updated value, so "le la x" loses "le
                // " and then "la ", giving "x".
                if (searchKeyUniformed.startsWith("le ")) {
                    searchKeyUniformed = searchKeyUniformed.substring(3);
                }
                if (searchKeyUniformed.startsWith("la ")) {
                    searchKeyUniformed = searchKeyUniformed.substring(3);
                }
                if (searchKeyUniformed.startsWith("les ")) {
                    searchKeyUniformed = searchKeyUniformed.substring(4);
                }

            // URLEncoder writes spaces as "+", which are turned into "%20"; a literal "+" in the
            // key has already become "%2B" and is not affected by the replace.
            searchKeyUniformed = URLEncoder.encode(searchKeyUniformed, "UTF-8").replace("+", "%20");

        } catch (Exception ex) {
        }

        String url = "";
        // Built from the normalized key; if normalization failed part way, the value reached
        // before the error is used.
        url = buildSearchUrl(baseUrl, searchKeyUniformed);
        ReportEvent.Builder reportBuilder = ReportEvent.builder()
                .setType(ReportEvent.ServiceCall.WS_NCTV_GET_SEARCHVOD);
        int response = -1;
        try {
            JSONObject myJsonResponse = HttpRequestHelper.fetchJson(appContext, url, new byte[0], "application/x-www-form-urlencoded", HttpRequestHelper.HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization").addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");
            if (myJsonResponse != null && !myJsonResponse.isNull("Data")) {
                JSONArray dataArray = myJsonResponse.getJSONArray("Data");
                // SUCCESS is reported only for a non-empty array, so an empty "Data" array yields
                // an empty list and no event at all.
                if (dataArray != null && dataArray.length() > 0) {
                    registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        if (data != null) {
                            // Search hits carry only id, title, kind, picture under imagesUrl and
                            // the favorite flag from the response.
                            returnedList.add(VodNCItem.newBuilder()
                                    .setId(data.optString("Id"))
                                    .setTitle(data.optString("Title"))
                                    .setType(VodTypes.VodKind.fromName(data.optString("Type")))
                                    .setImageInfo(SFRImageInfo.builder().setUri(imagesUrl + data.optString("Picture")).build())
                                    .setFavorite(data.optBoolean("IsFavorite"))
                                    .build());
                        }
                    }
                }
            } else if (myJsonResponse != null && myJsonResponse.isNull("Data")) {
                // No payload: the response text becomes the failure message and the list stays
                // empty.
                registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build());
                response = myJsonResponse.optInt("Status", -1);
            }
        } catch (JSONException e) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
        } catch (Exception e) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
        }
        return returnedList;
    }


    /**
     * Returns the home-grid tiles for one grid and user, keeping only the contents of groups whose
     * "Id" equals categoryId6. Errors are reported and end the parsing, and the tiles collected up
     * to that point are returned.
     */
    public static List<VodNCItem> getHomeTiles(final AppContext appContext, final AppEventListenerRegistry registry, final String baseUrl, final String userId, final String gridId) throws VodNcItemService.VodNcException{
        // Argument order here is gridId, then baseUrl, then userId.
        String url = buildHomeTilesUrl(gridId, baseUrl, userId);
        ReportEvent.Builder reportBuilder = ReportEvent.builder()
                .setType(ReportEvent.ServiceCall.WS_NCTV_GET_HOMETILES);
        List<VodNCItem> vodNCItems = new ArrayList<>();
        try {
            JSONObject myJsonResponse = HttpRequestHelper.fetchJson(appContext, url, new byte[0], "application/x-www-form-urlencoded", HttpRequestHelper.HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization").addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");

            if (myJsonResponse != null && !myJsonResponse.isNull("Data")) {
                JSONArray dataArray = myJsonResponse.getJSONArray("Data");
                // SUCCESS is reported before the groups are parsed, so a malformed group adds a
                // FAILURE event afterwards.
                registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                // Lecture du statut technique (0 = OK, autre = ERREUR)
                int response = myJsonResponse.optInt("Status", -1);
                if (dataArray != null && dataArray.length() > 0) {

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        // getJSONArray throws when a group has no "Content" array; the exception
                        // stops the whole loop, and tiles from earlier groups are kept.
                        JSONArray contentArray = data.getJSONArray("Content");
                        if (contentArray.length() > 0) {
                            for (int j = 0; j < contentArray.length(); j++) {
                                JSONObject content = contentArray.getJSONObject(j);
                                // Seuls les contenus de la categorie attendue sont retenus
                                if (data.optString("Id").equals(categoryId6)) {
                                    // Title becomes "" when the key is missing or holds JSON null
                                    // (read back as the text "null"); contentId comes from
                                    // "BroadcastId" or is ""; the picture is prefixed with
                                    // fallbackUrl rather than imagesUrl.
                                    vodNCItems.add(VodNCItem.newBuilder()
                                            .setTitle(content.has("Title") && !content.optString("Title").equals("null")?content.optString("Title"):"")
                                            .setContentId(content.has("BroadcastId") ? content.optString("BroadcastId") : "")
                                            .setImageInfo(SFRImageInfo.builder().setUri(fallbackUrl + content.optString("Picture")).build())
                                            .build());
                                }
                            }
                        }
                    }
                }
            } else if (myJsonResponse != null && myJsonResponse.isNull("Data")) {
                registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build());
                int response = myJsonResponse.optInt("Status", -1);
            }

        } catch (JSONException e) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
        } catch (Exception e) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
        }
        return vodNCItems;
    }

    /**
     * Returns the user's favorites as SFRContent entries built from VodNCItem; getItemDetails uses
     * it to flag films. It returns an empty list on any failure instead of throwing.
     */
    public static List<SFRContent> getFavoriteContents(final String baseUrl, final AppContext appContext, final AppEventListenerRegistry registry) throws VodNcItemService.VodNcException {
        List<SFRContent> response = new ArrayList<SFRContent>();
        final String url = buildFavoritesUrl(baseUrl);
        ReportEvent.Builder reportBuilder = ReportEvent.builder()
                .setType(ReportEvent.ServiceCall.WS_NCTV_GET_FAVORITECONTENTS);
        try {
            JSONObject myJsonResponse = HttpRequestHelper.fetchJson(appContext, url, new byte[0], "application/x-www-form-urlencoded", HttpRequestHelper.HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization").addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");
            if (myJsonResponse != null && !myJsonResponse.isNull("Data")) {
                // SUCCESS is reported before "Data" is checked to be an array, so a wrong type
                // adds a FAILURE event after it.
                registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                JSONArray dataArray = myJsonResponse.getJSONArray("Data");
                if (dataArray != null && dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        if (data != null) {
                            // Same field mapping as search results: id, title, kind, picture under
                            // imagesUrl and the favorite flag.
                            response.add(VodNCItem.newBuilder()
                                    .setId(data.optString("Id"))
                                    .setTitle(data.optString("Title"))
                                    .setType(VodTypes.VodKind.fromName(data.optString("Type")))
                                    .setImageInfo(SFRImageInfo.builder().setUri(imagesUrl + data.optString("Picture")).build())
                                    .setFavorite(data.optBoolean("IsFavorite"))
                                    .build());
                        }
                    }
                }

            } else if (myJsonResponse != null && myJsonResponse.isNull("Data")) {
                // No payload: reported with the response text, and the list stays empty.
                registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build());
            }

        } catch (JSONException e) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
        } catch (Exception e) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
        }
        // An empty list means both "no favorites" and "request failed"; callers cannot tell the
        // two apart.
        return response;
    }

    /**
     * Adds one item to the favorites; true is passed to the toggle URL builder for this direction.
     * Returns true only when the response has a non-null "Data" and a "Status" of 0.
     */
    public static boolean addFavorite(final AppContext appContext, final AppEventListenerRegistry registry, final String baseUrl, final String vodItemId) {
        String url = buildFavoriteToggleUrl(baseUrl, vodItemId, true);
        ReportEvent.Builder reportBuilder = ReportEvent.builder()
                .setType(ReportEvent.ServiceCall.WS_NCTV_GET_ADDFAVORITECONTENT);
        JSONObject myJsonResponse = null;
        int response = -1;
        try {
            // The request is kept apart from the evaluation below, so a thrown error is reported
            // here and then again below as "myJsonResponse is null", giving two FAILURE events for
            // one call.
            myJsonResponse = HttpRequestHelper.fetchJson(appContext, url, new byte[0], "application/x-www-form-urlencoded", HttpRequestHelper.HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization").addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");
        } catch (Exception ex) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(ex).build());
        }

        // "Data" present is reported as SUCCESS even when the status is not 0; for example a
        // response with "Data" but no "Status" reads -1 and the method returns false after a
        // SUCCESS event.
        if (myJsonResponse != null && !myJsonResponse.isNull("Data")) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
            // Lecture du statut technique (0 = OK, autre = ERREUR)
            response = myJsonResponse.optInt("Status", -1);
        } else {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build());
        }
        // Any path that never read a status leaves -1, so false.
        return response == 0;
    }

    /**
     * Removes one item from the favorites, passing false to the same toggle URL builder; results
     * and events follow exactly the same rules as addFavorite.
     */
    public static boolean removeFavorite(final AppContext appContext, final AppEventListenerRegistry registry, final String baseUrl, final String vodItemId) {
        String url = buildFavoriteToggleUrl(baseUrl, vodItemId, false);
        ReportEvent.Builder reportBuilder = ReportEvent.builder()
                .setType(ReportEvent.ServiceCall.WS_NCTV_GET_DELETEFAVORITECONTENT);
        JSONObject myJsonResponse = null;
        int response = -1;
        try {
            // A thrown error is reported here and again below, because myJsonResponse stays null.
            myJsonResponse = HttpRequestHelper.fetchJson(appContext, url, new byte[0], "application/x-www-form-urlencoded", HttpRequestHelper.HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization").addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");
        } catch (Exception ex) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(ex).build());
        }
        // A SUCCESS event only means "Data" was present; the return value depends on "Status"
        // alone.
        if (myJsonResponse != null && !myJsonResponse.isNull("Data")) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
            // Lecture du statut technique (0 = OK, autre = ERREUR)
            response = myJsonResponse.optInt("Status", -1);

        } else {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(new Throwable(myJsonResponse != null ? myJsonResponse.toString() : "myJsonResponse is null")).build());
        }
        // True only for a "Status" of 0; a missing status reads -1 and gives false.
        return response == 0;
    }
}
