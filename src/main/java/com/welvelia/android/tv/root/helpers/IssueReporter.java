/*
 * Sends a bug report e-mail. Device info is gathered on a background executor. The subject and
 * HTML body are then built from string resources in onPostExecute on the main thread and passed to
 * the e-mail intent helper.
 */
package com.welvelia.android.tv.root.helpers;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.util.EmailIntents;
import com.welvelia.android.util.executor.Executors2;

public class IssueReporter {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(IssueReporter.class);

    public static void reportIssue(SFRTvApplication app, Activity activity) {
        // The task's own fields are set in the background step from the execute arguments, so app
        // and activity must be passed in that order.
        new AsyncTask() {
            SFRTvApplication application;
            Activity activity;

            @Override
            protected Object doInBackground(Object[] objects) {
                return loadDeviceInfo(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                sendReport((String) o);
            }

            protected String loadDeviceInfo(final Object... params) {
                // These fields are written here and read later by sendReport, after the background
                // step has finished.
                this.application = (SFRTvApplication) params[0];
                this.activity = (Activity) params[1];
                return DeviceInfo.getDeviceInfo(application);
            }

            protected void sendReport(String deviceInfo) {
                // Stays "unknown" if the package lookup throws NameNotFoundException.
                String appVersion = "unknown";
                try {
                    PackageManager pm = activity.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(
                            activity.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException exception) {
                }

                final String subject = application.getString(R.string.moreinfo_issue_reporting_subject,
                        application.getString(R.string.app_name), appVersion);

                // Newlines become HTML breaks because the body is sent as an HTML e-mail.
                final String body = application.getString(R.string.moreinfo_issue_reporting_body,
                        deviceInfo.replace("\n", "<br/>"));

                EmailIntents.sendHtmlEmail(activity, subject, body,
                        R.string.moreinfo_issue_reporting_recipient,
                        R.string.moreinfo_issue_reporting);
            }
        }.executeOnExecutor(Executors2.backgroundExecutor, app, activity);
    }
}
