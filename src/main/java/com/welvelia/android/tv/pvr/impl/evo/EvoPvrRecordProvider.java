/*
 * Implements recording management for the EVO PVR through EvoPvrService calls, all made against
 * the name of the FIXE-kind subscription found by getFixeAccount. Listing merges completed then
 * scheduled records, and each record gets a status from its times relative to one captured instant
 * and a deletable flag from that status. Creating a record validates the times, checks quota and
 * free space against box state cached from onStbStatus, maps the repeat type to periodicity and
 * day values, and picks the created record out of the list the schedule call returns. Deletion is
 * routed by record status.
 */
package com.welvelia.android.tv.pvr.impl.evo;

import android.text.format.Time;

import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.pvr.StreamSession;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.pvr.impl.evo.urls.EvoPvrService;
import com.welvelia.android.tv.pvr.impl.evo.urls.RecordCallback;
import com.welvelia.android.tv.pvr.impl.evo.urls.ScheduleCallback;
import com.welvelia.android.tv.pvr.impl.evo.urls.StbStatusCallback;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RecordService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link RecordService} for the EVO PVR.
 */
public class EvoPvrRecordProvider implements RecordService, StbStatusCallback {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(EvoPvrRecordProvider.class);

    /**
     * Account lookup source; getFixeAccount asks it for the FIXE offer whose name every EVO call
     * uses.
     */
    private final AccountService2 listener;
    private final AppEventListenerRegistry config;
    private final AppContext connection;
    /**
     * Filled in by onStbStatus along with the box state.
     */
    private String login, password;

    /**
     * A value of -1 means no box status has been received yet, which makes createRecord call
     * loadSession before its checks; 1 is the only value that enables the quota and space checks.
     */
    private int pvrState = -1;
    /**
     * Set by onStbStatus; a value of 0 makes createRecord refuse with 4011 while pvrState is 1.
     */
    private int recordQuota = -1;
    /**
     * Derived by onStbStatus rather than copied as given, and lowered by each estimate after a
     * successful schedule request.
     */
    private long freeSpace = -1;

    public EvoPvrRecordProvider(AppContext connection, AccountService2 listener, AppEventListenerRegistry config) {
        super();
        this.connection = connection;
        this.listener = listener;
        this.config = config;
    }

    @Override
    public List<SFRRecord> listRecords() throws PvrEvoException {
        try {
            Subscription fixAccountId = getFixeAccount();

            ArrayList<SFRRecord> scheduledRecords = new ArrayList<SFRRecord>();

            scheduledRecords.addAll(loadCompletedRecords(fixAccountId));

            scheduledRecords.addAll(loadScheduledRecords(fixAccountId));

            return scheduledRecords;
        } catch (Exception e) {
            throw new PvrEvoException(e, "loadRecordsSync() - failed with exception: " + e);
        }
    }

    /**
     * Only a channel whose extras hold a tech id can be scheduled; a missing one raises
     * PVR_EVO_ERROR_NO_TECH_ID_FOR_CHANNEL, which the first catch passes through unwrapped.
     */
    @Override
    public SFRRecord createRecord(SFRChannel oChannel, String oProgramId, long fStartTime, long fEndTime,
            RepeatType oRepeatType) throws PvrEvoException {
        try {

            Subscription fixAccountId = getFixeAccount();
            String techId = oChannel.getExtra(SFRChannel.ExtraKeys.techIdExtra);

            if (techId == null) {
                throw new PvrEvoException(PvrEvoException.PVR_EVO_ERROR_NO_TECH_ID_FOR_CHANNEL,
                        "scheduleRecordSync() - failed - No TECH_ID for channel");
            }

            // Scheduling ... then reading all scheduled
            SFRRecord oRecord = createRecord(fixAccountId, oProgramId, techId, fStartTime, fEndTime, oRepeatType);

            return oRecord;
        } catch (PvrEvoException e) {
            // Si PvrEvoException leve est déjà une PvrEvoException donc on envoi l'exception telle quelle
            throw e;
        } catch (Exception e) {
            throw new PvrEvoException(e, "scheduleRecordSync() - failed with exception: " + e);
        }
    }

