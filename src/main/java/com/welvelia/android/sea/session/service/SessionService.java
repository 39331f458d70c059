/*
 * Runs session-tracking work in the background: callers enqueue intents, and onHandleWork
 * dispatches on the action string to start, close, upload, clean or tag-add handlers. Each handler
 * gets the SessionManager2 from StaticStoreFactory using the intent's configurator, opens a
 * SessionConnection, takes entry and tag stores from it, and wraps its store calls between
 * beginTransaction and commitTransaction before closing. Uploading gathers pending sessions into
 * JSON payloads, capped near ten sessions and 200 tags per session with "polls_nps" items
 * favoured, and deletes the stored rows under the last collected id only when the upload reports
 * no error.
 */
package com.welvelia.android.sea.session.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.CommonJobIntentService;

import com.welvelia.android.sea.api.SessionDataStore;
import com.welvelia.android.sea.api.SessionPayloadBuilder;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.initApp.helper.DefaultInitAppConfigurator;
import com.welvelia.android.sea.initApp.helper.InitAppConfigurator;
import com.welvelia.android.sea.session.SessionManager2;
import com.welvelia.android.sea.session.db.SessionConnection;
import com.welvelia.android.sea.session.db.SessionDaoFactory;
import com.welvelia.android.sea.session.db.SessionEntryStore;
import com.welvelia.android.sea.session.db.SessionTagDao;
import com.welvelia.android.sea.session.exception.SessionException;
import com.welvelia.android.sea.session.model.SessionItem;
import com.welvelia.android.sea.session.model.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionService extends CommonJobIntentService {

    private static final Logger LOG = LoggerFactory.getLogger(SessionService.class);


    private static final String SS_BKP_PREFIX = "ss_bkp_";

    /**
     * Extra key for the parcelable configurator; intents without it are ignored.
     */
    static final String SS_BKP_IAC = SS_BKP_PREFIX + "iac";

    /**
     * Extra key for the Tag used by the tag-add action.
     */
    static final String SS_BKP_T = SS_BKP_PREFIX + "t";

    private static final String SS_BKS_PREFIX = "ss_bks_";

    /**
     * Extra key for the start type string passed to buildStartPayload.
     */
    static final String SS_BKS_ST = SS_BKS_PREFIX + "st";

    /**
     * Enqueues the given intent for processing by this service.
     *
     * @param context Context
     * @param intent  Intent
     * @param jobId   job id
     */
    public static void enqueueSessionWork(Context context, Intent intent, int jobId) {
        // Job id and intent are handed straight to the base class's enqueueWork.
        enqueueWork(context, SessionService.class, jobId, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        // The extra is read as the concrete DefaultInitAppConfigurator type, which the handlers
        // then receive through the InitAppConfigurator interface.
        DefaultInitAppConfigurator initAppConfigurator = intent.getParcelableExtra(SessionService.SS_BKP_IAC);

        // Intents lacking an action or configurator are dropped. Exceptions from any handler are
        // logged, so none escape onHandleWork.
        if (action == null || initAppConfigurator == null) {
            return;
        }
        try {
            switch (action) {
                case "com.welvelia.android.session.start":
                    // A start intent without a type string is dropped without any database work.
                    String typeStart = intent.getStringExtra(SessionService.SS_BKS_ST);
                    if (typeStart != null) {
                        startSession(initAppConfigurator, typeStart);
                    }
                    break;
                case "com.welvelia.android.session.close":
                    closeSession(initAppConfigurator);
                    break;
                case "com.welvelia.android.session.upload":
                    uploadSession(initAppConfigurator);
                    break;
                case "com.welvelia.android.session.clean":
                    cleanSession(initAppConfigurator);
                    break;
                case "com.welvelia.android.session.tag.add":
                    Tag tagToAdd = intent.getParcelableExtra(SessionService.SS_BKP_T);
                    if (tagToAdd != null) {
                        addTag(initAppConfigurator, tagToAdd);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LOG.error("Session work failed for action " + action, e);
        }
    }

    /**
     * Tags always attach to the current session; when no session is open, one is created with an
     * "auto" start payload, or a null payload when there is no payload builder.
     */
    private void addTag(InitAppConfigurator initAppConfigurator, Tag tagToAdd) {
        SessionManager2 sessionManager = StaticStoreFactory.getInstance().getSessionManager(this, initAppConfigurator);
        SessionConnection sessionConnection = SessionDaoFactory.openConnection(this, sessionManager);
        SessionEntryStore sessionEntryStore = SessionDaoFactory.getEntryStore(sessionConnection);
        SessionTagDao sessionTagDao = SessionDaoFactory.getTagDao(sessionConnection);
        sessionConnection.beginTransaction();

        try {
            // Prune entries from other devices
            pruneEntries(sessionManager, sessionEntryStore);
            // A value of 0 means no current session exists.
            long currentIdSession = sessionEntryStore.getCurrentSessionId();
            // If there is none, create one
            if (currentIdSession == 0) {
                SessionPayloadBuilder payloadBuilder = sessionManager.getDataStore().getPayloadBuilder();
                JSONObject p = payloadBuilder != null ? payloadBuilder.buildStartPayload("auto") : null;
                currentIdSession = sessionEntryStore.createSession(p);
            }

            // Then add tag
            sessionTagDao.addTag(currentIdSession, tagToAdd);

        } catch (SessionException e) {
        } finally {
            // The commit runs even after a caught SessionException, so a session created before a
            // failing addTag call stays stored.
            sessionConnection.commitTransaction();
            sessionConnection.close();
        }
    }

    /**
     * Uses the device id from a freshly built "auto" payload as the current device, and returns 0
     * without touching the store when there is no payload builder.
     */
    private int pruneEntries(SessionManager2 sessionManager, SessionEntryStore sessionEntryStore) {
        SessionPayloadBuilder payloadBuilder = sessionManager.getDataStore().getPayloadBuilder();
        if (payloadBuilder == null) {
            return 0;
        }
        JSONObject autoPayload = payloadBuilder.buildStartPayload("auto");

        ArrayList<SessionItem> entries = sessionEntryStore.getAllSessions();
        int forbiddenDeviceId = sessionManager.getDataStore().getPayloadBuilder().getDeviceId(autoPayload);
        int nbDeleted = 0;
        for (SessionItem entry : entries) {
            int deviceId = sessionManager.getDataStore().getPayloadBuilder().getDeviceId(entry.payload);
            // Remove entries with a known device id other than the current one
            if (deviceId != 0 && deviceId != forbiddenDeviceId) {
                // prune() takes no argument and runs once per matching entry; with stored device
                // ids 0, 7 and 5 and a current id of 5, only 7 matches, giving one call and a
                // return of 1.
                sessionEntryStore.prune();
                nbDeleted++;
            }
        }
        return nbDeleted;
    }

    private void startSession(InitAppConfigurator initAppConfig, String type) {
        // The type "toskip" returns before any connection is opened, so the current session is
        // left open.
        if (type.equals("toskip")) return;
        SessionManager2 sessionManager = StaticStoreFactory.getInstance().getSessionManager(this, initAppConfig);
        SessionConnection sessionConnection = SessionDaoFactory.openConnection(this, sessionManager);
        SessionEntryStore sessionEntryStore = SessionDaoFactory.getEntryStore(sessionConnection);
        sessionConnection.beginTransaction();
        // Prune entries before starting
        sessionEntryStore.prune();
        // The previous session is closed before the new one is created, so a start never leaves
        // two sessions open.
        sessionEntryStore.closeCurrentSession();
        SessionPayloadBuilder payloadBuilder = StaticStoreFactory.getInstance().getSessionManager(this, initAppConfig).getDataStore().getPayloadBuilder();
        JSONObject payload = payloadBuilder != null ? payloadBuilder.buildStartPayload(type) : null;
        // A SessionException here is swallowed and the commit still runs, so the earlier prune and
        // close are kept even when creation fails.
        try {
            sessionEntryStore.createSession(payload);
        } catch (SessionException e) {
        }

        sessionConnection.commitTransaction();
        sessionConnection.close();
    }


    /**
     * Prune and close run in one transaction.
     */
    private void closeSession(InitAppConfigurator initAppConfig) {
        SessionManager2 sessionManager = StaticStoreFactory.getInstance().getSessionManager(this, initAppConfig);
        SessionConnection sessionConnection = SessionDaoFactory.openConnection(this, sessionManager);
        SessionEntryStore sessionEntryStore = SessionDaoFactory.getEntryStore(sessionConnection);
        sessionConnection.beginTransaction();
        sessionEntryStore.prune();
        sessionEntryStore.closeCurrentSession();
        sessionConnection.commitTransaction();
        sessionConnection.close();
    }

    /**
     * Does nothing when the session manager has no data store.
     */
    private void uploadSession(InitAppConfigurator initAppConfig) {
        SessionManager2 sessionManager = StaticStoreFactory.getInstance().getSessionManager(this, initAppConfig);
        SessionDataStore sessionDataStore = sessionManager.getDataStore();
        if (sessionDataStore != null) {

            SessionConnection sessionConnection = SessionDaoFactory.openConnection(this, sessionManager);
            SessionEntryStore sessionEntryStore = SessionDaoFactory.getEntryStore(sessionConnection);
            SessionTagDao sessionTagDao = SessionDaoFactory.getTagDao(sessionConnection);
            sessionConnection.beginTransaction();

            // Prepare uploading
            List<JSONObject> payloads = new ArrayList<>();
            SessionPayloadBuilder payloadBuilder = StaticStoreFactory.getInstance().getSessionManager(this, initAppConfig).getDataStore().getPayloadBuilder();
            // Stays 0 when there is no payload builder; the payload list is then empty, so nothing
            // is uploaded or deleted.
            long entryId = 0;
            if (payloadBuilder != null) {
                entryId = collectPolls(sessionConnection, payloadBuilder, payloads);
            }
            // No network call is made when there is nothing to send.
            if (!payloads.isEmpty()) {

                // Upload
                if (sessionDataStore.upload(payloads, Collections.emptyMap()).result.error == null) {

                    // Remove the uploaded entries
                    sessionEntryStore.deleteSession(entryId);
                    // Runs only when the upload result has a null error, so a failed upload keeps
                    // the rows for a later attempt.
                    sessionTagDao.deleteTags(entryId);
                }
            }

            sessionConnection.commitTransaction();
            sessionConnection.close();
        }
    }

    /**
     * Fills payloads in place and returns the id of the last session it added, or 0 if none was
     * added.
     */
    private static long collectPolls(SessionConnection sessionConnection, SessionPayloadBuilder payloadBuilder, List<JSONObject> payloads) {
        SessionEntryStore sessionEntryStore = SessionDaoFactory.getEntryStore(sessionConnection);
        SessionTagDao sessionTagDao = SessionDaoFactory.getTagDao(sessionConnection);

        // Prune collection
        List<SessionItem> sessionItems = sessionEntryStore.getPendingSessions();
        List<SessionItem> priorityItems;
        // Priority sessions are fetched only once there are at least 10 pending sessions; below
        // that, nothing is skipped.
        if (sessionItems.size() >= 10) {
            priorityItems = sessionEntryStore.getSessionsByTagType("polls_nps");
            prependMissingItems(sessionItems, priorityItems);
        } else {
            priorityItems = new ArrayList<>();
        }
        // Number of oldest non-priority sessions to skip beyond the 10 kept
        int deprecatedCount = sessionItems.size() - 10;
        long entryId = 0;

        // Example: 12 pending plus 1 prepended priority item gives 13, so deprecatedCount is 3 and
        // the first three non-priority items are skipped, leaving 10. Priority items are never
        // skipped, so more than 10 can remain when too few non-priority items exist.
        for (SessionItem item : sessionItems) {
            if (deprecatedCount > 0 && !priorityItems.contains(item)) {
                deprecatedCount--;
                continue;
            }
            List<Tag> tags = sessionTagDao.getTags(item.id);
            // Trimming starts at 200 tags and keeps the count unchanged while there are enough
            // non-priority tags to drop.
            if (tags.size() >= 200) {
                List<Tag> priorityTags = sessionTagDao.getTagsByType(item.id, "polls_nps");
                trimTags(tags, priorityTags);
            }
            payloads.add(payloadBuilder.buildUploadPayload(item.payload, tags));
            // Overwritten on each pass, so it ends as the id of the last item included.
            entryId = item.id;
        }
        return entryId;
    }

    /**
     * Walking backwards and inserting at index 0 keeps the priority order: missing [A, B] yields
     * [A, B, ...]. Membership uses the list's contains.
     */
    private static void prependMissingItems(List<SessionItem> allItems, List<SessionItem> priorityItems) {
        for (int i = priorityItems.size() - 1; i >= 0; i--) {
            SessionItem item = priorityItems.get(i);
            if (!allItems.contains(item)) {
                allItems.add(0, item);
            }
        }
    }

    /**
     * Puts missing priority tags first, then drops as many non-priority tags.
     */
    private static void trimTags(List<Tag> allTags, List<Tag> priorityTags) {
        // The backwards insert at index 0 keeps the priority tags' order at the front and counts
        // how many were added.
        int prependedTags = 0;
        for (int i = priorityTags.size() - 1; i >= 0; i--) {
            Tag tag = priorityTags.get(i);
            if (!allTags.contains(tag)) {
                allTags.add(0, tag);
                prependedTags++;
            }
        }
        // Removes the earliest non-priority tags, one for each tag prepended; for example, 200
        // tags plus 3 prepended become 203 and end at 200.
        Iterator<Tag> it = allTags.iterator();
        while (it.hasNext() && prependedTags > 0) {
            Tag tag = it.next();
            if (!priorityTags.contains(tag)) {
                it.remove();
                prependedTags--;
            }
        }
    }

    private void cleanSession(InitAppConfigurator initAppConfig) {
        SessionManager2 sessionManager = StaticStoreFactory.getInstance().getSessionManager(this, initAppConfig);
        SessionConnection sessionConnection = SessionDaoFactory.openConnection(this, sessionManager);
        SessionEntryStore sessionEntryStore = SessionDaoFactory.getEntryStore(sessionConnection);
        SessionTagDao sessionTagDao = SessionDaoFactory.getTagDao(sessionConnection);
        // The last session id is read before the transaction, then that session and its tags are
        // deleted together.
        long id = sessionEntryStore.getLastSessionId();
        sessionConnection.beginTransaction();
        sessionEntryStore.deleteSession(id);
        sessionTagDao.deleteTags(id);
        sessionConnection.commitTransaction();
        sessionConnection.close();
    }

}
