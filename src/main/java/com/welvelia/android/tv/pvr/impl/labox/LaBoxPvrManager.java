/*
 * Implements RecordService for a set-top box by turning list, schedule and delete operations into
 * LaBox request objects and sending them through a BoxClient. Each of these operations resolves an
 * STB token from the user's fixed-line subscription and then goes through sendRequest. sendRequest
 * tries a direct requestBox when the decoder is a Fibre One Box subscribed to that account, and
 * uses sendBox otherwise or when the direct call fails. Responses are built by reflection into the
 * requested response class and checked with toRemoteException. Every outcome is reported as events
 * to the AppEventListenerRegistry. The last known disk state is kept in hddStatus, which is
 * written under lock.
 */
package com.welvelia.android.tv.pvr.impl.labox;

import android.os.Bundle;
import android.os.Parcelable;

import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.pvr.StreamSession;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.pvr.PvrException;
import com.welvelia.android.tv.pvr.impl.labox.model.LaBoxFibreRecord;
import com.welvelia.android.tv.pvr.impl.labox.webservices.LaBoxRecordsMapper;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxCancelRecordRequest;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxCreateRecordRequest;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxCreateRecordResponse;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxDeleteRecordRequest;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxGetRecordsListRequest;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxGetRecordsListResponse;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxRequest;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.LaBoxResponse;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.Periodicity;
import com.welvelia.android.tv.pvr.impl.labox.webservices.model.Type;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Pvr services for LaBox
 */
