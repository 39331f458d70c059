/*
 * Provides the presentation mapping for VOD providers and personal video types, parallel to
 * BaseContentWrapper but keyed on a different set of ContentType values. Icon, small logo and menu
 * label are chosen from the type alone, and the display name defaults to an empty string. The two
 * nested wrappers adapt a plain SFRContent or an SFRVodItem; the latter names itself by video
 * quality when it has one. Extra text is null for both nested wrappers, since neither overrides
 * getExtra.
 */
package com.welvelia.android.tv.root.data.model;

import android.content.Context;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.root.R;

public abstract class DefaultContentWrapper<Wrapped> extends ContentWrapper<Wrapped> {

    /**
     * Constructeur.
     *
     * @param type Identifiant de nature du contenu encapsulé
     * @param content Contenu encapsulé
     */
    public DefaultContentWrapper(final ContentType type, final Wrapped content) {
        super(type, content);
    }

    @Override
    public String getExtra() {
        return null;
    }

    @Override
    public int getBezelIconRes() {
        int bezelIcon;

        // MY_VIDEOS and MY_VIDEOS_NC share one icon, while the two video club variants have
        // distinct logos. Live, guide and replay types all fall to the VOD icon.
        switch (type) {
            
            case NEO:
                bezelIcon = R.drawable.sfr_play;
                break;
            
            case MY_VIDEOS:
            case MY_VIDEOS_NC:
                bezelIcon = R.drawable.picto_actu_contenus;
                break;
            
            case VIDEO_CLUB:
                bezelIcon = R.drawable.clubvideo_logo;
                break;
            
            case VIDEO_CLUB_NC:
                bezelIcon = R.drawable.nc_videoclub;
                break;

            case VIDEO_STORE:
                bezelIcon = R.drawable.videostore;
                break;
            
            case PASS_CINEMA:
                bezelIcon = R.drawable.vod_pass_cinema;
                break;

            case PACK_3_VOD:
                bezelIcon = R.drawable.picto_packvod;
                break;

            case PASS_KIDS:
                bezelIcon = R.drawable.vod_pass_kids;
                break;

            case CANAL_PLAY:
                bezelIcon = R.drawable.vod_canal_play;
                break;

            default:
                bezelIcon = R.drawable.tv_bezel_vod_enabled;
                break;
        }

        return bezelIcon;
    }

    @Override
    public boolean isNeo() {
        return type == ContentType.NEO;
    }

    @Override
    public int getMenuLabelRes() {
        int menuLabelRes;

        // Only the two my-videos types have a label. Every other type returns -1, which is not a
        // resource id, so a caller needs to test for it before resolving a string.
        switch (type) {
            case MY_VIDEOS:
            case MY_VIDEOS_NC:
                menuLabelRes = R.string.tv_menu_my_videos;
                break;

            default:
                menuLabelRes = -1;
                break;
        }

        return menuLabelRes;
    }

    /**
     * Get the displayable drawable for this provider.
     *
     * @return the drawable resource id
     */
    public int getSmallLogoRes() {

        int resource;

        // Follows getBezelIconRes type for type. Video club, pass and CANAL_PLAY entries use a
        // white or small variant of the bezel drawable; MY_VIDEOS, VIDEO_STORE, PACK_3_VOD and the
        // default reuse the same drawable; NEO uses a different one.
        switch (type) {
            
            case NEO:
                resource = R.drawable.zive_devient_sfr_play_h;
                break;

            case MY_VIDEOS:
            case MY_VIDEOS_NC:
                resource = R.drawable.picto_actu_contenus;
                break;
            
            case VIDEO_CLUB:
                resource = R.drawable.clubvideo_logo_white;
                break;

            case VIDEO_CLUB_NC:
                resource = R.drawable.nc_videoclub_white;
                break;

            case VIDEO_STORE:
                resource = R.drawable.videostore;
                break;

            case PASS_CINEMA:
                resource = R.drawable.vod_pass_cinema_small;
                break;

            case PACK_3_VOD:
                resource = R.drawable.picto_packvod;
                break;

            case PASS_KIDS:
                resource = R.drawable.vod_pass_kids_small;
                break;

            case CANAL_PLAY:
                resource = R.drawable.vod_canal_play_small;
                break;

            default:
                resource = R.drawable.tv_bezel_vod_enabled;
                break;
        }

        return resource;
    }

    @Override
    public String getDisplayName(final Context _context) {

        // There is no type-based category name here. Subclasses that don't override this get an
        // empty string, not null.
        String displayName = "";

        return displayName;
    }
    
    @Override
    public String toString() {
        StringBuilder dest = new StringBuilder();

        return dest.toString();
    }

    /**
     * Encapsuleur pour un objet de base.
     */
    public static class ContentObjectWrapper extends DefaultContentWrapper<SFRContent> {

        /**
         * Constructeur.
         *
         * @param type Type du contenu
         * @param content Le contenu.
         */
        public ContentObjectWrapper(final ContentType type, final SFRContent content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getDisplayName(final Context _context) {
            String displayName;
            // Delegates unchanged, so plain content wrappers always show an empty display name.
            displayName = super.getDisplayName(_context);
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

        /**
         * Returns the same reference as the public content field, already typed as SFRContent.
         */
        public SFRContent getSfrContent() {
            return content;
        }
    }

    /**
     * Encapsuleur d'un contenu VOD.
     */
    public static class VodItemWrapper extends DefaultContentWrapper<SFRVodItem> {

        /**
         * Constructeur.
         *
         * @param type Type de produit VOD
         * @param content Le contenu.
         */
        public VodItemWrapper(final ContentType type, final SFRVodItem content) {
            super(type, content);
        }

        @Override
        public SFRImageInfo getImage() {
            return content.getImageInfo();
        }

        @Override
        public String getDisplayName(final Context _context) {
            String displayName;
            // The video quality's enum constant name is shown as is. With no quality set, the
            // inherited empty string is returned.
            if (content.getVideoQuality() != null) {
                displayName = content.getVideoQuality().name();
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

        public SFRVodItem getVodItem() {
            return content;
        }
    }
    
}
