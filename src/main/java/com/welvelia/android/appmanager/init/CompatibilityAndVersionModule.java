package com.welvelia.android.appmanager.init;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleObserver;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.appmanager.BitmapUtils;
import com.welvelia.android.connection.HttpException;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.SeaEnums;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.config.model.AppItem;
import com.welvelia.android.sea.config.model.ConfigData;
import com.welvelia.android.sea.config.model.MessageHolder;
import com.welvelia.android.sea.config.model.ParamMap;
import com.welvelia.android.sea.config.parser.ConfigHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 *         <p>
 *         This class is responsible for al the communication with the backend. It does the http queries and manage the
 *         inits app messaging
 */
public class CompatibilityAndVersionModule extends AbstractInitModule {

    // ----------------------------------------------------------------------
    // Logger
    // ----------------------------------------------------------------------
    private static final Logger LOG = LoggerFactory.getLogger(CompatibilityAndVersionModule.class);

    private static boolean filterExcluded = true;

    private boolean defaultIconUsed = false;

    private InitStateV3 state = null;

    private final PreferencesStore preferencesStore;

    private boolean checkPassed;

    private boolean success = false;

    private boolean waitRequired;

    private SharedPreferences prefs;

    private final boolean checkFlag;
    private final boolean appListEnabled;
    private final boolean timeCheckEnabled;

    private final boolean exitOnFailure;

    private long timeDiff;

    private boolean timeOk;

