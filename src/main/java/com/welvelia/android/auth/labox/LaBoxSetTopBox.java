/*
 * Serializable set-top box entry parsed leniently from one JSON object, with the same null and
 * false defaults as LaBoxProfile. Any exception during parsing becomes an AuthException, which
 * LaBoxUserProfile's list parser catches, ending the set-top box list at that entry.
 */
package com.welvelia.android.auth.labox;

import java.io.Serializable;

import org.json.JSONObject;

import com.welvelia.android.auth.error.AuthException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaBoxSetTopBox implements Serializable{

    private static final long serialVersionUID = 1576946363449788598L;

    private static final Logger log = LoggerFactory.getLogger(LaBoxSetTopBox.class);

    private final String IS_LABOX_KEY = "IsLaBox";
    private final String IS_MAIN_BOX_KEY = "IsMainBox";
    private final String MAC_ADDRESS_KEY = "MacAddress";
    private final String STB_TOKEN_KEY = "STBToken";
    private final String SMART_CARD_ID_KEY = "SmartCardId";

    /**
     * Never null once constructed, since optBoolean yields false for a missing key.
     */
    Boolean isLaBox; // JSON Key IsLaBox
    Boolean isMainBox; // JSON Key IsMainBox
    String macAddress; // JSON Key MacAddress
    String stbToken; // JSON Key STBToken
    String smartCardId; // JSON Key SmartCardId

    public LaBoxSetTopBox(JSONObject jsonObject) throws AuthException {
        // The opt calls do not throw on missing keys; a null jsonObject, for example, surfaces
        // here as a NullPointerException and is wrapped with type ServiceException.unknown.
        try {
            isLaBox = jsonObject.optBoolean(IS_LABOX_KEY);
            isMainBox = jsonObject.optBoolean(IS_MAIN_BOX_KEY);
            macAddress = jsonObject.optString(MAC_ADDRESS_KEY, null);
            stbToken = jsonObject.optString(STB_TOKEN_KEY, null);
            smartCardId = jsonObject.optString(SMART_CARD_ID_KEY, null);
        } catch (Exception e) {
            throw new AuthException(e, "LaboxSetTopBox(...) - failed to parse json with exception: " + e);
        }

    }

    @Override
    public String toString() {
        // Unlike LaBoxProfile, every field including stbToken is printed as stored.
        return "LaBoxSetTopBox{" +
                "isLaBox=" + isLaBox +
                ", isMainBox=" + isMainBox +
                ", macAddress='" + macAddress + '\'' +
                ", stbToken='" + stbToken + '\'' +
                ", smartCardId='" + smartCardId + '\'' +
                '}';
    }

    public Boolean getIsLaBox() { return isLaBox; }

    public Boolean getIsMainBox() { return isMainBox; }

    public String getMacAddress() { return macAddress; }

    public String getStbToken() { return stbToken; }

    public String getSmartCardId() { return smartCardId; }
}
