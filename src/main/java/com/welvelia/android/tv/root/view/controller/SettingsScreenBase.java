/*
 * Abstract generic base that narrows BaseTvScreen to a ViewProvider screen type and passes its
 * constructor arguments straight through.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;

public abstract class SettingsScreenBase<Screen extends ViewProvider> extends BaseTvScreen<Screen> {

    public SettingsScreenBase(ActivityHost host, Bundle arguments) {
        super(host, arguments);
    }
}
