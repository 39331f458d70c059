/*
 * Authenticates a device against three configured endpoints: e-mail and password login,
 * profile-token login, and pairing with a set-top box found through the remote control. Each path
 * builds a request and posts its JSON through postJson with a Tvi-Authorization header. It then
 * records a success or failure ReportEvent and wraps the reply. It throws AuthException unless the
 * reply status equals the response type's count constant. One shared instance is created by the
 * first getInstance call. Static helpers turn a successful response into ProfileUserData or a
 * cached Bundle2 entry.
 */
package com.welvelia.android.auth.nc;

import android.content.Context;

import com.welvelia.android.auth.error.AuthException;
import com.welvelia.android.auth.labox.AuthRequest;
import com.welvelia.android.auth.labox.AuthenticationResponse;
import com.welvelia.android.auth.labox.JsonAuthResponse;
import com.welvelia.android.auth.labox.LaBoxProfile;
import com.welvelia.android.auth.labox.LoginRequest;
import com.welvelia.android.auth.labox.ProfileAuthenticationResponse;
import com.welvelia.android.auth.labox.TokenAuthenticationResponse;
import com.welvelia.android.auth.labox.TokenRequest;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.model.common.network.CredentialEncryptor;
import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.remote.ncbox.NcBoxInfos;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.util.device.DeviceId;
import com.welvelia.android.util.device.DeviceIdException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

public class NcAuthManager
{
    private static final Logger LOG = LoggerFactory.getLogger(NcAuthManager.class);

    private static NcAuthManager instance;
    /**
     * Source of the token sent in the Tvi-Authorization header of every post.
     */
    private CredentialEncryptor stbInfo;
    private Context					context;
    /**
     * Supplies the application context and the program info that holds the endpoint URLs and the
     * device id.
     */
    private AppContext settings;
    private AppEventListenerRegistry eventTracker;
    private RemoteControl remoteManager;
    private HttpClient networkClient;

