/*
 * Builds the shared resources the ESG repositories need, once per instance, and hands out the
 * repositories lazily. The constructor reads ApiEndpoints from the AppContext and opens
 * EsgDatabase. It then builds two Retrofit clients, one on the gaia base URL and one on the
 * program guide URL, each from a fresh builder of the same base OkHttpClient with a user-agent
 * interceptor added. Each get*Repository method creates its repository on the first call and
 * passes this object in. The repositories can then reach the database, both Retrofit clients and
 * the error converter through the getters.
 */
package com.welvelia.android.tv.esg;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import com.welvelia.android.tv.api.tv.UserAgentInterceptor;
import com.welvelia.android.tv.api.tv.response.ErrorResponse;
import com.welvelia.android.tv.channels.ChannelRepository;
import com.welvelia.android.tv.channel.db.EsgDatabase;
import com.welvelia.android.tv.epg.data.EpgRepository;
import com.welvelia.android.tv.replay.ReplayRepository;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.ReplayService;

import java.lang.annotation.Annotation;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Container for every API access and database access repository
 *
 */

public class EsgRepositories {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EsgRepositories.class);

    private final AppEventListenerRegistry eventListenerRegistry;
    private final AppContext serviceLocator;
    private final ApiEndpoints endpoints;

    /**
     * Assigned once in the constructor and exposed through getDatabase to the repositories.
     */
    private EsgDatabase database;
    private Retrofit primaryRetrofit;
    private Retrofit secondaryRetrofit;
    private Converter<ResponseBody, ErrorResponse> responseConverter;

    private AccountService2 session;
    private PassportService settings;
    private ChannelRepository channelRepository;
    private EpgRepository replayRepository;
    private ReplayRepository catalogRepository;

    public EsgRepositories(AppEventListenerRegistry eventListenerRegistry, AppContext serviceLocator) {
        this.eventListenerRegistry = eventListenerRegistry;
        this.serviceLocator = serviceLocator;
        // Must be read before the init methods run, because both Retrofit builders take their base
        // URLs from it.
        this.endpoints = serviceLocator.getService(ApiEndpoints.class);
        initDatabase();
        initPrimaryRetrofit();
        initSecondaryRetrofit();
    }

    private void initDatabase() {
        database = new EsgDatabase(serviceLocator.getApplication());
    }

    private void initPrimaryRetrofit() {
        // newBuilder shares the base client's connection pool and settings. It lets this copy add
        // its own interceptor without changing the base client.
        final OkHttpClient.Builder clientBuilder = serviceLocator.getCatalog().newBuilder();
        clientBuilder.addInterceptor(new UserAgentInterceptor(serviceLocator));
        this.primaryRetrofit = new Retrofit.Builder()
                .baseUrl(endpoints.gaiaUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .build();
        // Converts error response bodies into ErrorResponse with Gson. It is taken from the
        // primary client only; no such converter is built for the secondary one.
        responseConverter = primaryRetrofit.responseBodyConverter(ErrorResponse.class, new Annotation[0]);
    }

    private void initSecondaryRetrofit() {
        final OkHttpClient.Builder clientBuilder = serviceLocator.getCatalog().newBuilder();
        clientBuilder.addInterceptor(new UserAgentInterceptor(serviceLocator));
        this.secondaryRetrofit = new Retrofit.Builder()
                .baseUrl(endpoints.programGuideUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .build();
    }

    /**
     * Later calls return the same EpgRepository and ignore their arguments. The session field
     * keeps the first non-null AccountService2 passed to any of the three getters, so a different
     * session passed later is not used.
     */
    public EpgService getReplayRepository(AccountService2 sessionService, ChannelService2 channelService) throws EpgRepository.EpgException {
        if (session == null) {
            session = sessionService;
        }
        if (replayRepository == null) {
            replayRepository = new EpgRepository(eventListenerRegistry, serviceLocator, session, channelService, endpoints, this);
        }
        return replayRepository;
    }

    /**
     * The session and settings each keep the first non-null value seen. The ChannelRepository
     * built here with them is reused by every later call.
     */
    public ChannelService2 getChannelRepository(AccountService2 sessionService, PassportService settingsService) {
        if (session == null) {
            session = sessionService;
        }
        if (settings == null) {
            settings = settingsService;
        }
        if (channelRepository == null) {
            channelRepository = new ChannelRepository(eventListenerRegistry, serviceLocator, session, settings, endpoints, this);
        }
        return channelRepository;
    }

    public ReplayService getCatalogRepository(AccountService2 sessionService) {
        if (session == null) {
            session = sessionService;
        }
        if (catalogRepository == null) {
            catalogRepository = new ReplayRepository(eventListenerRegistry, serviceLocator, session, endpoints, this);
        }
        return catalogRepository;
    }

    // Getters
    public EsgDatabase getDatabase() {
        return database;
    }

    public Retrofit getPrimaryRetrofit() {
        return primaryRetrofit;
    }

    public Retrofit getSecondaryRetrofit() {
        return secondaryRetrofit;
    }

    public Converter<ResponseBody, ErrorResponse> getResponseConverter() {
        return responseConverter;
    }
}
