/*
 * Builds the JSON body of a token request in its constructor: four top-level keys plus a nested
 * "param" object made by TokenRequestParams, whose "Action" is always "GetToken". getJson and
 * toString expose the result. The JSONObject is filled once, so changing the fields afterwards
 * does not alter it.
 */
package com.welvelia.android.auth.labox;

import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenRequest {

    private static final Logger log = LoggerFactory.getLogger(TokenRequest.class);

    JSONObject json = new JSONObject();
    String macAddress;
    String smartCardId;
    String apiVersion;
    String deviceId;
    TokenRequestParams tokenParams;

    public JSONObject getJson(){
        return this.json;
    }

    public TokenRequest(final String macAddress, final String smartCardId,
                        final String apiVersion, final String deviceId,
                        final String tmpDeviceMacAddress,
                        final String tmpDeviceModel, final String tmpMobileVersion) {

        this.macAddress = macAddress;
        this.smartCardId = smartCardId;
        this.apiVersion = apiVersion;
        this.deviceId = deviceId;
        this.tokenParams = new TokenRequestParams(tmpDeviceMacAddress, tmpDeviceModel, tmpMobileVersion);

        // A null argument leaves its key out, since put with null removes it. If a put throws, the
        // early return keeps only the keys written before it.
        try {
            this.json.put("macAddress", macAddress);
            this.json.put("smartCardId", smartCardId);
            this.json.put("apiVersion", apiVersion);
            this.json.put("DeviceId", deviceId);
            this.json.put("param", tokenParams.json);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }


    /**
     * A non-static inner class, so each instance belongs to a TokenRequest; the constructor above
     * makes one per request.
     */
    public class TokenRequestParams {
        JSONObject json = new JSONObject();
        String action = "GetToken";
        String deviceMacAddress;
        String deviceModel;
        String mobileVersion;

        public TokenRequestParams(final String tmpDeviceMacAddress, final String tmpDeviceModel,
                                  final String tmpMobileVersion) {

            this.deviceMacAddress = tmpDeviceMacAddress;
            this.deviceModel = tmpDeviceModel;
            this.mobileVersion = tmpMobileVersion;

            // Same null and failure handling as the outer constructor, minus the early return.
            try {
                this.json.put("Action", action);
                this.json.put("DeviceMacAddress", deviceMacAddress);
                this.json.put("DeviceModel", deviceModel);
                this.json.put("MobileVersion", mobileVersion);
            } catch (Exception e) {

            }
        }

    }
}
