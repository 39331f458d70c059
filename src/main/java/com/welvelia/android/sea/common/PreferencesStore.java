/*
 * Declares the per-context persistent settings the SDK reads and writes: push token, channels,
 * identities, stored credentials, alert settings, a time delta, a session timestamp and several
 * counters.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.sea.profile.model.Identity;

import java.util.ArrayList;

public interface PreferencesStore {
    
    void resetStoreSettings(Context context);
    
    void setGcmToken(Context context, String token);
    
    @Deprecated
    void setAlias(Context context, String alias);
    
    void setChannels(Context context, ArrayList<Channel> list);
    
    void setTimestampDelta(Context context, long localTime);
    
    int incrementNpsLaunchCount(Context context);
    
    void setAlertSettings(Context context, String serial);
    
    void clearAgsCredentials(Context context);
    
    void saveAgsCredentials(Context context, String login, String password);
    
    void setNetworkIdentities(Context context, ArrayList<Identity> identities);
    
    void setAppIdentities(Context context, ArrayList<Identity> identities);

    void markChannelInit(Context context);
    
    void clearGcmToken(Context context);
    
    void clearSessionTimestamp(Context context);
    
    int incrementNbLoff(Context context);
    
    void clearNbLoff(Context context);
    
    String getGcmToken(Context context);
    
    @Deprecated
    String getAlias(Context context);
    
    ArrayList<Channel> getChannels(Context context);
    
    long getTimestampDelta(Context context);
    
    /**
     * SessionTrackerImpl reads this with includeDelta false when it starts a session from the
     * stored timestamp, and it clears the value through clearSessionTimestamp when a foreground
     * session ends.
     */
    String getSessionTimestamp(Context context, boolean includeDelta);
    
    /**
     * SessionTrackerImpl puts this count after "nps:" in every NPS event category, so an answer
     * given when the count is 3 is filed under "nps:3".
     */
    int getNpsLaunchCount(Context context);
    
    String getAlertSettings(Context context);
    
    boolean isChannelInit(Context context);
    
    String getAgsLogin(Context context);
    
    String getAgsPassword(Context context);
    
    ArrayList<Identity> getAppIdentities(Context context);
    
    int getNbLoff(Context context);

}