    private NcAuthManager(final AppContext _settings, final RemoteControl _remoteManager, final AppEventListenerRegistry _eventTracker) {
        stbInfo = new CredentialEncryptor();
        this.eventTracker = _eventTracker;
        this.settings = _settings;
        this.context = _settings.getApplication();
        this.networkClient = new HttpClient(this.context);
        this.remoteManager = _remoteManager;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the arguments only
     * matter on the first call and are ignored afterwards.
     */
    public static synchronized NcAuthManager getInstance(final AppContext settings, final RemoteControl remoteManager, final AppEventListenerRegistry eventTracker) {
        if (NcAuthManager.instance == null) {
            NcAuthManager.instance = new NcAuthManager(settings, remoteManager, eventTracker);
        }
        return NcAuthManager.instance;
    }

    public AuthenticationResponse authenticate(final String email, final String password) throws AuthException {
        final String p_displayVersion = DeviceId.getDisplayVersion();
        final String p_model = DeviceId.getModel();
        String p_imei = null;
        try {
            // A DeviceIdException leaves p_imei null instead of failing the login; the request's
            // device id comes from program info, not from this lookup.
            p_imei = DeviceId.getDeviceId(this.context);
        }
        catch (DeviceIdException localDeviceIdException) {}
        final LoginRequest request = LoginRequest.builder()
                .setDeviceSoftVersion(p_displayVersion)
                .setDeviceModel(p_model)
                .setDeviceOs("android")
                .setLogin(email)
                .setPassword(password)
                .setDeviceId(this.getDeviceId())
                .build();
        // Posts to loginUrl as a LOGIN request, so the event is tagged WS_NC_AUTHENTICATE;
        // transport failures arrive as AuthException from sendAuthRequest.
        final ProfileAuthenticationResponse authResponse = new ProfileAuthenticationResponse(this.sendAuthRequest(AuthRequestType.LOGIN, this.settings.getProgramInfo().loginUrl, request.toJson()));
        // Any status other than AuthenticationResponse.count is turned into an error code by
        // AuthException.fromStatusCode.
        if (authResponse.getStatus() != AuthenticationResponse.count) {
            throw new AuthException(AuthException.fromStatusCode(authResponse.getStatus()), "authenticateSync(...) - failed with status: " + authResponse.getStatus());
        }
        return authResponse;
    }

    /**
     * The catch below passes an AuthException on as it is, so callers see the status-derived code;
     * any other exception is rewrapped as ERROR_AU_UNKNOWN.
     */
    public AuthenticationResponse authenticateProfile(final String profileToken) throws AuthException {
        try {
            final String p_model = DeviceId.getModel();
            String p_imei = null;
            try {
                p_imei = DeviceId.getDeviceId(this.context);
            }
            catch (DeviceIdException localDeviceIdException) {}
            // No login or password is sent here: the profile token goes with the device id, model
            // and OS.
            final AuthRequest request = AuthRequest.builder()
                    .setProfileToken(profileToken)
                    .setDeviceId(this.getDeviceId())
                    .setDeviceModel(p_model)
                    .setDeviceOs("android")
                    .build();
            // Posts to profileTokenUrl; the status is compared with JsonAuthResponse.count, not
            // with AuthenticationResponse.count.
            final JsonAuthResponse response = new JsonAuthResponse(this.sendAuthRequest(AuthRequestType.PROFILE_TOKEN, this.settings.getProgramInfo().profileTokenUrl, request.getRequest()));
            if (response.getStatus() != JsonAuthResponse.count) {
                throw new AuthException(AuthException.fromStatusCode(response.getStatus()), "failed with status: " + response.getStatus());
            }
            return response;
        }
        catch (final Exception e) {
            throw e instanceof AuthException ? (AuthException) e : new AuthException(ServiceException.unknown, "failed with exception: " + e);
        }
    }

    public AuthenticationResponse login(final String authParams) throws AuthException {
        // Parameters that StringUtils.isNotEmpty rejects fail with badMethodParameters before the
        // remote control is queried.
        if (!StringUtils.isNotEmpty(authParams)) {
            throw new AuthException(ServiceException.badMethodParameters, "login(...) - failed due to invalid authentication parameters");
        }
        String stbToken = null;
        try {
            // Looks up the box token through the remote control, keyed by authParams; a
            // RemoteControlException becomes the cause of the AuthException, and a null result
            // fails separately below.
            stbToken = this.remoteManager.getRemoteValueOrNull(authParams, null);
        }
        catch (RemoteControl.RemoteControlException e) {
            throw new AuthException(e, "pairSync(...) - failed when trying to get stbToken with exception: " + e);
        }
        if (stbToken == null) {
            throw new AuthException(ServiceException.unknown, "null stbToken");
        }
        // The remote-control key must be NcBoxInfos with universe id NC; its MAC and smart card id
        // drive the pairing.
        final NcBoxInfos ncInfos = (NcBoxInfos)this.remoteManager.getRcKey();
        if (ncInfos == null || !ncInfos.universeId.equals("NC")) {
            throw new AuthException(ServiceException.unknown, "Not connected to NC Legacy Box");
        }
        return this.pairCard(ncInfos.macVod, ncInfos.smartCardId);
    }

    private AuthenticationResponse pairCard(final String macAddress, final String smartCardId) throws AuthException {
        String url = null;
        url = this.settings.getProgramInfo().pairUrl;
        // All three values must be non-empty; this is checked before any device lookup or network
        // call.
        if (StringUtils.isEmpty(macAddress) || StringUtils.isEmpty(smartCardId) || StringUtils.isEmpty(url)) {
            throw new AuthException(ServiceException.badMethodParameters, "pair(...) - failed due to bad parameters (" + macAddress + " cardId: " + smartCardId + ")");
        }
        try {
            // Unlike the login paths, a DeviceIdException here is not swallowed; it reaches the
            // catch and fails the pairing.
            final String p_model = DeviceId.getModel();
            final String p_imei = DeviceId.getDeviceId(this.context);
            // The MAC loses its colons, so AA:BB:CC:DD:EE:FF is sent as AABBCCDDEEFF; the IMEI
            // fills two argument slots.
            final TokenRequest request = new TokenRequest(stripColons(macAddress), smartCardId, this.getDeviceId(), p_imei, p_imei, p_model, "android");
            final TokenAuthenticationResponse response = new TokenAuthenticationResponse(this.sendPairRequest(url, request.getJson()));
            if (response.getStatus() != AuthenticationResponse.count) {
                throw new AuthException(AuthException.fromStatusCode(response.getStatus()), "securePairSync(...) - failed with status: " + response.getStatus());
            }
            return response;
        }
        catch (final Exception e2) {
            // Every failure in the try, including the status AuthException thrown above, is
            // wrapped again as the cause of a new AuthException.
            throw new AuthException(e2, "pair(...) - failed (exception: " + e2 + ")");
        }
    }

    private String getDeviceId() {
        return this.settings.getProgramInfo().deviceId;
    }

    private String stripColons(final String s) {
        return s.replace(":", "");
    }

    /**
     * Records WS_NC_PAIR with SUCCESS, or with FAILURE and the throwable; on failure only the
     * message survives, under ServiceException.unknown.
     */
    private JSONObject sendPairRequest(final String url, final JSONObject data) throws AuthException {
        final ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_NC_PAIR);
        try {
            final JSONObject result = this.postJson(url, data.toString());
            this.eventTracker.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
            return result;
        }
        catch (final Exception e) {
            this.eventTracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new AuthException(ServiceException.unknown, e.getMessage());
        }
    }

