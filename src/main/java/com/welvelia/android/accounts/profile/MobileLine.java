/*
 * Mobile-line record built from one JSON object; msisdn, statutCSU and segment are required along
 * with BaseLine's status fields, and a missing one throws JSONException.
 */
package com.welvelia.android.accounts.profile;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileLine extends BaseLine implements Serializable {
    private static final long serialVersionUID = -1351371176697501029L;
    private static final String EMPTY_VALUE = "";

    private final String msisdn;
    private final String statutCsu;
    private final String segment;

    /**
     * Omits the BaseLine status fields and the source JSON.
     */
    @Override
    public String toString() {
        return "MobileLine{" +
           "msisdn='" + msisdn + '\'' +
           ", statusCSU='" + statutCsu + '\'' +
           ", segment='" + segment + '\'' +
           '}';
    }

    public MobileLine(JSONObject lineJson) throws JSONException {
        super(lineJson);
        msisdn = lineJson.getString("msisdn");
        statutCsu = lineJson.getString("statutCSU");
        segment = lineJson.getString("segment");

    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getStatutCsu() {
        return statutCsu;
    }

    public String getSegment() {
        return segment;
    }

    /**
     * UserProfileParser keeps the first mobile line for which this is true; an empty or "null"
     * msisdn fails it.
     */
    public boolean hasMsisdn() {
        return isValid(msisdn);
    }

}
