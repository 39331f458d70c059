/*
 * Builds the JSON body of a login call: top-level login, password and apiVersion, plus a nested
 * "param" object holding four device fields. The Builder's setters fill a private LoginRequest,
 * build() copies the values into its JSONObject, and toJson returns that object. Setting a value
 * after build() has no effect on the JSON until build() is called again.
 */
package com.welvelia.android.auth.labox;

import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginRequest {

    private static final Logger log = LoggerFactory.getLogger(LoginRequest.class);

    private String login;
    private String password;
    private String apiVersion;

    private LoginRequest.DeviceInfo deviceInfo = new LoginRequest.DeviceInfo();
    /**
     * Empty until build() fills it; toJson hands out this same object, not a copy.
     */
    private JSONObject jsonParams =  new JSONObject();

    private LoginRequest() {
    }

    public JSONObject toJson() { return jsonParams; }

    public static LoginRequest.Builder builder() {
        return new LoginRequest.Builder();
    }

    public static class Builder {

        /**
         * One request per builder: each build() returns this same instance and rewrites its keys.
         */
        private LoginRequest request = new LoginRequest();

        /**
         * Protected, so callers outside the package and its subclasses start from builder().
         */
        protected Builder() {
        }

        /**
         * JSONObject.put with a null value removes the key, so an unset field is absent rather
         * than JSON null: without setApiVersion there is no "apiVersion" key. Any exception is
         * ignored, leaving the keys put so far, and the request is still returned.
         */
        public LoginRequest build() throws Error {

            try {
                JSONObject deviceParams =  new JSONObject();
                deviceParams.put(DeviceInfo.DeviceField.DEVICE_SOFT_VERSION.getKey(), request.deviceInfo.softVersion);
                deviceParams.put(DeviceInfo.DeviceField.DEVICE_MODEL.getKey(), request.deviceInfo.model);
                deviceParams.put(DeviceInfo.DeviceField.DEVICE_OS.getKey(), request.deviceInfo.os);
                deviceParams.put(DeviceInfo.DeviceField.DEVICE_ID.getKey(), request.deviceInfo.id);

                request.jsonParams.put(LoginParam.LOGIN.getKey(), request.login);
                request.jsonParams.put(LoginParam.PASSWORD.getKey(), request.password);
                request.jsonParams.put(LoginParam.API_VERSION.getKey(), request.apiVersion);
                // The device values go under "param", not at the top level.
                request.jsonParams.put(LoginParam.PARAM.getKey(), deviceParams);
            } catch (Exception e) {
            }

            return request;
        }

        public LoginRequest.Builder setLogin(final String login) {
            request.login = login;
            return this;
        }

        public LoginRequest.Builder setPassword(final String password) {
            request.password = password;
            return this;
        }

        public LoginRequest.Builder setApiVersion(final String apiVersion) {
            request.apiVersion = apiVersion;
            return this;
        }

        public LoginRequest.Builder setDeviceSoftVersion(final String softVersion){
            request.deviceInfo.softVersion = softVersion;
            return this;
        }

        public LoginRequest.Builder setDeviceModel(final String model){
            request.deviceInfo.model = model;
            return this;
        }

        public LoginRequest.Builder setDeviceOs(final String os){
            request.deviceInfo.os = os;
            return this;
        }

        public LoginRequest.Builder setDeviceId(final String id){
            request.deviceInfo.id = id;
            return this;
        }

    }

    private static class DeviceInfo {
        private String softVersion;
        private String model;
        private String os;
        private String id;

        public DeviceInfo() {
        }

        /**
         * Key names of the nested device object.
         */
        public enum DeviceField {

            DEVICE_SOFT_VERSION("DeviceSoftVersion"),
            DEVICE_MODEL("DeviceModel"),
            DEVICE_OS("DeviceOs"),
            DEVICE_ID("DeviceId");

            private final String value;

            DeviceField(final String value) {
                this.value = value;
            }

            String getKey() {
                return value;
            }
        }
    }

    /**
     * getKey is package-private, so only code in this package can read the wire names.
     */
    public enum LoginParam {
        LOGIN("login"),
        PASSWORD("password"),
        API_VERSION("apiVersion"),
        PARAM("param");

        private final String value;

        LoginParam(final String value) {
            this.value = value;
        }

        String getKey() {
            return value;
        }
    }
}
