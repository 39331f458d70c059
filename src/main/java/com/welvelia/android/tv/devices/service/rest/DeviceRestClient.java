/*
 * Lists and removes authent devices over a JSON web service, using the inherited DeviceUrls
 * helpers for the URLs. Both methods send an empty form-encoded body with a Tvi-Authorization
 * header built by CredentialEncryptor, and report the outcome through callback.trackEvent. Request
 * and parse failures become FAILURE events instead of exceptions, and the caller gets an empty
 * list or false.
 */
package com.welvelia.android.tv.devices.service.rest;

import com.welvelia.android.tv.model.common.network.CredentialEncryptor;
import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.model.device.Device;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRestClient extends DeviceUrls {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(DeviceRestClient.class);

    public static List<Device> fetchDevices(final AppContext config, final AppEventListenerRegistry callback, String token) {
        final List<Device> l = new ArrayList<Device>();
        final String url = getDevicesUrl(token);
        // One builder serves the whole call; its key and throwable are set just before each
        // trackEvent.
        final ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_NCTV_GET_DEVICES);
        JSONObject json = null;
        try {
            json = HttpRequestHelper.fetchJson(config, url, new byte[]{}, "application/x-www-form-urlencoded", HttpRequestHelper
                    .HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization")
                            .addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");
            // A non-null Data member counts as success, and SUCCESS is sent even when the array is
            // empty. If Data is not an array, getJSONArray throws and the catch below reports
            // FAILURE instead.
            if (json != null && !json.isNull("Data")) {
                JSONArray data = json.getJSONArray("Data");
                callback.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
                if (data != null && data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        // Entries that are not JSON objects are skipped. optString gives an empty
                        // string for a missing Id or Name, so such devices are still added, and
                        // every device gets connection type FTTB.
                        JSONObject d = data.optJSONObject(i);
                        if (d != null) {
                            l.add(Device.builder()
                                    .setId(d.optString("Id"))
                                    .setDescription(d.optString("Name"))
                                    .setConnectionType(Device.ConnectionType.FTTB).build());
                        }
                    }
                }
            } else if (json != null && json.isNull("Data")) {
                // A response without Data, or with Data set to JSON null, is reported as FAILURE
                // carrying the response text. A null response sends no event at all and yields an
                // empty list.
                callback.trackEvent(event
                        .setKey(ReportEvent.Outcome.FAILURE)
                        .setThrowable(new Throwable(json != null ? json.toString() : "myJsonResponse is null"))
                        .build());
            }

        } catch (JSONException jsonEx) {
            // After any failure the list keeps whatever devices were added before it, usually
            // none.
            callback.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(jsonEx).build());
        } catch (Exception ex) {
            callback.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(ex).build());
        }
        return l;
    }

    public static boolean removeDevice(final AppContext config, final AppEventListenerRegistry callback, String token, String id) {
        // The URL carries both the token and the id of the device to remove.
        final String url = getRemoveDeviceUrl(token, id);
        final ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_NCTV_GET_DEVICESREMOVE);
        JSONObject json = null;
        boolean success = false;
        try {
            json = HttpRequestHelper.fetchJson(config, url, new byte[]{}, "application/x-www-form-urlencoded", HttpRequestHelper
                    .HeaderList.builder().add(HttpRequestHelper.Header.builder().name("Tvi-Authorization")
                            .addValue(CredentialEncryptor.getInstance().buildTokenPrimary()).build()).build(), "UTF-8");
        } catch (Exception ex) {
            // After a request failure json stays null, so the check below sends a second FAILURE
            // event with the placeholder text.
            callback.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(ex).build());
        }

        if (json != null && !json.isNull("Data")) {
            // Success needs both a non-null Data member and a Status of 0; a missing Status gives
            // -1 and counts as failure. For example {"Data":{},"Status":0} returns true, while
            // {"Data":null,"Status":0} returns false.
            success = json.optInt("Status", -1) == 0;
        } else {
            callback.trackEvent(event
                    .setKey(ReportEvent.Outcome.FAILURE)
                    .setThrowable(new Throwable(json != null ? json.toString() : "myJsonResponse is null"))
                    .build());
        }

        return success;
    }
}
