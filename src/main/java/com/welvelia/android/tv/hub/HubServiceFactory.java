/*
 * Builds the Retrofit instance for the hub and hands out one shared TrackingReporter. The
 * constructor reads the HubItem from the app context and uses its label as the base URL. It builds
 * the Retrofit at once, so the Retrofit is ready before any reporter asks for it through
 * getRetrofit.
 */
package com.welvelia.android.tv.hub;

import okhttp3.OkHttpClient;

import com.welvelia.android.tv.network.UserAgentInterceptor;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.schedulers.Schedulers;

/**
 * HubServiceFactory
 */
public class HubServiceFactory {

    private static final Logger log = LoggerFactory.getLogger(HubServiceFactory.class);

    private final AppContext      services;

    private final HubItem config;

    private Retrofit retrofit;

    private AccountService2 session;
    private TrackingReporter hubService;


    public HubServiceFactory(AppContext services) {
        this.services = services;
        this.config = services.getService(HubItem.class);
        initRetrofit();
    }

    private void initRetrofit() {
        // newBuilder starts from the catalog client's settings, so adding the user-agent
        // interceptor here leaves the catalog client itself unchanged.
        OkHttpClient.Builder builder = services.getCatalog().newBuilder();
        builder.addInterceptor(new UserAgentInterceptor(services));

        retrofit = new Retrofit.Builder()
                .baseUrl(config.label)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();
    }

    /**
     * Creates the reporter lazily, only once. The session from the first call is kept, and
     * sessions passed in later calls are ignored even if they differ.
     */
    public AppEventListenerRegistry getHubService(AccountService2 session) {
        if (this.session == null) {
            this.session = session;
        }
        if (hubService == null) {
            this.hubService = new TrackingReporter(services, this.session, this.config, this);
        }
        return hubService;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
