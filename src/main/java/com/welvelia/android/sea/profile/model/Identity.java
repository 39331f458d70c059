/*
 * Holds an identity value and type with a JSON user profile, and converts lists of identities to
 * and from a flat string. Each identity is written as its value, its type and the profile's JSON
 * text joined by '#', and identities are joined by ';'. Decoding reverses this and parses the JSON
 * text back into a JSONObject.
 */
package com.welvelia.android.sea.profile.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Identity
{
    public final String value;
    public final String type;
    public JSONObject userProfile;

    public Identity(String value, String type)
    {
        // Starts with an empty JSONObject, so userProfile is never null for identities built from
        // value and type alone; the XML handler relies on this when it adds profile attributes.
        this(value, type, new JSONObject());
    }

    public Identity(String value, String type, JSONObject userProfile)
    {
        super();
        this.value = value;
        this.type = type;
        this.userProfile = userProfile;
    }

    @Override
    public String toString()
    {
        // Return an empty string
        return "";
    }

    /** encode a list of identities into a string */
    public static String encodeIdentities(ArrayList<Identity> identities)
    {
        StringBuilder sb = new StringBuilder();
        for (Identity identity : identities)
        {
            if (sb.length() > 0)
            {
                sb.append(";");
            }
            sb.append(identity.value);
            sb.append("#");
            sb.append(identity.type);
            sb.append("#");
            sb.append(identity.userProfile.toString());
        }
        return sb.toString();
    }

    /** decode a string into an Identity list */
    public static ArrayList<Identity> decodeIdentities(String identities)
    {
        ArrayList<Identity> result = null;
        // Returns null for null or empty input.
        if (identities != null && identities.length() > 0)
        {
            result = new ArrayList<Identity>();
            String[] items = identities.split(";");
            for (String item : items)
            {
                if (item != null && item.length() > 0)
                {
                    String[] values = item.split("#");
                    // Only items with exactly three fields are kept, and an item whose third field
                    // is not valid JSON is dropped by the empty catch.
                    if (values != null && values.length == 3)
                    {
                        try
                        {
                            Identity id = new Identity(values[0], values[1], new JSONObject(values[2]));
                            result.add(id);
                        }
                        catch (JSONException e)
                        {
                        }
                    }
                }
            }
        }
        return result;
    }
}
