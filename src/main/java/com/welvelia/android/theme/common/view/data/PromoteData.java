/*
 * Builds a copy of a ThemeApp's display fields that also records, once at construction, whether
 * the package is installed, whether it has a launch intent, and a store URI built from a string
 * resource with the package name as its format argument.
 */
package com.welvelia.android.theme.common.view.data;

import android.content.Context;
import android.net.Uri;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.config.model.ThemeApp;
import com.welvelia.android.theme.helper.PackageUtils;

public class PromoteData extends ThemeApp {

    public final boolean isCompatible;
    public final boolean isSupported;
    protected final Uri storeDetailsUri;

    public PromoteData(Context context, ThemeApp themeApp) {
        name = themeApp.getName();
        order = themeApp.getOrder();
        description = themeApp.getDescription();
        iconUrl = themeApp.getIconUrl();
        // Must be assigned before the three lines below, which all read this.packageName.
        packageName = themeApp.getPackageName();

        isCompatible = PackageUtils.isInstalled(context, this.packageName);
        isSupported = PackageUtils.hasLaunchIntent(context, this.packageName);
        storeDetailsUri = Uri.parse(context.getString(R.string.theme_nps_promote_store_details_uri, this.packageName));
    }

    public Uri getStoreDetailsUri() {
        return this.storeDetailsUri;
    }

    @Override
    public String toString() {
        return "";
    }
}
