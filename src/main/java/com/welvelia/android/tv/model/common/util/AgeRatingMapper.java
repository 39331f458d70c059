/*
 * Maps several encodings of a content age rating onto the AgeRating enum, falling back to
 * TOUS_PUBLIC whenever a value is not recognised. Each method is a plain switch with no shared
 * state. The inputs are numeric strings, signed strings, and two integer scales that map
 * identically.
 */
package com.welvelia.android.tv.model.common.util;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRCommonType;

public class AgeRatingMapper {

    /**
     * Expects bare numbers: "12" gives MOINS_12, while null, empty or an unlisted value such as
     * "14" or "-12" gives TOUS_PUBLIC.
     */
    public static SFRCommonType.AgeRating fromNumericString(String code) {
        if (TextUtils.isEmpty(code)) {
            return SFRCommonType.AgeRating.TOUS_PUBLIC;
        }
        switch (code) {
            case "0":
                return SFRCommonType.AgeRating.TOUS_PUBLIC;
            case "10":
                return SFRCommonType.AgeRating.MOINS_10;
            case "12":
                return SFRCommonType.AgeRating.MOINS_12;
            case "16":
                return SFRCommonType.AgeRating.MOINS_16;
            case "18":
                return SFRCommonType.AgeRating.MOINS_18;
            default:
                return SFRCommonType.AgeRating.TOUS_PUBLIC;
        }
    }

    /**
     * Expects the signed form: "-16" gives MOINS_16, but the bare "16" and a differently cased
     * "tous publics" fall to the default.
     */
    public static SFRCommonType.AgeRating fromSignedString(String code) {
        if (TextUtils.isEmpty(code)) {
            return SFRCommonType.AgeRating.TOUS_PUBLIC;
        }
        switch (code) {
            case "Tous publics":
                return SFRCommonType.AgeRating.TOUS_PUBLIC;
            case "-10":
                return SFRCommonType.AgeRating.MOINS_10;
            case "-12":
                return SFRCommonType.AgeRating.MOINS_12;
            case "-16":
                return SFRCommonType.AgeRating.MOINS_16;
            case "-18":
                return SFRCommonType.AgeRating.MOINS_18;
            default:
                return SFRCommonType.AgeRating.TOUS_PUBLIC;
        }
    }

    /**
     * Levels 2 to 5 give the four restricted ratings in order, so 4 gives MOINS_16; 0, 1 and any
     * other value, negatives included, give TOUS_PUBLIC.
     */
    public static SFRCommonType.AgeRating fromLevelCode(int level) {
        switch (level) {
            case 2:
                return SFRCommonType.AgeRating.MOINS_10;
            case 3:
                return SFRCommonType.AgeRating.MOINS_12;
            case 4:
                return SFRCommonType.AgeRating.MOINS_16;
            case 5:
                return SFRCommonType.AgeRating.MOINS_18;
            case 1:
            case 0:
            default:
                return SFRCommonType.AgeRating.TOUS_PUBLIC;
        }
    }

    /**
     * Uses the same table as fromLevelCode, so 5 gives MOINS_18 here too.
     */
    public static SFRCommonType.AgeRating fromLevelIndex(int level) {
        switch (level) {
            case 2:
                return SFRCommonType.AgeRating.MOINS_10;
            case 3:
                return SFRCommonType.AgeRating.MOINS_12;
            case 4:
                return SFRCommonType.AgeRating.MOINS_16;
            case 5:
                return SFRCommonType.AgeRating.MOINS_18;
            case 1:
            case 0:
            default:
                return SFRCommonType.AgeRating.TOUS_PUBLIC;
        }
    }
}
