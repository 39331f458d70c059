/*
 * Runs the same startup check against the backend as the V3 module, but for V4 configs and without
 * building an app list. action calls checkInit to send the request and fill an InitStateV4, then
 * handleResponse picks the ok, black-list, grey-list or upgrade path; each dialog sets
 * waitRequired, so action waits at its end. Events such as DEVICE_IN_BLACK_LIST are passed to this
 * class's own onEvent, which calls super.onEvent and then matches the dialog answers. init must
 * run before action.
 */
package com.welvelia.android.appmanager.init;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.connection.HttpException;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.SeaEnums;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.config.model.ConfigData;
import com.welvelia.android.sea.config.model.MessageHolder;
import com.welvelia.android.sea.config.parser.ConfigHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import org.xml.sax.SAXException;

/**
 *         <p>
 *         This class is responsible for al the communication with the backend. It does the http queries and manage the
 *         inits app messaging
 */
public class InitAppV4Module extends AbstractInitModule {

    // ----------------------------------------------------------------------
    // Logger
    // ----------------------------------------------------------------------
    private static final Logger LOG = LoggerFactory.getLogger(InitAppV4Module.class);


    /**
     * Recreated by init() for each run and filled by parseInitInfo.
     */
    private InitStateV4 state = null;

    private PreferencesStore preferencesStore;

    private boolean checkPassed;

    private boolean success = false;

    /**
     * Set whenever a dialog is raised or a mounted failure should hold; action then calls
     * waitForLock(0L).
     */
    private boolean waitRequired;

    private SharedPreferences prefs;

    /**
     * Passed as the second argument of requestInit.
     */
    private boolean checkFlag;
    private boolean timeCheckEnabled;

    /**
     * Read only in handleError when mounted: true skips the wait and sets launch-after-run, false
     * makes action wait.
     */
    private boolean exitOnFailure;

    private long timeDiff;

    private boolean timeOk;

    @Override
    public void setApplication(ApplicationManager application) {
        super.setApplication(application);
        // The same preferences file name as the V3 module, opened with mode 0, which is
        // Context.MODE_PRIVATE.
        prefs = getApplication().getContext().getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask",
                0);

    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    @Override
    public void init() {
        state = new InitStateV4();
    }
    
    /**
     * Saves the counts of the first two NPS polls that have a non-zero count. Example: NPS(2),
     * NPS(0), NPS(7) give 2 and 7, because the zero leaves slot two open. No NPS polls save 0 and
     * 0; a null list saves nothing.
     */
    private void storeNpsPositions()
    {
        List<ConfigData.PollInfo> nSPolls = this.getApplication().getSeaConfig().getConfig().polls;
        
        if (nSPolls != null)
        {
            int nps1Count = 0;
            int nps2Count = 0;
            
            for(int i = 0; i < nSPolls.size(); i++ )
            {
                if (nSPolls.get(i).type == ConfigData.PollType.NPS)
                {
                    if (nps1Count == 0)
                    {
                        nps1Count = nSPolls.get(i).count;
                    }
                    else
                    {
                        if ( nps2Count == 0 )
                        {
                            nps2Count = nSPolls.get(i).count;
                        }
                    }
                }
            }
            
            AppManagerSettings.saveNpsPosition(getApplication().getContext(), nps1Count, nps2Count);
        }
        
    }

    /**
     * V4 compares serverTime with clientTime; for example 5000 and 5700 give timeDiff -700, and
     * 700 is above 600, so the clock is bad. A serverTime of 0 always counts as fine. A bad clock
     * is tracked, BAD_TIME goes through onEvent, and the module then waits.
     */
    private void checkTime() {
        long serverTime = this.getApplication().getSeaConfig().getConfig().serverTime;
        timeDiff = serverTime - this.getApplication().getSeaConfig().getConfig().clientTime;

        this.getPreferencesStore().setTimestampDelta(getApplication().getContext(), timeDiff);
        /*
         * Time is considered correct when the difference is at most 600 or no server time is known
         */
        timeOk = Math.abs(timeDiff) > 600 && 0 != serverTime ? false : true;

        if (!timeOk) {
            getApplication().getSeaNetwork().trackEvent("app_mgr", "bad_time", String.valueOf(timeDiff));
            onEvent(BAD_TIME, Math.abs(timeDiff));
            waitForLock(0);
        }
    }

