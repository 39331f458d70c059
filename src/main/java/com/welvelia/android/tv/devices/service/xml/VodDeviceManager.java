/*
 * Calls the commerce service to list the devices attached to an account and to remove one. Each
 * call parses the XML reply with its own handler and reports a SUCCESS or FAILURE event to the
 * listener. The parser reads and writes cookies through one lazily built CookieStore backed by a
 * static map, so cookies stored during one call are available to later ones until buildStoreParams
 * swaps in an empty map. Request URLs come from inherited AuthUrlBuilder helpers applied to
 * requestPath.
 */
package com.welvelia.android.tv.devices.service.xml;

import com.welvelia.android.tv.devices.ServiceConfig;
import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.model.device.Device;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;

import java.util.HashMap;
import java.util.List;

public class VodDeviceManager extends AuthUrlBuilder {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(VodDeviceManager.class);

    public static final String serviceUrl = null;
    public static final String serviceName = null;
    /**
     * Read once when the class loads, so a later change to ServiceConfig.environment is not seen
     * here.
     */
    private static final String requestPath = ServiceConfig.environment.commerceUrl;

    private static HttpRequestHelper.CookieStore callback;

    /**
     * Shared by every call; the callback reads this field on each access, so after
     * buildStoreParams replaces the map it sees the new empty one.
     */
    private static HashMap<String, String> cache = new HashMap<String, String>();

    public static void buildStoreParams() {
        cache = new HashMap<String, String>();
    }

    private static HttpRequestHelper.CookieStore getCacheCallback() {
        // Created on first use and then reused by both service calls.
        if (callback == null) {
            callback = new HttpRequestHelper.CookieStore() {
                @Override
                public HashMap<String, String> getCookies() {
                    return cache;
                }
                @Override
                public void setCookies(HashMap<String, String> store) {
                    // Merges rather than replaces: a null value removes an existing key, a
                    // non-null value adds or overwrites, and keys absent from store are kept; e.g.
                    // cache {a=1, b=2} with store {a=null, c=3} becomes {b=2, c=3}.
                    for (String key : store.keySet()) {
                        String value = store.get(key);
                        if (cache.get(key) != null) {
                            if (value != null) {
                                cache.put(key, value);
                            } else {
                                cache.remove(key);
                            }
                        } else if (value != null){
                            cache.put(key, value);
                        }
                    }
                }
            };
        }
        return callback;
    }

    /**
     * Liste les STB / Cartes attachees au portail
     *
     * @param dataListener
     * @param context
     * @param session
     * @param currentAmmc
     * @return la liste des appareils attaches
     * @throws ServiceException
     */
    public static List<Device> getAttachedDevices(AppEventListenerRegistry dataListener, AppContext context,
            final AccountService2 session, final ServiceInfo2.Kind currentAmmc) throws ServiceException {

        // Construction de la requete
        String url = getListAttachedDevicesUrl(requestPath, session, currentAmmc);

        // Parsing de la reponse
        DeviceListHandler responseHandler = new DeviceListHandler();
        XmlResponseParser parser = new XmlResponseParser(serviceUrl, serviceName, responseHandler,
            2, "UTF-8");
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_VOD_LIST_ATTACHED_DEVICES);
        try {
            // A ServiceException from parsing is reported as a FAILURE event with its throwable
            // and then rethrown, so the caller gets no partial list.
            parser.parse(context, url, getCacheCallback());
            dataListener.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
        } catch (ServiceException e) {
            dataListener.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
        }
        // Returns the list DeviceListHandler filled while parsing.
        return responseHandler.l;
    }

    /**
     * Supprime un appareil attache au portail
     *
     * @param dataListener
     * @param context
     * @param account
     * @param currentAmmc
     * @param vodProfileId
     * @return succes
     * @throws ServiceException
     */
    public static Boolean destroyDevice(AppEventListenerRegistry dataListener, AppContext context,
            final AccountService2 account, ServiceInfo2.Kind currentAmmc, final String vodProfileId) throws ServiceException {

        // Construction de la requete
        String url = getDestroyDeviceUrl(requestPath, account, currentAmmc, vodProfileId);

        // Parsing de la reponse
        DataResponseHandler responseHandler = new DataResponseHandler();
        XmlResponseParser parser = new XmlResponseParser(serviceUrl, serviceName, responseHandler,
            2, "UTF-8");
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_VOD_DESTROY_DEVICE);
        try {
            parser.parse(context, url, getCacheCallback());
            dataListener.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
        } catch (ServiceException e) {
            dataListener.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
        }
        // Returns the hasError flag that DataResponseHandler set while parsing, boxed as a
        // Boolean.
        return responseHandler.hasError;
    }
}