public class LaBoxPvrManager implements RecordService {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LaBoxPvrManager.class);

	/**
	 * Guards the writes to hddStatus made by listRecords and createRecord, which may run on
	 * different threads.
	 */
	private final Object lock = new Object();

	private final AppContext appContext;
	private final AccountService2 accessProvider;
	private final RemoteControl deviceInfo;
	private final LaBoxRecordsMapper webServices;
	/**
	 * Package-private and null at first. It holds the disk warning from the last records list, or
	 * HDD_QUOTA / HDD_FULL set when the box rejects a schedule.
	 */
	RecordService.StorageStatus.StorageState hddStatus = null;
	private final BoxClient boxClient;
    private final AppEventListenerRegistry eventLogger;

	/**
	 * Lets each operation pick the event type that matches the path sendRequest takes.
	 * onRequestBox runs before a direct box call, and onSendBox runs before the sendBox call.
	 * onRequestBoxFailed runs when the direct call throws, before the sendBox fallback.
	 */
	private interface Callback {
		void onRequestBox();

		void onSendBox();

		void onRequestBoxFailed(LaBoxException e);
	}

	public LaBoxPvrManager(final AppContext pAppContext, final AccountService2 pAccessProvider,
			final RemoteControl pDeviceInfo, final AppEventListenerRegistry pEventLogger,
			final BoxClient pBoxClient) {
		appContext = pAppContext;
		accessProvider = pAccessProvider;
		deviceInfo = pDeviceInfo;
        boxClient = pBoxClient;
        eventLogger = pEventLogger;
		// The mapper is built from the same AppContext and only converts records-list responses.
		webServices = new LaBoxRecordsMapper(appContext);
	}

    /**
     * Any exception, including a LaBoxException raised below, is wrapped again in a new
     * LaBoxException, so callers receive the original only as the cause.
     */
    @Override
    public List<SFRRecord> listRecords() throws LaBoxException {
        try {

			final String stbToken = getStbToken();

			if (stbToken == null) {
				throw new LaBoxException(LaBoxException.errorNoStbTokenAvailable, "NO_STB_TOKEN_AVAILABLE");
			}

			final LaBoxRecordsMapper.RecordsData data = fetchRecordsList(stbToken);

			// The list's warning is stored even when it is null. This overwrites a HDD_QUOTA or
			// HDD_FULL state set earlier by createRecord.
			synchronized (lock) {
				hddStatus = data.warnHdd;
			}

			return data.records;

        } catch (final Exception pE) {
            throw new LaBoxException(pE, "loadRecordsSync() - failed with exception: " + pE.getMessage());
        }
    }

	/**
	 * Clamps and validates the time window, maps RepeatType to Periodicity and sends a create
	 * request on the channel's numNcExtra number. The response then becomes either a
	 * LaBoxFibreRecord or a thrown LaBoxException.
	 */
	@Override
    public SFRRecord createRecord(SFRChannel pChannel, String pTitle, long pStartInMs, long pEndInMs,
								  RepeatType pRepeatType) throws LaBoxException {

		long now = DateUtils.now();

		// The start date is moved to now + 15 sec when it is not later than that
		final long addedTime = 15 * 1000L;

        // Example: with now = 100000 ms, a start of 110000 becomes 115000, while a start of 200000
        // is kept.
        final long checkedStartDate = pStartInMs <= (now + addedTime) ?
                (now + addedTime) : pStartInMs;
		final long checkedEndDate = pEndInMs;

		// With now = 100000, an end of 114000 is rejected whatever the start. Together the two
		// tests keep the end after the clamped start both when the start was moved and when it was
		// kept.
		if ((checkedEndDate <= now + addedTime) || (checkedEndDate <= pStartInMs)) {
			throw new LaBoxException(PvrException.ERROR_SCHEDULED_END_DATE_BEFORE_NOW);
		}

        // The token is fetched outside the try below. A missing fixed account or token therefore
        // reaches the caller exactly as getStbToken throws it, and no failure event is reported.
        String stbToken = getStbToken();

        // A null repeat type, or any value not listed in the switch, schedules a single recording.
        Periodicity periodicity = Periodicity.NONE;

        if (pRepeatType != null) {
            switch (pRepeatType) {
                case NONE:
                    periodicity = Periodicity.NONE;
                    break;
                case DAILY:
                    periodicity = Periodicity.DAILY;
                    break;
                case WEEKLY:
                    periodicity = Periodicity.WEEKLY;
                    break;
                case MONDAY_TO_FRIDAY:
                    periodicity = Periodicity.MONDAY_TO_FRIDAY;
                    break;
                case MONDAY_TO_SATURDAY:
                    periodicity = Periodicity.MONDAY_TO_SATURDAY;
                    break;
                default:
                	periodicity = Periodicity.NONE;
                    break;
            }
        }

		// One builder collects the event for the whole call. Its type is set by whichever callback
		// sendRequest fired last.
		final ReportEvent.Builder event = ReportEvent.builder();

		try {
			// Integer.parseInt throws when the channel has no numeric numNcExtra. That exception
			// ends in the catch at the bottom and is reported as a failure.
			final LaBoxCreateRecordResponse r = sendRequest(new LaBoxCreateRecordRequest(
                     appContext.getDeviceId(), stbToken, appContext.getUserToken(),
                     appContext.getLocale(), Integer.parseInt(pChannel.getExtra(SFRChannel.ExtraKeys.numNcExtra)),
                     pTitle, checkedStartDate, checkedEndDate, false, null,
					Type.NOT_STARTED, periodicity),
					LaBoxCreateRecordResponse.class, new Callback() {
				@Override
				public void onRequestBox() {
					event.setType(ReportEvent.ServiceCall.WS_LABOX_PVR_SCHEDULE_RECORD);
				}

				@Override
				public void onSendBox() {
					event.setType(ReportEvent.ServiceCall.WS_PVR_LABOX_SCHEDULE_RECORD);
				}

				@Override
				public void onRequestBoxFailed(final LaBoxException e) {
					// The failed direct call is reported on its own and the builder is reset. The
					// sendBox fallback can then be reported separately under its own type.
					eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE)
							.setValue(describeError(e)).setThrowable(e).build());
					event.reset();
				}
			});

			if (r.hasRemoteResponseCodeFailure()) {
				throw toRemoteException(r);
			}

			final LaBoxCreateRecordResponse.PvrResponse pvrResponse = r.getPvrResponse();
			// Quota and full-disk warnings both update hddStatus under the lock and abort with the
			// matching error. Any other message is ignored.
			if (pvrResponse.getMessage() != null) {
				switch (pvrResponse.getMessage()) {
					case WARN_HDD_QUOTA: {
						synchronized (lock) {
							hddStatus = RecordService.StorageStatus.StorageState.HDD_QUOTA;
						}
						throw new LaBoxException(LaBoxException.errorDiskQuota,
									pvrResponse.getMessage() != null ? pvrResponse.getMessage().toString() : null);
					}
					case WARN_HDD_FULL: {
						synchronized (lock) {
							hddStatus = RecordService.StorageStatus.StorageState.HDD_FULL;
						}
						throw new LaBoxException(LaBoxException.errorDiskFull,
									pvrResponse.getMessage() != null ? pvrResponse.getMessage().toString() : null);
					}
					default:
						break;
				}
			}

			// One entry is built per conflicting record, each carrying that record's id, times and
			// title. They reach the caller in the Bundle, keyed by the
			// conflict error code.
			if (pvrResponse.getConflictOccured()) {
				List<SFRRecord> conflictingRecords = new ArrayList<>();
				for (LaBoxCreateRecordResponse.Record conflictRecord : pvrResponse.getConflictingRecords()) {
					LaBoxFibreRecord rl = LaBoxFibreRecord.builder()
							.setPvrId(conflictRecord.getPvrId().toString())
							.setStartTime(conflictRecord.getStartTime())
							.setEndTime(conflictRecord.getEndTime())
							.setTitle(conflictRecord.getRecordName())
							.setLcn(pChannel.getExtra(SFRChannel.ExtraKeys.numNcExtra))
							.build();
					conflictingRecords.add(rl);
				}

				final Bundle b = new Bundle();
				b.putParcelableArray(PvrException.RECORD_CONFLICT
						.getCode(), (Parcelable[]) conflictingRecords.toArray(new SFRRecord[0]));
				throw new LaBoxException(PvrException.RECORD_CONFLICT, b, "Conflict");
			}

			final LaBoxCreateRecordResponse.Record laboxRecord = pvrResponse.getRecord();

			// The date checks use the locally clamped dates, not the times returned by the box. A
			// null or zero pvrId, or a missing name or lcn, counts as an invalid record.
			if (laboxRecord == null || laboxRecord.getPvrId() == null
					|| laboxRecord.getPvrId() == 0 || laboxRecord.getRecordName() == null
					|| laboxRecord.getLcn() == null || checkedStartDate <= 0 || checkedEndDate <= 0) {
				throw new LaBoxException(PvrException.unknown, "Invalid record");
			}

			// The times and title come from the box's reply, but the lcn is taken from the
			// requested channel.
			LaBoxFibreRecord.Builder b = LaBoxFibreRecord.builder()
					.setPvrId(pvrResponse.getRecord().getPvrId().toString())
					.setStartTime(pvrResponse.getRecord().getStartTime())
					.setEndTime(pvrResponse.getRecord().getEndTime())
					.setTitle(pvrResponse.getRecord().getRecordName())
					.setLcn(pChannel.getExtra(SFRChannel.ExtraKeys.numNcExtra));

			// The record type sets the status. Any type other than these
			// three aborts the call.
			if ( pvrResponse.getRecord().getType() != null ){
				switch (pvrResponse.getRecord().getType()) {
					case NOT_STARTED:
						b.setStatus(SFRRecord.RecordStatus.NOT_STARTED);
						b.setFlag(true);
						break;
					case FINISHED:
						b.setStatus(SFRRecord.RecordStatus.COMPLETED);
						b.setFlag(true);
						break;
					case IN_PROGRESS:
						b.setStatus(SFRRecord.RecordStatus.IN_PROGRESS);
						b.setFlag(true);
						break;
					default:
						throw new LaBoxException(LaBoxException.unknown, "invalid type: " +  pvrResponse.getRecord().getType());
				}
			}
			else {
				// No type returned: derive the status from the record times
				if (now + addedTime < pvrResponse.getRecord().getStartTime()) {
					b.setStatus(SFRRecord.RecordStatus.NOT_STARTED);
					b.setFlag(true);
				} else {
					// Example: with now + 15 s = 115000, a start of 120000 gives NOT_STARTED. A
					// start of 100000 with an end of 130000 gives IN_PROGRESS. An end of 110000
					// fails.
					if ((now + addedTime >= pvrResponse.getRecord().getStartTime()) &&
							(now + addedTime <= pvrResponse.getRecord().getEndTime())){
						b.setStatus(SFRRecord.RecordStatus.IN_PROGRESS);
						b.setFlag(true);
					} else {
						throw new LaBoxException(LaBoxException.unknown, "Invalid tics (start:" +
								pvrResponse.getRecord().getStartTime() + " end:" +
								pvrResponse.getRecord().getEndTime() + ")");
					}
				}
			}

			// Success is reported only once the record has passed every check above.
			eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
			return b.build();

		} catch (Exception pE) {
			// Every failure is reported again here and wrapped in a new LaBoxException built from
			// pE, including the deliberate ones thrown above. When a direct call failed, this is
			// the second failure event for the call.
			eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(pE)).build());
			throw new LaBoxException(pE, "scheduleRecordSync(...) - failed with exception: " + pE);
		}
	}

	/**
	 * Removes the record from the box, choosing the request by status: NOT_STARTED cancels,
	 * COMPLETED deletes and IN_PROGRESS sends both. The same record object is returned unchanged.
	 */
	@Override
	public SFRRecord updateRecord(SFRRecord pRecord) throws LaBoxException {
        try {
			final String stbToken = getStbToken();

            // The token is resolved first, so a missing token is reported in place of
            // WRONG_PARAMETERS for a null record. A non-numeric id makes new Integer throw, and
            // that exception is wrapped like any other failure.
            if (pRecord == null) {
                throw new LaBoxException(LaBoxException.WRONG_PARAMETERS, "record:" + pRecord);
			}
        	switch (pRecord.getStatus()) {
				case IN_PROGRESS: {
					// An in-progress record is cancelled, then deleted
					sendDeleteRequest(pRecord, new LaBoxCancelRecordRequest(
							appContext.getDeviceId(), stbToken, appContext.getUserToken(),
							appContext.getLocale(), (new Integer(pRecord.id))));
				}
				case COMPLETED: {
					sendDeleteRequest(pRecord, new LaBoxDeleteRecordRequest(
							appContext.getDeviceId(), stbToken, appContext.getUserToken(),
							appContext.getLocale(), (new Integer(pRecord.id))));
					break;
				}
				case NOT_STARTED: {
					sendDeleteRequest(pRecord, new LaBoxCancelRecordRequest(
							appContext.getDeviceId(), stbToken, appContext.getUserToken(),
							appContext.getLocale(), (new Integer(pRecord.id))));
					break;
				}
				default: {
					throw new LaBoxException(LaBoxException.WRONG_PARAMETERS,
							"type:" + pRecord.getStatus());
				}
            }
        } catch (final Exception pE) {
			throw new LaBoxException(pE, "deleteRecordSync(..) - failed with exception: " + pE);
		}
		return pRecord;
    }

	@Override
	public StreamSession getRecordStatus(String pStreamingSessionId, boolean pForce) throws LaBoxException {
		// Always throws; no streaming session is opened for this box.
		throw new LaBoxException(ServiceException.notImplementedException,"closeSessionSync(sessionId:" + pStreamingSessionId + ", force: " + pForce + ") - not implemented");
	}

	@Override
	public RepeatType[] getStorageStatuses() throws RecordService.RecordException {
		// Lists the five RepeatType values that createRecord maps to a Periodicity.
		return new RepeatType[] { RepeatType.NONE, RepeatType.DAILY, RepeatType.WEEKLY, RepeatType.MONDAY_TO_FRIDAY, RepeatType.MONDAY_TO_SATURDAY };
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

	// ******************************************************

	private void sendDeleteRequest(final SFRRecord pRecord, final LaBoxRequest pRequest) throws LaBoxException {

		// The event type depends on the request class. A LaBoxDeleteRecordRequest is reported as a
		// records delete, and any other request, such as the cancel request, as a scheduled-record
		// delete.
		final ReportEvent.Builder event = ReportEvent.builder();

		try {
			final LaBoxResponse r = sendRequest(pRequest, LaBoxResponse.class, new Callback() {
				@Override
				public void onRequestBox() {
					event.setType(pRequest instanceof LaBoxDeleteRecordRequest
							? ReportEvent.ServiceCall.WS_LABOX_PVR_DELETE_RECORDS
							: ReportEvent.ServiceCall.WS_LABOX_PVR_DELETE_SCHEDULED_RECORD);
				}

				@Override
				public void onSendBox() {
					event.setType(pRequest instanceof LaBoxDeleteRecordRequest
							? ReportEvent.ServiceCall.WS_PVR_LABOX_DELETE_RECORDS
							: ReportEvent.ServiceCall.WS_PVR_LABOX_DELETE_SCHEDULED_RECORD);
				}

				@Override
				public void onRequestBoxFailed(final LaBoxException e) {
					eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(e)).setThrowable(e)
							.build());
					event.reset();
				}
			});

			if (r.hasRemoteResponseCodeFailure()) {
				throw toRemoteException(r);
			}

			eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());

		} catch (LaBoxException e) {
			eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(e)).setThrowable(e).build());
			throw e;
		} catch (final Exception e) {
			eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(e)).setThrowable(e).build());
			throw new LaBoxException(LaBoxException.unknown, e);
		}
	}

	/**
	 * Requests the full records list and converts it with the mapper. Events follow the same
	 * pattern as in sendDeleteRequest.
	 */
	private LaBoxRecordsMapper.RecordsData fetchRecordsList(final String pStbToken) throws LaBoxException {

		final LaBoxGetRecordsListRequest r = new LaBoxGetRecordsListRequest(
				appContext.getDeviceId(), pStbToken, appContext.getUserToken(), appContext.getLocale(), false, null);

		final ReportEvent.Builder event = ReportEvent.builder();

		try {
			// The conversion happens inside the try, so a mapper exception is reported as a
			// failure and wrapped as unknown.
			final LaBoxGetRecordsListResponse response = sendRequest(r, LaBoxGetRecordsListResponse.class, new Callback() {
				@Override
				public void onRequestBox() {
					event.setType(ReportEvent.ServiceCall.WS_LABOX_PVR_GET_RECORDS);
				}

				@Override
				public void onSendBox() {
					event.setType(ReportEvent.ServiceCall.WS_PVR_LABOX_GET_RECORDS);
				}

				@Override
				public void onRequestBoxFailed(final LaBoxException e) {
					eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(e)).setThrowable(e)
							.build());
					event.reset();
				}
			});

			if (response.hasRemoteResponseCodeFailure()) {
				throw toRemoteException(response);
			}

			final LaBoxRecordsMapper.RecordsData result = webServices.convertRecordsResponse(response);

			eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());

			return result;

		} catch (final LaBoxException e) {
			eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(e)).setThrowable(e).build());
			throw e;
		} catch (final Exception e) {
			eventLogger.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(e)).setThrowable(e).build());
			throw new LaBoxException(LaBoxException.unknown, e);
		}
	}

	/**
	 * Convert the remote response to a LaBoxException.
	 * 
	 * @param pResponse
	 *            the response of the request
	 * @return the exception
	 */
	private LaBoxException toRemoteException(final LaBoxResponse pResponse) {

		final LaBoxException result;

		// A missing response or a missing response code cannot be interpreted, so it maps to a
		// plain unknown error.
		if ((pResponse == null) || (pResponse.getRemoteResponseCode() == null)) {
			result = new LaBoxException(LaBoxException.unknown);
		} else {
			loop:
			{
				// For OK, the data values NO_HDD, WRONG_CODE and RECORD_NOT_FOUND map to specific
				// errors and null data is unknown. Any other data value falls through into the KO
				// message check.
				switch (pResponse.getRemoteResponseCode()) {

					case OK:
						if (pResponse.getData() != null) {
							switch (pResponse.getData()) {
								case NO_HDD:
									return new LaBoxException(LaBoxException.NO_HDD_AVAILABLE, "NO_HDD_AVAILABLE");
								case WRONG_CODE:
									return new LaBoxException(LaBoxException.errorCodeInvalid, "CODE_INVALID");
								case RECORD_NOT_FOUND:
									return new LaBoxException(LaBoxException.RECORD_NOT_FOUND, "RECORD_NOT_FOUND");
								default:
									break;
							}
						} else {
							return new LaBoxException(LaBoxException.unknown, "Unknown Data:" + pResponse.getData());
						}
						// Other data values fall through to the message check

					case KO: {
						final LaBoxResponse.Message msg = pResponse.getMessage();
						if (msg != null) {
							if (msg == LaBoxResponse.Message.CODE_INVALID) {
								return new LaBoxException(LaBoxException.errorCodeInvalid);
							} else if (msg == LaBoxResponse.Message.NO_SMARTCARD_IN_BOX) {
								return new LaBoxException(LaBoxException.errorNoSmartCardInBox);
							} else if (msg == LaBoxResponse.Message.UNKNOWN_ACTION) {
								return new LaBoxException(LaBoxException.errorUnknownAction);
							} else {
								return new LaBoxException(LaBoxException.unknown, "Unknown Message:" + msg);
							}
						}
						// Leaves the labelled block when no message is present, which gives the
						// generic "Unknown error" for KO, or for OK with an unmatched data value.
						break loop;
					}

					case WRONG_PARAMS: {
						return new LaBoxException(LaBoxException.WRONG_PARAMETERS);
					}

					case INVALID_TOKEN: {
						return new LaBoxException(LaBoxException.errorCodeInvalid);
					}

					// Both box states are reported as STB_NOT_AVAILABLE.
					case BOX_UNSUITABLE:
					case BOX_NOT_FOUND: {
						return new LaBoxException(LaBoxException.STB_NOT_AVAILABLE);
					}

					default:
						break;
				}
			}

			result = new LaBoxException(LaBoxException.unknown, "Unknown error");
		}

		return result;
	}

	/**
	 * Rechercher le compte Fixe de l'utilisateur.
	 * 
	 * @return Le compte fixe disponible.
	 * @throws LaBoxException
	 *             Aucun compte fixe disponible ou echec de la recuperation.
	 */
	private Subscription getFixeAccount() throws LaBoxException {
		Subscription account;
		try {
			// A lookup exception and a null result are both reported as fixeAccountRequired. The
			// original cause is not kept.
			account = accessProvider.findOffer(ServiceInfo2.Kind.FIXE);
		} catch (final Exception e) {
			throw new LaBoxException(LaBoxException.fixeAccountRequired);
		}
		if (account == null) {
			throw new LaBoxException(LaBoxException.fixeAccountRequired);
		} else {
			return account;
		}
	}

	/**
	 * Retourner le meilleur profil STB du compte fixe.
	 * 
	 * @return Le meilleur profil STB du compte fixe.
	 * @throws LaBoxException
	 *             Aucun compte fixe ou aucun profil STB disponible.
	 */
	private String getStbToken() throws LaBoxException {
		// Errors from getFixeAccount propagate unchanged. Only a null profile id becomes
		// errorNoStbTokenAvailable.
		final String pvrToken = ProfileUserData.ProfileUserDataHelper.getBestProfileIdOf(getFixeAccount());
		if (pvrToken == null) {
			throw new LaBoxException(LaBoxException.errorNoStbTokenAvailable, "NO_STB_TOKEN_AVAILABLE");
		}
		return pvrToken;
	}

	/**
	 * Builds T by reflection from the raw XML through its public String constructor. A response
	 * class without such a constructor fails as unknown.
	 */
	private <T extends LaBoxResponse> T sendRequest(final LaBoxRequest pRequest, final Class<T> pResponse,
			final Callback pCallback) throws LaBoxException {

		String xml;
		try {
			final boolean f1 = isFibreOneBox();
			// isBoxSuitable is consulted only for a Fibre One Box, so other decoders skip the
			// subscription lookup.
			final boolean b = f1 ? isBoxSuitable() : false;

			// Direct request to the box when possible, falling back to sendBox on failure
			if (f1 && b) {
				try {
					pCallback.onRequestBox();
					xml = boxClient.requestBox(pRequest.toString());
				} catch (final LaBoxException e) {
					// A sendBox failure inside this catch is not handled locally. It reaches the
					// outer catch and becomes networkGetError.
					pCallback.onRequestBoxFailed(e);
					pCallback.onSendBox();
					xml = boxClient.sendBox(pRequest.toString());
				}
			} else {
				pCallback.onSendBox();
				xml = boxClient.sendBox(pRequest.toString());
			}

			final Constructor<T> constructor = pResponse.getConstructor(String.class);
			return constructor.newInstance(xml);

		} catch (final LaBoxException e) {
			// BoxClient failures become networkGetError, while reflection and parsing failures
			// become unknown.
			throw new LaBoxException(LaBoxException.networkGetError, e);
		} catch (final Exception e) {
			throw new LaBoxException(LaBoxException.unknown, e);
		}
	}

	private boolean isFibreOneBox() {
		try {
			// Any Exception or Error from the decoder lookup counts as "not a Fibre One Box".
			// Requests then go through sendBox.
			return deviceInfo.getDecoderType() == DecoderType.DECODEUR_FIBRE_ONE_BOX;
		} catch (final Exception | Error ignored) {
		}
		return false;
	}

	private boolean isBoxSuitable() {
		try {
			// Requires that the decoder is subscribed to the fixed account. Any failure here also
			// selects sendBox.
			final Subscription account = accessProvider.findOffer(ServiceInfo2.Kind.FIXE);
			return deviceInfo.isSubscribed(account);
		} catch (final Exception | Error ignored) {
		}
		return false;
	}

	/**
	 * For a ServiceException the text is the error type code, a space, then the message. For other
	 * exceptions it is only the message, which may be null.
	 */
	private static String describeError(final Exception e) {
		final String error;
		if (e instanceof ServiceException) {
			final ServiceException se = (ServiceException) e;
			error = se != null ? se.getErrorType().getCode() + " " + se.getMessage() : null;
		} else {
			error = e.getMessage();
		}
		return error;
	}
}