    /**
     * Despite its name, this deletes the record: a COMPLETED record is removed from recordings, a
     * NOT_STARTED one is cancelled from the schedule, and anything else is refused with code 500.
     * The status normally comes from updateRecordStatus during listing.
     */
    @Override
    public SFRRecord updateRecord(SFRRecord record) throws PvrEvoException {
        try {
            // On vérifie que l'enregistrement n'est pas nul et que le statut soit autre que null pour pouvoir la
            // supprimer
            if (record == null || record.getStatus() == null) {
                throw new PvrEvoException(PvrEvoException.WRONG_PARAMETERS, "deleteRecord() - failed (WRONG_PARAMETERS)");
            }
            switch (record.getStatus()) {
                case COMPLETED:
                    deleteCompletedRecord(record);
                    break;
                case NOT_STARTED:
                    removeScheduledRecord(record);
                    break;
                case IN_PROGRESS:
                default:
                    throw new PvrEvoException(PvrEvoException.PVR_EVO_ERROR_500, "The EVO API is not able to delete a record in progress");
            }
            return record;
        } catch (Exception e) {
            throw new PvrEvoException(e, "deleteRecord() - failed with exception: " + e);
        }
    }

    /**
     * Opens a playback session for the record id on the FIXE account, passing the wait flag
     * through to EvoPvrService.openSession.
     */
    @Override
    public StreamSession getRecordStatus(String oRecordId, boolean wait) throws PvrEvoException {
        try {
            String evoAccountId = getFixeAccount().getName();
            return EvoPvrService.openSession(this.connection, this.config, evoAccountId, oRecordId, wait);
        } catch (Exception e) {
            throw new PvrEvoException(e, "openSession() - failed with exception: " + e);
        }
    }

    /**
     * MONDAY_TO_SATURDAY is left out of this list, and createRecord rejects it with
     * NOT_HANDLED_PERIODICITY.
     */
    @Override
    public RepeatType[] getStorageStatuses() throws RecordService.RecordException {
        return new RepeatType[]{RepeatType.NONE, RepeatType.DAILY, RepeatType.WEEKLY, RepeatType.MONDAY_TO_FRIDAY};
    }

    /**
     * Records are scheduled on any channel of the line, chosen by the user.
     */
    @Override
    public boolean getRecordCapabilities() {
        return true;
    }

    @Override
    public void clearRecords() {

    }

    // BEGIN private methods

    private Subscription getFixeAccount() throws PvrEvoException {
        // Both a missing FIXE offer and any failure of the lookup leave this method as a
        // PvrEvoException wrapping the cause.
        try {
            Subscription account = this.listener.findOffer(ServiceInfo2.Kind.FIXE);

            if (account == null) {
                throw new PvrEvoException(PvrEvoException.fixeAccountRequired, "FIXE_ACCOUNT_REQUIRED");
            }

            return account;
        } catch (Exception e) {
            throw new PvrEvoException(e, "getAccountSync() - failed with exception: " + e);
        }
    }

    // --- Record ------------------------------------------------------------------------------------------------

    private synchronized RecordService.StorageStatus loadSession(Subscription account)
            throws PvrEvoException, AccountService2.AccountException {
        String evoAccountId = account.getName();

        // Passes this object as the StbStatusCallback, so the box state arrives through
        // onStbStatus and updates pvrState, recordQuota and freeSpace.
        EvoPvrService.getStbList(connection, config, evoAccountId, this);

        // freeSpace is read after getStbList returns, so the result reflects onStbStatus only if
        // the callback has run by then.
        return new RecordService.StorageStatus(freeSpace);
    }

