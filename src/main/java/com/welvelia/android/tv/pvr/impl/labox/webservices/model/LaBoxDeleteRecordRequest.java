package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import d.b.b_2;
import d.b.c_2;

import org.json.JSONObject;

/**
 * Delete record request
 */
public class LaBoxDeleteRecordRequest extends LaBoxRequest {

    private static final b_2 LOG_TAG = c_2.a(LaBoxDeleteRecordRequest.class);

    public final static String ACTION = "DeleteRecord";

    private PvrParameters parameters;

    /**
     * The parameters are nested under PVR_PARAMETERS. A failed put is swallowed and the request
     * goes out without them.
     */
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

        /**
         * A null pvrId leaves PVRId out, because org.json removes keys put with null.
         */
        public PvrParameters(Integer pvrId) {
            this.pvrID = pvrId;

            try {
                put(KEY_PVR_ID, pvrID);
            } catch (Exception e) {
                // Nothing
            }
        }

    }
}