    private JSONObject sendAuthRequest(final AuthRequestType type, final String url, final JSONObject data) throws AuthException {
        final ReportEvent.Builder event = ReportEvent.builder();
        // Only the two enum values select an event type; any other value throws before a request
        // is sent.
        switch (type) {
            case LOGIN: {
                event.setType(ReportEvent.ServiceCall.WS_NC_AUTHENTICATE);
                break;
            }
            case PROFILE_TOKEN: {
                event.setType(ReportEvent.ServiceCall.WS_NC_PROFILE_TOKEN_AUTHENTICATE);
                break;
            }
            default: {
                throw new AuthException(ServiceException.badMethodParameters, "requestNCAuthentication(...) - failed");
            }
        }
        try {
            final JSONObject result = this.postJson(url, data.toString());
            this.eventTracker.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
            return result;
        }
        catch (final Exception e) {
            this.eventTracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            // Here the original exception is kept as the cause, unlike in sendPairRequest.
            throw new AuthException(e, "requestNCAuthentication(...) - failed");
        }
    }

    /**
     * Package-private, and shared by both send methods.
     */
    JSONObject postJson(final String url, final String data) throws AuthException {
        try {
            // A fresh token is built for every call and becomes the only value of the
            // Tvi-Authorization header.
            String ncToken = this.stbInfo.buildTokenTertiary();
            if (ncToken != null && !ncToken.equals("")) {}
            final HttpRequestHelper.HeaderList headers = HttpRequestHelper.HeaderList.builder().add(
                    HttpRequestHelper.Header.builder()
                            .name("Tvi-Authorization")
                            .addValue(ncToken)
                            .build()
            ).build();
            // The JSON text is sent as the bytes of String.getBytes(), which uses the platform
            // default charset, labelled application/x-www-form-urlencoded, and fetchJson parses
            // the reply as JSON; any failure becomes an AuthException with the original as cause.
            return HttpRequestHelper.fetchJson(this.settings, url, data.getBytes(), "application/x-www-form-urlencoded", headers, "UTF-8");
        }
        catch (final Exception e) {
            throw new AuthException(e, "post(...) - failed");
        }
    }

    /**
     * Maps an auth response to a cached profile entry of network type FIXE_NC_LEGACY. The NC token
     * comes from the first profile and the STB token from the first box, so both must exist.
     */
    public static Bundle2 toDeviceModel(final AppContext settings, final AuthenticationResponse data) {
        final ProfileUserData.ProfileUserDataBuilder builder = ProfileUserData.builder();
        // The NC id comes from the response data id; the NC token and the profile token are both
        // set to the first profile's token, and the profile id is that profile's id.
        builder.setStbToken(data.getData().getSetTopBoxes().get(0).getStbToken()).setNcId(data.getData().getId()).setNcToken(data.getData().getProfiles().get(0).getProfileToken()).setProfileToken(data.getData().getProfiles().get(0).getProfileToken()).setProfileId(data.getData().getProfiles().get(0).getId());
        // Adds one profile entry per user profile, in response order; an empty list adds none.
        for (final LaBoxProfile profile : data.getData().getProfiles()) {
            builder.addProfile(ProfileUserData.ProfileEntry.builder().setActive(profile.getActive()).setDefaultProfile(profile.getIsDefault()).setLabel(profile.getPseudonym()).setId(profile.getId()).setToken(profile.getProfileToken()).build());
        }
        final ProfileUserData userData = builder.build();
        // The built user data becomes the only entry of the returned Bundle2.
        return Bundle2.builder().addEntry(new CachedUserDataEntry.ProfileCacheEntry(settings, NetworkType.FIXE_NC_LEGACY, userData)).build();
    }

    /**
     * Same mapping as toDeviceModel, but it returns the ProfileUserData itself without a cache
     * entry; reading the first box and first profile requires both lists to be non-empty.
     */
    public static ProfileUserData toBoxModel(final AuthenticationResponse data) {
        final ProfileUserData.ProfileUserDataBuilder builder = ProfileUserData.builder();
        builder.setStbToken(data.getData().getSetTopBoxes().get(0).getStbToken()).setNcId(data.getData().getId()).setNcToken(data.getData().getProfiles().get(0).getProfileToken()).setProfileToken(data.getData().getProfiles().get(0).getProfileToken()).setProfileId(data.getData().getProfiles().get(0).getId());
        for (final LaBoxProfile profile : data.getData().getProfiles()) {
            builder.addProfile(ProfileUserData.ProfileEntry.builder().setActive(profile.getActive()).setDefaultProfile(profile.getIsDefault()).setLabel(profile.getPseudonym()).setId(profile.getId()).setToken(profile.getProfileToken()).build());
        }
        return builder.build();
    }

    /**
     * Chooses which ReportEvent service call sendAuthRequest records.
     */
    private enum AuthRequestType
    {
        LOGIN,
        PROFILE_TOKEN
    }
}
