/*
 * Holds one EPG row as plain string fields and turns lists of such rows into program objects,
 * replay items or a joined id string. The converters filter rows by media type: toEpgPrograms
 * keeps only "tv_live" rows and toReplayItems keeps only "video_catch-up" rows, compared
 * case-insensitively, so one mixed list can be passed to both. Both converters parse the diffusion
 * date with the shared ISO_DATE_FORMAT and set its time zone to GMT before each parse.
 */
package com.welvelia.android.tv.epg.cache.parser;

import android.content.Context;
import android.database.DatabaseUtils;

import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.e.options.ChannelService;
import com.welvelia.android.tv.e.options.EpgSyncManager;
import com.welvelia.android.tv.epg.webservice.EpgRequests;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.replay.SFRReplayItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EpgRow {

    private String itemId = null;
    private String title = null;
    private String subtitle = null;
    private String description = null;

    private String originalTitle = null;
    private String contentProvider = null;
    private String imgName = null;
    private String mediaType = null;
    private String diffusionDate = null;
    private String epgId = null;
    private String genreTv = null;
    private String categoryId = null;

    private String bundleId = null;

    /**
     * The parameter order differs from the field order: the original title comes third, before the
     * subtitle, so callers must follow this signature and not the field list.
     */
    public EpgRow(String _itemId, String _title, String _originalTitle, String _subtitle, String _description, String _mediaType,
                  String _contentProvider, String _imgName, String _diffusionDate, String _epgId, String _genreTv, String _categoryId,
                  String _bundleId) {
        itemId = _itemId;
        title = _title;
        subtitle = _subtitle;
        description = _description;
        originalTitle = _originalTitle;
        contentProvider = _contentProvider;
        imgName = _imgName;
        mediaType = _mediaType;
        diffusionDate = _diffusionDate;
        epgId = _epgId;
        genreTv = _genreTv;
        categoryId = _categoryId;
        bundleId = _bundleId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only EpgRowConverter reads this getter, which it can do although the getter is private
     * because it is a nested class.
     */
    private String getImgName() {
        return imgName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getDiffusionDate() {
        return diffusionDate;
    }

    public String getEpgId() {
        return epgId;
    }

    public String getGenreTv() {
        return genreTv;
    }

    public String getBundleId() {
        return bundleId;
    }


    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("={");
        buffer.append("itemId=").append(itemId).append(", ");
        buffer.append("title=").append(title).append(", ");
        buffer.append("subtitle=").append(subtitle).append(", ");
        buffer.append("originalTitle=").append(originalTitle).append(", ");
        buffer.append("contentProvider=").append(contentProvider).append(", ");
        buffer.append("imgName=").append(imgName).append(", ");
        buffer.append("mediaType=").append(mediaType).append(", ");
        buffer.append("diffusionDate=").append(diffusionDate).append(", ");
        buffer.append("epgId=").append(epgId).append(", ");
        buffer.append("genreTv=").append(genreTv).append(", ");
        buffer.append("categoryId=").append(categoryId).append(", ");
        buffer.append("bundleId=").append(bundleId).append(", ");
        buffer.append("}");
        return buffer.toString();
    }

    public static class EpgRowConverter {

        /**
         * The 'Z' is quoted, so it is matched as a literal letter and sets no zone. The converters
         * set the zone to GMT before parsing, so the text is read as UTC. This single static
         * instance is shared by both converters.
         */
        public final static SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);


        /**
         * Concatenates item ids in list order and puts the separator only between entries, so an
         * empty list gives "". With escape set, each id goes through
         * DatabaseUtils.sqlEscapeString, which wraps it in single quotes and doubles any embedded
         * quote. Ids 12 and 34 with separator "," give "'12','34'" when escaped and "12,34"
         * otherwise.
         */
        public static String joinIds(final List<EpgRow> rows, final String separator, final boolean escape) {
            final StringBuilder buf = new StringBuilder();
            for (final EpgRow r : rows) {
                if (buf.length() != 0) {
                    buf.append(separator);
                }
                if (escape) {
                    buf.append(DatabaseUtils.sqlEscapeString(r.getItemId()));
                } else {
                    buf.append(r.getItemId());
                }
            }
            return buf.toString();
        }

        /**
         * Builds one program per "tv_live" row and skips every other row. The item id and the epg
         * id are read with Integer.parseInt, so a non-numeric value throws NumberFormatException
         * out of this method. A diffusion date that fails to parse only leaves the start date
         * unset, and the program is still added.
         */
        public static List<SFREpgProgram> toEpgPrograms(final Context context, final List<EpgRow> rows) {
            List<SFREpgProgram> programs = new ArrayList<SFREpgProgram>();
            for (EpgRow r : rows) {
                //EPG & VOD -> TV_LIVE & VIDEO_CATCH-UP
                if (r.getMediaType().equalsIgnoreCase("tv_live")) {
                    SFREpgProgram.ProgramBuilder prog = SFREpgProgram.newBuilder();
                    prog.withId(Integer.parseInt(r.getItemId()));

                    // The item id is also kept as a string extra, alongside the numeric id set
                    // just above.
                    prog.addExtra(SFREpgProgram.ExtraKeys.UNIQUE_ID, r.getItemId());

                    prog.withTitle(r.getTitle());
                    // The row's subtitle field is passed as the program URL, while the TV genre is
                    // used as the program subtitle further down.
                    prog.withUrl(r.getSubtitle());
                    // An image is built only when the row has an image name or a genre;
                    // buildImageInfo receives both values, and either one may be empty.
                    if (!StringUtils.isEmpty(r.getImgName()) || !StringUtils.isEmpty(r.getGenreTv())) {
                        prog.withImageInfo(EpgSyncManager.buildImageInfo(context, r.getImgName(), r.getGenreTv()));
                    }
                    // The epg id chooses the channel logo, which becomes the provider image.
                    prog.withProviderImageInfo(ChannelService.getChannelLogo(context, Integer.parseInt(r.getEpgId())));
                    prog.withEpgId(Integer.parseInt(r.getEpgId()));
                    prog.withSubtitle(r.getGenreTv());
                    try {
                        // The zone is set again on the shared formatter before each parse, so the
                        // literal-Z string is read as GMT.
                        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
                        prog.withStartDate(ISO_DATE_FORMAT.parse(r.getDiffusionDate()).getTime());
                    } catch (ParseException e) {
                        // Dommage
                    }
                    programs.add(prog.build());
                }
            }
            return programs;
        }

        /**
         * Builds one replay item per "video_catch-up" row. Here the row description becomes the
         * item title and the row title becomes the episode label, which is not how toEpgPrograms
         * uses the title.
         */
        public static List<SFRReplayItem> toReplayItems(List<EpgRow> rows) {
            List<SFRReplayItem> items = new ArrayList<SFRReplayItem>();
            for (EpgRow r : rows) {
                //EPG & VOD -> TV_LIVE & VIDEO_CATCH-UP
                if (r.getMediaType().equalsIgnoreCase("video_catch-up")) {
                    SFRReplayItem.ItemBuilder item = SFRReplayItem.builder();
                    item.setId(r.getItemId());
                    item.setTitle(r.getDescription());
                    item.setEpisodeLabel(r.getTitle());

                    // An image is set only when an image name exists; its URI comes from
                    // EpgRequests.imageUrl, with -1 for both size arguments.
                    if ((!StringUtils.isEmpty(r.getImgName()))) {
                        item.setImage(SFRImageInfo.builder().setUri(
                                EpgRequests.imageUrl(false, TvServiceClient.ProductSection.BARAKA, r.getImgName(), -1, -1)).build());
                    }

                    item.setGenre(r.getGenreTv());
                    item.setBundleId(r.getBundleId());
                    try {
                        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // If parsing fails, neither broadcast field is set, but the item is still
                        // built and added.
                        final long diffusionDate = ISO_DATE_FORMAT.parse(r.getDiffusionDate()).getTime();
                        item.setBroadcastDateInMs(diffusionDate);

                        // The same instant is written again as "yyyy-MM-dd HH:mm:ss" in the
                        // Europe/Paris zone. The text date is therefore Paris local time, while
                        // the millisecond value does not depend on a zone.
                        SimpleDateFormat formatDateEpg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        formatDateEpg.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                        item.setBroadcastDate(formatDateEpg.format(ISO_DATE_FORMAT.parse(r.getDiffusionDate())));

                    } catch (ParseException e) {
                    }
                    items.add(item.build());
                }
            }
            return items;
        }

    }
}
