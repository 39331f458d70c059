/*
 * Lists the kinds of network a cache entry can record as the source of its data.
 */
package com.welvelia.android.tv.model.userdata;

public enum NetworkType {
    FIXE_SFR,
    FIXE_SFR_WHOLESALE,
    FIXE_NC_LEGACY,
    MOBILE,
    MOBILE_AGS,
    OTT
}
