/*
 * Keeps a serializable list of update records, each noting when data for a key and two ids was
 * last refreshed. record replaces any matching record with a new one stamped with the current
 * time. getFreshness compares the age of that record with a 48-hour span and reports invalid, out
 * of date or up to date.
 */
package com.welvelia.android.tv.epg.cache.state;

import com.welvelia.android.tv.service.EpgService;

import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;

public class EpgUpdateState extends ArrayList<EpgUpdateState.UpdateRecord> implements Serializable {

    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(EpgUpdateState.class);

    /**
     * 172800000 ms is 48 hours.
     */
    private final static int FRESHNESS_TIMESPAN_MS = 172800000;


    public class UpdateRecord implements Serializable {
        String key;
        int keyHash;
        long primaryId;
        long secondaryId;
        long timestamp;

        public UpdateRecord(final String key, final long primaryId, final long secondaryId) {
            this.key = key;
            // The key's hash code is stored for matching; findRecord never compares the key string
            // itself.
            this.keyHash = key.hashCode();
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
            this.timestamp = System.currentTimeMillis();
        }


        @Override
        public String toString() {
            return "";
        }
    }

    public static final EpgUpdateState EMPTY = new EpgUpdateState();

    public void record(String key, long primaryId, long secondaryId) {
        UpdateRecord rec = findRecord(key, primaryId, secondaryId);
        if (rec != null) {
            // Removing the match first keeps at most one record per key hash and id pair, and the
            // new record goes at the end of the list.
            remove(rec);
        }
        add(new UpdateRecord(key, primaryId, secondaryId));
    }

    public EpgService.EpgUpdateInfo.EpgUpdateState getFreshness(String key, long primaryId, long secondaryId) {
        EpgService.EpgUpdateInfo.EpgUpdateState freshness;
        UpdateRecord matchingRec = findRecord(key, primaryId, secondaryId);
        if (matchingRec == null) {
            freshness = EpgService.EpgUpdateInfo.EpgUpdateState.INVALID;
        } else {
            long lapse = System.currentTimeMillis() - matchingRec.timestamp;
            // A record made 49 hours ago is out of date, while one exactly 48 hours old is still
            // up to date, because the test is strictly greater than.
            freshness = (lapse > FRESHNESS_TIMESPAN_MS ? EpgService.EpgUpdateInfo.EpgUpdateState.OUT_OF_DATE : EpgService.EpgUpdateInfo.EpgUpdateState.UP_TO_DATE);
        }
        return freshness;
    }



    /**
     * Scans the list in order and returns the first record with an equal key hash and both ids
     * equal, or null if none matches.
     */
    public UpdateRecord findRecord(String key, long primaryId, long secondaryId) {
        UpdateRecord match = null;
        int keyHash = key.hashCode();
        for (UpdateRecord rec : this) {
            if (rec.keyHash == keyHash && rec.primaryId == primaryId && rec.secondaryId == secondaryId) {
                match = rec;
                break;
            }
        }
        return match;
    }
}
