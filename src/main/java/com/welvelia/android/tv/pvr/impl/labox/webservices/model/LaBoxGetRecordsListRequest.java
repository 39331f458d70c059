/*
 * Builds the request for the list of recordings on the box. The constructor hands the action and
 * credentials to the base class. It then nests a PvrParameters object that asks for protected
 * recordings only when a PIN is supplied.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

public class LaBoxGetRecordsListRequest extends LaBoxRequest {

    private static final Logger LOG_TAG = LoggerFactory.getLogger(LaBoxGetRecordsListRequest.class);

    public final static String ACTION = "GetRecordsList";

    private PvrParameters parameters;

    public LaBoxGetRecordsListRequest(String url, String login, String stbId, String stbToken, Boolean includeProtected, String pinCode) {
        super(url, LaBoxGetRecordsListRequest.ACTION, login, stbId, stbToken);
        parameters = new PvrParameters(includeProtected, pinCode);

        try {
            super.request.put(LaBoxRequest.Key.PVR_PARAMETERS.toString(), parameters);
        } catch (Exception e) {
            // Nothing
        }
    }

    public PvrParameters getParameters() {
        return parameters;
    }

    public static class PvrParameters extends JSONObject {

        public final String KEY_INCLUDE_PROTECTED = "IncludeProtected";
        public final String KEY_INCLUDE_PIN_CODE = "PinCode";

        private Boolean includeProtected;
        private String pinCode;

        public PvrParameters(Boolean includeProtected, String pinCode) {
            this.includeProtected = includeProtected;
            this.pinCode = pinCode;

            try {
                // True with "1234" sends both keys. True with a null or empty PIN, or false, sends
                // IncludeProtected false and no PinCode. A null includeProtected fails on
                // unboxing, and the catch leaves the object empty.
                if (!includeProtected || pinCode == null || pinCode.isEmpty()) {
                    put(KEY_INCLUDE_PROTECTED, false);
                } else {
                    put(KEY_INCLUDE_PROTECTED, includeProtected);
                    put(KEY_INCLUDE_PIN_CODE, pinCode);
                }
            } catch (Exception e) {
                // Nothing
            }
        }

        /**
         * The getters return the constructor arguments, not what was sent, so they can differ from
         * the JSON.
         */
        public Boolean getIncludeProtected() {
            return includeProtected;
        }

        public String getPinCode() {
            return pinCode;
        }

    }

}
