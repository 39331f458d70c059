/*
 * Turns app events into fire-and-forget requests to the hub's navigation endpoint. trackEvent
 * picks out the TV home view and builds a query map from device and app context values. It sends
 * the map through the NavApi created from the factory's Retrofit, and it discards both responses
 * and errors.
 */
package com.welvelia.android.tv.hub;

import com.welvelia.android.tv.network.NavApi;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.report.TrackingEvent;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.util.executor.Executors2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * TrackingReporter
 * <p/>
 * Asynchronous tracking calls to the hub.
 *
 */
public class TrackingReporter implements AppEventListenerRegistry {

    private static final Logger log = LoggerFactory.getLogger(TrackingReporter.class);

    private final AppContext      services;
    private final AccountService2 session;

    private final HubItem             config;
    private       NavApi                  api;

    public TrackingReporter(AppContext services, AccountService2 session, HubItem config, HubServiceFactory client) {
        this.services = services;
        this.session = session;
        this.config = config;
        // Needs the factory's Retrofit to exist already, which the HubServiceFactory constructor
        // ensures.
        this.api = client.getRetrofit().create(NavApi.class);
    }

    @Override
    public void trackEvent(final TrackingEvent event) {
        // Any other event type or key is ignored, and nothing is sent.
        if (event.getType() == Report.ReportType.VIEW && event.getKey() == Report.ReportKey.VIEW_TV_HOME) {
            Map<String, String> params = buildViewParams();
            sendTrackingEvent(params);
        }
    }

    private void sendTrackingEvent(Map<String, String> params) {
        // The request is subscribed on the background executor, but the later observeOn wins, so
        // both callbacks run on the Android main thread.
        api.fetchNav(params)
                .subscribeOn(Schedulers.from(Executors2.backgroundExecutor))
                .observeOn(Schedulers.from(Executors2.backgroundExecutor))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<Object>>() {
                    @Override
                    public void call(Response<Object> response) {
                        onResponse(response);
                    }

                    public void onResponse(Response<Object> response) {
                        // do nothing...
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) {
                        // do nothing...
                    }
                });
    }

    private Map<String, String> buildViewParams() {
        // Starts from the device map and adds fixed values that describe entering live TV from the
        // hub.
        Map<String, String> params = buildDeviceParams();
        params.put("app", "live");
        params.put("op", "sfr");
        params.put("act", "ENTER");
        params.put("from", "HUB");
        params.put("upt", "0");

        return params;
    }

    private Map<String, String> buildDeviceParams() {
        Map<String, String> params = new HashMap<>();
        // cid and mac both carry the device id.
        params.put("cid", services.getDeviceId());
        params.put("mac", services.getDeviceId());
        // Spaces in the locale become underscores, so "en US" is sent as "en_US".
        params.put("shw", services.getLocale().replace(' ', '_'));
        params.put("sfw", "android-" + services.getUserToken());

        String identifier;
        // Maps the session id to a product prefix; any value without its own case falls to
        // "unknown".
        switch (services.getSessionId()) {
            case SFR_TV:
                identifier = "sfrtv";
                break;
            case SFR_SPORT:
                identifier = "sfrsport";
                break;
            case MY_PARTNER_TV:
                identifier = "mypartnertv";
                break;
            default:
                identifier = "unknown";
                break;

        }
        // For example, SFR_SPORT with country "New Zealand" gives sui=sfrsport-New_Zealand.
        params.put("sui", identifier + "-" + services.getCountry().replace(' ', '_'));


        return params;
    }

}
