/*
 * Fixed-line record built from one JSON object; the constructor reads every field with a required
 * getter, so any missing key throws JSONException and no line is created.
 */
package com.welvelia.android.accounts.profile;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FixLine extends BaseLine implements Serializable {
    private static final long serialVersionUID = 1566595991949897110L;
    
    private final boolean numericable;
    private final String  ndi;
    private final String  idNc;
    private final String  crmId;
    private final String  typeCsu;
    private final String  gamme;

     /**
      * Lists only this class's fields; the status fields held by BaseLine are not included.
      */
     @Override public String toString() {
        return "FixLine{" +
           "isNumericable=" + numericable +
           ", ndi='" + ndi + '\'' +
           ", crmId='" + crmId + '\'' +
           ", typeCSU='" + typeCsu + '\'' +
           ", gamme='" + gamme + '\'' +
           ", idNC='" + idNc + '\'' +
           '}';
    }

    public FixLine(JSONObject lineJson) throws JSONException {
        super(lineJson);
        // getBoolean accepts a JSON boolean or the strings "true"/"false" in any case, and throws
        // on anything else.
        numericable = lineJson.getBoolean("isNumericable");
        idNc = lineJson.getString("idNC");
        ndi = lineJson.getString("ndi");
        crmId = lineJson.getString("crmid");
        typeCsu = lineJson.getString("typeCSU");
        gamme = lineJson.getString("gamme");

    }

    public boolean isNumericable() {
        return numericable;
    }

    public String getNdi() {
        return ndi;
    }

    public String getIdNc() {
        return idNc;
    }

    public String getCrmId() {
        return crmId;
    }

    public String getTypeCsu() {
        return typeCsu;
    }

    public String getGamme() {
        return gamme;
    }

    /**
     * UserProfileParser keeps the first fix line for which this holds, so a crmid of "null" or ""
     * rules the line out.
     */
    public boolean isCrmIdValid() {
        return isValid(crmId);
    }

}
