/*
 * Started service that reports which package provides the authenticator for a given account type,
 * and that package's version, as two "authenticator" events sent through the application's session
 * manager. createIntent stores the account type in the extra that onStartCommand reads; without
 * that extra nothing is sent.
 */
package com.welvelia.android.accounts.service;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.welvelia.android.accounts.SfrAccount;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.sea.report.ReportCallback;

public class RegisterSEAService extends Service {

    private static final String EMPTY = "";
    private ReportCallback seaReporter;

    private void reportAuthenticator(String accountType) throws PackageManager.NameNotFoundException {
        String authPackage = findPackageForType(accountType);

        // The empty string is findPackageForType's marker for no matching authenticator; in that
        // case NOT_FOUND is reported with version UNKNOWN.
        if (authPackage.equals(EMPTY)) {
            sendAuthenticatorInfo("NOT_FOUND", "UNKNOWN");

        } else {
            PackageManager pm = getPackageManager();
            // Throws NameNotFoundException if the package cannot be resolved, and onStartCommand
            // turns that into UNKNOWN for both name and version.
            PackageInfo sfrAuthInfo = pm.getPackageInfo(authPackage, 0);
            sendAuthenticatorInfo(authPackage, sfrAuthInfo.versionName);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context must be a BaseApplication, or this cast throws
        // ClassCastException when the service is created.
        ReportCallback impl = ((BaseApplication) getApplicationContext()).getSessionManager();
        seaReporter = impl;
    }

    private void sendAuthenticatorInfo(String name, String version) {
        seaReporter.onResult(SfrAccount.create().category("authenticator").action("authenticator_name").label(name).build());
        seaReporter.onResult(SfrAccount.create().category("authenticator").action("authenticator_version").label(version).build());
    }

    private String findPackageForType(String accountType) {
        AccountManager am = AccountManager.get(getApplicationContext());

        // The first registered authenticator whose type matches exactly wins.
        for (AuthenticatorDescription ad : am.getAuthenticatorTypes()) {
            if (ad.type.equals(accountType)) {
                return ad.packageName;
            }
        }

        return EMPTY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String accountType = intent.getStringExtra("com.welvelia.android.accounts.accountType");
            if (accountType != null) {
                reportAuthenticator(accountType);
            }
        } catch (PackageManager.NameNotFoundException e) {
            sendAuthenticatorInfo("UNKNOWN", "UNKNOWN");
        }
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound service
        return null;
    }

    public static Intent createIntent(Context context, String accountType) {
        Intent intent = new Intent(context, RegisterSEAService.class);
        intent.putExtra("com.welvelia.android.accounts.accountType", accountType);
        return intent;
    }
}
