/*
 * Maps each VOD provider to the fixed identifiers the web services expect: store name, provider
 * id, catalog id and URL prefix. It also builds image descriptors from media ids or relative URLs.
 * Each mapping is a switch in which two providers have their own values and every other provider
 * takes the default branch. fromStoreName inverts getStoreName by scanning all providers. Image
 * paths join a provider-specific base from VodWebService with a directory fan-out derived from the
 * last characters of the id.
 */
package com.welvelia.android.tv.vod.cache2;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.vod.parse.VodWebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VodStoreInfo {

    private static final Logger log = LoggerFactory.getLogger(VodStoreInfo.class);

    /**
     * Returns the first provider in declaration order whose getStoreName equals the argument;
     * since providers in the default branch share one name, the first of them wins, and null or an
     * unknown name falls back to the provider result starts with.
     */
    public static VodTypes.Provider fromStoreName(String storeName) {
        VodTypes.Provider result = VodTypes.Provider.SFR;
        for (VodTypes.Provider store : VodTypes.Provider.values()) {
            if (TextUtils.equals(storeName, getStoreName(store))) {
                result = store;
                break;
            }
        }
        return result;
    }

    public static String getProviderId(VodTypes.Provider vodStore) {
        String result;

        switch(vodStore) {

            case CANALPLAY:
                result = "10902";
                break;

            case ZIVE:
                result = "12602";
                break;

            default:
                result = "10251";
                break;

        }

        return result;

    }

    public static String getStoreName(VodTypes.Provider vodStore) {
        String result;

        switch(vodStore) {

            case CANALPLAY:
                result = "CanalInfinityStore";
                break;

            case ZIVE:
                result = "NeoStore";
                break;

            default:
                result = "SFRStore";
                break;

        }

        return result;
    }


    public static String getCatalogId(VodTypes.Provider vodStore) {

        String result;

        switch(vodStore) {

            case CANALPLAY:
                result = "12801";
                break;

            case ZIVE:
                result = "14551";
                break;

            default:
                result = "11151";
                break;

        }

        return result;

    }

    public static String getUrlPrefix(VodTypes.Provider vodStore) {

        String result;

        switch(vodStore) {

            case CANALPLAY:
                result = "ccp";
                break;

            case ZIVE:
                result = "cne";
                break;

            default:
                result = "ctl";
                break;

        }

        return result;

    }


    /**
     * Chooses between the two content-type tokens from the flag alone.
     */
    public static String getContentType(boolean isSpt) {
        return isSpt ? "spt" : "vod";
    }


    /**
     * Returns null for an empty id; otherwise id "4567" gives prefix + "/7/6/5/4567_majaq.jpg", or
     * the same path ending "_jaqlandscape.jpg" for a horizontal billboard.
     */
    public static SFRImageInfo buildImageInfo(VodTypes.Provider vodStore, String mqubaId, boolean horizontalBillboard) {

        SFRImageInfo result = null;

        String prefix = getImagePathPrefix(vodStore);
        if (!TextUtils.isEmpty(mqubaId)) {
            String suffix = buildImagePathSuffix(mqubaId);

            String imageLocation;
            if (horizontalBillboard) {
                imageLocation =  prefix + suffix + "_jaqlandscape.jpg";

            } else {
                imageLocation =   prefix + suffix + "_majaq.jpg";
            }

            result = SFRImageInfo.builder().setUri(imageLocation).build();

        }

        return result;
    }

    /**
     * The base URL comes from a different VodWebService constant for each branch.
     */
    private static String getImagePathPrefix(VodTypes.Provider vodStore) {
        String result;

        switch (vodStore) {
            case CANALPLAY:
                result = VodWebService.URL_ORDER;
                break;

            case ZIVE:
                result = VodWebService.URL_STREAM;
                break;

            default:
                result = VodWebService.URL_SEARCH;
                break;

        }
        return result;
    }

    /**
     * Prepends the catalog base to a relative path; null or empty input gives null.
     */
    public static SFRImageInfo imageInfoFromUrl(String imageUrl) {

        SFRImageInfo result = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            String imageLocation =  VodWebService.URL_CATALOG + imageUrl;
            result = SFRImageInfo.builder().setUri(imageLocation).build();
        }

        return result;
    }


    /**
     * Builds "/c1/c2/c3/id" from the last three characters in reverse order, padding with "_" when
     * the id is shorter: "67" gives "/7/6/_/67" and "7" gives "/7/_/_/7"; null or empty ids give
     * null.
     */
    private static String buildImagePathSuffix(String mqubaId) {

        String result = null;
        char[] chars;
        StringBuilder image = new StringBuilder();

        if (mqubaId != null) {
            int length = mqubaId.length();
            if (length >= 1) {
                chars = mqubaId.toCharArray();
                image.append("/").append(chars[length - 1]);
                if (length > 1) {
                    image.append("/").append(chars[length - 2]);
                } else {
                    image.append("/").append("_");
                }
                if (length > 2) {
                    image.append("/").append(chars[length - 3]);
                } else {
                    image.append("/").append("_");
                }
                image.append("/").append(mqubaId);
                result = image.toString();
            }

        }


        return result;
    }


    /**
     * Null passes through as null; 90 minutes gives 5400.
     */
    public static  Integer minutesToSeconds(Integer minutes) {
        return (minutes == null) ? null : minutes * 60;
    }

}
