/*
 * Account profile read from the "Data" object of an auth response. Scalar fields use the lenient
 * opt calls, while the "Profiles" and "SetTopBoxes" arrays are parsed element by element into
 * LaBoxProfile and LaBoxSetTopBox lists. Failures in either array are swallowed, so a profile is
 * built even when its lists are absent or partial; only a failure outside them becomes an
 * AuthException.
 */
package com.welvelia.android.auth.labox;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.welvelia.android.auth.error.AuthException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaBoxUserProfile implements Serializable {

    private static final long serialVersionUID = -5779156372521447326L;
    private static final Logger log = LoggerFactory.getLogger(LaBoxUserProfile.class);

    private final String CITY_KEY = "City";
    private final String FIRST_NAME_KEY = "FirstName";
    private final String HAS_MULTISCREEN_KEY = "HasMultiscreen";
    private final String HAS_VOD_ACCESS_KEY = "HasVodAccess";
    private final String ID_KEY = "Id";
    private final String IS_ALLOWED_DEVICE_KEY = "IsAllowedDevice";
    private final String ISP_KEY = "Isp";
    private final String LAST_NAME_KEY = "LastName";
    private final String NAME_KEY = "Name";
    private final String OFFER_NAME_KEY = "OfferName";
    private final String POSTAL_CODE_KEY = "PostalCode";
    private final String PROFILES_KEY = "Profiles";
    private final String ROAD_NAME_KEY = "RoadName";
    private final String ROAD_NUMBER_KEY = "RoadNumber";
    private final String SET_TOP_BOXES_KEY = "SetTopBoxes";

    String city; // JSON Key City
    String firstName; // JSON Key FirstName
    Boolean hasMultiscreen; // JSON Key HasMultiscreen
    Boolean hasVodAccess; // JSON Key HasVodAccess
    String id; // JSON Key Id
    Boolean isAllowedDevice; // JSON Key IsAllowedDevice
    String isp; // JSON Key Isp
    String lastName; // JSON Key LastName
    String name; // JSON Key Name
    String offerName; // JSON Key OfferName
    String postalCode; // JSON Key PostalCode
    ArrayList<LaBoxProfile> profiles; // JSON Key Profiles
    String roadName; // JSON Key RoadName
    String roadNumber; // JSON Key RoadNumber
    ArrayList<LaBoxSetTopBox> setTopBoxes; // JSON Key SetTopBoxes


    /**
     * A null jsonObject throws at the first opt call and is rethrown as an AuthException with
     * ServiceException.unknown.
     */
    public LaBoxUserProfile(JSONObject jsonObject) throws AuthException {
        try {
            city = jsonObject.optString(CITY_KEY, null);
            firstName = jsonObject.optString(FIRST_NAME_KEY, null);
            hasMultiscreen = jsonObject.optBoolean(HAS_MULTISCREEN_KEY);
            hasVodAccess = jsonObject.optBoolean(HAS_VOD_ACCESS_KEY);
            id = jsonObject.optString(ID_KEY, null);
            isAllowedDevice = jsonObject.optBoolean(IS_ALLOWED_DEVICE_KEY);
            isp = jsonObject.optString(ISP_KEY, null);
            lastName = jsonObject.optString(LAST_NAME_KEY, null);
            name = jsonObject.optString(NAME_KEY, null);
            offerName = jsonObject.optString(OFFER_NAME_KEY, null);
            postalCode = jsonObject.optString(POSTAL_CODE_KEY, null);

            // getJSONArray throws when "Profiles" is missing or not an array, and the empty catch
            // leaves profiles null rather than an empty list.
            try {
                profiles = parseProfiles(jsonObject.getJSONArray(PROFILES_KEY));
            } catch (Exception e) {
            }

            // Read after the inner try, so a bad profiles array does not stop these two fields
            // from being set.
            roadName = jsonObject.optString(ROAD_NAME_KEY, null);
            roadNumber = jsonObject.optString(ROAD_NUMBER_KEY, null);
        } catch (Exception e) {
            throw new AuthException(e, "LaBoxUserProfile parsing failed with exception: " + e);
        }

        // Outside the outer try, so this runs only when the scalar fields parsed; the same
        // null-versus-list rule as profiles applies.
        try {
            setTopBoxes = parseSetTopBoxes(jsonObject.getJSONArray(SET_TOP_BOXES_KEY));
        } catch (Exception e) {
        }

    }

    @Override
    public String toString() {
        // ArrayList.toString calls each element's toString, so profile tokens appear masked here.
        return "LaBoxUserProfile{" +
                "city='" + city + '\'' +
                ", firstName='" + firstName + '\'' +
                ", hasMultiscreen=" + hasMultiscreen +
                ", hasVodAccess=" + hasVodAccess +
                ", id='" + id + '\'' +
                ", isAllowedDevice=" + isAllowedDevice +
                ", isp='" + isp + '\'' +
                ", lastName='" + lastName + '\'' +
                ", name='" + name + '\'' +
                ", offerName='" + offerName + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", profiles=" + profiles +
                ", roadName='" + roadName + '\'' +
                ", roadNumber='" + roadNumber + '\'' +
                ", setTopBoxes=" + setTopBoxes +
                '}';
    }

    /**
     * Builds entries in array order and stops at the first element that is not an object, keeping
     * those before it: [obj, 5, obj] gives a one-item list. An empty array gives an empty list.
     */
    private ArrayList<LaBoxProfile> parseProfiles(JSONArray jsonArray) {

        ArrayList<LaBoxProfile> boxProfileList = new ArrayList<LaBoxProfile>();

        if (jsonArray != null) {
            try {
                for (int i = 0; i< jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    boxProfileList.add(new LaBoxProfile(jsonObject));
                }
            } catch (Exception e) {
            }
        }

        return boxProfileList;
    }

    /**
     * Same stop-at-first-failure rule as parseProfiles; an AuthException from a LaBoxSetTopBox
     * constructor also ends the list there.
     */
    private ArrayList<LaBoxSetTopBox> parseSetTopBoxes(JSONArray jsonArray) {

        ArrayList<LaBoxSetTopBox> setTopBoxesList = new ArrayList<LaBoxSetTopBox>();

        if (jsonArray != null) {
            try {
                for (int i = 0; i< jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    setTopBoxesList.add(new LaBoxSetTopBox(jsonObject));
                }
            } catch (Exception e) {
            }
        }

        return setTopBoxesList;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * null when the key was absent or not an array; empty or shortened when the array was present
     * but empty or had a bad element.
     */
    public ArrayList<LaBoxProfile> getProfiles() {
        return profiles;
    }

    /**
     * Same null, empty or shortened outcomes as getProfiles.
     */
    public ArrayList<LaBoxSetTopBox> getSetTopBoxes() {
        return setTopBoxes;
    }
}
