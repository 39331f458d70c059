/*
 * Builds the cancel-record request for one recording. The base class stores the action and
 * credentials. The constructor then nests a JSON object holding only the PVR id under the PVR
 * parameters key.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

public class LaBoxCancelRecordRequest extends LaBoxRequest {

    private static final Logger LOG_TAG = LoggerFactory.getLogger(LaBoxCancelRecordRequest.class);

    public final static String ACTION = "CancelRecord";

    private PvrParameters parameters;

    public LaBoxCancelRecordRequest(String url, String login, String stbId, String stbToken, Integer pvrId) {
        super(url, LaBoxCancelRecordRequest.ACTION, login, stbId, stbToken);

        parameters = new PvrParameters(pvrId);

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

        public final String KEY_PVR_ID = "PVRId";

        Integer pvrID;

        public PvrParameters(Integer pvrId) {
            this.pvrID = pvrId;

            try {
                // Field initializers run before this body, so the instance key is already set
                // here. A null id leaves the object empty, because org.json's put removes null
                // values.
                put(KEY_PVR_ID, pvrID);
            } catch (Exception e) {
                // Nothing
            }
        }

    }

}
