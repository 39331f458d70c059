/*
 * Builds the delete-record request, which names one recording by its PVR id. After the base class
 * records the action and credentials, a JSON object holding just that id is nested under the PVR
 * parameters key.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

/**
 * Delete record request
 */
public class LaBoxDeleteRecordRequest extends LaBoxRequest {

    private static final Logger LOG_TAG = LoggerFactory.getLogger(LaBoxDeleteRecordRequest.class);

    public final static String ACTION = "DeleteRecord";

    private PvrParameters parameters;

    public LaBoxDeleteRecordRequest(String url, String login, String stbId, String stbToken, Integer pvrId) {
        super(url, LaBoxDeleteRecordRequest.ACTION, login, stbId, stbToken);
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
                // KEY_PVR_ID is already assigned here because instance initializers run before the
                // constructor body. Passing a null id yields an empty object, because org.json's
                // put removes the key.
                put(KEY_PVR_ID, pvrID);
            } catch (Exception e) {
                // Nothing
            }
        }

    }
}
