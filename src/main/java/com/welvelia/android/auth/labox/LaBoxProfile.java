/*
 * Serializable profile entry read from one JSON object. Parsing is lenient: a missing string key
 * leaves null and a missing boolean key reads as false, so the constructor does not fail on absent
 * keys.
 */
package com.welvelia.android.auth.labox;

import java.io.Serializable;

import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaBoxProfile implements Serializable {

    private static final long serialVersionUID = 2275048072678922751L;

    private static final Logger log = LoggerFactory.getLogger(LaBoxProfile.class);

    private final String ACTIVE_KEY = "Active";
    private final String ID_KEY = "Id";
    private final String PROFILE_TOKEN_KEY = "ProfileToken";
    private final String PSEUDONYM_KEY = "Pseudonym";
    private final String CONFIRMED_KEY = "isConfirmed";
    private final String DEFAULT_KEY = "isDefault";

    /**
     * The Boolean fields are boxed from optBoolean's primitive result, so they are never null
     * after construction.
     */
    Boolean active; // JSON Key Active
    String id; // JSON Key Id
    String profileToken; // JSON Key ProfileToken
    String pseudonym; // JSON Key Pseudonym
    Boolean confirmed; // JSON Key isConfirmed
    Boolean isDefault; // JSON Key isDefault

    @Override
    public String toString() {
        // The profile token is printed as '***', so logging a profile or a list of them keeps the
        // token out.
        return "LaBoxProfile{" +
                "isDefault=" + isDefault +
                ", isConfirmed=" + confirmed +
                ", pseudonym='" + pseudonym + '\'' +
                ", profileToken='***'" +
                ", id='" + id + '\'' +
                ", active=" + active +
                '}';
    }

    /**
     * jsonObject must be non-null; unlike the set-top box and user profile parsers, nothing here
     * wraps the resulting exception.
     */
    public LaBoxProfile(JSONObject jsonObject) {
        active = jsonObject.optBoolean(ACTIVE_KEY);
        // The null fallback keeps an absent key distinguishable from an empty string.
        id = jsonObject.optString(ID_KEY, null);
        profileToken = jsonObject.optString(PROFILE_TOKEN_KEY, null);
        pseudonym = jsonObject.optString(PSEUDONYM_KEY, null);
        confirmed = jsonObject.optBoolean(CONFIRMED_KEY);
        isDefault = jsonObject.optBoolean(DEFAULT_KEY);
    }

    public String getId() {
        return id;
    }

    public String getProfileToken() {
        return profileToken;
    }

    public Boolean getActive() { return active; }

    public Boolean getIsDefault() { return isDefault; }

    public String getPseudonym() { return pseudonym; }
}
