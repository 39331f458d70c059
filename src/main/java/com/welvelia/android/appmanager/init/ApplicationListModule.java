/*
 * Builds the list of applications for the app manager and publishes it through
 * addApplicationsState events, in up to three passes. action first parses the cached entries from
 * a private SharedPreferences file and fires them sorted. If requestInit returns true with an
 * INIT_APP_V3 config, it builds items from the config's app list and fires them. If any icon fell
 * back to the default, it reloads the icons and fires again. The last list built is written back
 * to the same file. setApplication must run first because it opens prefs, and the module runs only
 * after CompatibilityAndVersionModule reports OK.
 */
package com.welvelia.android.appmanager.init;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleResult;
import com.welvelia.android.appmanager.BitmapUtils;
import com.welvelia.android.connection.HttpException;
import com.welvelia.android.sea.common.SeaEnums;
import com.welvelia.android.sea.config.model.AppItem;
import com.welvelia.android.sea.config.model.ConfigData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ApplicationListModule extends Module {
    private static final org.slf4j.Logger logger3 = org.slf4j.LoggerFactory.getLogger(ApplicationListModule.class);

    /**
     * Carries an AppItem array sorted by AppItem's natural order.
     */
    public static final ModuleEvent addApplicationsState = new ModuleEvent("ADD_APPLICATIONS");

    /**
     * Static, so the setting is shared by every instance; while true, config entries whose scheme
     * contains "_excluded_" are skipped.
     */
    private static boolean filterExcluded = true;
    private boolean ready;
    /**
     * Set by loadIcon whenever an icon falls back to the default; nothing resets it, and it
     * triggers the icon refresh pass in action.
     */
    private boolean iconFallbackUsed;
    private SharedPreferences prefs;

    @SuppressLint("CommitPrefEdits")
    public static void clearPreferences(Context context) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void setApplication(ApplicationManager application) {
        super.setApplication(application);
        prefs = getApplication().getContext().getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask", Context.MODE_PRIVATE);
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        // Proceeds only after the compatibility module reported OK.
        CompatibilityAndVersionModule mod = (CompatibilityAndVersionModule) super.getApplication().getModule(CompatibilityAndVersionModule.class);
        ModuleResult result = mod.getResult();
        return (result.getStatus() == ModuleResult.ResultStatus.OK);
    }

    @Override
    public void init() {
    }

    @Override
    public void action() {
        // Get cached application data
        Map<String, ?> map = prefs.getAll();
        ArrayList<AppItem> list;
        list = new ArrayList<>();
        // Each value is expected to be a string from AppItem.serialize; entries that throw or
        // parse to null are dropped.
        if (!map.isEmpty()) {
            for (Object sed : map.values()) {
                AppItem item = null;
                try {
                    item = AppItem.parse(getApplication().getContext(), String.valueOf(sed));
                    if (item != null) {
                        list.add(item);
                    }
                } catch (Exception e) {

                }
            }
            if (!list.isEmpty()) {
                Collections.sort(list);
                fireEvent(addApplicationsState, list.toArray(new AppItem[list.size()]));
                // Cleared after firing, so without an online update the list stays empty and
                // savePreferences leaves the cache as it was.
                list.clear();
            }
        }

        // Try online list update
        boolean changed = getApplication().getSeaConfig().requestInit(getApplication().getHttpClient(), false);
        boolean appListMissing = false;
        if (changed) {
            // For other config versions the list stays empty, so nothing is fired or saved.
            if(getApplication().getSeaConfig().getVersion() == SeaEnums.InitAppVersion.INIT_APP_V3)
            {
                List<ConfigData.AppInfo> appList = getApplication().getSeaConfig().getConfig().apps;
                // Check for available application data
                if(appList == null)
                    appListMissing = true;
                else
                    list = buildApplicationList(getApplication().getContext(), appList);
            }
            if (!list.isEmpty()) {
                Collections.sort(list);
                fireEvent(addApplicationsState, list.toArray(new AppItem[0]));
            }
        }

        // Reload updated icons if any missing icon file was found during icon creation above
        if (changed && iconFallbackUsed) {
            if(getApplication().getSeaConfig().getVersion() == SeaEnums.InitAppVersion.INIT_APP_V3)
                list = refreshIcons(getApplication().getContext(), list);
            if (!list.isEmpty()) {
                Collections.sort(list);
                fireEvent(addApplicationsState, list.toArray(new AppItem[list.size()]));
            }
        }

        // Save application data to cache
        savePreferences(list);

        // ready is false only when an updated INIT_APP_V3 config came back without an app list.
        ready = !appListMissing;
    }

    @Override
    public void complete() {
    }

    @Override
    public ModuleResult getResult() {
        if (ready) {
            return new ModuleResult(ModuleResult.ResultStatus.OK);
        } else {
            return new ModuleResult(ModuleResult.ResultStatus.ERROR);
        }
    }

    private ArrayList<AppItem> buildApplicationList(Context context, List<ConfigData.AppInfo> appList) {
        if (appList == null) {
            return null;
        }
        ArrayList<AppItem> list = new ArrayList<AppItem>();
        AppItem item;
        String icon;
        Drawable drawable;
        String newScheme;
        int sep;
        String data;
        String pname = context.getPackageName();
        for (ConfigData.AppInfo info : appList) {
            // Exclude current application
            data = info.appId;
            // The running package's own entry is skipped.
            if (pname.equals(data)) {
                continue;
            }
            if(filterExcluded && info.scheme.contains("_excluded_")) {
                continue;
            }
            sep = info.scheme.indexOf("?");
            if (sep != -1) {
                newScheme = info.scheme.substring(0, sep);
                info.scheme = newScheme;
            }
            // Build an icon based on file name
            icon = getIconFileName(info.icon);
            drawable = loadIcon(icon, null);
            // The display name falls back to the appId when the config has no name.
            item = new AppItem((info.name != null) ? info.name : data, data, info.version, info.installMode, drawable, getIconPath(icon), info.appUrl, info.backupUrl, info.order, info.scheme, info.description, info.icon);
            list.add(item);
        }
        return list;
    }

    private ArrayList<AppItem> refreshIcons(Context context, ArrayList<AppItem> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        AppItem item;
        Drawable drawable;
        String icon;
        for (int i = 0; i < list.size(); ++i) {
            item = list.get(i);
            // The refresh takes the file name from the item's scheme and passes that scheme to
            // loadIcon as the download address.
            icon = getIconFileName(item.getScheme());
            drawable = loadIcon(icon, item.getScheme());
            item.setIcon(drawable);
        }
        return list;
    }

    private String getIconFileName(String scheme) {
        String fileName;
        // Build an icon based on file name
        if (scheme == null) {
            fileName = "default.png";
        } else {
            fileName = "default.png";
            try {
                URL url = new URL(scheme);
                final String[] segments = url.getFile().split("/");
                fileName = segments[segments.length - 1];
            } catch (MalformedURLException e) {
            }
        }
        return fileName;
    }

    private Drawable loadIcon(String fileName, String scheme) {
        Drawable drawable = null;
        String path;
        path = getIconPath(fileName);
        Bitmap bitmap = null;
        try {
            // A path ending in default.png is never used as-is, so a download is tried whenever a
            // scheme is given.
            if (!path.endsWith("default.png") && new File(path).exists()) {
                // Icon file already exists
                drawable = BitmapUtils.createDrawableFromPath(getApplication().getContext().getResources(), path);
            } else if (scheme != null) {
                // No or default icon file yet, need to download this icon
                bitmap = getApplication().getHttpClient().loadBitmap(scheme, 0, 0);
                if (bitmap != null) {
                    // We got our icon --> save it
                    Bitmap bmp = null;
                    // The scaled bitmap is both saved and turned into the drawable, so the file
                    // matches what is shown.
                    bmp = BitmapUtils.scaleBitmap(getApplication().getContext().getResources(), bitmap);
                    saveIcon(fileName, bmp);
                    drawable = BitmapUtils.createDrawable(getApplication().getContext().getResources(), bmp);
                }
            }
            // Returning here still runs the finally block, but with a non-null drawable it does
            // nothing.
            if (drawable != null) {
                return drawable;
            }
        } catch (HttpException e1) {

        } catch (Exception e) {

        } finally {
            // Reached after an exception or a null drawable. The platform's default app icon is
            // used, default.png is written once if it is absent, and save errors are ignored.
            if (drawable == null) {
                // Icon download was not possible, use default (android logo)
                iconFallbackUsed = true;
                drawable = getApplication().getContext().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                String fallbackFile = getIconPath("default.png");
                File file = new File(fallbackFile);
                if (!file.exists()) {
                    Bitmap aiLogo = BitmapFactory.decodeResource(getApplication().getContext().getResources(), android.R.drawable.sym_def_app_icon);
                    try {
                        saveIcon("default.png", aiLogo);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return drawable;
    }

    private String getIconPath(String fileName) {
        // Points into the app's files directory, where openFileOutput in saveIcon also writes, so
        // saved icons are found here later.
        return getApplication().getContext().getFilesDir() + "/" + fileName;
    }

    private boolean saveIcon(String fileName, Bitmap bitmap) throws Exception {

        FileOutputStream out = null;
        try {
            out = getApplication().getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException ex) {
            // Errors go back to the caller, while the stream is still closed in finally.
            throw ex;
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return true;
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreferences(ArrayList<AppItem> list) {
        // A null or empty list leaves the existing cache untouched.
        if (list == null || list.size() == 0) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The cache is cleared and then refilled keyed by subtitle, so it mirrors only this list;
        // items sharing a subtitle keep the last one, and apply writes asynchronously.
        editor.clear();
        for (int i = 0; i < list.size(); ++i) {
            AppItem item = list.get(i);
            editor.putString(item.getSubtitle(), item.serialize());
        }
        editor.apply();
    }

    /**
     * Passes nulls and 0 to the base constructor.
     */
    protected ApplicationListModule() {
        super(null, 0, null, null);
    }
}
