package com.welvelia.android.alerting.ip;

import android.os.Bundle;

import com.welvelia.android.alerting.push.PushMessage;

/**
 * A pushed alert as the alert dialog reads it: the push message's data under the dialog's names.
 * The dialog's positive, negative and neutral buttons are the message's buttons 1, 2 and 3.
 */
public class Alert extends PushMessage {

    public Alert(Bundle b) {
        super(b);
    }

    /**
     * The source name given to a callback, as the notification names its own callbacks.
     */
    public static String getSource(int type) {
        return typeToString(type);
    }

    /**
     * An alert without a title shows the default one, as its notification does.
     */
    public boolean useDefaultTitle() {
        return true;
    }

    public String getMessage() {
        return getBodyHtml();
    }

    public String getDescription() {
        return getBodyText();
    }

    public String getFirstImageUrl() {
        return getImageUrl();
    }

    public String getSecondImageUrl() {
        return getIconUrl();
    }

    public String getContentAction() {
        return getDefaultActionUrl();
    }

    public String getDefaultAction() {
        return getDefaultActionUrl();
    }

    public String buildAction(String path) {
        return withActionPath(path);
    }

    public long getExpirationTime() {
        return getEndTime();
    }

    public Bundle toBundle(Bundle b) {
        return mergeInto(b);
    }

    public String getPositiveButtonLabel() {
        return getButton1Label();
    }

    public String getPositiveButtonAction() {
        return getButton1ActionUrl();
    }

    public String getNegativeButtonLabel() {
        return getButton2Label();
    }

    public String getNegativeButtonAction() {
        return getButton2ActionUrl();
    }

    public String getNeutralButtonLabel() {
        return getButton3Label();
    }

    public String getNeutralButtonAction() {
        return getButton3ActionUrl();
    }
}
