/*
 * Turns exceptions from service, playback, account and permission code into a reaction the user
 * sees: a message, an error screen with choice buttons, an account or login screen, or an
 * attached-devices settings page. handleErrorWithTitle dispatches first on the exception class and
 * then on its error type or numeric code, and picks localized strings from the context. Some
 * branches first ask the account repository for the active accounts and only decide inside its
 * callback. Every screen is reached through navigateTo, which prefers the BaseTvScreen navigator
 * and falls back to the application data bus. When an ErrorListener is supplied, plain messages go
 * to it instead, together with report events. Some codes also delete or clear active accounts as a
 * side effect.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvelia.android.accounts.auth2.PackageNames;
import com.welvelia.android.auth.error.AuthException;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.device.feature.SystemFeaturesCompat;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService;
import com.welvelia.android.tv.service.VodService2;
import com.welvelia.android.tv.epg.cache.parser.StreamRequestException;
import com.welvelia.android.tv.exoplayer.PlayerException;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.ResultCallback2;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.ThreeValueCallback;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.UserData;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.data.account.AccountRepository;
import com.welvelia.android.tv.root.view.controller.BaseTvScreen;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.vod.parse.VodError;

import java.util.ArrayList;
import java.util.HashMap;

public class ErrorHandler2 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ErrorHandler2.class);

    /**
     * Source of every localized string and resource used here. It must stay valid for as long as
     * asynchronous account callbacks can still fire, because they also read strings from it.
     */
    protected final Context context;
    /**
     * Gives access to the service provider: account service, feature config, offer type and event
     * dispatcher. navigateTo also uses it as a navigation fallback when it is a BaseApplication.
     */
    protected final ConfigProvider session;
    /**
     * Shared repository obtained from AccountRepository.getInstance(session). Its
     * getActiveAccounts callback delivers the fixe, mobile and ott subscriptions, and any of the
     * three can be null.
     */
    protected final AccountRepository accountRepository;
    /**
     * May be null. When present, every navigation goes through its forwardToScreen, and its
     * background flag adds an extra key to each bundle.
     */
    protected final BaseTvScreen navigator;
    /**
     * May be null. When set, showErrorScreen hands plain errors to it instead of navigating, and
     * showErrorScreenWithOptions calls its onRetry before navigating.
     */
    protected final ErrorListener listener;



    /**
     * Only the repository is derived; the other arguments are stored as given. A null navigator or
     * null listener switches navigateTo and showErrorScreen to their fallback paths.
     */
    public ErrorHandler2(Context context, ConfigProvider session, BaseTvScreen navigator, ErrorListener listener) {
        this.context = context;
        this.session = session;
        this.accountRepository = AccountRepository.getInstance(session);
        this.navigator = navigator;
        this.listener = listener;
    }


    /**
     * Same as handleErrorWithTitle with a null title, so an OtgException branch falls back to the
     * default error title.
     */
    public boolean handleError(final String mandatoryAccount, final Exception exception) {
        return handleErrorWithTitle(mandatoryAccount, null, exception);
    }
    /**
     * The first matching branch wins. The ServiceException error-type equality tests run before
     * the instanceof tests on its subclasses, so an exception whose type equals one of those
     * constants is handled by that earlier branch whatever its class. Every path that completes
     * returns true, including paths where the visible reaction happens later inside an account
     * callback. title only affects the OtgException messages, and mandatoryAccount is only
     * forwarded to handleAccountError.
     */
    public boolean handleErrorWithTitle(final String mandatoryAccount, final String title, final Exception exception) {

        if(exception instanceof ServiceException) {
            final ServiceException se = (ServiceException) exception;

            // The device-limit case needs the active accounts before it can pick a page. The
            // reaction therefore happens asynchronously in the callback, after this method has
            // already returned true.
            if (se.getErrorType() == ServiceException.userHas5DevicesMobile) {
                this.accountRepository.getActiveAccounts(new ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException>() {
                    @Override
                    public void onSuccess(Subscription fixe, Subscription mobile, Subscription ott) {
                        // Only a mobile subscription qualifies in this branch; fixe and ott are
                        // ignored. With no mobile account, the max-devices message is shown
                        // instead.
                        if (mobile != null) {
                            // Go to mobile attached devices page
                            openMobileAttachedDevices(mobile.getName());
                        } else {
                            // The original exception, not an account error, is passed on, so any
                            // report of the root cause describes the device-limit failure.
                            showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_max_devices_but_no_account), exception);
                        }
                    }

                    @Override
                    public void onError(AccountService2.AccountException e) {
                        // A failed account lookup gets the same max-devices message as having no
                        // matching account.
                        showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_max_devices_but_no_account), exception);
                    }
                });
            } else if (se.getErrorType() == ServiceException.userHas5DevicesFixe) {
                // Fixe is preferred over ott. Both this path and the PlayerException path pass
                // the account login (getName()).
                this.accountRepository.getActiveAccounts(new ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException>() {
                    @Override
                    public void onSuccess(Subscription fixe, Subscription mobile, Subscription ott) {
                        // Mobile is never consulted here. That differs from the PlayerException
                        // device-limit path, which can open a combined tab.
                        if (fixe != null) {
                            // Go to fixe attached devices page
                            openFixeAttachedDevices(fixe.getName());
                        } else if (ott != null) {
                            openOttAttachedDevices(ott.getName());
                        } else {
                            showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_max_devices_but_no_account), exception);
                        }
                    }

                    @Override
                    public void onError(AccountService2.AccountException e) {
                        showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_max_devices_but_no_account), exception);
                    }
                });
            } else if (se.getErrorType() == ServiceException.authenticationRequired) {
                // Authentication required skips the error screen entirely. It opens the account
                // screen in ALL mode with the wsae_error_831 description, the same reaction as
                // stream code 831 below.
                openAccountScreen(AccountScreen.Mode.ALL, context.getString(R.string.default_error_title), context.getString(R.string.wsae_error_831), null);
            } else if (se.getErrorType() == ServiceException.networkGetError) {
                // The network get error and the unknown host error share the no-connectivity text
                // with the no-network pre-check.
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_no_connectivity), exception);
            } else if (se.getErrorType() == ServiceException.networkUnknownHost) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_no_connectivity), exception);
            } else if (se.getErrorType() == ServiceException.casTokenExpiredFixe) {
                // openAccountUpdate removes accounts rather than showing anything. These two
                // removals run in repository callbacks, while the error screen below is requested
                // right away. With no fixe account, the FIXE call removes ott as well.
                openAccountUpdate(ServiceInfo2.Kind.FIXE);
                openAccountUpdate(ServiceInfo2.Kind.OTT);
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.wsae_error_36), exception);
            } else if (se.getErrorType() == ServiceException.casTokenExpiredMobile) {
                // Only the mobile account is removed when its token expires. The message is the
                // same wsae_error_36 text used for the fixe case.
                openAccountUpdate(ServiceInfo2.Kind.MOBILE);
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.wsae_error_36), exception);
            } else if (se.getErrorType() == ServiceException.agsGetCredentialsNoMobileNetworkError) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_account_ags_auth_mobile_network_error), exception);
            } else if (se.getErrorType() == ServiceException.agsGetCredentialsWifiDisconnectionError) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_account_ags_auth_wifi_disconnection_error), exception);
            } else if (se.getErrorType() == ServiceException.agsToCasBadCredentialsError) {
                // The message is requested first, and then the mobile active account is cleared.
                // The listener and callback are empty, so neither the progress nor the failure of
                // the clear is reported.
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_account_ags_mobile_bad_credentials), exception);
                this.accountRepository.clearActiveAccount(ServiceInfo2.Kind.MOBILE, new EventListener2() {
                    @Override
                    public void onEvent(EventListener2.EventType eventType, String args) {

                    }
                }, new ResultCallback2<ServiceException>() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ServiceException e) {
                    }
                });

            } else if (se.getErrorType() == ServiceException.streamConcurentAccessHttp403) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_stream_concurrent_access), exception);
            } else if (se.getErrorType() == ServiceException.streamError) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_stream_default), exception);
            } else if(se.getErrorType() == ServiceException.readStreamError) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_stream_read_failed), exception);
            } else if (se.getErrorType() == ServiceException.preCheckNoNetworkAvailable) {
                // Pre-check failures each map to one fixed message; none of them consults the
                // accounts or navigates elsewhere.
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_no_connectivity), exception);
            } else if (se.getErrorType() == ServiceException.preCheckNetworkNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_channel_not_authorized), exception);
            } else if (se.getErrorType() == ServiceException.preCheckLive3gNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_3g_not_authorized), exception);
            } else if (se.getErrorType() == ServiceException.preCheckLiveWifiNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_wifi_not_authorized), exception);
            } else if (se.getErrorType() == ServiceException.preCheckLiveOutsideLaboxNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_live_outside_labox_network_not_authorized), exception);
            } else if (se.getErrorType() == ServiceException.preCheckReplayOutsideLaboxNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_catchup_outside_labox_network_not_authorized), exception);
            } else if (se.getErrorType() == ServiceException.preCheckNoNetworkToFetchRight){
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_no_connectivity_to_fetch_rights), exception);
            } else if (se.getErrorType() == ServiceException.fetchRightsError) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_stream_rights_unavailable), exception);
            } else if(se.getErrorType() == ServiceException.chromecastLiveNotAuthorized) {
                // The five cast-authorization types (live, live channel, catchup, catchup channel,
                // VOD) each map to their own message.
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_chromecast_live_disable), exception);
            } else if(se.getErrorType() == ServiceException.chromecastLiveChannelNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_chromecast_live_channel_disable), exception);
            } else if(se.getErrorType() == ServiceException.chromecastCatchupNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_chromecast_catchup_disable), exception);
            } else if(se.getErrorType() == ServiceException.chromecastCatchupChannelNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_chromecast_catchup_channel_disable), exception);
            } else if(se.getErrorType() == ServiceException.chromecastVodNotAuthorized) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_chromecast_vod_disable), exception);
            } else if(se.getErrorType() == ServiceException.drmRightsExpired) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_stream_rights_expired), exception);
            } else if (se.getErrorType() == ServiceException.behindLiveWindowException) {
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_behind_live_exception), exception);
            } else if (se.getErrorType() == AccountService2.AccountException.UNSUPPORTED_ACCOUNT_MANAGER_VERSION) {
                showErrorScreen(context.getString(R.string.account_error_version_not_compatible), context.getString(R.string.account_error_update_sfr_mon_compte), exception);
            } else if (se.getErrorType() == ServiceException.contentNotSupported) {
                // get the service name
                String serviceName = context.getString(R.string.default_error_title);
                String errorText;

                // The message depends on the stored video mode: NATIVE gets a mode-specific text,
                // and every other mode gets the generic unsupported-content text.
                switch (SettingsStore.getVideoMode(context)) {
                    case NATIVE:
                        errorText = context.getString(R.string.error_stream_content_not_supported_video_mode_native);
                        break;

                    default:
                        errorText = context.getString(R.string.error_stream_content_not_supported);
                }

                showErrorScreen(serviceName, errorText, exception);
            } else if (se instanceof AuthException) {
                // Found an auth exception
                // messages should come from auth2 lib
                AuthException ae = (AuthException) se;
                // The message text comes from AuthException.localizedMessageFor, keyed by the
                // error type, and ae itself is passed as the exception.
                showErrorScreen(context.getString(R.string.default_error_title), AuthException.localizedMessageFor(context, ae.getErrorType()), ae);
            } else if (se instanceof AccountService2.AccountException) {
                // Normalement, l'erreur remontée est une erreur de compte !
                final AccountService2.AccountException ae = (AccountService2.AccountException) se;

                // rootCause follows getCause down to the deepest throwable and returns se itself
                // when there is no cause. For example, an AccountException wrapping an IOException
                // wrapping a UserDataException yields the UserDataException, so a wrapped
                // user-data failure is found at any depth.
                Throwable cause = rootCause(se);
                if (cause != null && cause instanceof UserData.UserDataException) {
                    // get the service name
                    String serviceName = context.getString(R.string.default_error_title);

                    UserData.UserDataException ude = (UserData.UserDataException) cause;
                    String errorText;
                    // The error set is tested in a fixed priority: mobile terminated, then
                    // internet terminated, then internet terminated but moved to ott. A set
                    // holding both of the first two shows only the mobile message, and a set
                    // holding none of them shows the default account text.
                    if(ude.getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_MOBILE_RESILIE)) {
                        errorText = context.getString(R.string.error_account_mobile_terminated);
                    } else if(ude.getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE)) {
                        errorText = context.getString(R.string.error_account_fixe_terminated);
                    } else if(ude.getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE_BUT_OTT)) {
                        errorText = context.getString(R.string.error_account_fixe_moved_to_ott);
                    } else {
                        errorText = context.getString(R.string.default_error_account);
                    }

                    showErrorScreen(serviceName, errorText, exception);

                } else {
                    // handleAccountError covers the removed, terminated, expired, credential and
                    // lock codes and returns false for anything else. Only then does the code fall
                    // through to the code-to-mode table below.
                    if(! handleAccountError(mandatoryAccount, ae)) {
                        int mode;

                        // Normalement, c'est un problème d'absence de compte dans le compte manager
                        switch (ae.getErrorType().getCode()) {
                            case "NO_ACCOUNT":
                                mode = 0;
                                break;
                            case "NO_ACCOUNT_MOBILE":
                                mode = 1;
                                break;
                            case "NO_ACCOUNT_FIXE":
                                mode = 2;
                                break;
                            case "ACCOUNT_IS_NOT_A_FIXE_ACCOUNT":
                                mode = 3;
                                break;
                            case "ACCOUNT_IS_NOT_A_MOBILE_ACCOUNT":
                                mode = 4;
                                break;
                            case "ACCOUNT_IS_NOT_WHAT_EXPECTED":
                                mode = 5;
                                break;
                            case "BAD_AGS_ACCOUNT_RENEW":
                                mode = 6;
                                break;
                            case "ACCOUNT_SRR_FIXE_NOT_SUPPORTED":
                                mode = 7;
                                break;
                            case "ACCOUNT_SRR_MOBILE_NOT_SUPPORTED":
                                mode = 8;
                                break;
                            case "ACCOUNT_OTT_NOT_SUPPORTED":
                                mode = 9;
                                break;
                            default:
                                mode = -1;
                                break;
                        }

                        String serviceName = context.getString(R.string.default_error_title);
                        switch (mode) {
                            // Modes 0 to 2 open the account screen so the missing account can be
                            // added, with no error screen at all.
                            case 0: // Pas de compte configuré
                                openAccountScreen(AccountScreen.Mode.ALL, serviceName,
                                        context.getString(R.string.error_account_no_account), null);
                                // Each case returns true directly, skipping the final return; the
                                // result is the same true either way.
                                return true;

                            case 1: // Pas de compte mobile
                                openAccountScreen(AccountScreen.Mode.MOBILE_ONLY, serviceName,
                                        context.getString(R.string.error_account_no_mobile_account), null);
                                return true;

                            case 2: // Pas de compte fixe
                                openAccountScreen(AccountScreen.Mode.FIX_ALL_ONLY, serviceName,
                                        context.getString(R.string.error_account_no_fix_account), null);
                                return true;
                            case 3: // Compte fixe attendu et je n'ai pas un compte fixe
                                // Modes 3 to 5 report an account of the wrong kind. They only show
                                // a message and do not open the account screen.
                                showErrorScreen(serviceName, context.getString(R.string.error_account_not_fix), exception);
                                return true;

                            case 4: // Compte mobile attendu et je n'ai pas un compte mobile
                                showErrorScreen(serviceName, context.getString(R.string.error_account_not_mobile), exception);
                                return true;
                            case 5: // Je n'ai pas le type de compte attendu
                                showErrorScreen(serviceName, context.getString(R.string.error_account_not_what_expected), exception);
                                return true;
                            case 6: // Comptes existe mais je ne suis pas parvenu à refresh les tokens
                                // Mode 6 goes to the login route in renew mode, with the required
                                // features limited to the mobile packages.
                                openRenewAgsLogin();
                                return true;
                            // Both unsupported-SRR codes, fixe and mobile, share one message.
                            case 7: // SRR not supported
                            case 8: // SRR not supported
                                showErrorScreen(serviceName, context.getString(R.string.error_account_srr_not_supported), exception);
                                return true;
                            case 9: // Compte OTT pas supporté
                                showErrorScreen(serviceName, context.getString(R.string.error_account_ott_not_supported), exception);
                                return true;
                            default:
                                showErrorScreen(serviceName, context.getString(R.string.default_error_account), exception);
                                return true;
                        }
                    }
                }
            } else if (se instanceof StreamRequestException) {
                final StreamRequestException sre = (StreamRequestException) se;

                // True only when the requested stream type is REPLAY; a null type counts as not
                // replay. It only changes the wording of code 832.
                boolean isReplay = (sre.getRequestedStreamType() != null && sre.getRequestedStreamType() == SFRStream.ContentType.REPLAY) ? true : false;
                boolean hasOfferOptions = false;

                // hasOfferOptions alone never adds offers to a screen. Each case combines it with
                // the provider's isOfferEnabled check for its current offer type.
                if (sre.hasOptions()) {
                    hasOfferOptions = true;
                }

                // get the service name
                String serviceName = context.getString(R.string.default_error_title);

                // requestUrl carries the numeric service error code and must hold a decimal
                // integer, since Integer.parseInt throws NumberFormatException otherwise. A null
                // value shows the default description. A number with no case, such as 13, also
                // gets the default description.
                if (sre.requestUrl != null) {
                    switch (Integer.parseInt(sre.requestUrl)) {
                        case 12:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_12), exception);
                            break;
                        case 19:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_19), exception);
                            break;
                        case 24:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_24), exception);
                            break;
                        case 35:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_35), exception);
                            break;
                        // Code 36 removes every kind of active account before showing its message.
                        // Code 44 below does the same for mobile only and reuses the wsae_error_36
                        // text.
                        case 36:
                            openAccountUpdate(ServiceInfo2.Kind.FIXE);
                            openAccountUpdate(ServiceInfo2.Kind.MOBILE);
                            openAccountUpdate(ServiceInfo2.Kind.OTT);
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_36), exception);
                            break;
                        case 37:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_37), exception);
                            break;
                        case 38:
                            // Code 38 opens the account screen restricted to FIX_DSL_ONLY instead
                            // of an error screen. Its description is set, so buildAccountBundle
                            // does not substitute the welcome text.
                            openAccountScreen(AccountScreen.Mode.FIX_DSL_ONLY, context.getString(R.string.default_error_title),
                                    context.getString(R.string.wsae_error_38), null);
                            break;
                        case 39:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_39), exception);
                            break;
                        case 40:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_40), exception);
                            break;
                        case 41:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_41), exception);
                            break;
                        case 44:
                            openAccountUpdate(ServiceInfo2.Kind.MOBILE);
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_36), exception);
                            break;
                        case 45:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_45), exception);
                            break;
                        case 47:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_47), exception);
                            break;
                        case 53:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_53), exception);
                            break;
                        case 54:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_54), exception);
                            break;
                        // Code 55 shows the default description only.
                        case 55:
                            showErrorScreen(serviceName, context.getString(R.string.default_error_description), exception);
                            break;
                        case 805:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_805), exception);
                            break;
                        case 806:
                            // Option maps pair a button label with a value. Here the value is an
                            // AccountScreen.Mode, which travels in the bundle under
                            // error_screen_options. Code 806 offers ALL mode, unlike the
                            // FIX_ALL_ONLY entries used by 821, 824 and 829.
                            HashMap<String, Object> authFixMap = new HashMap<>();
                            authFixMap.put(context.getString(R.string.tv_neufbox_authentication_change), AccountScreen.Mode.ALL);
                            showErrorScreenWithOptions(serviceName, context.getString(R.string.wsae_error_806), authFixMap, exception);
                            break;
                        case 807:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_807), exception);
                            break;
                        case 810:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_810), exception);
                            break;
                        case 811:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_811), exception);
                            break;
                        case 812:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_812), exception);
                            break;
                        case 819:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_819), exception);
                            break;
                        case 820:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_820), exception);
                            break;
                        case 821:
                            // Starts from the fixe re-authentication entry. When offers are
                            // allowed, addOptionsToMap adds offer entries into this same map;
                            // otherwise only the re-authentication entry is shown.
                            HashMap<String, Object> authFixRenewMap = new HashMap<>();
                            authFixRenewMap.put(context.getString(R.string.tv_neufbox_authentication_fixe), AccountScreen.Mode.FIX_ALL_ONLY);

                            HashMap<String, Object> options = null;
                            // Both conditions are needed: the exception must carry options, and
                            // the provider's feature config must enable offers for the provider's
                            // offer type.
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, authFixRenewMap, sre.getOptionList());
                            } else {
                                options = authFixRenewMap;
                            }
                            showErrorScreenWithOptions(serviceName, context.getString(R.string.wsae_error_821), options, exception);
                            break;
                        case 822:
                            // options was declared in the 821 case and description1 in this one.
                            // Java switch cases share one scope, so later cases reuse both names
                            // but must assign them before reading them, as each one does.
                            options = null;
                            String description1 = context.getString(R.string.wsae_error_822);
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                // A null map makes addOptionsToMap create a fresh one, so this
                                // screen lists only offers, with no account entry. Without offers,
                                // a plain error screen with no options is shown.
                                options = addOptionsToMap(context, null, sre.getOptionList());
                                showErrorScreenWithOptions(serviceName, description1, options, exception);
                            } else {
                                showErrorScreen(serviceName, description1, exception);
                            }
                            break;
                        case 823:
                            options = null;
                            if(hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                ArrayList<SFRTvOption> offersCollection = sre.getOptionList();

                                // The option count only selects the wording: exactly one option
                                // gives the single text, and zero or several give the multiple
                                // text. All options are listed either way.
                                if(offersCollection.size() == 1) {
                                    description1 = context.getString(R.string.wsae_error_823_single);
                                } else {
                                    description1 = context.getString(R.string.wsae_error_823_multiple);
                                }

                                options = addOptionsToMap(context, null, offersCollection);
                                showErrorScreenWithOptions(serviceName, description1, options, exception);
                            } else {
                                description1 = context.getString(R.string.wsae_error_823);
                                showErrorScreen(serviceName, description1, exception);
                            }
                            break;
                        case 824:
                            // Code 824 waits for the active accounts. The screen is shown from the
                            // callback, after this switch has already broken out and the method
                            // has returned.
                            accountRepository.getActiveAccounts(new ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException>() {
                                @Override
                                public void onSuccess(Subscription fixe, Subscription mobile, Subscription ott) {
                                    // isAgs is false when there is no mobile account. The wo_ags
                                    // text is therefore used only for an existing mobile account
                                    // whose source is not ServiceInfo2.Source.SFR_AGS. No mobile
                                    // account, or an SFR_AGS one, gets the plain 824 text.
                                    final boolean isAgs = mobile != null && mobile.getSource() == ServiceInfo2.Source.SFR_AGS;
                                    // get the service name
                                    String serviceName = context.getString(R.string.default_error_title);
                                    String description = null;

                                    if (mobile != null && !isAgs) {
                                        description = context.getString(R.string.wsae_error_824_wo_ags);
                                    } else {
                                        description = context.getString(R.string.wsae_error_824);
                                    }

                                    // Whatever accounts exist, the only option offered is fixe
                                    // re-authentication in FIX_ALL_ONLY mode; offers are never
                                    // added for 824.
                                    HashMap<String, Object> fixFixOptions = new HashMap<>();
                                    fixFixOptions.put(context.getString(R.string.tv_neufbox_authentication_fixe), AccountScreen.Mode.FIX_ALL_ONLY);
                                    showErrorScreenWithOptions(serviceName, description, fixFixOptions, exception);
                                }

                                @Override
                                public void onError(AccountService2.AccountException e) {
                                    // A failed lookup falls back to the plain 824 text with the
                                    // same single fixe option.
                                    HashMap<String, Object> fixMobOptions = new HashMap<>();
                                    fixMobOptions.put(context.getString(R.string.tv_neufbox_authentication_fixe), AccountScreen.Mode.FIX_ALL_ONLY);

                                    showErrorScreenWithOptions(context.getString(R.string.default_error_title), context.getString(R.string.wsae_error_824), fixMobOptions, exception);
                                }
                            });
                            break;
                        case 825:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_825), exception);
                            break;
                        case 826:
                            // Code 826 is the only numeric code that uses its own title instead of
                            // the default error title.
                            showErrorScreen(context.getString(R.string.wsae_error_826_title), context.getString(R.string.wsae_error_826_description), exception);
                            break;
                        case 827:
                            // Same offer rule as 822, 835, 836 and 846: offers only, with no
                            // account entry, or a plain screen when offers are not allowed.
                            description1 = context.getString(R.string.wsae_error_827);
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, null, sre.getOptionList());
                                showErrorScreenWithOptions(serviceName, description1, options, exception);
                            } else {
                                showErrorScreen(serviceName, description1, exception);
                            }
                            break;
                        case 828:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_828), exception);
                            break;
                        case 829:
                            // Same shape as 821, with its own description. The fixe
                            // re-authentication entry is always present, and offers are added to
                            // it only when allowed.
                            HashMap<String, Object> fixRenewFixMap = new HashMap<>();
                            fixRenewFixMap.put(context.getString(R.string.tv_neufbox_authentication_fixe), AccountScreen.Mode.FIX_ALL_ONLY);

                            options = null;
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, fixRenewFixMap, sre.getOptionList());
                            } else {
                                options = fixRenewFixMap;
                            }

                            showErrorScreenWithOptions(serviceName, context.getString(R.string.wsae_error_829), options, exception);
                            break;
                        case 830:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_830), exception);
                            break;
                        case 831:
                            openAccountScreen(AccountScreen.Mode.ALL, context.getString(R.string.default_error_title), context.getString(R.string.wsae_error_831), null);
                            break;
                        case 832:
                            // Replay requests get the replay wording. Live and other types,
                            // including a null stream type, get the standard text. The mobile
                            // re-authentication option is always offered, and offers never are.
                            String description3 = null;
                            if (isReplay) {
                                description3 = context.getString(R.string.wsae_error_832_replay);
                            } else {
                                description3 = context.getString(R.string.wsae_error_832);
                            }
                            HashMap<String, Object> options3 = new HashMap<>();
                            options3.put(context.getString(R.string.tv_neufbox_authentication_mobile), AccountScreen.Mode.MOBILE_ONLY);
                            showErrorScreenWithOptions(serviceName, description3, options3, exception);

                            break;
                        case 833:
                            // Same shape as 829 but with the MOBILE_ONLY re-authentication entry,
                            // which offers extend only when allowed. Codes 837 and 847 follow the
                            // same pattern.
                            HashMap<String, Object> options4 = new HashMap<>();
                            options4.put(context.getString(R.string.tv_neufbox_authentication_mobile), AccountScreen.Mode.MOBILE_ONLY);

                            options = null;
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, options4, sre.getOptionList());
                            } else {
                                options = options4;
                            }

                            showErrorScreenWithOptions(serviceName, context.getString(R.string.wsae_error_833), options, exception);
                            break;
                        case 834:
                            // Code 834 offers only mobile re-authentication and never adds offers,
                            // even when the exception carries some.
                            HashMap<String, Object> authMobMap = new HashMap<>();
                            authMobMap.put(context.getString(R.string.tv_neufbox_authentication_mobile), AccountScreen.Mode.MOBILE_ONLY);
                            showErrorScreenWithOptions(serviceName, context.getString(R.string.wsae_error_834), authMobMap, exception);
                            break;
                        case 835:
                            options = null;
                            String description4 = context.getString(R.string.wsae_error_835);
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, null, sre.getOptionList());
                                showErrorScreenWithOptions(serviceName, description4, options, exception);
                            } else {
                                showErrorScreen(serviceName, description4, exception);
                            }
                            break;
                        case 836:
                            options = null;
                            description4 = context.getString(R.string.wsae_error_836);
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, null, sre.getOptionList());
                                showErrorScreenWithOptions(serviceName, description4, options, exception);
                            } else {
                                showErrorScreen(serviceName, description4, exception);
                            }
                            break;
                        case 837:
                            HashMap<String, Object> fixRenewMobMap = new HashMap<>();
                            fixRenewMobMap.put(context.getString(R.string.tv_neufbox_authentication_mobile), AccountScreen.Mode.MOBILE_ONLY);

                            options = null;
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, fixRenewMobMap, sre.getOptionList());
                            } else {
                                options = fixRenewMobMap;
                            }
                            showErrorScreenWithOptions(serviceName, context.getString(R.string.wsae_error_837), options, exception);
                            break;
                        case 845:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_845), exception);
                            break;
                        case 846:
                            options = null;
                            description4 = context.getString(R.string.wsae_error_846);
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, null, sre.getOptionList());
                                showErrorScreenWithOptions(serviceName, description4, options, exception);
                            } else {
                                showErrorScreen(serviceName, description4, exception);
                            }
                            break;
                        case 847:
                            HashMap<String, Object> reAuthMobileAccount = new HashMap<>();
                            reAuthMobileAccount.put(context.getString(R.string.tv_neufbox_authentication_mobile), AccountScreen.Mode.MOBILE_ONLY);

                            options = null;
                            if (hasOfferOptions && session.getServiceProvider().getFeatureConfig().isOfferEnabled(session.getServiceProvider().getOfferType())) {
                                options = addOptionsToMap(context, reAuthMobileAccount, sre.getOptionList());
                            } else {
                                options = reAuthMobileAccount;
                            }
                            showErrorScreenWithOptions(serviceName, context.getString(R.string.wsae_error_847), options, exception);
                            break;
                        case 848:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_848), exception);
                            break;
                        // The 1802 and 21xx codes show their own message with no options.
                        case 1802:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_1802), exception);
                            break;
                        case 2100:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_2100), exception);
                            break;
                        case 2101:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_2101), exception);
                            break;
                        case 2102:
                            showErrorScreen(serviceName, context.getString(R.string.wsae_error_2102), exception);
                            break;
                        default:
                            // Any numeric code without a case lands here with the generic
                            // description.
                            showErrorScreen(serviceName, context.getString(R.string.default_error_description), exception);
                            break;
                    }
                } else {
                    // No code at all: the generic description is shown.
                    showErrorScreen(serviceName, context.getString(R.string.default_error_description), exception);
                }
            } else if (se instanceof VodService.VodException) {
                // VodError is tested before the error-type chain, so it never reaches that chain.
                // Only VOD_VODENT0072 gets a specific text; every other VodError code shows
                // pvr_evo_error_4007.
                if (se instanceof VodError) {
                    showErrorScreen(context.getString(R.string.tv_vod_rent_error_title),
                            ((VodError) se).getErrorCode() == VodError.ErrorCode.VOD_VODENT0072
                                    ? context.getString(R.string.tv_vod_rent_error_vodent0072)
                                    : context.getString(R.string.pvr_evo_error_4007)
                            , exception);
                } else {
                    VodService.VodException ve = (VodService.VodException) se;
                    int errorDescriptionId;
                    // noOffer, noPassOffer and unrentedPass share the no-pass-offer text.
                    // badDeviceId uses the default description, and any unmatched type uses
                    // pvr_evo_error_4007. All of them use the rent error title.
                    if (ve.getErrorType() == VodService.VodException.VodErrorType.noOffer || ve.getErrorType() == VodService.VodException.VodErrorType.noPassOffer) {
                        //Pas d'offre trouvée
                        errorDescriptionId = R.string.tv_vod_rent_error_description_no_pass_offer;
                    } else if (ve.getErrorType() == VodService.VodException.VodErrorType.badDeviceId) {
                        // Bad deviceid
                        errorDescriptionId = R.string.default_error_description;
                    } else if (ve.getErrorType() == VodService.VodException.VodErrorType.unrentedPass) {
                        //Vous ne pouvez pas vous offrir le pass ou impossible de retrouver le pass
                        errorDescriptionId = R.string.tv_vod_rent_error_description_no_pass_offer;
                    } else if (ve.getErrorType() == VodService.VodException.VodErrorType.svodAlreadyRented) {
                        //Vous avez déjà loué l’abonnement mensuel
                        errorDescriptionId = R.string.tv_vod_rent_error_description_svod_already_rented;
                    } else if (ve.getErrorType() == VodService.VodException.VodErrorType.packAlreadyRented) {
                        //Vous avez déjà loué le pack mensuel
                        errorDescriptionId = R.string.tv_vod_rent_error_description_pack_already_rented;
                    } else {
                        errorDescriptionId = R.string.pvr_evo_error_4007;
                    }
                    showErrorScreen(context.getString(R.string.tv_vod_rent_error_title),
                            context.getString(errorDescriptionId), exception);
                }
            } else if (se instanceof RecordService.RecordException) {
                final RecordService.RecordException re = (RecordService.RecordException) se;
                // get the service name
                String serviceName = context.getString(R.string.tv_menu_pvr);

                // getRecordErrorCode is used directly as a string resource id, so it must name an
                // existing string. The title is the recordings menu label rather than the default
                // error title.
                showErrorScreen(serviceName, context.getString(re.getRecordErrorCode()), exception);
            } else if (se instanceof VodService2.VodException) {
                String errorText;
                // Two cast-capacity codes share one message, the stream-ready timeout has its own,
                // and any other VodService2 code gets the generic playback text.
                if (se.getErrorType() == VodService2.VodException.VodErrorCode.NO_MORE_CAST_AVAILABLE ||
                        se.getErrorType() == VodService2.VodException.VodErrorCode.NO_RES_CAUSE_PIP_IN_USE) {
                    errorText = context.getString(R.string.sharecast_error_no_more_cast_available);
                } else if (se.getErrorType() == VodService2.VodException.VodErrorCode.STREAM_READY_TIMEOUT) {
                    errorText = context.getString(R.string.sharecast_error_stream_ready_timeout);
                } else {
                    errorText = context.getString(R.string.tv_media_player_error_play_stream);
                }

                showErrorScreen(context.getString(R.string.tv_media_player_error_title), errorText, exception);
            } else if (exception instanceof OtgService.OtgException) {
                final OtgService.OtgException ote = (OtgService.OtgException) exception;
                if (ote.getErrorType() == OtgService.OtgException.OtgErrorCode.CONCURRENT_DOWNLOAD_SYSTEM) {
                    showErrorScreen(TextUtils.isEmpty(title)?context.getString(R.string.default_error_title):title,
                            context.getString(R.string.download_manager_download_running), exception);
                } else {
                    showErrorScreen(TextUtils.isEmpty(title)?context.getString(R.string.default_error_title):title,
                            context.getString(R.string.download_manager_error_download), exception);
                }
            } else {
                // A ServiceException of any other class and type gets the default title and
                // description.
                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.default_error_description), exception);
            }
        } else if(exception instanceof PlayerException) {
            final PlayerException pe = (PlayerException) exception;

            // Only MAX_DEVICE_ERROR gets special handling; every other player error shows the
            // default stream message.
            switch(pe.getType()) {
                case MAX_DEVICE_ERROR:
                    this.accountRepository.getActiveAccounts(new ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException>() {
                        @Override
                        public void onSuccess(Subscription fixe, Subscription mobile, Subscription ott) {
                            // With both fixe and mobile present, the combined attached-devices tab
                            // opens. The mobile identifier is the MSISDN from SubscriptionHelper
                            // for SFR_AGS sources and getName otherwise; the same rule applies
                            // when only mobile exists.
                            if(fixe != null && mobile != null) {
                                if(mobile.getSource() == ServiceInfo2.Source.SFR_AGS) {
                                    openAttachedDevicesTab(fixe.getName(),
                                            Subscription.SubscriptionHelper.getMsisdn(mobile));
                                } else {
                                    openAttachedDevicesTab(fixe.getName(),
                                            mobile.getName());
                                }
                            } else if(fixe != null) {
                                openFixeAttachedDevices(fixe.getName());
                            } else if(mobile != null){
                                if(mobile.getSource() == ServiceInfo2.Source.SFR_AGS) {
                                    openMobileAttachedDevices(Subscription.SubscriptionHelper.getMsisdn(mobile));
                                } else {
                                    openMobileAttachedDevices(mobile.getName());
                                }
                            } else if(ott != null) {
                                // ott is used only when neither fixe nor mobile exists.
                                openOttAttachedDevices(ott.getName());
                            } else {
                                showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_max_devices_but_no_account), exception);
                            }
                        }
                        @Override
                        public void onError(AccountService2.AccountException e) {
                            showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_max_devices_but_no_account), exception);
                        }
                    });
                    break;
                default:
                    showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.error_stream_default), exception);
                    break;
            }
        } else if (exception instanceof OverlayPermissions.PermissionRequestException) {
            // Permission failures go to the error route with the exception under its own key,
            // without a title or description.
            openPermissionError(exception);
        } else {
            // Any other exception, including null, which fails every instanceof test, gets the
            // default title and description.
            showErrorScreen(context.getString(R.string.default_error_title), context.getString(R.string.default_error_description), exception);
        }
        // Reached after every branch that did not return earlier. The value does not say whether
        // the reaction succeeded or has finished.
        return true;
    }



    /***************************************************************
     *
     * HANDLE ACCOUNT ERROR
     *
     **************************************************************/

    public boolean handleAccountError(final String mandatoryAccount, final AccountService2.AccountException ae) {

        // Found an account exception
        StringBuffer details = new StringBuffer();

        // Returns true when the code is recognised and a screen or navigation was requested, and
        // false for any other code so the caller can apply its own table. mandatoryAccount is not
        // consulted. Each message is the resource text with details appended.
        switch(ae.getErrorType().getCode()) {
            case "ACCOUNT_FIX_REMOVED":
                // Compte supprimé !
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_fixe_removed) + details.toString(), ae);
                return true;
            case "ACCOUNT_MOBILE_REMOVED":
                // Compte supprimé !
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_mobile_removed) + details.toString(), ae);
                return true;
            case "ACCOUNT_OTT_REMOVED":
                // Compte supprimé !
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_ott_removed) + details.toString(), ae);
                return true;

            // Termination and fixe-moved-to-ott codes only show their message; unlike the
            // UserDataException path in the caller, they come from the account error code itself.
            case "ACCOUNT_FIX_TERMINATED":
                // Compte résilié
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_fixe_terminated) + details.toString(), ae);
                return true;
            case "ACCOUNT_FIX_MOVED_TO_OTT":
                // Compte résilié mais transformé en OTT
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_fixe_moved_to_ott) + details.toString(), ae);
                return true;
            case "ACCOUNT_MOBILE_TERMINATED":
                // Compte résilié
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_mobile_terminated) + details.toString(), ae);
                return true;

            // All four fixe mandatory-update failures share one expired-fixe message, whichever
            // source failed.
            case "ACCOUNT_FIX_AGS_MANDATORY_UPDATE_FAILED":
            case "ACCOUNT_FIX_UPS_MANDATORY_UPDATE_FAILED":
            case "ACCOUNT_FIX_NC_MANDATORY_UPDATE_FAILED":
            case "ACCOUNT_FIX_UNKNOWN_MANDATORY_UPDATE_FAILED":
                // Il faut renouveler le token fixe
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_fixe_expired) + details.toString(), ae);
                return true;
            // Unlike the other mandatory-update codes, the mobile AGS failure also clears the
            // mobile active account after the message is requested, ignoring the outcome of the
            // clear.
            case "ACCOUNT_MOBILE_AGS_MANDATORY_UPDATE_FAILED":
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_ags_mobile_bad_credentials) + details.toString(), ae);
                this.accountRepository.clearActiveAccount(ServiceInfo2.Kind.MOBILE, new EventListener2() {
                    @Override
                    public void onEvent(EventListener2.EventType eventType, String args) {

                    }
                }, new ResultCallback2<ServiceException>() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ServiceException e) {
                    }
                });
                return true;
            case "ACCOUNT_MOBILE_UPS_MANDATORY_UPDATE_FAILED":
            case "ACCOUNT_MOBILE_NC_MANDATORY_UPDATE_FAILED":
            case "ACCOUNT_MOBILE_UNKNOWN_MANDATORY_UPDATE_FAILED":
                // Il faut renouveler le token mobile
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_mobile_expired) + details.toString(), ae);
                return true;
            case "BAD_ACCOUNT_PARAMETERS":
                // Bad parameters
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_bad_account_parameters) + details.toString(), ae);
                return true;
            case "ACCOUNT_TYPE_MOBILE_ALREADY_ACTIVATED":
                // Compte mobile déjà existant dans le compte manager
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_account_type_mobile_already_activated) + details.toString(), ae);
                return true;
            case "ACCOUNT_TYPE_FIX_ALREADY_ACTIVATED":
                // Compte fixe déjà existant dans le compte manager
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_account_type_fix_already_activated) + details.toString(), ae);
                return true;

            case "BAD_NC_ACCOUNT_RENEW_PASSWORD":
                // Problème avec le compte FIX LME
                Subscription lmeAccount = ae.getAccount();
                // Two navigations are issued in order: first the account screen in FIX_NC_ONLY
                // mode, prefilled with the account carried by the exception, then the
                // password-change error screen.
                openAccountScreen(AccountScreen.Mode.FIX_NC_ONLY, context.getString(R.string.default_error_title), context.getString(R.string.error_account_no_fix_account), lmeAccount);
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.error_account_removed_password_change) + details.toString(), ae);

                return true;

            case "BAD_ACCOUNT_CREDENTIALS":
                // This code is expected only on an InvalidCredentialsException; any other class
                // carrying it would fail the cast with ClassCastException.
                final AccountService2.InvalidCredentialsException ice = (AccountService2.InvalidCredentialsException) ae;
                // A non-renewable failure only shows a message. A renewable one opens the
                // account-manager update route for the account name, with a null kind so that all
                // packages are required.
                if(!ice.isRenewable()) {
                    showErrorScreen(context.getResources().getString(R.string.default_error_title),
                            context.getResources().getString(R.string.accountmgr_error_login_invalid) + details.toString(), ice);
                } else {
                    openAccountScreen(ice.getAccountName(), (ServiceInfo2.Kind) null);
                }

                return true;

            case "ACCOUNT_LOCKED":
                // Requires an AccountLockedException. The account name is formatted into the
                // locked message.
                final AccountService2.AccountLockedException ale = (AccountService2.AccountLockedException) ae;
                showErrorScreen(context.getResources().getString(R.string.default_error_title),
                        context.getResources().getString(R.string.accountmgr_error_account_locked, ale.getAccountName()) + details.toString(), ale);
                return true;

            default:
                // Unrecognised codes do nothing here, leaving the caller to react.
                return false;
        }
    }



    /**
     * Empty or null title and message are replaced by defaults. The exception is null, so with a
     * listener only the message report is sent, never a cause report.
     */
    public void showErrorMessage(final String serviceName, final String title, final String message) {
        showErrorScreen(TextUtils.isEmpty(title)?context.getString(R.string.default_error_title):title,
                TextUtils.isEmpty(message)?context.getString(R.string.default_error_description):message, null);
    }

    /**
     * Removes active accounts rather than opening anything. FIXE removes fixe, or ott when there
     * is no fixe; MOBILE and OTT remove only their own kind; null removes all three. The removal
     * runs in the repository callback, and a lookup failure removes nothing.
     */
    private void openAccountUpdate(final ServiceInfo2.Kind accountKind) {

        this.accountRepository.getActiveAccounts(new ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException>() {
            @Override
            public void onSuccess(Subscription fixe, Subscription mobile, Subscription ott) {
                // remove the active accounts matching the requested kind
                if(accountKind == null) {
                    if(fixe != null)
                        tryRemoveAccount(fixe);
                    if(mobile != null)
                        tryRemoveAccount(mobile);
                    if(ott != null)
                        tryRemoveAccount(ott);
                } else {
                    switch(accountKind) {
                        case FIXE:
                            if(fixe != null)
                                tryRemoveAccount(fixe);
                            else if(ott != null)
                                tryRemoveAccount(ott);
                            break;
                        case MOBILE:
                            if(mobile != null) {
                                tryRemoveAccount(mobile);
                            }
                            break;
                        case OTT:
                            if(ott != null) {
                                tryRemoveAccount(ott);
                            }
                            break;
                        default:
                            break;
                    }

                }
            }

            @Override
            public void onError(AccountService2.AccountException e) {
            }
        });
    }

    /**
     * Returns true when deleteAccount completes and false when it throws ServiceException, which
     * is swallowed. Any other exception propagates to the caller.
     */
    private boolean tryRemoveAccount(Subscription subscription) {
        boolean result = false;
        try {
            this.session.getServiceProvider().getAccountService().deleteAccount(subscription);
            result = true;
        } catch (ServiceException e) {
            // nothing to do i think ...
        }
        return result;
    }

    /**
     * Walks getCause until it returns null and returns the last throwable, or e itself when it has
     * no cause. e must not be null. Throwable.getCause returns null for a self-referencing cause,
     * so the loop ends for standard throwables.
     */
    public static Throwable rootCause(Throwable e) {
        while(e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    /**
     * Picks the network label from whether the device reports telephony: mobile-or-wifi when it
     * does, wifi only when it does not.
     */
    public static String networkLabel(Context context) {
        if(SystemFeaturesCompat.hasTelephonyCompat(context)) {
            return context.getString(R.string.network_mobile_or_wifi);
        } else {
            return context.getString(R.string.network_wifi);
        }

    }

    /**
     * A null map gets a fresh HashMap; otherwise the given map is filled in place and returned.
     * Keys are labels: every MOBILE option shares the subscription-mobile label, so with two
     * MOBILE options the later one replaces the earlier, and other options collide the same way on
     * equal titles. options must not be null.
     */
    private static HashMap<String, Object> addOptionsToMap(Context ctx, HashMap<String, Object> map, ArrayList<SFRTvOption> options) {
        if (map == null) {
            map = new HashMap<>();
        }

        for (SFRTvOption offersFolder : options) {
            switch (offersFolder.getCategory()) {
                case MOBILE:
                    map.put(ctx.getString(R.string.tv_subscription_mobile), offersFolder);
                    break;
                default:
                    map.put(offersFolder.getTitle(), offersFolder);
                    break;
            }
        }

        return map;
    }

    /**
     * The two outcomes exclude each other. With a listener, it sends one report of the message, a
     * second report of the root cause message when that message is non-empty, then calls
     * listener.onError. Without one, it navigates to /error with the title, description and
     * exception in the bundle, and sends no report.
     */
    private void showErrorScreen(final String title, final String message, final Exception e) {
        if(this.listener != null) {
            session.getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.MESSAGE).setKey(Report.ReportKey.MESSAGE_ERROR).setMessage(message).build());
            // A null exception, as from showErrorMessage, skips rootCause, which could not take
            // null.
            Throwable cause = e != null ? rootCause(e) : null;
            if(cause != null && !TextUtils.isEmpty(cause.getMessage())) {
                session.getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.MESSAGE).setKey(Report.ReportKey.MESSAGE_ERROR_CAUSE).setMessage(cause.getMessage()).build());
            }
            this.listener.onError(title, message, e);
        } else {
            // Sends the user to an error fragment
            Bundle errorDataBundle = new Bundle();
            errorDataBundle.putBoolean("BZS.SA", true);
            errorDataBundle.putString("error_screen_title", title);
            errorDataBundle.putString("error_screen_description", message);
            errorDataBundle.putSerializable("error_screen_exception", e);
            navigateTo("/error", errorDataBundle);
        }
    }

    /**
     * Always navigates to /error, even when a listener exists, because the options must be shown
     * on that screen; the listener only gets onRetry first. Nothing is reported to the event
     * dispatcher on this path.
     */
    private void showErrorScreenWithOptions(final String title, final String message, HashMap<String, Object> options, final Exception e) {
        if(this.listener != null) {
            this.listener.onRetry();
        }
        // Sends the user to an error fragment
        Bundle errorOptionsBundle = new Bundle();
        errorOptionsBundle.putBoolean("BZS.SA", true);
        errorOptionsBundle.putString("error_screen_title", title);
        errorOptionsBundle.putString("error_screen_description", message);
        errorOptionsBundle.putSerializable("error_screen_exception", e);
        errorOptionsBundle.putSerializable("error_screen_options", options);
        navigateTo("/error", errorOptionsBundle);
    }

    /**
     * The three attached-devices helpers differ only in their route; each one passes the login
     * under accountLogin.
     */
    private void openMobileAttachedDevices(final String accountLogin) {
        Bundle attachedDevices = new Bundle();
        attachedDevices.putBoolean("BZS.SA", true);
        attachedDevices.putString("accountLogin", accountLogin);
        navigateTo("/settings/attached_devices/mobile", attachedDevices);
    }

    private void openFixeAttachedDevices(final String accountLogin) {
        Bundle attachedDevices = new Bundle();
        attachedDevices.putBoolean("BZS.SA", true);
        attachedDevices.putString("accountLogin", accountLogin);
        navigateTo("/settings/attached_devices/fixe", attachedDevices);
    }

    private void openOttAttachedDevices(final String accountLogin) {
        Bundle attachedDevices = new Bundle();
        attachedDevices.putBoolean("BZS.SA", true);
        attachedDevices.putString("accountLogin", accountLogin);
        navigateTo("/settings/attached_devices/ott", attachedDevices);
    }

    /**
     * Uses separate fixe and mobile login keys on the tab route, so the mobile value may be an
     * MSISDN or a name, as chosen by the caller.
     */
    private void openAttachedDevicesTab(final String fixAccountLogin, final String mobileAccountLogin) {
        Bundle attachedDevices = new Bundle();
        attachedDevices.putBoolean("BZS.SA", true);
        attachedDevices.putString("fixeAccountLogin", fixAccountLogin);
        attachedDevices.putString("mobileAccountLogin", mobileAccountLogin);
        navigateTo("/settings/tab/attached_devices", attachedDevices);
    }

    /**
     * Builds the bundle with buildAccountBundle and sends it to /account. A null prefilled account
     * leaves that key out of the bundle.
     */
    private void openAccountScreen(final AccountScreen.Mode mode, final String title, final String description, Subscription preFilledSFRAccount) {

        Bundle accountBundle = buildAccountBundle(this.context, mode, title, description, preFilledSFRAccount);
        navigateTo("/account", accountBundle);
    }

    /**
     * A null title or description is replaced by a default chosen from mode. The title depends on
     * whether the mode is mobile, one of the fix modes or anything else; the description is
     * generic for ALL and welcome otherwise. For example, FIX_NC_ONLY with a null title gets the
     * add-fix-account title and the welcome description. mode must not be null, since its name is
     * stored.
     */
    public static Bundle buildAccountBundle(final Context context, final AccountScreen.Mode mode, final String title, final String description, Subscription preFilledSFRAccount) {

        Bundle accountBundle = new Bundle();
        accountBundle.putBoolean("BZS.SA", true);
        accountBundle.putBoolean("in_overlay", true);
        accountBundle.putBoolean("do_not_apply_background", true);
        if(preFilledSFRAccount != null) {
            accountBundle.putSerializable("pre_filled_sfr_account", preFilledSFRAccount);
        }
        accountBundle.putBoolean("tca_bkb_dtu", true);
        // The mode travels as its enum name string, so the receiving screen has to parse it back
        // by name.
        accountBundle.putString("account_screen_type", mode.name());
        if(title != null) {
            accountBundle.putString("account_screen_title", title);
        } else {
            switch(mode) {
                case MOBILE_ONLY:
                    accountBundle.putString("account_screen_title", context.getString(R.string.tv_settings_hub_account_add_account_mobile));
                    break;
                case FIX_ALL_ONLY:
                case FIX_DSL_ONLY:
                case FIX_NC_ONLY:
                case FIX_FTTB_ONLY:
                    accountBundle.putString("account_screen_title", context.getString(R.string.tv_settings_hub_account_add_account_fix));
                    break;
                default:
                    accountBundle.putString("account_screen_title", context.getString(R.string.tv_settings_hub_account_add_account_default));
            }
        }
        if(description != null) {
            accountBundle.putString("account_screen_description", description);
        } else {
            switch(mode) {
                case ALL:
                    accountBundle.putString("account_screen_description", context.getString(R.string.account_header_description_generic));
                    break;
                default:
                    accountBundle.putString("account_screen_description", context.getString(R.string.account_header_description_welcome));
            }
        }

        return accountBundle;
    }

    private void openRenewAgsLogin() {
        Bundle renewAgsBundle = new Bundle();
        renewAgsBundle.putBoolean("BZS.SA", true);
        // The renew flag and the mobile package list as required features are sent together to the
        // login route.
        renewAgsBundle.putBoolean("BUNDLE_KEY_RENEW_AGS", true); // Specifies that this is a renew ags authent, not a first connexion

        renewAgsBundle.putStringArray("com.welvelia.android.accounts.requiredFeatures", PackageNames.mobilePackages);
        navigateTo("/tv/root/login", renewAgsBundle);
    }


    /**
     * username goes under the accounts username key. The required-features list is all packages
     * for a null kind, fix packages for FIXE or OTT, and mobile packages for MOBILE.
     */
    private void openAccountScreen(final String username, final ServiceInfo2.Kind kind) {
        Bundle accountBundle = new Bundle();
        accountBundle.putBoolean("BZS.SA", true);
        accountBundle.putString("com.welvelia.android.accounts.username", username);
        if(kind == null) {
            accountBundle.putStringArray("com.welvelia.android.accounts.requiredFeatures", PackageNames.allPackages);
        } else {
            switch(kind) {
                case FIXE:
                case OTT:
                    accountBundle.putStringArray("com.welvelia.android.accounts.requiredFeatures", PackageNames.fixPackages);
                    break;
                case MOBILE:
                    accountBundle.putStringArray("com.welvelia.android.accounts.requiredFeatures", PackageNames.mobilePackages);
                    break;
                default:
                    accountBundle.putStringArray("com.welvelia.android.accounts.requiredFeatures", PackageNames.allPackages);
                    break;
            }

        }
        navigateTo("/acctmgr/update", accountBundle);
    }

    private void openPermissionError(final Exception exception) {
        Bundle permissionErrorBundle = new Bundle();
        permissionErrorBundle.putBoolean("BZS.SA", true);
        permissionErrorBundle.putSerializable("permission_exception", exception);
        navigateTo("/error", permissionErrorBundle);
    }


    /**
     * A null bundle is replaced by an empty one, so the background key can always be added. The
     * navigator wins when present; otherwise a BaseApplication session's data bus navigates; with
     * neither, the request is dropped silently.
     */
    private void navigateTo(final String screenRef, Bundle screenParams) {
        if(screenParams == null) {
            screenParams = new Bundle();
        }

        if(this.navigator != null && this.navigator.isUseSfrBackground()) {
            screenParams.putBoolean("tca_bkb_nf", true);
        }

        if(this.navigator != null) {
            this.navigator.forwardToScreen(screenRef, screenParams);
        } else if(this.session instanceof BaseApplication) {
            ((BaseApplication) this.session).getDataBus().navigate(screenRef, screenParams);
        }
    }

    /**
     * Receives plain errors through onError in place of navigation, and is notified through
     * onRetry before an error screen with options opens.
     */
    public interface ErrorListener {
        void onRetry();
        void onError(String title, String message, Exception exception);
    }
}
