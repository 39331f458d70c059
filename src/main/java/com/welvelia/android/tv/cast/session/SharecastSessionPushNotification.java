/*
 * Gives a parsed PushNotification the SharecastSession contained in its Params object. The copy
 * constructor first shares the source's type, params and JSON, then the private parse fetches the
 * SharecastSession key and passes that object to SharecastSession.parse.
 */
package com.welvelia.android.tv.cast.session;

import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class SharecastSessionPushNotification extends PushNotification {
    private static Logger logger = LoggerFactory.getLogger(SharecastSessionPushNotification.class);
    /**
     * Public, and also returned by getSharecastSession; null whenever no session object was
     * parsed.
     */
    public SharecastSession sharecastSession;

    /**
     * If params is null, the key is missing or parsing throws, sharecastSession stays null and the
     * copied notification type is unchanged.
     */
    public SharecastSessionPushNotification(PushNotification pushNotification) {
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
     * The value is the key searched for inside Params rather than at the notification's top level.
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
