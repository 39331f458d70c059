/*
 * Process-wide session tracker built on AppConfig: getInstance creates one instance from the first
 * credentials and returns it on every later call. Events go through trackEvent, which starts an
 * automatic session when none exists and appends entries through SessionManager. Starting a
 * session first ends the current one with a terminate event. Session and event work holds the
 * static lock2, while sendPending uploads on its own thread without it.
 */
package com.welvelia.android.sea.session;

import android.content.Context;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.sea.common.AppConfig;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.SeaEnums;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.credentials.Credentials;
import com.welvelia.android.sea.data.session.SessionManager;
import com.welvelia.android.sea.report.error.ErrorResult;
import com.welvelia.android.sea.report.ReportSender;
import com.welvelia.android.sea.report.ReportUploader;

@SuppressWarnings("synthetic-access")
public class SessionTrackerImpl extends AppConfig implements SessionTracker {

    /**
     * Singleton instance
     */
    private static SessionTrackerImpl instance = null;

    // -----------------------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------------------

    /** Defines lock object to define synchronized code */
    protected static final Object lock2 = new Object();

    private ReportSender client = null;

    private HttpClient apiClient = null;

    private PreferencesStore preferences = null;

    // -----------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------

    public SessionTrackerImpl(Context context, String appId, String appKey, String appVersion) {
        // Version code 0 is passed, so AppConfig also stores 0 under "appVC".
        super(context, appId, appKey, appVersion, 0);
        this.preferences = StorePreferencesHelper.getInstance();
        this.client = new ReportUploader(context, appId, appKey, appVersion);
        this.apiClient = new HttpClient(context);
    }

    // -----------------------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------------------

    public static SessionTracker getInstance(Context context, Credentials credentials) {
        // Credentials map username to appId, password to appKey and token to appVersion; once an
        // instance exists, the context and credentials of later calls are ignored.
        synchronized (SessionTrackerImpl.class) {

            if (instance == null) {
                instance = new SessionTrackerImpl(context, credentials.getUsername(), credentials.getPassword(), credentials.getToken());
            }

            return instance;
        }
    }

    public PreferencesStore getPreferences() {
        return preferences;
    }

    // -----------------------------------------------------------------------------------
    // Session management
    // -----------------------------------------------------------------------------------

    /**
     * Mark application startup (sea session)
     */
    @Override
    public void startSession(String source) {
        startSession(source, false);
    }

    /**
     * Mark application startup (sea session)
     */
    public void startSession(String source, boolean fix) {
        synchronized (lock2) {

            // A source of "toskip" makes this a no-op, and a null source throws
            // NullPointerException from equals.
            if (!source.equals("toskip")) {

                // Terminate current session, if any
                endSession();

                String alerts = getPreferences().getAlertSettings(context);

                String timestamp;
                // When the flag is true (the automatic sessions started by trackEvent), the
                // current local timestamp is used; otherwise the stored timestamp is reused
                // without the delta.
                if (fix) {
                    // Local timestamp
                    timestamp = SessionManager.currentTimestamp(context);
                } else {
                    // Stored timestamp
                    timestamp = getPreferences().getSessionTimestamp(context, false);
                }

                // Create new session
                SessionManager.createSession(context, this, timestamp, source, alerts, fix);
            }
        }
    }

    @Override
    public void endSession() {
        synchronized (lock2) {

            // With no current session this does nothing. When isCurrentSessionBackground is true, the session
            // is reset without a terminate event and the stored timestamp is kept.
            if (SessionManager.getCurrentSession(context) != null) {

                if (!SessionManager.isCurrentSessionBackground(context)) {
                    // Terminate current session with a terminate lifecycle event
                    lifecycle("terminate", null);

                    // Clear previous timestamp
                    getPreferences().clearSessionTimestamp(context);
                }

                // Reset current session
                SessionManager.resetSession(context);
            }
        }
    }

    @Override
    public void sendPending() {
        // Returns at once; each call starts its own thread, and any upload exception on that
        // thread is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.upload(apiClient);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }).start();
    }

    // -----------------------------------------------------------------------------------
    // Event management
    // -----------------------------------------------------------------------------------

    /**
     * @param category  Event category
     * @param action    Event action
     * @param extra     Event extra data
     */
    @Override
    public void trackEvent(String category, String action, String extra) {
        trackEvent(category, action, extra, "");
    }

    /**
     * @param category  Event category
     * @param action    Event action
     * @param extra     Event extra data
     * @param mode      Event mode
     */
    public void trackEvent(String category, String action, String extra, String mode) {
        // With no current session, one is started with source "auto" and the flag true, so its
        // timestamp is the local current time.
        synchronized (lock2) {

            // Create a new local session if needed
            if (SessionManager.getCurrentSession(context) == null) {
                startSession("auto", true);
            }

            // Add new entry in session
            SessionManager.addElement(context, category, action, extra);
        }
    }

    public void userAction(String action, String extra) {
        trackEvent("user_action", action, extra);
    }

    public void lifecycle(String action, String extra) {
        trackEvent("lifecycle", action, extra);
    }

    // -----------------------------------------------------------------------------------
    // Specific cases
    // -----------------------------------------------------------------------------------

    @Override
    public void openApp(String extra) {
        userAction("open_app", extra);
    }

    @Override
    public void downloadApp(String extra) {
        userAction("download_app", extra);
    }

    @Override
    public void resetSession() {
        userAction("reset", null);
    }

    @Override
    public void trackError(String code, String message) {
        trackEvent("error", code, message);
    }

    @Override
    public void trackNpsAnswer(int answer, String message) {
        // The message is XML-escaped before it is recorded; with launch count 3 and answer 9 the
        // event gets category "nps:3" and action "9".
        String extra = SessionManager.getInstance().escapeXml(message);
        trackEvent("nps:" + getPreferences().getNpsLaunchCount(context),
                String.valueOf(answer), extra);
    }

    @Override
    public void trackNpsToast(SeaEnums.ToastEvent event) {
        // The launch count is read once for every branch; the three named events map to lowercase
        // actions, and any other event uses its enum name as the action under the same
        // "nps:<count>" category.
        int id = getPreferences().getNpsLaunchCount(context);

        switch (event) {

            case TIMEOUT_PARTICIPATE_TOAST:
                trackEvent("nps:" + id, "timeout_participate_toast", null);
                break;

            case DISMISS_PARTICIPATE_TOAST:
                trackEvent("nps:" + id, "dismiss_participate_toast", null);
                break;

            case DISMISS_NPS_SCREEN:
                trackEvent("nps:" + id, "dismiss_nps_screen", null);
                break;

            default:
                trackEvent("nps:" + id, event.name(), null);
                break;
        }
    }

    // -----------------------------------------------------------------------------------
    //
    // -----------------------------------------------------------------------------------
    @Override
    public void onResult(ErrorResult result) {
        // Records a report result as an event, using its category, action and label.
        trackEvent(result.getCategory(), result.getAction(), result.getLabel());
    }
}
