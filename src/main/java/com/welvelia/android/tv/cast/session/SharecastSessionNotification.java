/*
 * Turns an already parsed PushNotification into one carrying a SharecastSession read from its
 * Params object. The copy constructor shares the type, params and JSON, then the private parse
 * looks up the SharecastSession key and passes that object to SharecastSession.parse.
 */
package com.welvelia.android.tv.cast.session;

import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class SharecastSessionNotification extends PushNotification {
    private static Logger logger = LoggerFactory.getLogger(SharecastSessionNotification.class);
    /**
     * Public, and also returned by getSharecastSession; it stays null until parsing finds a
     * session.
     */
    public SharecastSession sharecastSession;

    /**
     * When params is null, the key is absent or parsing throws, sharecastSession stays null while
     * the copied notification type is kept.
     */
    public SharecastSessionNotification(PushNotification pushNotification) {
        super(pushNotification);
        if (this.params != null) {
            try {
                parseNotification(this.params);
            } catch (Exception e) {
            }
        }
    }

    private void parseNotification(JSONObject iNotificationParams) {

        if (iNotificationParams != null && iNotificationParams != null) {
            JSONObject sessionJSON;

            try {
                //  parse Sharecastsession if presents
                sessionJSON = iNotificationParams.optJSONObject(SessionKey.SHARECAST_SESSION.toString());
                if (sessionJSON != null) {
                    // parse sharecastSession
                    this.sharecastSession = SharecastSession.parse(sessionJSON);
                }
            } catch (Exception e) {

            }
        }
    }

    public SharecastSession getSharecastSession() {
        return this.sharecastSession;
    }

    /**
     * The value is the key looked up inside Params, not at the top level of the notification.
     */
    public enum SessionKey {
        SHARECAST_SESSION("SharecastSession");

        private String value;

        SessionKey(String iValue) {
            this.value = iValue;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