    @Override
    public void setApplication(ApplicationManager application) {
        super.setApplication(application);
        prefs = getApplication().getContext().getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask",
                0);

    }

    /**
     * Constructor
     */
    public CompatibilityAndVersionModule(String name, boolean exitOnFailure, ModuleObserver watchers) {
        // checkFlag is fixed to false here, and the app list and time check are always on for this
        // module.
        super(Module.ModuleType.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, 2, name, watchers);
        
        this.preferencesStore = StaticStoreFactory.getInstance().getStorePreferencesHelper();
        
        this.checkPassed = false;
        
        this.checkFlag = false;
        this.appListEnabled = true;
        this.timeCheckEnabled = true;
        this.exitOnFailure = exitOnFailure;
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

    @Override
    public void init() {
        state = new InitStateV3();
    }

    private void refreshApps() {
        ArrayList<AppItem> apps = null;
        if (checkPassed && this.getApplication().getSeaConfig().getVersion() == SeaEnums.InitAppVersion.INIT_APP_V3) {
            List<ConfigData.AppInfo> appInfoList = this.getApplication().getSeaConfig().getConfig().apps;
            if (appInfoList != null) {
                apps = buildAppItems(getApplication().getContext(), appInfoList);
            }
        }
        // resolveIcons runs only when some icon fell back to the default, and it loads every item
        // again with its URL. defaultIconUsed is set only in loadDrawable and is never cleared, so
        // once true it applies to every later refresh of this instance.
        if (checkPassed && defaultIconUsed && this.getApplication().getSeaConfig().getVersion() == SeaEnums.InitAppVersion.INIT_APP_V3) {
            apps = resolveIcons(getApplication().getContext(), apps);
        }
        // A null or empty list leaves the stored app list as it was. saveAppItems clears and
        // rewrites only when there are items.
        saveAppItems(apps);
    }

    /**
     * Keeps the counts of the first two NPS polls with a non-zero count. For example, NPS counts
     * 0, 5, 3, 7 are saved as 5 and 3. Without NPS polls both are saved as 0. A null poll list
     * saves nothing.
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
    
    private void checkTime() {
        long serverTime = this.getApplication().getSeaConfig().getConfig().timestamp;
        timeDiff = serverTime - this.getApplication().getSeaConfig().getConfig().receivedAt;

        // The difference is saved before the check, whether it is accepted or not.
        this.getPreferencesStore().setTimestampDelta(getApplication().getContext(), timeDiff);
        /*
         * Time is considered correct when the difference is at most 600 or no server time is known
         */
        timeOk = Math.abs(timeDiff) > 600 && 0 != serverTime ? false : true;

        // Example: a serverTime of 1000 with a clientTime of 300 gives 700 and is rejected, as is
        // -700. A serverTime of 0 is always accepted. On rejection the thread blocks until an
        // event reaches wakeUp().
        if (!timeOk) {
            getApplication().getSeaNetwork().trackEvent("app_mgr", "bad_time", String.valueOf(timeDiff));
            fireEvent(BAD_TIME, Math.abs(timeDiff));
            waitForLock(0);
        }
    }

    @Override
    public void action() {
        try {
            if (checkInit()) {

                handleResponse();
                this.success = true;
                
                storeNpsPositions();
                
                // These steps run after success is set, so an exception in them still calls
                // handleError, yet getResult() reports OK.
                if (appListEnabled) {
                    refreshApps();
                }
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
        if (waitRequired) {
            // Set when a dialog was posted or by handleError. The thread blocks here until an
            // answer reaches wakeUp() in onEvent.
            super.waitForLock(0L);
        }
    }

    @Override
    public void complete() {
    }
    
    @Override
    public ModuleResult getResult()
    {
        // OK only when checkInit succeeded and handleResponse returned without throwing.
        ModuleResult ret = (success ? new ModuleResult(ModuleResult.ResultStatus.OK)
        : new ModuleResult(ModuleResult.ResultStatus.ERROR));
        
        return ret ;
    }

    // --------------------------------------------------------------------------
    // Observer part
    // --------------------------------------------------------------------------

    @Override
    public void onEvent(ModuleKey event, Object... objects) {
        Context context = getApplication().getContext();

        // Observers get the event before this module reacts to it.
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
                // finish() fires UPGRADE_STOP_EXECUTION back through this method, which lands in
                // the final else and wakes a thread blocked in action().
                finish();
            }
            else {
                if (event == DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE) {
                    AppManagerSettings.setAppBlocked(context, false);
                    // Increase app optional popup shown count
                    AppManagerSettings.incrementOptionalPopupCount(context);
                    // Continue
                    fireEvent(UPGRADE_CONTINUE_EXECUTION, (Object[]) null);
                    wakeUp();
                }
                else {
                    if (event == DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE) {
                        // Continue
                        this.getApplication().setLaunchAfterRun(true);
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
                                // Every event not matched above ends here, including the ones this
                                // module fires on itself, such as
                                // COMMUNICATION_WITH_SERVER_COMPLETED_OK, BAD_TIME and
                                // UPGRADE_STOP_EXECUTION. So each of them also calls wakeUp().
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

        boolean initDone = false;
        
        checkPassed = this.getApplication().getSeaConfig().requestInit(this.getApplication().getHttpClient(), checkFlag);

        if (checkPassed) 
        {
            
            // Data of another init-app version is not parsed, so initDone stays false.
            if( this.getApplication().getSeaConfig().getVersion() == SeaEnums.InitAppVersion.INIT_APP_V3 )
            {
                // Read data
                ConfigData.ActionInfo actionInfo = this.getApplication().getSeaConfig().getConfig().action;
                
                if( actionInfo == null )
                {
                    return false;
                }
             
                initDone = parseInitInfo(actionInfo);
            }
            
            if( initDone == true )
            {
                return true;
            }            
        }
        
        this.state.abort = true;        

        return false;

    }


    /**
     * Implement the "main part". CHECK the state, and post events if needed
     */
    public void handleResponse() {

        fireEvent(COMMUNICATION_WITH_SERVER_COMPLETED_OK, getApplication().isMounted());

        //
        // Pass these down to caller
        //
        if( this.getApplication().getSeaConfig().getVersion() == SeaEnums.InitAppVersion.INIT_APP_V3 )
        {
            List<ConfigData.Param> ParamList = this.getApplication().getSeaConfig().getConfig().params;
            // params must be non-null for INIT_APP_V3 data; an exception here goes to handleError
            // with success still false. An empty list fires no CONFIGURATION_DATA_RECEIVED.
            if (ParamList.size() >= 1) 
            {
                fireEvent(CONFIGURATION_DATA_RECEIVED, new ParamMap(ParamList));
            }
        }

        // STATE OK
        if (state.ok) {

                this.getApplication().setLaunchAfterRun(true);
                this.handleUpgrade();
        }
        else {

            // Black List case
            if (state.notCompatible ) {

                // Stats
                if (this.getApplication().getContext() instanceof Activity) {
                    this.getApplication().getSeaNetwork()
                            .trackEvent("init_app_v3", "success", DEVICE_IN_BLACK_LIST.toString());
                }

                // Fire event
                fireEvent(DEVICE_IN_BLACK_LIST, state.notCompatibleMessage, getApplication().isMounted());
                this.waitRequired = true;
            }

            // Grey List Case
            else {
                // The grey-list dialog is posted only when mounted. Otherwise SHOULD_WORK goes to
                // handleUpgrade, which, with no upgrade pending, unblocks the app and wakes the
                // module.
                if( this.getApplication().isMounted() && state.shouldWork )
                {
                    // Stats
                    if (this.getApplication().getContext() instanceof Activity) {
                        this.getApplication().getSeaNetwork()
                                .trackEvent("init_app_v3", "success", DEVICE_IN_GREY_LIST.toString());
                    }

                    // Fire event
                    fireEvent(DEVICE_IN_GREY_LIST, state.shouldWorkMessage, getApplication().isMounted());
                    this.waitRequired = true;
                }
                else
                {
                   
                    this.handleUpgrade();
                    
                }
            }
        }

        // Messages are fetched after the decision events, for every action type.
        if (this.getApplication().getSeaConfig().getConfig().message != null )
        {
            parseInitXml();
        }

    }
    
    protected void parseInitXml() 
    {
        String msgUrl = this.getApplication().getSeaConfig().getConfig().message;
        // Only values starting with "http" are fetched, which also covers https. HTTP and SAX
        // failures keep the previous messages. Other exceptions reach handleError before success
        // is set.
        if ( msgUrl != null && msgUrl.startsWith("http") ) {
            try {
                String xmlBody = null;
                xmlBody = this.getApplication().getHttpClient().postText(msgUrl, null, null);
                if (xmlBody != null) 
                {
                    ConfigHandler handler = StaticStoreFactory.getInstance().getInitAppHandler();

                    android.util.Xml.parse(xmlBody, handler);
                    // Get Messages Code.
                    this.getApplication().getSeaConfig().getConfig().messages = handler.getConfig().messages;

                    // Fire messages on the Event Bus.
                    fireEvent(MESSAGES_RECEIVED, new MessageHolder(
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

        // Mandatory upgrades always post a dialog and wait. Optional ones wait only when
        // shouldShowOptionalPopup allows it; if not, nothing is fired and action() continues. The
        // blocked flag is cleared only when no upgrade is pending.
        if (this.state.upgrade) {
            // If Mandatory update
            // Stats
            // Fire event
            if (state.mandatory) {
                if (this.getApplication().getContext() instanceof Activity) {
                    this.getApplication().getSeaNetwork()
                            .trackEvent("init_app_v3", "success", NEW_VERSION_MANDATORY.toString());
                }
                fireEvent(NEW_VERSION_MANDATORY, state.mandatoryMessage, this.getApplication().isMounted());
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
                    fireEvent(NEW_VERSION_OPTIONAL, state.optionalMessage, getApplication().isMounted());
                    this.waitRequired = true;
                }
            }
        }
        else {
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

        if (this.getApplication().getContext() instanceof Activity
                && ((Activity) this.getApplication().getContext()).getApplication() instanceof Application) {
            this.getApplication().getSeaNetwork()
                    .trackEvent("init_app_v3", "failure", COMMUNICATION_WITH_SERVER_COMPLETED_KO.toString());
        }
        fireEvent(COMMUNICATION_WITH_SERVER_COMPLETED_KO, this.getApplication().isMounted());
        // When not mounted, waitRequired keeps its earlier value, so a dialog posted before an
        // exception still makes action() wait.
        if (this.getApplication().isMounted()) 
        {
            
            if( !this.exitOnFailure )
            {
                this.waitRequired = true;
            }
            else
            {   
                // With exitOnFailure the module does not wait and still asks for launch after the
                // run.
                this.waitRequired = false;
                this.getApplication().setLaunchAfterRun(true);
            }
        }
    }

    // --------------------------------------------------------------------------
    // Technical Routines
    // --------------------------------------------------------------------------

    /**
     * Instantiates AppItem objects from the configuration file
     * 
     * @return the app items, null if no information
     * 
     */
    private ArrayList<AppItem> buildAppItems(Context ctx, List<ConfigData.AppInfo> appInfos) {

        // return if initbundle is not already loaded
        if (appInfos == null) {
            // Returns null when there is no data, and an empty list when every entry was filtered
            // out; saveAppItems stores nothing in either case.
            return null;
        }

        ArrayList<AppItem> list = new ArrayList<AppItem>();
        AppItem shortcutItem = null;
        String icon = null;
        String name = null;
        String title = null;
        String packageApp = null;
        String packageShort = null;
        int orderApp = 0;
        String comment = null;
        String utmCode = null;
        String url = null;
        int indexurl = -1;
        Drawable dr = null;

        String packageName = ctx.getPackageName();

        for (ConfigData.AppInfo info : appInfos) {
            packageApp = info.appId;
            packageShort = info.scheme;
            orderApp = info.order;
            icon = info.icon;
            name = info.name;
            title = info.name;
            comment = info.description;
            utmCode = info.installMode;

            // The package running this module is never listed.
            if (packageName.equals(packageApp)) {
                continue;
            }

            // filterExcluded is true here, so any entry whose url contains "_excluded_" is
            // dropped. info.appUrl must be non-null from this point on.
            if (filterExcluded && info.appUrl.contains("_excluded_")) {
                continue;
            }

            // strip the query part, also in the configuration entry
            indexurl = info.appUrl.indexOf("?");
            if (indexurl != -1) {
                info.appUrl = info.appUrl.substring(0, indexurl);
            }
            url = info.appUrl;

            // This pass passes no URL, so it never downloads. A cached file is used; otherwise the
            // system default icon is taken and defaultIconUsed is set, which makes refreshApps run
            // resolveIcons with the real URLs.
            icon = fileNameOf(icon);
            dr = loadDrawable(icon, null);

            // The shortcut package falls back to the app package when none is given.
            shortcutItem =
                    new AppItem(title, comment, info.version, utmCode, dr, info.icon, url, packageApp, orderApp, name,
                            info.description, (packageShort != null) ? packageShort : packageApp);
            list.add(shortcutItem);
        }

        return list;
    }

    /**
     * Updates the items in place and returns the same list, or null for an empty list.
     */
    private ArrayList<AppItem> resolveIcons(Context ctx, ArrayList<AppItem> appItems) {

        // return if initbundle is not already loaded
        if (appItems == null || appItems.size() == 0) {
            return null;
        }

        AppItem shortcutItem = null;

        for (int i = 0; i < appItems.size(); i++) {
            shortcutItem = appItems.get(i);
            String icon = shortcutItem.getIconUrl();
            icon = fileNameOf(icon);

            shortcutItem.setIcon(loadDrawable(icon, shortcutItem.getIconUrl()));

        }

        return appItems;
    }

    private String fileNameOf(String url) {
        String icon = "default.png";
        if (url != null) {
            try {
                URL iconUrl = new URL(url);
                String iconPath = iconUrl.getFile();
                String tabIcon[] = iconPath.split("/");
                icon = tabIcon[tabIcon.length - 1];
            }
            catch (MalformedURLException e) {
                // do nothing
            }
        }

        return icon;
    }

    private Drawable loadDrawable(String icon, String url) {
        Drawable dr = null;
        // A name of default.png is always fetched again rather than read, whether or not the file
        // exists. When no URL is given, nothing is downloaded and the default icon is used.
        // Download and decoding errors are swallowed.
        String filepath = filePath(icon);
        try {
            /*
             * download the icon when it is the default one or not stored yet
             */
            if (filepath.endsWith("default.png") || !new File(filepath).exists()) {
                if (url != null) {
                    Bitmap bm = getApplication().getHttpClient().loadBitmap(url, 0, 0);
                    if (bm != null) {
                        bm = BitmapUtils.scaleBitmap(getApplication().getContext().getResources(), bm);
                        saveBitmap(icon, bm);
                        dr = BitmapUtils.createDrawable(getApplication().getContext().getResources(), bm);
                    }
                }
            }
            else {
                dr = BitmapUtils.createDrawableFromPath(getApplication().getContext().getResources(), filepath);
            }
        }
        catch (HttpException e) {
            // do nothing
        }
        catch (Exception e) {
            // do nothing
        }
        finally {
            if (dr != null) {
            }
            else {
                // Any path that leaves dr null, including a missing URL or a swallowed error,
                // marks defaultIconUsed. If default.png does not exist yet, the system icon is
                // written to it; a write failure is ignored.
                this.defaultIconUsed = true;
                dr = getApplication().getContext().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                String pathIcon = filePath("default.png");
                if (!new File(pathIcon).exists()) {
                    Bitmap bm =
                            BitmapFactory.decodeResource(getApplication().getContext().getResources(),
                                    android.R.drawable.sym_def_app_icon);
                    try {
                        saveBitmap("default.png", bm);
                    }
                    catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }

        return dr;
    }

    private String filePath(String icon) {
        // getFilesDir() is the directory that openFileOutput writes to, so this path and
        // saveBitmap refer to the same file.
        return getApplication().getContext().getFilesDir() + "/" + icon;
    }

    /**
     * Stores the bitmap with png format and 100% of quality into the file named 'filename'.
     */
    private boolean saveBitmap(String filename, Bitmap bm) throws Exception {

        FileOutputStream out = null;

        try {

            // MODE_PRIVATE replaces any existing file of the same name.
            out = getApplication().getContext().openFileOutput(filename, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);

        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            try {

                if (out != null) {
                    // A close failure is ignored, while errors from opening or compressing are
                    // rethrown to loadDrawable.
                    out.close();
                }

            }
            catch (IOException e) {
                // do nothing
            }

        }

        return true;
    }

    @SuppressLint("CommitPrefEdits")
    private void saveAppItems(ArrayList<AppItem> appItems) {
        if (appItems == null || appItems.size() == 0) {
            return;
        }

        SharedPreferences.Editor ed = prefs.edit();
        // clear() wipes the whole preferences file, so apps no longer listed disappear. When items
        // share a preference key, the last one wins. apply() writes asynchronously.
        ed.clear();

        AppItem shortcutItem = null;

        for (int i = 0; i < appItems.size(); i++) {
            shortcutItem = appItems.get(i);
            ed.putString(shortcutItem.getPreferenceKey(), shortcutItem.getPreferenceValue());
        }
        ed.apply();
    }


    /**
     * Always returns true. Matching is exact, and every flag is rewritten, so at most one of ok,
     * shouldWork, notCompatible and upgrade is true. An unknown action leaves all four false and
     * ends in handleUpgrade as a plain continue. A null action throws and ends in handleError.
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

    void openUpgradeUrl() {

        try {
            // A null URL or a missing viewer throws, which is swallowed; finish() then runs either
            // way.
            Uri uri = Uri.parse(state.upgradeUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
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

        fireEvent(UPGRADE_STOP_EXECUTION, (Object[]) null);

    }

    public PreferencesStore getPreferencesStore() {
        return this.preferencesStore;
    }

    // --------------------------------------------------------------------------
    // Operational Structure to map how the execution should behave
    // Main Goal is to have all informations needed
    // --------------------------------------------------------------------------

    /**
     * States from the policy.
     */
    protected final static class InitStateV3 {
        // general case
        public boolean abort = false;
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
