/*
 * Builds a request payload as a JSONObject whose "Params" key holds a nested object with the
 * device id, action, token, soft version and model. The constructor fills both the plain fields
 * and the nested object, and setToken later keeps the token in step in both places.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

/**
 * Extends JSONObject, so the instance itself is the payload that gets serialized.
 */
public class LaBoxRequest extends JSONObject {

    private static final Logger LOG_TAG = LoggerFactory.getLogger(LaBoxRequest.class);
    public enum Key {
        DEVICE_ID("DeviceId"),
        ACTION("Action"),
        TOKEN("Token"),
        DEVICE_SOFT_VERSION("DeviceSoftVersion"),
        DEVICE_MODEL("DeviceModel"),
        PARAMS("Params"),
        PVR_PARAMETERS("PvrParams");

        private String key;
        Key(final String pKey) {
            this.key = pKey;
        }

        @Override
        public String toString() {
            return this.key;
        }


    }

    private String deviceId;
    private String action;
    private String token;
    private String deviceSoftVersion;
    private String deviceModel;
    /**
     * Protected so subclasses can add entries to the nested object, which appears under "Params".
     */
    protected JSONObject request;


    public String getDeviceId() {
        return deviceId;
    }

    public String getAction() {
        return action;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String pToken) {
        this.token = pToken;
        try {
            // In org.json, put with a null value removes the key, so setToken(null) drops "Token"
            // from the payload. Any exception is swallowed, and the field stays updated.
            this.request.put(Key.TOKEN.toString(), this.token);
        } catch (Exception e) {}
    }

    public String getDeviceSoftVersion() {
        return deviceSoftVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public JSONObject getRequest() {
        return request;
    }

    public LaBoxRequest(final String pDeviceId,
                        final String pAction,
                        final String pToken,
                        final String pDeviceSoftVersion,
                        final String pDeviceModel) {
        super();

        this.deviceId = pDeviceId;
        this.action = pAction;
        this.token = pToken;
        this.deviceSoftVersion = pDeviceSoftVersion;
        this.deviceModel = pDeviceModel;

        // The request fields are nested under the "Params" key of this object
        this.request = new JSONObject();
        try {
            // Attached before it is filled. This works because put stores the reference, so later
            // puts into request still show up under "Params".
            this.put(Key.PARAMS.toString(), request);

            // A null argument leaves its key out. An exception at any put silently skips the
            // remaining puts.
            this.request.put(Key.DEVICE_ID.toString(), this.deviceId);
            this.request.put(Key.ACTION.toString(), this.action);
            this.request.put(Key.TOKEN.toString(), this.token);
            this.request.put(Key.DEVICE_SOFT_VERSION.toString(), this.deviceSoftVersion);
            this.request.put(Key.DEVICE_MODEL.toString(), this.deviceModel);
        } catch (Exception e) {}
    }
}
