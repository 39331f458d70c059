/*
 * Settings for Surcouf requests, fetched from AppContext: token is the base prefix of the
 * media.json URL, and both offsets are in minutes.
 */
package com.welvelia.android.tv.surcouf;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import com.welvelia.android.tv.model.lookup.RecordKey;

public class SurcoufParams implements RecordKey {

    /**
     * LinkedHashSet keeps first-seen order and drops repeated URLs; getUrls copies them into a new
     * array.
     */
    private Set<String> urls = new LinkedHashSet<String>();
    public String token;
    public int offsetStartMinutes;
    public int offsetEndMinutes;

    public void addUrls(String... urls) {
        this.urls.addAll(Arrays.asList(urls));
    }

    public String[] getUrls() {
        return urls.toArray(new String[0]);
    }
}
