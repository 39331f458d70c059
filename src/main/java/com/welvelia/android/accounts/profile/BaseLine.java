/*
 * Base for a subscriber line read from JSON, holding the two status fields every line must carry
 * and a validity test for string values.
 */
package com.welvelia.android.accounts.profile;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLine implements Serializable {

    private static final long serialVersionUID = 4523350582476841394L;
    /**
     * Transient, so it is null after Java deserialization and toString then prints null for it.
     */
    protected final transient JSONObject lineJson;
    private final String profilPsw;
    protected String statut;

    public BaseLine(JSONObject json) throws JSONException {
        this.lineJson = json;
        statut = lineJson.getString("statutJoya");
        profilPsw = lineJson.getString("profilPSW");
    }

     @Override public String toString() {
        return "linesJSONObj=" + lineJson +
           ", profilPSW='" + profilPsw + '\'' +
           ", statusJoya='" + statut + '\'';
    }

    public String getStatut() {

        return statut;
    }

    public String getProfilPsw() {
        return profilPsw;
    }


    /**
     * True only for non-null, non-empty text other than the literal "null".
     */
    public boolean isValid(String string) {
        return !TextUtils.isEmpty(string) && !(string.equals("null"));

    }
}
