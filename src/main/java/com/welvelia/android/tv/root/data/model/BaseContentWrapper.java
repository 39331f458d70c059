/*
 * Maps each ContentType to the drawable, menu label and category name used for it, and defines
 * nested wrappers that each adapt one content model (plain content, VOD items, VOD NC items,
 * replay categories, EPG programs) to the ContentWrapper accessors. The switch-based methods read
 * only the type field. The nested classes read only the wrapped content for image, subtitle,
 * description and extra text. The exception is a nested getDisplayName that first looks at the
 * content and falls back to the type-based name when the content gives none.
 */
package com.welvelia.android.tv.root.data.model;

import android.content.Context;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;

import java.io.Serializable;

public abstract class BaseContentWrapper<Wrapped> extends ContentWrapper<Wrapped> {

    public BaseContentWrapper(ContentType type, Wrapped content) {
        super(type, content);
    }

    @Override
    public int getBezelIconRes() {
        int bezelIcon;

        // Plain and _BY_NC variants share one icon. Any type not listed, such as LIVE_BY_SFR,
        // REPLAY_BY_SFR or VIDEO_STORE, falls to the VOD icon.
        switch (type) {

            case LIVE:
            case LIVE_BY_NC:
                bezelIcon = R.drawable.tv_bezel_live_enabled;
                break;

            case GUIDE:
            case GUIDE_BY_NC:
                bezelIcon = R.drawable.tv_bezel_guide_enabled;
                break;

            case REPLAY:
            case REPLAY_BY_NC:
                bezelIcon = R.drawable.tv_bezel_replay_enabled;
                break;

            case NEO:
                bezelIcon = R.drawable.sfr_play;
                break;

            case MY_VIDEOS:
                bezelIcon = R.drawable.picto_actu_contenus;
                break;

            default:
                bezelIcon = R.drawable.tv_bezel_vod_enabled;
                break;
        }

        return bezelIcon;
    }

    @Override
    public boolean isNeo() {
        // Overrides the base answer of false, so only wrappers built with NEO report true.
        return type == ContentType.NEO;
    }

    @Override
    public int getMenuLabelRes() {
        int menuLabelRes;

        // Unlike the icon mapping, each provider variant gets its own label here, while VIDEO_CLUB
        // and VIDEO_CLUB_NC share the VOD label. Types not listed, such as VIDEO_STORE or
        // MY_VIDEOS_NC, get the live label.
        switch (type) {
            case LIVE:
                menuLabelRes = R.string.tv_menu_live;
                break;

            case LIVE_BY_NC:
                menuLabelRes = R.string.tv_menu_live_by_nc;
                break;

            case GUIDE:
                menuLabelRes = R.string.tv_menu_program;
                break;

            case GUIDE_BY_NC:
                menuLabelRes = R.string.tv_menu_program_by_nc;
                break;

            case REPLAY:
                menuLabelRes = R.string.tv_menu_replay;
                break;

            case REPLAY_BY_NC:
                menuLabelRes = R.string.tv_menu_replay_by_nc;
                break;

            case NEO:
                // NEO has no menu label. 0 is not a valid resource id, so a caller needs to check
                // for it before resolving the label.
                menuLabelRes = 0;
                break;

            case MY_VIDEOS:
                menuLabelRes = R.string.tv_menu_my_videos;
                break;

            case VIDEO_CLUB:
                menuLabelRes = R.string.tv_menu_vod;
                break;

            case VIDEO_CLUB_NC:
                menuLabelRes = R.string.tv_menu_vod;
                break;

            case LIVE_BY_SFR:
                menuLabelRes = R.string.tv_menu_live_by_sfr;
                break;

            case REPLAY_BY_SFR:
                menuLabelRes = R.string.tv_menu_replay_by_sfr;
                break;

            default:
                menuLabelRes = R.string.tv_menu_live;
                break;
        }

        return menuLabelRes;
    }

    @Override
    public String getDisplayName(Context context) {

        String name = "";

        int resourceId;
        // Groups the types into four categories: live, guide, replay and, for everything else
        // including NEO and MY_VIDEOS, VOD.
        switch (type) {

            case LIVE:
            case LIVE_BY_NC:
            case LIVE_BY_SFR:
                resourceId = R.string.tv_news_shortcut_cat_live;
                break;

            case GUIDE:
            case GUIDE_BY_NC:
                resourceId = R.string.tv_news_shortcut_cat_epg;
                break;

            case REPLAY:
            case REPLAY_BY_NC:
            case REPLAY_BY_SFR:
                resourceId = R.string.tv_news_shortcut_cat_replay;
                break;

            default:
                resourceId = R.string.tv_news_shortcut_cat_vod;
                break;
        }

        if (resourceId != 0) {
            name = context.getResources().getString(resourceId);
        }

        return name;
    }