    @Override
    public void action() {
        // success is set after handleResponse, so a throw there leaves the result at ERROR. NPS
        // positions and the clock are handled only on success, and any Throwable becomes
        // handleError.
        try {
            if (checkInit()) {

                handleResponse();
                this.success = true;
                
                storeNpsPositions();
                
                if (timeCheckEnabled) {
                    checkTime();
                }
            }
            else {
                handleError(null);
            }
        }
        catch (Throwable e) {
            // in case of exception :
            // analyze the state of the application and post dialog if needed
            handleError(e);
        }
        // Reached on every path, so a dialog raised earlier holds action here until an answer
        // arrives through onEvent.
        if (waitRequired) {
            super.waitForLock(0L);
        }
    }

    @Override
    public void complete() {
    }
    
    @Override
    public ModuleResult getResult()
    {
        // OK only when action set success.
        ModuleResult ret = (success ? new ModuleResult(ModuleResult.ResultStatus.OK)
        : new ModuleResult(ModuleResult.ResultStatus.ERROR));
              
        return ret ;
    }

    // --------------------------------------------------------------------------
    // Observer part
    // --------------------------------------------------------------------------

    @Override
    public void onEvent(ModuleKey event, Object... objects) {
        // The same answer handling as the V3 module. This class also passes its own notifications
        // (server OK, grey list, messages and others) into this method; each runs super.onEvent,
        // and any that matches no dialog key ends in the final wakeUp.
        Context context = getApplication().getContext();

        super.onEvent(event, objects);
        if (event == DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE || event == DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE) {
            // Set app blocked = true
            // Open upgrade URL
            AppManagerSettings.setAppBlocked(context, true);
            openUpgradeUrl();
        }
        else {
            if (event == DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE || event == DIALOG_TYPE_BLACK_LISTED_NEGATIVE) {
                // Set app blocked = true
                // Finish
                AppManagerSettings.setAppBlocked(context, true);
                finish();
            }
            else {
                if (event == DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE) {
                    AppManagerSettings.setAppBlocked(context, false);
                    // Increase app optional popup shown count
                    AppManagerSettings.incrementOptionalPopupCount(context);
                    // Continue
                    onEvent(UPGRADE_CONTINUE_EXECUTION, (Object[]) null);
                    // The onEvent call just above reenters this method, running super.onEvent and
                    // this key chain for UPGRADE_CONTINUE_EXECUTION before this wakeUp.
                    wakeUp();
                }
                else {
                    if (event == DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE) {
                        // Continue
                        this.getApplication().setLaunchAfterRun(true);
                        // handleUpgrade may raise an upgrade dialog, or unblock the app and call
                        // wakeUp.
                        this.handleUpgrade();
                    }
                    else {
                        if (event == DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE) {
                            // Set Appmanager active = false;
                            AppManagerSettings.setAppManagerActive(context, false);
                            // Finish
                            finish();
                        }
                        else {
                            if (event == BAD_TIME_BUT_DON_T_CARE_AND_CONTINUE) {
                                wakeUp();
                            }
                            else {
                                wakeUp();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Do the request
     */
    private boolean checkInit() {
        
        // A failed request sets abort. A V4 config with action info is parsed, a non-V4 version
        // sets abort, and missing action info returns false without abort.
        checkPassed = this.getApplication().getSeaConfig().requestInit(this.getApplication().getHttpClient(), checkFlag);  
        
        if( !checkPassed )
        {
            this.state.abort = true;
        }
        else
        {
            boolean initDone = false;
            if( this.getApplication().getSeaConfig().getVersion() == SeaEnums.InitAppVersion.INIT_APP_V4 )
            {
                // Read data
                ConfigData.ActionInfo actionInfo = this.getApplication().getSeaConfig().getConfig().action;
                
                if( actionInfo == null )
                {
                    return false;
                }
             
                // parseInitInfo always returns true, so reaching this line means success.
                initDone = parseInitInfo(actionInfo);
            }
            
            if( initDone == true )
            {
                return true;
            }
            else
            {
                this.state.abort = true;
            }
        }
               
        return false;

    }

    /**
     * Same mapping as V3: an exact string match sets one of ok, shouldWork, notCompatible or
     * upgrade. An unknown string leaves all four false, so handleResponse goes to the upgrade
     * check and continues. "MUST_UPGRADE" marks the upgrade mandatory; "SHOULD_UPGRADE" keeps the
     * message and countInteraction for the optional popup; both keep the URL.
     */
    private boolean parseInitInfo(ConfigData.ActionInfo actionInfo) {

                
        // Check for status OK
        if (actionInfo.action.equals("OK")) 
        {
            state.ok = true;
            state.okMessage = actionInfo.message;
        }
        else 
        {
            state.ok = false;
        }

        // Check for should work
        if (actionInfo.action.equals("SHOULD_WORK")) 
        {
            state.shouldWork = true;
            state.shouldWorkMessage = actionInfo.message;
        }
        else 
        {
            state.shouldWork = false;
        }

        // Check for notCompatible
        if (actionInfo.action.equals("NOT_COMPATIBLE")) 
        {
            state.notCompatible = true;
            state.notCompatibleMessage = actionInfo.message;
        }
        else 
        {
            state.notCompatible = false;
        }

        // Check for upgrade
        if (actionInfo.action.equals("MUST_UPGRADE") || actionInfo.action.equals("SHOULD_UPGRADE")) 
        {
            state.upgrade = true;
            state.upgradeUrl = actionInfo.url;
            if (actionInfo.action.equals("MUST_UPGRADE")) 
            {
                state.mandatory = true;
                state.mandatoryMessage = actionInfo.message;
            }
            else 
            {
                state.mandatory = false;
                state.optionalMessage = actionInfo.message;
                state.optionalPolicy = actionInfo.countInteraction;
            }
        }
        else 
        {
            state.upgrade = false;
        }

        return true;
    }

    /**
     * Implement the "main part". CHECK the state, and post events if needed
     */
    public void handleResponse() {

        // Path choice: ok goes to the upgrade check; otherwise notCompatible raises the black-list
        // dialog; otherwise the grey-list dialog is raised only when mounted and shouldWork;
        // anything else goes to the upgrade check. Example: "OK" sets launch-after-run, then
        // handleUpgrade finds no upgrade, unblocks the app and wakes up.
        onEvent(COMMUNICATION_WITH_SERVER_COMPLETED_OK, getApplication().isMounted());

        // STATE OK
        if ((true == state.ok)) 
        {
            this.getApplication().setLaunchAfterRun(true);
            this.handleUpgrade();
           
        }
        else
        {

            // Black List case
            if (state.notCompatible ) 
            {
                // Stats
                if (this.getApplication().getContext() instanceof Activity) 
                {
                    this.getApplication().getSeaNetwork().trackEvent("init_app_v3", "success",
                            DEVICE_IN_BLACK_LIST.toString());
                }
    
                // Fire event
                onEvent(DEVICE_IN_BLACK_LIST, state.notCompatibleMessage, getApplication().isMounted());
                // The black-list case always waits for the user's answer.
                this.waitRequired = true;
            }

            // Grey List Case
            else 
            {
                if( this.getApplication().isMounted() && state.shouldWork )
                {
                    // Stats
                    if (this.getApplication().getContext() instanceof Activity) 
                    {
                        this.getApplication().getSeaNetwork()
                                .trackEvent("init_app_v3", "success", DEVICE_IN_GREY_LIST.toString());
                    }
    
                    // Fire event
                    onEvent(DEVICE_IN_GREY_LIST, state.shouldWorkMessage, getApplication().isMounted());
                    this.waitRequired = true;
                }
                else
                {
                    this.handleUpgrade();
                }
            }
        }
        // The messages URL is handled after whichever status path ran.
        if (this.getApplication().getSeaConfig().getConfig().message != null )
        {
            parseInitXml();
        }
    }
    
    protected void parseInitXml() 
    {
        String msgUrl = this.getApplication().getSeaConfig().getConfig().message;
        if ( msgUrl != null && msgUrl.startsWith("http") ) 
        {
            try 
            {
                String xmlBody = null;
                // V4 fetches with getContent, where V3 uses postText, and reads the messages from
                // handler.getData(). HTTP and XML errors are ignored, and the earlier messages
                // stay.
                xmlBody = this.getApplication().getHttpClient().getContent(msgUrl, null, null);
                if (xmlBody != null) 
                {
                    ConfigHandler handler = StaticStoreFactory.getInstance().getInitAppHandler();

                    android.util.Xml.parse(xmlBody, handler);
                    // Get Messages Code.
                    this.getApplication().getSeaConfig().getConfig().messages = handler.getData().messages;

                    // Fire messages on the Event Bus.
                    onEvent(MESSAGES_RECEIVED, new MessageHolder(
                            this.getApplication().getSeaConfig().getConfig().messages));
                }
            }
            catch (HttpException e) {
                // ignore
            }
            catch (SAXException e) {
                // ignore
            }
        }
    }


    /**
     * Implements code for upgrade
     */
    protected void handleUpgrade() {

        // Mandatory upgrades always raise the dialog and wait. Optional ones are tracked each time
        // but shown only when shouldShowOptionalPopup allows it for optionalPolicy; otherwise
        // waitRequired is left as it was. Without an upgrade the app is unblocked and wakeUp lets
        // the run continue.
        if (this.state.upgrade) {
            // If Mandatory update
            // Stats
            // Fire event
            if (state.mandatory) 
            {
                if (this.getApplication().getContext() instanceof Activity) {
                    this.getApplication().getSeaNetwork()
                            .trackEvent("init_app_v3", "success", NEW_VERSION_MANDATORY.toString());
                }
                onEvent(NEW_VERSION_MANDATORY, state.mandatoryMessage, this.getApplication().isMounted());
                this.waitRequired = true;
            }
            else {
                // If Optional update
                // Stats
                // get upgrade policy.
                // if consider that App should be upgraded.
                // Fire event
                if (this.getApplication().getContext() instanceof Activity) {
                    this.getApplication().getSeaNetwork()
                            .trackEvent("init_app_v3", "success", NEW_VERSION_OPTIONAL.toString());
                }
                if (AppManagerSettings.shouldShowOptionalPopup(this.getApplication().getContext(), state.optionalPolicy)) {
                    onEvent(NEW_VERSION_OPTIONAL, state.optionalMessage, getApplication().isMounted());
                    this.waitRequired = true;
                }
            }
        }
        else 
        {
            // Continue
            AppManagerSettings.setAppBlocked(this.getApplication().getContext(), false);
            if (this.getApplication().getContext() instanceof Activity) {
                this.getApplication().getSeaNetwork().trackEvent("init_app_v3", "success", null);
            }
            wakeUp();
        }
    }

    /**
     * Error handling
     */
    public void handleError(Throwable e) {

        // Tracking needs an Activity context whose application is present; the KO key goes to
        // onEvent in every case.
        if (this.getApplication().getContext() instanceof Activity
                && ((Activity) this.getApplication().getContext()).getApplication() instanceof Application) 
        {
            this.getApplication().getSeaNetwork()
                    .trackEvent("init_app_v3", "failure", COMMUNICATION_WITH_SERVER_COMPLETED_KO.toString());
        }
        onEvent(COMMUNICATION_WITH_SERVER_COMPLETED_KO, this.getApplication().isMounted());
        // When not mounted, waitRequired is left untouched.
        if (this.getApplication().isMounted()) 
        {
            
            if( !this.exitOnFailure )
            {
                this.waitRequired = true;
            }
            else
            {   
                this.waitRequired = false;
                this.getApplication().setLaunchAfterRun(true);
            }
        }
    }

    // --------------------------------------------------------------------------
    // Technical Routines
    // --------------------------------------------------------------------------

    void openUpgradeUrl() {

        // FLAG_ACTIVITY_NEW_TASK allows starting the viewer from a non-Activity context. Parse or
        // start failures are ignored, and finish runs regardless.
        try {
            Uri uri = Uri.parse(state.upgradeUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getApplication().getContext().startActivity(intent);
        }
        catch (Exception e) {
            // fallback here : maybe warn the user
        }

        // whatever happens, exit appmanager
        finish();

    }

    void finish() {

        // Passes UPGRADE_STOP_EXECUTION, with a null argument array, through this class's own
        // onEvent.
        onEvent(UPGRADE_STOP_EXECUTION, (Object[]) null);

    }

    public PreferencesStore getPreferencesStore() {
        return this.preferencesStore;
    }

    // --------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------

    protected InitAppV4Module() {
        // Passes null, 0, null and null to the base class; this class's fields keep their Java
        // defaults until init and setApplication run.
        super(null, 0, null, null);
    }

    // --------------------------------------------------------------------------
    // Operational Structure to map how the execution should behave
    // Main Goal is to have all informations needed
    // --------------------------------------------------------------------------

    /**
     * States from the policy.
     */
    protected final static class InitStateV4 {
        // general case
        public boolean abort = false;
        /**
         * Same layout as InitStateV3: each message belongs to the flag above it, and upgradeUrl is
         * set for both upgrade kinds.
         */
        public String message = null;

        // status ok
        public boolean ok = false;
        public String okMessage = null;

        // blacklist case
        public boolean notCompatible = false;
        public String notCompatibleMessage = null;

        // grey list case
        public boolean shouldWork = false;
        public String shouldWorkMessage = null;

        // Upgrade infos
        public boolean upgrade = false;
        public boolean mandatory = false;
        public String mandatoryMessage = null;
        public String optionalMessage = null;
        public String optionalPolicy = null;
        public String upgradeUrl = null;

    }

}