    /**
     * Create a new record programmed.
     *
     * @param account
     * @param oProgramId
     * @param oTechId
     * @param fStartTime
     * @param fEndTime
     * @throws PvrEvoException
     */
    private SFRRecord createRecord(Subscription account, String oProgramId, String oTechId, long fStartTime,
                                   long fEndTime, RepeatType oRepeatType) throws PvrEvoException, AccountService2.AccountException {
        // Is the program finished?
        final long now = DateUtils.now();

        // A program whose end is at or before now cannot be recorded.
        if (fEndTime <= now) {
            throw new PvrEvoException(PvrEvoException.ERROR_SCHEDULED_END_DATE_BEFORE_NOW);
        }

        // An empty or reversed range raises the same error code as an end in the past.
        if (fEndTime <= fStartTime) {
            throw new PvrEvoException(PvrEvoException.ERROR_SCHEDULED_END_DATE_BEFORE_NOW);
        }

        final String evoAccountId = account.getName();

        try {
            // The estimate uses the requested range before any clamping of the start to now, so a
            // program already under way is charged for its full length.
            long requiredSpace = estimateRequiredSpace(fStartTime, fEndTime);

            // Status is fetched only once; later calls reuse the cached state until onStbStatus is
            // invoked again.
            if (pvrState == -1) {
                loadSession(account);
            }

            // Quota and space are enforced only when pvrState is 1. With a quota below 1,
            // onStbStatus sets freeSpace to -1. A zero quota is reported here as insufficient storage (4011),
            // while a negative one falls through to the space warning.
            if (pvrState == 1) {
                if (recordQuota == 0) {
                    throw new PvrEvoException(PvrEvoException.PVR_EVO_ERROR_4011_INSUFFICIENT_STORAGE);
                }

                if (freeSpace < requiredSpace) {
                    throw new PvrEvoException(PvrEvoException.PVR_EVO_ERROR_4101_ERROR_AVAILABLESPACE_WARNING_ON_RECORD,
                            "PVR_EVO_ERROR_4101_ERROR_AVAILABLESPACE_WARNING_ON_RECORD");
                }
            }

            // Si la date de début est déjà passé et que l'enregistrement va commencé on enregistre à partir du moment
            // présent
            if (fStartTime <= now) {
                // Clamped start values feed both the schedule request and the match below, and set
                // the weekday used for WEEKLY.
                fStartTime = now;
            }

            Integer periodicity = null;
            Integer daysOfWeek = null;

            // Null is treated as a one-off recording, which leaves periodicity and daysOfWeek null
            // in the request.
            if (oRepeatType == null) {
                // If not set, take the default value
                oRepeatType = RepeatType.NONE;
            }
            switch (oRepeatType) {
                case NONE:
                    // Values are already null
                    break;
                case MONDAY_TO_FRIDAY:
                    // 62 is the sum of the Monday to Friday bits used in the WEEKLY mapping: 2 + 4
                    // + 8 + 16 + 32.
                    periodicity = 2;
                    daysOfWeek = 62;
                    break;
                case MONDAY_TO_SATURDAY:
                    throw new PvrEvoException(PvrEvoException.NOT_HANDLED_PERIODICITY);
                case WEEKLY:
                    periodicity = 2;
                    // The weekday is taken in the device's default time zone, so a start near
                    // midnight can map to a different bit than in UTC.
                    Time time = new Time(TimeZone.getDefault().getID());
                    time.set(fStartTime);
                    int day = time.weekDay;
                    // one bit per day, Sunday being the lowest bit
                    switch (day) {
                        // For example, a start on a Wednesday gives daysOfWeek 8, and a start on a
                        // Sunday gives 1.
                        case android.text.format.Time.MONDAY:
                            daysOfWeek = 2;
                            break;
                        case android.text.format.Time.TUESDAY:
                            daysOfWeek = 4;
                            break;
                        case android.text.format.Time.WEDNESDAY:
                            daysOfWeek = 8;
                            break;
                        case android.text.format.Time.THURSDAY:
                            daysOfWeek = 16;
                            break;
                        case android.text.format.Time.FRIDAY:
                            daysOfWeek = 32;
                            break;
                        case android.text.format.Time.SATURDAY:
                            daysOfWeek = 64;
                            break;
                        case android.text.format.Time.SUNDAY:
                            daysOfWeek = 1;
                            break;
                    }
                    break;
                case DAILY:
                    periodicity = 1;
                    daysOfWeek = 666;
                    break;
                default:
                    daysOfWeek = null;
                    break;
            }


            // Launch the request
            List<SFRRecord> recordList = EvoPvrService.scheduleRecord(this.connection, this.config, evoAccountId, oTechId,
                    oProgramId, fStartTime, fEndTime, periodicity, daysOfWeek, null);
            // Stays null when no returned record matches the request, and that null is returned to
            // the caller.
            SFRRecord createdRecord = null;

            // The schedule call returns the full list, so every entry is classified against the
            // same now before matching.
            for (SFRRecord record : recordList) {
                updateRecordStatus(now, record);
                updateRecordFlags(record);

                // XXX: what if the recorded programs is not the same as the program order?
                if (oTechId.equals(record.channelId) && oProgramId.equals(record.title)
                        && fStartTime / 1000 == record.startTime / 1000
                        && fEndTime / 1000 == record.endTime / 1000) {
                    // Times are compared in whole seconds, so a start of 1700000000500 ms matches
                    // 1700000000999 ms; if several entries match, the last one in the list wins.
                    createdRecord = record;
                }
            }
            // XXX updating the freeSpace by simply decreasing
            this.freeSpace -= requiredSpace;
            // The schedule request has already been sent when this is thrown, so the caller gets
            // the 4100 code instead of the created record even though the recording may exist.
            if (pvrState != 1) {
                throw new PvrEvoException(PvrEvoException.PVR_EVO_ERROR_4100_SLEEP_WARNING_ON_RECORD,
                        "PVR_EVO_ERROR_4100_SLEEP_WARNING_ON_RECORD");
            }
            return createdRecord;
        } catch (PvrEvoException pve) {
            throw pve;
        } catch (Exception ex) {
            // Any non-PVR failure, including one from loadSession or the schedule request, is
            // reported as a network error without its cause.
            throw new PvrEvoException(PvrEvoException.networkGetError);
        }
    }