    @Override
    public String toString() {
        StringBuilder dest = new StringBuilder();

        return dest.toString();
    }

    /**
     * Adapts plain SFRContent: its title becomes the subtitle, the description is an empty string
     * and the extra text is null.
     */
    public static class StreamContentWrapper extends BaseContentWrapper<SFRContent>
            implements Serializable {

        public StreamContentWrapper(ContentType type, SFRContent content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getSubtitle() {
            return content.getTitle();
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public String getExtra() {
            return null;
        }
    }

    /**
     * Adapts a VOD NC item, naming it by its own item type when it has one.
     */
    public static class VodNcWrapper extends BaseContentWrapper<VodNCItem> {

        public VodNcWrapper(ContentType type, VodNCItem content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getDisplayName(Context _context) {
            String displayName;
            // The item type's enum constant name is returned as is, not a localized string.
            // Without a type, the category name chosen from the ContentType is used instead.
            if (content.getType() != null) {
                displayName = content.getType().name();
            } else {
                displayName = super.getDisplayName(_context);
            }
            return displayName;
        }

        @Override
        public String getSubtitle() {
            return content.getTitle();
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public String getExtra() {
            return null;
        }
    }

    /**
     * Adapts an SFRVodItem and, unlike the other wrappers here, uses the item's summary as its
     * description.
     */
    public static class VodWrapper extends BaseContentWrapper<SFRVodItem> {

        public VodWrapper(ContentType type, SFRVodItem content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getDisplayName(Context _context) {
            String displayName;
            // The null check comes first because calling compareTo on a null type would throw.
            // Enum compareTo returns 0 only for the same constant, so this selects PACK offers,
            // which are labelled with the constant name of VodKind.SERIE rather than a localized
            // string.
            if (content.getType() != null && content.getType().compareTo(VodTypes.OfferType.PACK) == 0) {
                displayName = VodTypes.VodKind.SERIE.name();
            } else {
                displayName = super.getDisplayName(_context);
            }
            return displayName;
        }

        @Override
        public String getSubtitle() {
            return content.getTitle();
        }

        @Override
        public String getDescription() {
            return content.getSummary();
        }

        @Override
        public String getExtra() {
            return null;
        }
    }

    /**
     * Adapts a replay category; only its image and title are used, with an empty description and
     * null extra.
     */
    public static class ReplayCategoryWrapper extends BaseContentWrapper<SFRReplayCategory> {

        public ReplayCategoryWrapper(ContentType type, SFRReplayCategory content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getSubtitle() {
            return content.getTitle();
        }

        @Override
        public String getExtra() {
            return null;
        }

        @Override
        public String getDescription() {
            return "";
        }
    }

    /**
     * Maps image, title, description and extra the same way as VodNcWrapper, but keeps the
     * type-based display name inherited from BaseContentWrapper.
     */
    public static class VodNcItemWrapper extends BaseContentWrapper<VodNCItem> {

        public VodNcItemWrapper(ContentType type, VodNCItem content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getSubtitle() {
            return content.getTitle();
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public String getExtra() {
            return null;
        }
    }

    /**
     * Adapts an EPG program: the program title is the subtitle, and the program's own subtitle
     * becomes the extra line.
     */
    public static class EpgWrapper extends BaseContentWrapper<SFREpgProgram> {

        public EpgWrapper(ContentType type, SFREpgProgram content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getSubtitle() {
            return content.getTitle();
        }

        @Override
        public String getExtra() {
            return content.getSubtitle();
        }

        @Override
        public String getDescription() {
            return "";
        }
    }

    /**
     * Behaves exactly as EpgWrapper for every accessor.
     */
    public static class EpgLiveWrapper extends BaseContentWrapper<SFREpgProgram> {

        public EpgLiveWrapper(ContentType type, SFREpgProgram content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getSubtitle() {
            return content.getTitle();
        }

        @Override
        public String getExtra() {
            return content.getSubtitle();
        }

        @Override
        public String getDescription() {
            return "";
        }
    }

}
