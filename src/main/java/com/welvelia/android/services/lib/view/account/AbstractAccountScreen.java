/*
 * Base screen controller for the account screens. When the host is an AuthenticatorActivity, it
 * asks that activity for an AppCompatDelegate, which subclasses use to reach the support action
 * bar. With any other host the delegate stays null, so subclasses check it before use.
 */
package com.welvelia.android.services.lib.view.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import com.welvelia.android.accounts.view.activity.AuthenticatorActivity;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.common.view.fragment.ThemeScreenController;

public abstract class AbstractAccountScreen<Screen extends ViewProvider> extends ThemeScreenController<BaseApplication, Screen> {

    protected AppCompatDelegate appCompatDelegate = null;

    public AbstractAccountScreen(final ActivityHost activity, final Bundle savedInstance) {
        super(activity, savedInstance);
        if (activity instanceof AuthenticatorActivity) {
            AuthenticatorActivity authenticatorActivity = (AuthenticatorActivity) activity;
            appCompatDelegate = authenticatorActivity.createDelegate();
        }
    }
}