    /**
     * Cancels a scheduled program.
     *
     * @param account
     * @param scheduledRecord
     * @throws PvrEvoException
     */
    private void cancelScheduledRecord(Subscription account, SFRRecord scheduledRecord)
            throws PvrEvoException, AccountService2.AccountException {
        final String evoAccountId = account.getName();
        try {
            // Cancels by record id only; the record's other fields are not sent.
            EvoPvrService.deleteScheduledRecord(this.connection, this.config, evoAccountId, scheduledRecord.id);

        } catch (PvrEvoException e) {
            throw e;
        } catch (Exception e) {
            throw new PvrEvoException(PvrEvoException.networkGetError, e);
        }

    }

    /**
     * Returns when cancellation is successful.
     * Could engage network communication.
     *
     * @param scheduledRecord
     * @throws PvrEvoException
     */
    private void removeScheduledRecord(SFRRecord scheduledRecord) throws PvrEvoException,
            AccountService2.AccountException {
        Subscription fixEAccountId = getFixeAccount();

        // The account is looked up before this null check, so a missing FIXE account is reported
        // ahead of a null record.
        if (scheduledRecord == null) {
            throw new PvrEvoException(PvrEvoException.WRONG_PARAMETERS,
                    "delScheduledRecordAsync(...) - ScheduledRecord is null");
        }

        cancelScheduledRecord(fixEAccountId, scheduledRecord);
    }

    private void removeRecord(Subscription account, SFRRecord record) throws PvrEvoException,
            AccountService2.AccountException {
        final String evoAccountId = account.getName();

        try {
            // Removes an already recorded program by id, as opposed to cancelling a scheduled one.
            EvoPvrService.deleteRecords(this.connection, this.config, evoAccountId, record.id);

        } catch (PvrEvoException e) {
            throw e;
        } catch (Exception e) {
            throw new PvrEvoException(PvrEvoException.networkGetError, e);
        }

    }

