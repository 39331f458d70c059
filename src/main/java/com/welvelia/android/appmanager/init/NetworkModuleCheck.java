/*
 * Walks through the device's network situation once and reports the first blocking problem it
 * finds as a ModuleEvent. action() feeds Answer.INIT into transition(). transition() switches on
 * state4 and the answer, records findings in the TriState and SimType fields, moves state4 on and
 * calls the next check method. Each check method works out an Answer and calls transition() again,
 * so the whole walk is one nested chain of calls on the caller's thread. Constructor flags choose
 * which optional tests run, and which failures are let through to the probe test. A walk stops
 * when state4 becomes END, either silently or after a trackEvent call, a fireEvent and
 * waitForLock(0); onEvent handles the ModuleKey replies to those events.
 */
package com.welvelia.android.appmanager.init;

import android.content.pm.PackageManager;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.finalcheck.probe.ConnectivityProbe;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.util.network.ApnUtils;
import com.welvelia.android.util.network.NetworkException;
import com.welvelia.android.util.network.NetworkHelper;
import com.welvelia.android.util.network.NetworkUtils;

/**
 * getApplication, fireEvent, waitForLock and wakeUp are not declared here, so they come from
 * Module; every check reaches the device through getApplication().getContext() or its HTTP client.
 */
public class NetworkModuleCheck extends Module {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NetworkModuleCheck.class);

    /**
     * Only stores settings; nothing is validated here. networkNeed is switched on later in
     * checkNetworkNeed, so a null value there throws NullPointerException, but only if the walk
     * reaches that step.
     */
    public NetworkModuleCheck(String moduleName, NetworkNeed networkNeed, boolean apnTestNeeded, boolean mobileDataTestNeeded,
                              String simOperator, boolean agsTokenNeeded, String agsServerUrl, String agsClientId,
                              boolean mobileBearerTestNeeded, boolean convergenceTelephonyNeeded, boolean convergencePlaneNeeded,
                              boolean convergenceSimNeeded, boolean convergenceGsmNeeded, boolean probeTestNeeded, ModuleObserver observer) {
        super(Module.ModuleType.APP_MANAGER_NETWORK_MODULE, 1, moduleName, observer);

        this.networkNeed = networkNeed;
        this.apnTestNeeded = apnTestNeeded;
        this.mobileDataTestNeeded = mobileDataTestNeeded;
        this.simOperator = simOperator;
        this.agsTokenNeeded = agsTokenNeeded;
        this.agsServerUrl = agsServerUrl;
        this.agsClientId = agsClientId;
        this.mobileBearerTestNeeded = mobileBearerTestNeeded;
        this.convergenceTelephonyNeeded = convergenceTelephonyNeeded;
        this.convergencePlaneNeeded = convergencePlaneNeeded;
        this.convergenceSimNeeded = convergenceSimNeeded;
        this.convergenceGsmNeeded = convergenceGsmNeeded;
        this.probeTestNeeded = probeTestNeeded;
    }

    /**
     * Outcome events passed to fireEvent from transition. Most are fired together with state4 =
     * END. wifiCheckProbesKo and needToSwitchTo3g are the exceptions: after them the walk can go
     * on to disconnectWifi when userApproved is TRUE.
     */
    public static final ModuleEvent checkProbesKo = new ModuleEvent("CHECK_PROBES_KO");
    public static final ModuleEvent mobileCheckProbesKo = new ModuleEvent("MOBILE_CHECK_PROBES_KO");
    public static final ModuleEvent wifiCheckProbesKo = new ModuleEvent("WIFI_CHECK_PROBES_KO");
    public static final ModuleEvent telephonyNotSupported = new ModuleEvent("TELEPHONY_NOT_SUPPORTED");
    public static final ModuleEvent planeMode = new ModuleEvent("PLANE_MODE");
    public static final ModuleEvent srrSim = new ModuleEvent("SRR_SIM");
    public static final ModuleEvent notSfrSim = new ModuleEvent("NOT_SFR_SIM");
    public static final ModuleEvent notUnderGsmCoverage = new ModuleEvent("IS_NOT_UNDER_GSM_COVERAGE");
    public static final ModuleEvent needToSwitchTo3g = new ModuleEvent("NEED_TO_SWITCH_TO_3G");
    public static final ModuleEvent cantSwitchTo3g = new ModuleEvent("CAN_T_SWITCH_TO_3G");
    public static final ModuleEvent noNetworkPlaneMode = new ModuleEvent("NO_NETWORK_PLANE_MODE");
    public static final ModuleEvent noNetwork = new ModuleEvent("NO_NETWORK");
    public static final ModuleEvent onRoamingAndDataDisabled = new ModuleEvent("IS_ON_ROAMING_AND_DATA_DISABLED");
    public static final ModuleEvent badApn = new ModuleEvent("BAD_APN");
    public static final ModuleEvent mobileDataKo = new ModuleEvent("MOBILE_DATA_KO");
    public static final ModuleEvent agsFetchError = new ModuleEvent("AGS_FETCH_ERROR");
    public static final ModuleEvent errorDisconnectingWifi = new ModuleEvent("ERROR_DISCONNECTING_WIFI");
    public static final ModuleEvent switchErrorDisconnectingWifi = new ModuleEvent("SWITCH_ERROR_DISCONNECTING_WIFI");
    public static final ModuleEvent insufficientBearer = new ModuleEvent("INSUFFICIENT_BEARER");

    /**
     * Keys that onEvent compares by identity. userApprovedToSwitchTo3g sets userApproved. The next
     * two open another screen through ConnectivityProbe. Every key, listed here or not, ends in
     * wakeUp.
     */
    public static final ModuleKey userApprovedToSwitchTo3g = new ModuleKey("USER_APPROVED_TO_SWITCH_TO_3G");
    public static final ModuleKey dontCareAndExit = new ModuleKey("DON_T_CARE_AND_EXIT");
    public static final ModuleKey mobileDataKoAndLaunchMonCompte = new ModuleKey("MOBILE_DATA_KO_AND_LAUNCH_MON_COMPTE");
    public static final ModuleKey userRequiredToOpenWifiSettings = new ModuleKey("USER_REQUIRED_TO_OPEN_WIFI_SETTINGS");

    /**
     * Fixed at construction. The *Needed flags decide whether an optional test runs. When a
     * convergence flag is true, the matching failure (no telephony, plane mode, non-main SIM, no
     * coverage) leads to the probe-need step instead of an event. simOperator goes to
     * checkRechargeAccess, and agsServerUrl and agsClientId go to callServiceInit.
     */
    private final NetworkNeed networkNeed;
    private final boolean apnTestNeeded;
    private final boolean mobileDataTestNeeded;
    private final boolean mobileBearerTestNeeded;
    private final String simOperator;
    private final boolean agsTokenNeeded;
    private final String agsServerUrl;
    private final String agsClientId;
    private final boolean convergenceTelephonyNeeded;
    private final boolean convergencePlaneNeeded;
    private final boolean convergenceSimNeeded;
    private final boolean convergenceGsmNeeded;
    private final boolean probeTestNeeded;

    /**
     * Findings of the walk, each starting as UNKNOWN and set only when its step runs. A field for
     * a step that was skipped keeps UNKNOWN, so UNKNOWN means "not tested", not "failed".
     */
    private TriState planeModeStatus = TriState.UNKNOWN;
    private TriState roamingStatus = TriState.UNKNOWN;
    private TriState mobileStatus = TriState.UNKNOWN;
    private TriState roamingDataEnabled = TriState.UNKNOWN;
    private TriState mobileConnected = TriState.UNKNOWN;
    private TriState probeOk = TriState.UNKNOWN;
    private TriState mobileProbeOk = TriState.UNKNOWN;
    private TriState telephonySupport = TriState.UNKNOWN;
    private TriState gsmCoverage = TriState.UNKNOWN;
    private TriState apnOk = TriState.UNKNOWN;
    private TriState mobileDataOk = TriState.UNKNOWN;
    private TriState agsTokenOk = TriState.UNKNOWN;
    private TriState wifiConnected = TriState.UNKNOWN;
    private TriState bearerOk = TriState.UNKNOWN;
    /**
     * The only TriState read back to pick a branch. Only onEvent sets it, always to TRUE, and
     * nothing resets it. A later wifi prompt in the same instance therefore counts as approved.
     */
    private TriState userApproved = TriState.UNKNOWN;
    private boolean networkAccess = false;
    private SimType simType = SimType.UNKNOWN;
    /**
     * Current node of the walk. It is never set back to INIT, so once it reaches END a second
     * action() call falls to the default case and does nothing.
     */
    private State state4 = State.INIT;
    /**
     * State of the token fetch. credentials holds the two stored or fetched strings. agsResult
     * stays -1 until callServiceInit has run. agsErrorCode and agsErrorDetail are filled from
     * callServiceInit's info array only on a non-zero result and are used for the AGS_FETCH_ERROR
     * report.
     */
    private String[] credentials;
    private String agsErrorCode = null;
    private String agsErrorDetail = null;
    private int agsResult = -1;

    /**
     * Always allows the module to run; nothing here throws, despite the signature.
     */
    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    @Override
    public void init() {
        // nothing here.
    }

    /**
     * Starts the walk. Only the INIT state reacts to Answer.INIT, so this has an effect only on a
     * fresh instance.
     */
    @Override
    public void action() {
        transition(Answer.INIT);
    }

    /**
     * Outer switch picks the current state, inner switch the answer. An answer with no case for
     * the current state falls through both breaks, leaves state4 unchanged and ends the chain; for
     * example, NO arriving while state4 is OTHER_CHECK_SFR_NETWORK_NEED does nothing. Every branch
     * sets state4 before calling the next check. The nested transition() reads state4, so calling
     * the check first would re-enter the old case.
     */
    private void transition(Answer answer) {
        switch (state4) {
            case INIT:
                switch (answer) {
                    case INIT:
                        state4 = State.INIT_CHECK_NETWORK_ACCESS;
                        checkNetworkAccess();
                        break;
                }
                break;
            case INIT_CHECK_NETWORK_ACCESS:
                switch (answer) {
                    case YES:
                        // networkAccess is written here and in the NO branch, so after this step
                        // it tells whether any connection was seen.
                        networkAccess = true;
                        state4 = State.NET_CHECK_MOBILE_CONNECTION;
                        checkMobileConnection();
                        break;
                    case NO:
                        // With no connection at all, only plane mode is checked, and either answer
                        // ends the walk with its own event.
                        state4 = State.NO_NET_CHECK_PLANE_MODE;
                        networkAccess = false;
                        checkPlaneMode();
                        break;
                }
                break;
            case NO_NET_CHECK_PLANE_MODE:
                switch (answer) {
                    case YES:
                        planeModeStatus = TriState.TRUE;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "plane_mode", "no_network");
                        fireEvent(noNetworkPlaneMode);
                        // waitForLock(0) follows every event that needs a user reply. onEvent
                        // calls wakeUp for each key it receives, which is the other half of this
                        // exchange.
                        waitForLock(0);
                        break;
                    case NO:
                        planeModeStatus = TriState.FALSE;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "no_network", null);
                        fireEvent(noNetwork);
                        waitForLock(0);
                        break;
                }
                break;
            // An active mobile connection is taken as proof of telephony support, no plane mode
            // and GSM coverage, so those fields are set without running their checks. The walk
            // then continues in the MOBILE_ branch with roaming.
            case NET_CHECK_MOBILE_CONNECTION:
                switch (answer) {
                    case YES:
                        mobileConnected = TriState.TRUE;
                        telephonySupport = TriState.TRUE;
                        planeModeStatus = TriState.FALSE;
                        gsmCoverage = TriState.TRUE;
                        state4 = State.MOBILE_CHECK_ROAMING;
                        checkConnectionState();
                        break;
                    // Network access exists but not over mobile, so wifi or another link is up.
                    // The route from here depends on networkNeed.
                    case NO:
                        mobileConnected = TriState.FALSE;
                        state4 = State.OTHER_CHECK_SFR_NETWORK_NEED;
                        checkNetworkNeed();
                        break;
                }
                break;
            // A reachable internet ends the walk with no event. A failed probe leads to a wifi
            // check that picks which probe-failure event to send.
            case OTHER_CHECK_PROBE:
                switch (answer) {
                    case YES:
                        probeOk = TriState.TRUE;
                        state4 = State.END;
                        break;
                    case NO:
                        probeOk = TriState.FALSE;
                        state4 = State.OTHER_CHECK_WIFI_CONNECTION;
                        checkWifiConnected();
                        break;
                }
                break;
            // The approval test comes after waitForLock, so a userApprovedToSwitchTo3g key handled
            // by onEvent before this point is what sends the walk on to disconnectWifi. Without it
            // the walk ends with only wifiCheckProbesKo reported.
            case OTHER_CHECK_WIFI_CONNECTION:
                switch (answer) {
                    case YES:
                        wifiConnected = TriState.TRUE;
                        fireEvent(wifiCheckProbesKo);
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "check_probes_ko", "wifi_connected");
                        waitForLock(0);
                        if (TriState.TRUE == userApproved) {
                            state4 = State.OTHER_DISCONNECT_WIFI;
                            disconnectWifi();
                        } else {
                            state4 = State.END;
                        }
                        break;
                    case NO:
                        wifiConnected = TriState.FALSE;
                        state4 = State.END;
                        fireEvent(checkProbesKo);
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "check_probes_ko", "other_network_connected");
                        waitForLock(0);
                        break;
                }
                break;
            // After a successful disconnect the walk restarts at the network-access check.
            // Example: wifi goes off, mobile is up, hasAnyConnection answers YES, and
            // NET_CHECK_MOBILE_CONNECTION then sends it into the MOBILE_ branch.
            case OTHER_DISCONNECT_WIFI:
                switch (answer) {
                    case YES:
                        getApplication().setWifiDisconnected(true);
                        wifiConnected = TriState.FALSE;
                        state4 = State.INIT_CHECK_NETWORK_ACCESS;
                        checkNetworkAccess();
                        break;
                    case NO:
                        // The disconnect outcome is not known here, so wifiConnected goes back to
                        // UNKNOWN, not FALSE.
                        wifiConnected = TriState.UNKNOWN;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "other_launch_error", "error_disconnecting_wifi");
                        fireEvent(errorDisconnectingWifi);
                        waitForLock(0);
                        break;
                }
                break;
            // ALWAYS runs the full telephony, plane mode, SIM and coverage chain. NEVER skips
            // straight to the probe test. ONFIRSTLAUNCH runs the chain only when isFirstLaunch is
            // true.
            case OTHER_CHECK_SFR_NETWORK_NEED:
                switch (answer) {
                    case ALWAYS:
                        state4 = State.OTHER_CHECK_TELEPHONY_SUPPORT;
                        checkTelephonySupport();
                        break;
                    case NEVER:
                        state4 = State.OTHER_CHECK_PROBE_TEST_NEED;
                        checkProbeNeed();
                        break;
                    case ONFIRSTLAUNCH:
                        state4 = State.OTHER_CHECK_FIRST_LAUNCH;
                        checkFirstLaunch();
                        break;
                }
                break;
            // Without the probe flag the non-mobile branch ends silently, treating the existing
            // connection as enough.
            case OTHER_CHECK_PROBE_TEST_NEED:
                switch (answer) {
                    case YES:
                        state4 = State.OTHER_CHECK_PROBE;
                        checkProbe();
                        break;
                    case NO:
                        state4 = State.END;
                        break;
                }
                break;
            // First launch gets the same full chain as ALWAYS; later launches only get the
            // optional probe.
            case OTHER_CHECK_FIRST_LAUNCH:
                switch (answer) {
                    case YES:
                        state4 = State.OTHER_CHECK_TELEPHONY_SUPPORT;
                        checkTelephonySupport();
                        break;
                    case NO:
                        state4 = State.OTHER_CHECK_PROBE_TEST_NEED;
                        checkProbeNeed();
                        break;
                }
                break;
            // Without telephony hardware, plane mode and coverage cannot be checked, so both are
            // recorded as FALSE and the convergence flag decides what happens next.
            case OTHER_CHECK_TELEPHONY_SUPPORT:
                switch (answer) {
                    case YES:
                        telephonySupport = TriState.TRUE;
                        state4 = State.OTHER_CHECK_PLANE_MODE;
                        checkPlaneMode();
                        break;
                    case NO:
                        telephonySupport = TriState.FALSE;
                        planeModeStatus = TriState.FALSE;
                        gsmCoverage = TriState.FALSE;
                        state4 = State.CHECK_CONVERGENCE_TELEPHONY;
                        checkConvergenceTelephony();
                        break;
                }
                break;
            // Same pattern as the other convergence states. YES tolerates the failure and moves on
            // to the probe-need step; NO ends the walk with the event for that failure.
            case CHECK_CONVERGENCE_TELEPHONY:
                switch (answer) {
                    case YES:
                        state4 = State.OTHER_CHECK_PROBE_TEST_NEED;
                        checkProbeNeed();
                        break;
                    case NO:
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "no_mobile_network", "no_telephony_capacity");
                        fireEvent(telephonyNotSupported);
                        waitForLock(0);
                        break;
                }
                break;
            // In plane mode there is no radio coverage, so gsmCoverage is set FALSE without
            // running checkGsmCoverage.
            case OTHER_CHECK_PLANE_MODE:
                switch (answer) {
                    case YES:
                        planeModeStatus = TriState.TRUE;
                        gsmCoverage = TriState.FALSE;
                        state4 = State.CHECK_CONVERGENCE_PLANE;
                        checkConvergencePlane();
                        break;
                    case NO:
                        planeModeStatus = TriState.FALSE;
                        state4 = State.OTHER_CHECK_SFR_SIM;
                        checkSimCard();
                        break;
                }
                break;
            case CHECK_CONVERGENCE_PLANE:
                switch (answer) {
                    case YES:
                        state4 = State.OTHER_CHECK_PROBE_TEST_NEED;
                        checkProbeNeed();
                        break;
                    case NO:
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "plane_mode", "other_network_connected");
                        fireEvent(planeMode);
                        waitForLock(0);
                        break;
                }
                break;
            // A SIM that NetworkUtils.isMainOperator accepts goes on to the coverage check. Any
            // other SIM goes through checkConvergenceSim first, and then through the
            // alternate-operator check if that step says NO.
            case OTHER_CHECK_SFR_SIM:
                switch (answer) {
                    case YES:
                        simType = SimType.SFR;
                        state4 = State.OTHER_CHECK_GSM_COVERAGE;
                        checkGsmCoverage();
                        break;
                    case NO:
                        state4 = State.OTHER_CHECK_CONVERGENCE_SIM;
                        checkConvergenceSim();
                        break;
                }
                break;
            case OTHER_CHECK_CONVERGENCE_SIM:
                switch (answer) {
                    case YES:
                        state4 = State.OTHER_CHECK_PROBE_TEST_NEED;
                        checkProbeNeed();
                        break;
                    case NO:
                        state4 = State.OTHER_CHECK_SRR_SIM;
                        checkSrrSim();
                        break;
                }
                break;
            // The SIM type is recorded before the event, and the two outcomes use the same
            // trackEvent action with different labels.
            case OTHER_CHECK_SRR_SIM:
                switch (answer) {
                    case YES:
                        simType = SimType.SRR;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "not_sfr_sim_card", "srr_sim_card");
                        fireEvent(srrSim);
                        waitForLock(0);
                        break;
                    case NO:
                        simType = SimType.OTHER;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "not_sfr_sim_card", null);
                        fireEvent(notSfrSim);
                        waitForLock(0);
                        break;
                }
                break;
            // Reaching this point means a main-operator SIM with telephony, no plane mode and no
            // mobile connection. With coverage, the wifi check decides whether switching away from
            // wifi can help.
            case OTHER_CHECK_GSM_COVERAGE:
                switch (answer) {
                    case YES:
                        gsmCoverage = TriState.TRUE;
                        state4 = State.SWITCH_CHECK_WIFI_CONNECTION;
                        checkWifiConnected();
                        break;
                    case NO:
                        gsmCoverage = TriState.FALSE;
                        state4 = State.CHECK_CONVERGENCE_GSM;
                        checkConvergenceGsm();
                        break;
                }
                break;
            case CHECK_CONVERGENCE_GSM:
                switch (answer) {
                    case YES:
                        state4 = State.OTHER_CHECK_PROBE_TEST_NEED;
                        checkProbeNeed();
                        break;
                    case NO:
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "no_mobile_network", "no_gsm_coverage");
                        fireEvent(notUnderGsmCoverage);
                        waitForLock(0);
                        break;
                }
                break;
            // Example: networkNeed ALWAYS, telephony present, plane mode off, main-operator SIM,
            // operator present, wifi up. That path fires needToSwitchTo3g here. If wifi is down
            // instead, the mobile link is simply unavailable and cantSwitchTo3g ends the walk.
            case SWITCH_CHECK_WIFI_CONNECTION:
                switch (answer) {
                    case YES:
                        wifiConnected = TriState.TRUE;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "wifi_connected_at_first_launch", null);
                        fireEvent(needToSwitchTo3g);
                        waitForLock(0);
                        if (TriState.TRUE == userApproved) {
                            state4 = State.SWITCH_DISCONNECT_WIFI;
                            disconnectWifi();
                        } else {
                            state4 = State.END;
                        }
                        break;
                    case NO:
                        wifiConnected = TriState.FALSE;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "other_launch_error", "unable_to_switch_to_3g");
                        fireEvent(cantSwitchTo3g);
                        waitForLock(0);
                        break;
                }
                break;
            // Unlike OTHER_DISCONNECT_WIFI, success here jumps straight into the mobile branch at
            // the roaming check and does not re-run the network-access or mobile-connection
            // checks.
            case SWITCH_DISCONNECT_WIFI:
                switch (answer) {
                    case YES:
                        getApplication().setWifiDisconnected(true);
                        wifiConnected = TriState.FALSE;
                        state4 = State.MOBILE_CHECK_ROAMING;
                        checkConnectionState();
                        break;
                    case NO:
                        wifiConnected = TriState.UNKNOWN;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "other_launch_error", "error_disconnecting_wifi");
                        fireEvent(switchErrorDisconnectingWifi);
                        waitForLock(0);
                        break;
                }
                break;
            // When not roaming, the data-on-roaming check is skipped, and roamingDataEnabled keeps
            // UNKNOWN.
            case MOBILE_CHECK_ROAMING:
                switch (answer) {
                    case YES:
                        roamingStatus = TriState.TRUE;
                        state4 = State.MOBILE_CHECK_DATA_ON_ROAMING;
                        checkDataOnRoaming();
                        break;
                    case NO:
                        roamingStatus = TriState.FALSE;
                        state4 = State.MOBILE_CHECK_BEARER_TEST_NEED;
                        checkBearerNeed();
                        break;
                }
                break;
            // Roaming with data roaming disabled is the only roaming case that stops the walk.
            case MOBILE_CHECK_DATA_ON_ROAMING:
                switch (answer) {
                    case YES:
                        roamingDataEnabled = TriState.TRUE;
                        state4 = State.MOBILE_CHECK_BEARER_TEST_NEED;
                        checkBearerNeed();
                        break;
                    case NO:
                        roamingDataEnabled = TriState.FALSE;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "roaming_with_data_disabled", null);
                        fireEvent(onRoamingAndDataDisabled);
                        waitForLock(0);
                        break;
                }
                break;
            // The bearer test runs only when mobileBearerTestNeeded is set; otherwise bearerOk
            // keeps UNKNOWN.
            case MOBILE_CHECK_BEARER_TEST_NEED:
                switch (answer) {
                    case YES:
                        state4 = State.MOBILE_CHECK_BEARER;
                        checkBearer();
                        break;
                    case NO:
                        state4 = State.MOBILE_CHECK_PROBE_TEST_NEED;
                        checkProbeNeed();
                        break;
                }
                break;
            case MOBILE_CHECK_BEARER:
                switch (answer) {
                    case YES:
                        bearerOk = TriState.TRUE;
                        state4 = State.MOBILE_CHECK_PROBE_TEST_NEED;
                        checkProbeNeed();
                        break;
                    case NO:
                        bearerOk = TriState.FALSE;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "insufficient_bearer", null);
                        fireEvent(insufficientBearer);
                        waitForLock(0);
                        break;
                }
                break;
            // Without the probe flag the mobile branch goes straight to the SIM check, and
            // mobileProbeOk keeps UNKNOWN.
            case MOBILE_CHECK_PROBE_TEST_NEED:
                switch (answer) {
                    case YES:
                        state4 = State.MOBILE_CHECK_PROBE;
                        checkProbe();
                        break;
                    case NO:
                        state4 = State.MOBILE_CHECK_SFR_SIM;
                        checkSimCard();
                        break;
                }
                break;
            case MOBILE_CHECK_PROBE:
                switch (answer) {
                    case YES:
                        mobileProbeOk = TriState.TRUE;
                        state4 = State.MOBILE_CHECK_SFR_SIM;
                        checkSimCard();
                        break;
                    case NO:
                        mobileProbeOk = TriState.FALSE;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "check_probes_ko", "mobile_connected");
                        fireEvent(mobileCheckProbesKo);
                        waitForLock(0);
                        break;
                }
                break;
            // A main-operator SIM opens the APN, mobile data and token chain. Any other SIM is
            // judged by networkNeed, like the non-mobile branch.
            case MOBILE_CHECK_SFR_SIM:
                switch (answer) {
                    case YES:
                        simType = SimType.SFR;
                        state4 = State.MOBILE_CHECK_APN_TEST_NEED;
                        checkSfrSimNeed();
                        break;
                    case NO:
                        state4 = State.MOBILE_CHECK_SFR_NETWORK_NEED;
                        checkNetworkNeed();
                        break;
                }
                break;
            // NEVER ends the walk silently: a working mobile link with a non-main SIM is accepted.
            case MOBILE_CHECK_SFR_NETWORK_NEED:
                switch (answer) {
                    case ALWAYS:
                        state4 = State.MOBILE_CHECK_CONVERGENCE_SIM;
                        checkConvergenceSim();
                        break;
                    case NEVER:
                        state4 = State.END;
                        break;
                    case ONFIRSTLAUNCH:
                        state4 = State.MOBILE_CHECK_FIRST_LAUNCH;
                        checkFirstLaunch();
                        break;
                }
                break;
            case MOBILE_CHECK_FIRST_LAUNCH:
                switch (answer) {
                    case YES:
                        state4 = State.MOBILE_CHECK_CONVERGENCE_SIM;
                        checkConvergenceSim();
                        break;
                    case NO:
                        state4 = State.END;
                        break;
                }
                break;
            // The mobile branch has already passed its probe-need step, so a tolerated SIM ends
            // the walk here instead of going back to a probe step.
            case MOBILE_CHECK_CONVERGENCE_SIM:
                switch (answer) {
                    case YES:
                        state4 = State.END;
                        break;
                    case NO:
                        state4 = State.MOBILE_CHECK_SRR_SIM;
                        checkSrrSim();
                        break;
                }
                break;
            case MOBILE_CHECK_SRR_SIM:
                switch (answer) {
                    case YES:
                        simType = SimType.SRR;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "not_sfr_sim_card", "srr_sim_card");
                        fireEvent(srrSim);
                        waitForLock(0);
                        break;
                    case NO:
                        simType = SimType.OTHER;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "not_sfr_sim_card", null);
                        fireEvent(notSfrSim);
                        waitForLock(0);
                        break;
                }
                break;
            // apnTestNeeded, read by checkSfrSimNeed, decides whether the APN is examined;
            // skipping leaves apnOk UNKNOWN.
            case MOBILE_CHECK_APN_TEST_NEED:
                switch (answer) {
                    case YES:
                        state4 = State.MOBILE_CHECK_APN;
                        checkApn();
                        break;
                    case NO:
                        state4 = State.MOBILE_CHECK_MOBILE_DATA_TEST_NEED;
                        checkMobileDataTestNeed();
                        break;
                }
                break;
            // A rejected APN stops the walk before the mobile-data and token steps.
            case MOBILE_CHECK_APN:
                switch (answer) {
                    case YES:
                        apnOk = TriState.TRUE;
                        state4 = State.MOBILE_CHECK_MOBILE_DATA_TEST_NEED;
                        checkMobileDataTestNeed();
                        break;
                    case NO:
                        apnOk = TriState.FALSE;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "bad_apn", null);
                        fireEvent(badApn);
                        waitForLock(0);
                        break;
                }
                break;
            // mobileDataTestNeeded decides whether checkMobileData runs; skipping leaves
            // mobileDataOk UNKNOWN.
            case MOBILE_CHECK_MOBILE_DATA_TEST_NEED:
                switch (answer) {
                    case YES:
                        state4 = State.MOBILE_CHECK_MOBILE_DATA;
                        checkMobileData();
                        break;
                    case NO:
                        state4 = State.MOBILE_CHECK_AGS_TOKEN_NEED;
                        checkAgsTokenNeed();
                        break;
                }
                break;
            case MOBILE_CHECK_MOBILE_DATA:
                switch (answer) {
                    case YES:
                        mobileDataOk = TriState.TRUE;
                        state4 = State.MOBILE_CHECK_AGS_TOKEN_NEED;
                        checkAgsTokenNeed();
                        break;
                    case NO:
                        mobileDataOk = TriState.FALSE;
                        state4 = State.END;
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "mobile_data_blocked", null);
                        fireEvent(mobileDataKo);
                        waitForLock(0);
                        break;
                }
                break;
            // The token step is the last one in the mobile branch; NO here ends the walk silently.
            case MOBILE_CHECK_AGS_TOKEN_NEED:
                switch (answer) {
                    case YES:
                        state4 = State.MOBILE_GET_AGS_TOKEN;
                        fetchAgsToken();
                        break;
                    case NO:
                        state4 = State.END;
                        break;
                }
                break;
            // On failure the event carries agsErrorCode as an extra argument, while the tracked
            // label joins code and detail.
            case MOBILE_GET_AGS_TOKEN:
                switch (answer) {
                    case YES:
                        agsTokenOk = TriState.TRUE;
                        state4 = State.END;
                        break;
                    case NO:
                        agsTokenOk = TriState.FALSE;
                        state4 = State.END;
                        // String concatenation turns null into "null", so a failure where info was
                        // never filled is tracked as "null - null".
                        getApplication().getSeaNetwork().trackEvent("app_mgr", "ags_fetch_error", agsErrorCode + " - " + agsErrorDetail);
                        fireEvent(agsFetchError, agsErrorCode);
                        waitForLock(0);
                        break;
                }
                break;
            // Reached for END and for INIT_CHECK_* style states whose answer has no case, so the
            // chain simply returns.
            default:
                break;
        }
    }

    /**
     * The base handling runs first. Each branch, including unknown keys, calls wakeUp, so whatever
     * waitForLock is paused on is released after any reply.
     */
    @Override
    public void onEvent(ModuleKey key, Object... args) {
        super.onEvent(key, args);
        if (userApprovedToSwitchTo3g == key) {
            userApproved = TriState.TRUE;
            wakeUp();
        } else if (mobileDataKoAndLaunchMonCompte == key) {
            ConnectivityProbe.launchMyAccountApp(getApplication().getContext());
            wakeUp();
        } else if (userRequiredToOpenWifiSettings == key) {
            ConnectivityProbe.openWirelessSettings(getApplication().getContext());
            wakeUp();
        } else if (dontCareAndExit == key) {
            wakeUp();

        } else {
            wakeUp();
        }
    }

    @Override
    public void complete() {
        // nothing here.
    }

    /**
     * Always reports OK whatever state4 reached; problems are reported only through the events
     * fired during the walk.
     */
    @Override
    public ModuleResult getResult() {
        return new ModuleResult(ModuleResult.ResultStatus.OK);
    }

    /* Network access check */
    private void checkNetworkAccess() {
        // Because transition runs inside this try, an exception thrown by any later step in the
        // chain also lands in this catch and is replayed as NO against whatever state4 holds by
        // then. The same holds for every check that wraps transition in try/catch.
        try {
            if (ConnectivityProbe.hasAnyConnection(getApplication().getContext())) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* Flight mode check */
    private void checkPlaneMode() {
        // Airplane mode comes from NetworkUtils; a failure to read it counts as not in plane mode.
        try {
            if (NetworkUtils.isAirplaneModeOn(getApplication().getContext())) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* Mobile connection check */
    private void checkMobileConnection() {
        try {
            // Any exception counts as no mobile connection, which sends the walk to the
            // networkNeed routing.
            if (NetworkUtils.isMobileConnected(getApplication().getContext(), false)) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* Probe check */
    private void checkProbe() {
        // Reachability comes from ConnectivityProbe using the application's HTTP client.
        if (ConnectivityProbe.isInternetReachable(getApplication().getHttpClient())) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* Roaming check */
    private void checkConnectionState() {
        // check for roaming status
        try {
            // Serves MOBILE_CHECK_ROAMING; an unreadable roaming state counts as not roaming.
            if (NetworkUtils.isRoaming(getApplication().getContext())) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* Network check need check */
    private void checkNetworkNeed() {
        // Maps the NetworkNeed setting onto an Answer; ONFIRSTLAUNCHONLY becomes
        // Answer.ONFIRSTLAUNCH. Switching on a null networkNeed throws NullPointerException.
        switch (networkNeed) {
            case ALWAYS:
                transition(Answer.ALWAYS);
                break;
            case NEVER:
                transition(Answer.NEVER);
                break;
            case ONFIRSTLAUNCHONLY:
                transition(Answer.ONFIRSTLAUNCH);
                break;
        }
    }

    /* First launch check */
    private void checkFirstLaunch() {
        // Used by both the OTHER_ and MOBILE_ first-launch states; the flag comes from the
        // application.
        if (getApplication().isFirstLaunch()) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* Telephony support check */
    private void checkTelephonySupport() {
        try {
            // Uses the Android PackageManager feature flag for telephony hardware; any failure to
            // query it counts as no telephony.
            PackageManager pm = getApplication().getContext().getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* SIM card operator check */
    private void checkSimCard() {
        try {
            // Shared by OTHER_CHECK_SFR_SIM and MOBILE_CHECK_SFR_SIM; state4 decides which branch
            // the answer continues.
            if (NetworkUtils.isMainOperator(getApplication().getContext())) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* SRR SIM card operator check */
    private void checkSrrSim() {
        try {
            // Shared by both SRR states; an exception counts as neither operator, which records
            // SimType.OTHER.
            if (NetworkUtils.isAltOperator(getApplication().getContext())) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* GSM coverage check */
    private void checkGsmCoverage() {
        try {
            // A network operator reported by NetworkUtils is what counts as GSM coverage here.
            if (NetworkUtils.hasNetworkOperator(getApplication().getContext())) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* Wifi connection check */
    private void checkWifiConnected() {
        try {
            // Serves three states (OTHER_CHECK_WIFI_CONNECTION, SWITCH_CHECK_WIFI_CONNECTION and
            // none other), and state4 picks which event follows.
            if (NetworkUtils.isWifiConnected(getApplication().getContext())) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch (Exception e) {
            transition(Answer.NO);
        }
    }

    /* Wifi disconnection check */
    private void disconnectWifi() {
        // Answers YES only when isWifiDisconnected is true and getActiveNetworkInfo then returns
        // without a NetworkException. Any other outcome or exception gives NO.
        try {
            if (NetworkUtils.isWifiDisconnected(getApplication().getContext())) {
                try {
                    NetworkHelper.getActiveNetworkInfo(getApplication().getContext());
                    transition(Answer.YES);
                } catch (NetworkException e) {
                    transition(Answer.NO);
                }
            } else {
                transition(Answer.NO);
            }
        } catch (Exception e) {
            transition(Answer.NO);
        }
    }

    /* data on roaming check */
    private void checkDataOnRoaming() {
        try {
            // Reached only while roaming; an exception counts as data roaming disabled, which ends
            // the walk.
            if (NetworkUtils.isDataRoamingEnabled(getApplication().getContext())) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /* APN check need check */
    private void checkSfrSimNeed() {
        // Reads apnTestNeeded, so this gates the APN test, not a SIM test.
        if (apnTestNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* APN check */
    private void checkApn() {
        try {
            // Null, an empty string, or either of the two listed names (case-insensitive) passes.
            // Example: "" gives YES; any other value gives NO and badApn.
            String ext = ApnUtils.getMobileExtraInfo(getApplication().getContext());
            if ((ext == null) || ext.equalsIgnoreCase("") || ext.equalsIgnoreCase("sl2sfr") || ext.equalsIgnoreCase("wapsfr")) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch (NetworkException e) {
            transition(Answer.NO);
        } catch (Exception e) {
            transition(Answer.NO);
        }
    }

    /* Mobile bearer test need check */
    private void checkBearerNeed() {
        // Gates MOBILE_CHECK_BEARER; no device state is read.
        if (mobileBearerTestNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* Probe check need check */
    private void checkProbeNeed() {
        // Shared by the OTHER_ and MOBILE_ probe-need states; state4 decides where YES and NO
        // lead.
        if (probeTestNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* Telephony convergence check need check */
    private void checkConvergenceTelephony()  {
        // Decides whether missing telephony is tolerated (probe step) or reported
        // (telephonyNotSupported).
        if (convergenceTelephonyNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* Plane mode convergence check need check */
    private void checkConvergencePlane()  {
        // Decides whether plane mode is tolerated (probe step) or reported (planeMode).
        if (convergencePlaneNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* SIM card convergence check need check */
    private void checkConvergenceSim()  {
        // Shared by both SIM convergence states. YES ends the mobile branch or leads to the probe
        // step in the other branch; NO leads to the alternate-operator check.
        if (convergenceSimNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* SIM card GSM convergence check need check */
    private void checkConvergenceGsm()  {
        // Decides whether missing coverage is tolerated (probe step) or reported
        // (notUnderGsmCoverage).
        if (convergenceGsmNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* Mobile data test need check */
    private void checkMobileDataTestNeed() {
        // Gates MOBILE_CHECK_MOBILE_DATA; skipping it goes straight to the token-need step.
        if (mobileDataTestNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }


    /* Mobile data check */
    private void checkMobileData() {
        // The answer is the negation of checkRechargeAccess(simOperator): false gives YES and the
        // walk continues, true gives NO and mobileDataKo.
        if (!ConnectivityProbe.checkRechargeAccess(simOperator)) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* AGS token need check */
    private void checkAgsTokenNeed() {
        // Gates the token fetch; NO ends the mobile branch without an event.
        if (agsTokenNeeded) {
            transition(Answer.YES);
        } else {
            transition(Answer.NO);
        }
    }

    /* Mobile bearer check */
    private void checkBearer() {
        try {
            // The data-allowed decision comes from NetworkUtils.isDataAllowed; any exception
            // counts as an insufficient bearer.
            if (NetworkUtils.isDataAllowed(getApplication().getContext(), true, true, true, true, true, true)) {
                transition(Answer.YES);
            } else {
                transition(Answer.NO);
            }
        } catch(Exception e) {
            transition(Answer.NO);
        }
    }

    /**
     * Stored credentials win: when AppManagerSettings returns any array, the step answers YES with
     * no network call. Only a null result triggers callServiceInit, which fills two-slot
     * credentials and info arrays. A zero result saves credentials[0] and credentials[1] and
     * answers YES; any other result copies info[0] and info[1] into the error fields and answers
     * NO.
     */
    private void fetchAgsToken() {
        try {
            credentials = AppManagerSettings.getCredentials(getApplication().getContext());
            if (null == credentials) {
                // Fresh two-element arrays are handed to callServiceInit to fill. Slots it leaves
                // unset stay null.
                credentials = new String[2];
                String[] info = new String[2];
                agsResult = ConnectivityProbe.callServiceInit(getApplication().getHttpClient(), agsServerUrl, agsClientId,
                    credentials, info);
                // Only zero counts as success. For example, a result of -1 or 1 both take the
                // error path with whatever info holds.
                if (agsResult != 0) {
                    agsErrorCode = info[0];
                    agsErrorDetail = info[1];
                    transition(Answer.NO);
                } else {
                    // Save credentials
                    AppManagerSettings.saveCredentials(getApplication().getContext(), credentials[0], credentials[1]);
                    // Tracked only after saveCredentials returns; if that throws, the catch below
                    // answers NO.
                    getApplication().getSeaNetwork().trackEvent("app_mgr", "ags_fetch_ok", null);
                    transition(Answer.YES);
                }
            } else {
                // Already holding credentials counts as a valid token without contacting the
                // server.
                transition(Answer.YES);
            }
        } catch (Exception e) {
            // Any exception, from reading settings, the service call or saving, gives NO. In that
            // case the error fields may still be null or hold values from an earlier failure.
            transition(Answer.NO);
        }
    }

    /**
     * Setting read only by checkNetworkNeed, which maps each value onto an Answer.
     */
    public enum NetworkNeed {
        ALWAYS, NEVER, ONFIRSTLAUNCHONLY
    }

    /**
     * Recorded in simType. UNKNOWN remains when no SIM step ran, for example on the no-network
     * path.
     */
    public enum SimType {
        SFR, SRR, OTHER, UNKNOWN
    }

    /**
     * Three values so that a step that never ran can be told apart from one that answered NO.
     */
    public enum TriState {
        TRUE, FALSE, UNKNOWN
    }

    /**
     * INIT is used only by action(); ALWAYS, NEVER and ONFIRSTLAUNCH come only from
     * checkNetworkNeed; every other check answers YES or NO.
     */
    public enum Answer {INIT, YES, NO, ALWAYS, NEVER, ONFIRSTLAUNCH}

    /**
     * Nodes of the walk. The OTHER_ and SWITCH_ states serve a connection that is not mobile, the
     * MOBILE_ states an active mobile link, and CHECK_CONVERGENCE_ states the tolerate-or-report
     * choices. END has no case in transition.
     */
    public enum State {
        INIT, INIT_CHECK_NETWORK_ACCESS, NO_NET_CHECK_PLANE_MODE, NET_CHECK_MOBILE_CONNECTION,
        OTHER_CHECK_PROBE, OTHER_CHECK_SFR_NETWORK_NEED, OTHER_CHECK_FIRST_LAUNCH, OTHER_CHECK_TELEPHONY_SUPPORT,
        OTHER_CHECK_PLANE_MODE, OTHER_CHECK_SFR_SIM, OTHER_CHECK_SRR_SIM, OTHER_CHECK_GSM_COVERAGE,
        OTHER_CHECK_WIFI_CONNECTION, OTHER_DISCONNECT_WIFI, SWITCH_CHECK_WIFI_CONNECTION, SWITCH_DISCONNECT_WIFI,
        MOBILE_CHECK_ROAMING, MOBILE_CHECK_DATA_ON_ROAMING, MOBILE_CHECK_BEARER, MOBILE_CHECK_BEARER_TEST_NEED,
        MOBILE_CHECK_PROBE, MOBILE_CHECK_SFR_SIM, MOBILE_CHECK_SFR_NETWORK_NEED, MOBILE_CHECK_FIRST_LAUNCH,
        MOBILE_CHECK_SRR_SIM, MOBILE_CHECK_APN_TEST_NEED, MOBILE_CHECK_APN, MOBILE_CHECK_MOBILE_DATA_TEST_NEED,
        MOBILE_CHECK_MOBILE_DATA, MOBILE_CHECK_AGS_TOKEN_NEED, MOBILE_GET_AGS_TOKEN, MOBILE_CHECK_PROBE_TEST_NEED,
        OTHER_CHECK_PROBE_TEST_NEED, CHECK_CONVERGENCE_TELEPHONY, CHECK_CONVERGENCE_PLANE, OTHER_CHECK_CONVERGENCE_SIM,
        MOBILE_CHECK_CONVERGENCE_SIM, CHECK_CONVERGENCE_GSM, END
    }
}
