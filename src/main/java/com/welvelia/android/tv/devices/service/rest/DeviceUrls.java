/*
 * Builds the device web-service URLs from the static ServiceConfig values, so
 * ServiceConfig.environment and userSession must be set first or these methods fail with a
 * NullPointerException.
 */
package com.welvelia.android.tv.devices.service.rest;

import com.welvelia.android.tv.devices.ServiceConfig;

public class DeviceUrls {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(DeviceUrls.class);

    /**
     * Example: commerceUrl + servicePath + "/devices/" + deviceId.
     */
    public static String getDevicesUrl(String deviceId) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ServiceConfig.environment.commerceUrl);
        buffer.append(ServiceConfig.userSession.servicePath);
        buffer.append("/devices/");
        buffer.append(nonNullDeviceId(deviceId));
        return buffer.toString();
    }

    /**
     * The device to remove is appended as given, with no encoding and no fallback, so a null
     * becomes the text null. For example token t and id 42 give commerceUrl + servicePath +
     * "/devices/remove/t/42".
     */
    public static String getRemoveDeviceUrl(String deviceId, String removeDeviceId) {

        final StringBuffer buffer = new StringBuffer();
        buffer.append(ServiceConfig.environment.commerceUrl);
        buffer.append(ServiceConfig.userSession.servicePath);
        buffer.append("/devices/remove/");
        buffer.append(nonNullDeviceId(deviceId));
        buffer.append("/");
        buffer.append(removeDeviceId);
        return buffer.toString();
    }

    /**
     * Only null falls back to defaultId; an empty string is kept as it is.
     */
    private static String nonNullDeviceId(String deviceId) {
        if (deviceId == null) {
            deviceId = ServiceConfig.userSession.defaultId;
        }
        return deviceId;
    }
}
