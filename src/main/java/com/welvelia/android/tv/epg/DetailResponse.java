/*
 * Gson envelope whose "Data" key holds a ProgramDetail, and whose toString returns empty text.
 */
package com.welvelia.android.tv.epg;

public class DetailResponse {
    @com.google.gson.annotations.SerializedName("Data")
    private ProgramDetail data;

    public ProgramDetail getData() {
        return data;
    }

    @Override
    public String toString() {
        return "";
    }
}