    /**
     * Returns when cancellation is successful.
     * Could engage network communication.
     *
     * @param record
     * @throws PvrEvoException
     */
    private void deleteCompletedRecord(SFRRecord record) throws PvrEvoException, AccountService2.AccountException {
        Subscription fixEAccountId = getFixeAccount();

        if (record == null) {
            throw new PvrEvoException(PvrEvoException.WRONG_PARAMETERS);
        }

        removeRecord(fixEAccountId, record);
    }

    /**
     * Estimates the space needed to record the given time range.
     *
     * @param fStartTime
     * @param fEndTime
     */
    private long estimateRequiredSpace(long fStartTime, long fEndTime) {

        // Integer division drops sub-second parts, so 3,600,999 ms counts as 3,600 seconds.
        Long duration = (fEndTime - fStartTime) / 1000L;
        // One hour gives 3,600 × 675,000 = 2,430,000,000, compared directly with freeSpace.
        Long requiredSpace = duration * 675000L;

        return requiredSpace;
    }

    /**
     * With pvrState other than 1, freeSpace is forced to 0 whatever the box reported; with
     * pvrState 1 and a quota below 1, it is set to -1; otherwise the reported value is kept.
     */
    @Override
    public void onStbStatus(int recordQuota, int pvrState, long freeSpace, String login, String password) {
        this.recordQuota = recordQuota;
        this.pvrState = pvrState;
        this.login = login;
        this.password = password;

        if (this.pvrState != 1) {
            this.freeSpace = 0;
        } else {
            if (this.recordQuota < 1) {
                this.freeSpace = -1;
            } else {
                this.freeSpace = freeSpace;
            }
        }
    }

    private List<SFRRecord> loadScheduledRecords(Subscription account) throws PvrEvoException, AccountService2.AccountException {
        final String evoAccountId = account.getName();
        final List<SFRRecord> records = new ArrayList<SFRRecord>();
        // Captured once so every record in this listing is classified against the same instant.
        final long start = System.currentTimeMillis();

        EvoPvrService.getScheduledRecords(this.connection, this.config, evoAccountId, new ScheduleCallback() {
            @Override
            public void onScheduledRecord(SFRRecord record) {
                updateRecordStatus(start, record);
                updateRecordFlags(record);
                records.add(record);
            }
        });

        return records;
    }

    private List<SFRRecord> loadCompletedRecords(Subscription account) throws PvrEvoException, AccountService2.AccountException {
        final String evoAccountId = account.getName();
        final List<SFRRecord> records = new LinkedList<SFRRecord>();
        // Records with an end time of 0 are dropped before classification, so they never appear in
        // listRecords.
        final long start = System.currentTimeMillis();
        try {
            EvoPvrService.getRecords(this.connection, this.config, evoAccountId, new RecordCallback() {
                @Override
                public void onRecord(SFRRecord record) {

                    // skip records without an end time
                    if (record.endTime != 0) {
                        updateRecordStatus(start, record);
                        updateRecordFlags(record);
                        records.add(record);
                    }

                }
            });
        } catch (PvrEvoException e) {
            throw e;
        }

        return records;
    }

    private void updateRecordStatus(long currentTime, SFRRecord record) {
        // Both bounds are inclusive: with start 100 and end 200, a time of 200 gives IN_PROGRESS
        // and 201 gives COMPLETED.
        if (currentTime < record.startTime) {
            record.status = SFRRecord.RecordStatus.NOT_STARTED;
        } else if (currentTime >= record.startTime && currentTime <= record.endTime) {
            record.status = SFRRecord.RecordStatus.IN_PROGRESS;
        } else {
            record.status = SFRRecord.RecordStatus.COMPLETED;
        }
    }

    private void updateRecordFlags(SFRRecord record) {
        // Only a recording in progress is marked non-deletable, matching updateRecord, which
        // refuses IN_PROGRESS.
        switch (record.status) {
            case IN_PROGRESS:
                record.deletable = false;
                break;
            case COMPLETED:
            case NOT_STARTED:
            default:
                record.deletable = true;
        }
    }

}
