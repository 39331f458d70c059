/*
 * Manages session records, their timed elements and the current-session pointer in three private
 * preferences files through a lazily created singleton. createSession writes the pointer and a
 * serialized record keyed by session id. addElement appends elements stamped with the seconds
 * elapsed since that id, and listSessions and loadElements read records back sorted and trimmed.
 * endSession archives, which prunes the records to the current one and then calls saveElements to
 * rewrite the element store with only the current session's elements. Session ids are parsed as
 * longs in addElement and in the session comparator, so they must be numeric.
 */
package com.welvelia.android.sea.data.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.Time;

import com.welvelia.android.sea.common.AppConfig;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.session.SessionInfo;
import com.welvelia.android.sea.session.SessionRecord;
import com.welvelia.android.sea.session.SessionTrackerImpl;
import com.welvelia.android.util.device.DeviceId;
import com.welvelia.android.util.network.ApnUtils;
import com.welvelia.android.util.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class SessionManager extends BaseSessionStore {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Shared preferences helper; currentTimestamp reads its timestamp offset from here.
     */
    private static final PreferencesStore settings = StorePreferencesHelper.getInstance();

    private static BaseSessionStore instance;

    /**
     * Lazily builds the one SessionManager under the class lock; the static helpers below all
     * route through it.
     */
    public static BaseSessionStore getInstance() {
        synchronized (SessionManager.class) {
            if (instance == null) {
                instance = new SessionManager();
            }
            return instance;
        }
    }

    public static PreferencesStore getSettings() {
        return settings;
    }

    public static boolean isCurrentSessionBackground(Context ctx) {
        return getInstance().isBackground(ctx);
    }

    private static void saveCurrentSession(Context ctx, String session, boolean background) {
        getInstance().saveSession(ctx, session, background);
    }

    private static void clearCurrentSession(Context ctx) {
        getInstance().clearSession(ctx);
    }

    public static String getCurrentSession(Context ctx) {
        return getInstance().getSession(ctx);
    }

    @Override
    public ArrayList<SessionRecord> listSessions(Context ctx) {
        // Read first so the current session can be left out of the list.
        String currentSession = getCurrentSession(ctx);
        SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.sessions", Context.MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        Map<String, Object> all = (Map<String, Object>) p.getAll();

        ArrayList<SessionRecord> result = new ArrayList<SessionRecord>();

        if (!all.isEmpty()) {
            Collection<Object> records = all.values();
            for (Object rec: records) {
                try {
                    // Each value is a serialized record; a value that fails to parse, or parses to
                    // null, is skipped.
                    SessionRecord record = SessionRecord.parse(ctx, String.valueOf(rec));
                    if (record != null && !record.id.equals(currentSession)) {
                        // Elements are attached here, so each listed record carries its own
                        // sorted, trimmed element list.
                        record.entries = loadElements(ctx, record.id);
                        result.add(record);
                    }
                } catch (Exception e) {
                    // Cannot deserialize, skip this session
                }
            }
        }

        // Sorts by id parsed as a long, larger ids first, with null records last.
        Collections.sort(result, new SessionComparator());

        // Keep 10 sessions, and all sessions with nps
        for (int i = result.size(); i > 10; i--) {
            // Walks from the end down to index 10 and drops records without nps. Example: with 13
            // records where indexes 11 and 12 have nps and index 10 does not, only index 10 is
            // removed and 12 remain.
            SessionRecord record = result.get(i - 1);
            if (record != null && !record.hasNps()) {
                result.remove(record);
            }
        }

        return result;
    }

    @Override
    public void endSession(Context ctx) {
        // Delegates to archiveSession on the singleton; the current-session pointer itself is left
        // in place.
        getInstance().archiveSession(ctx);
    }

    private static ArrayList<SessionInfo> loadElements(Context ctx, String session) {
        // Scans every stored element whatever its key and keeps those whose id equals the
        // requested session; session must be non-null because equals is called on it.
        SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.elements", Context.MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        Map<String, Object> all = (Map<String, Object>) p.getAll();

        ArrayList<SessionInfo> result = new ArrayList<SessionInfo>();

        if (!all.isEmpty()) {
            Collection<Object> records = all.values();
            for (Object rec: records) {
                try {
                    SessionInfo record = SessionInfo.parse(String.valueOf(rec));
                    if (record != null) {
                        if (session.equals(record.id)) {
                            result.add(record);
                        }
                    }
                } catch (Exception e) {
                    // Cannot deserialize, skip this element
                }
            }
        }

        // Sorts by extra parsed as an int, larger values first, with nulls last.
        Collections.sort(result, new ElementComparator());

        // Keep 100 elements, and all nps elements
        for (int i = result.size(); i > 100; i--) {
            // Same trimming as listSessions, but with a limit of 100 and with isNps deciding which
            // extra elements survive.
            SessionInfo record = result.get(i - 1);
            if (record != null && !record.isNps()) {
                result.remove(record);
            }
        }

        return result;
    }

    @Override
    public void saveElements(Context ctx) {
        // With no current session the list stays empty, so the clear below wipes every element.
        String session = getCurrentSession(ctx);

        ArrayList<SessionInfo> result;

        if (session != null) {
            result = loadElements(ctx, session);
        } else {
            result = new ArrayList<SessionInfo>();
        }

        SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.elements", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // Clearing before rewriting renumbers the keys from 0, which keeps the size-based key in
        // addElement from landing on an existing key.
        e.clear();
        int index = 0;
        for (SessionInfo entry: result) {
            String s = SessionInfo.serialize(entry);
            e.putString("" + index, s);
            index++;
        }

        e.apply();
    }

    public static void addElement(Context ctx, String id, String event, String value) {
        String session = getCurrentSession(ctx);

        // Elements are dropped when no session is current.
        if (session != null) {
            // Both values are parsed as longs and subtracted, giving the element's offset in
            // seconds from the session id. Example: session "1000" and timestamp "1042" give "42".
            int delta = (int) (Long.parseLong(currentTimestamp(ctx)) - Long.parseLong(session));

            SessionInfo record = new SessionInfo(session, id, event, value, String.valueOf(delta));

            SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.elements", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();

            // Uses the entry count as the next key; this stays unique while keys run from 0 to
            // count-1, which is how saveElements leaves them.
            int index = p.getAll().size();
            String s = SessionInfo.serialize(record);
            e.putString("" + index, s);
            e.apply();
        }

    }

    public static void createSession(
            Context ctx,
            SessionTrackerImpl tracker,
            String sessionId,
            String source,
            String alertSettings,
            boolean isNpsSession) {

        // The pointer is written first, so addElement can attach elements to this session as soon
        // as it is current.
        saveCurrentSession(ctx, sessionId, isNpsSession);

        SessionRecord record = new SessionRecord(ctx);

        record.background = isNpsSession;

        record.id = sessionId;

        // Maps the connection type code to a label. Codes not listed fall to the default branch,
        // which reports airplane mode as "flightmode" and otherwise leaves network null. Only the
        // wifi case records an SSID.
        switch (NetworkUtils.getConnectionType(ctx)) {
        case 1:
            record.network = "gprs"; break;
        case 2:
            record.network = "edge"; break;
        case 3:
            record.network = "3G"; break;
        case 5:
            record.network = "lte"; break;
        case 16:
            record.network = "wifi";
            record.ssid = NetworkUtils.getWifiSsid(ctx);
            break;
        case 32:
            record.network = "ethernet"; break;
        default:
            if (NetworkUtils.isAirplaneModeOn(ctx)) {
                record.network = "flightmode";
            } else {
                record.network = null;
            }
            break;
        }
        record.networkCode = NetworkUtils.getOperatorCode(ctx);
        record.simCode = NetworkUtils.getSimCodeCached(ctx);
        record.apn = ApnUtils.getNetworkExtraInfo(ctx);
        record.networkOperatorName = null;
        record.roaming = String.valueOf(NetworkUtils.isRoaming(ctx));
        record.subscriberId = null;

        record.source = source;
        record.accountId = null;
        record.channel = null;
        record.alertSettings = alertSettings;
        record.locale = null;
        record.pushToken = null;
        record.clientVersion = null;
        record.osVersion = Build.VERSION.RELEASE;
        record.model = DeviceId.getModel();

        // Build.TIME is used as a decimal string when positive; otherwise Build.DISPLAY is used.
        record.buildId = Build.TIME > 0 ? Long.valueOf(Build.TIME).toString() : Build.DISPLAY;

        // Without a tracker, the device id is read from the app configuration using the record's
        // own context.
        if (tracker == null) {
            record.deviceId = AppConfig.readDeviceId(record.context);
        } else {
            record.deviceId = tracker.getDeviceId();
        }

        // Holds the boot instant as computed by formatTimestampUtc, not a duration.
        record.uptime = formatTimestampUtc();

        SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.sessions", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // Keyed by session id, the key that archiveSession relies on to keep the current record.
        e.putString(sessionId, SessionRecord.serialize(record));
        e.apply();
    }

    public static void resetSession(Context ctx) {
        String session = getCurrentSession(ctx);
        boolean isBackground = isCurrentSessionBackground(ctx);

        // Removes only the current-session pointer; archived records and elements stay in their
        // files.
        clearCurrentSession(ctx);
    }

    public static String currentTimestamp(Context ctx) {
        // Adds the stored offset to the wall clock in whole seconds. Example: 1700000000123 ms
        // with an offset of 5 gives "1700000005".
        long delta = getSettings().getTimestampDelta(ctx);

        Time now = new Time();
        now.set(System.currentTimeMillis());
        return String.valueOf(delta + (now.toMillis(false)) / 1000L);
    }

    public static String formatTimestampUtc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("gmt"));
        // Wall-clock time minus the time since boot gives the boot instant, which is formatted in
        // GMT as fourteen digits followed by Z.
        return f.format(new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
    }

    /**
     * Orders session records by id parsed as a long, larger first, with nulls last; ids must parse
     * as longs.
     */
    private static class SessionComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareSessions((SessionRecord) object1, (SessionRecord) object2);
        }

        public int compareSessions(SessionRecord object1, SessionRecord object2) {
            if (object1 == null) {
                return object2 == null ? 0 : 1;
            }
            if (object2 == null) {
                return -1;
            }
            long t1, t2;
            t1 = Long.parseLong(object1.id);
            t2 = Long.parseLong(object2.id);
            return (int) (t2 - t1);
        }
    }

    /**
     * Orders elements by their extra field parsed as an int, larger first, with nulls last.
     */
    private static class ElementComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareElements((SessionInfo) object1, (SessionInfo) object2);
        }

        public int compareElements(SessionInfo object1, SessionInfo object2) {
            if (object1 == null) {
                return object2 == null ? 0 : 1;
            }
            if (object2 == null) {
                return -1;
            }
            int t1, t2;
            t1 = Integer.parseInt(object1.extra);
            t2 = Integer.parseInt(object2.extra);
            return t2 - t1;
        }
    }

}
