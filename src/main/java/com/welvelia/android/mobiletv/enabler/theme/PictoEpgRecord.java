/*
 * Shows a record pictogram for one guide entry and wires its click to record the entry, delete its
 * recording, or open the scheduled-recordings screen. The caller sets the container, action
 * button, program or tech id, then calls bindProgramEntry or bindSchedule. Each of these may
 * install a record click at once, then, when PVR is enabled, loads recordings asynchronously and
 * replaces that click with a delete, navigate or record action. The record flow runs
 * authentication, an optional stop-playback confirmation, a conflict check, the schedule request
 * and a rebind. Async callbacks compare the captured entry with the current program or techId, so
 * a view already rebound to another entry is not updated.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.PlayerState;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.model.api.schedule.ScheduleItem;
import com.welvelia.android.mobiletv.model.epg.ChannelInfo;
import com.welvelia.android.mobiletv.model.epg.TimeFormatter;
import com.welvelia.android.mobiletv.pvr.PvrManagerFactory;
import com.welvelia.android.mobiletv.pvr.PvrSettings;
import com.welvelia.android.mobiletv.service.RecordService;
import com.welvelia.android.mobiletv.util.DimensionUtils;
import com.welvelia.android.mobiletv.util.StringUtils;
import com.welvelia.android.mobiletv.view.AuthGate;
import com.welvelia.android.mobiletv.view.IconLayoutParams;
import com.welvelia.android.mobiletv.view.MessageDialog;
import com.welvelia.android.tv.core.ResultCallback;
import com.welvelia.android.tv.core.error.ServiceError;
import com.welvelia.android.tv.core.model.ChannelList;
import com.welvelia.android.tv.core.model.RecordingInfo;

import org.json.JSONObject;

/**
 * An ImageView whose drawable state gains state_record_set while recordSet is true, so the
 * drawable can show a "record set" look.
 */
public class PictoEpgRecord extends ImageView {
	// Extra drawable state used while a recording is set
	private static final int[] recordStateSet = {R.attr.state_record_set};

	final MobileTV activity;
	final SFRTVApplication app;
	private final PlayerState player;
	final RecordService recordService;
	final AuthGate authGate;
	private final PvrSettings pvrSettings;

	/**
	 * Parent that receives the recorded or partially-recorded icon; while it is null, icons are
	 * built but never attached.
	 */
	private ViewGroup container;
	/**
	 * Sibling button that showScheduledRecords disables and bindOpenRecording gives a click
	 * handler; every use is skipped when it is null.
	 */
	private ImageView actionButton;

	/**
	 * Only the most recently added icon is tracked, so each add path removes the previous one
	 * first to avoid stacking icons.
	 */
	private ImageView recordIcon;

	private boolean recordSet = false;

	/**
	 * Current program entry; callbacks compare their captured formatter with this field by
	 * reference to detect that the view was rebound meanwhile.
	 */
	TimeFormatter program;

	/**
	 * Current schedule item id; schedule callbacks compare it with StringUtils.areEqual for the
	 * same rebind check.
	 */
	String techId;

	/**
	 * The context is cast to the hosting activity class, so inflating this view under any other
	 * context throws ClassCastException. The collaborators are fetched once here and shared by all
	 * the click and callback paths.
	 */
	public PictoEpgRecord(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.app = SFRTVApplication.getInstance();
		this.activity = (MobileTV) context;
		this.recordService = app.getRecordService();
		this.pvrSettings = PvrManagerFactory.getSettings(app);
		this.authGate = this.activity.getAuthGate();
		this.player = app.getPlayerState();
	}

	/**
	 * Enables the view, clears the record state and installs a click that records the given
	 * channel's program. The click disables the view at once to block repeated taps. The cancel
	 * and failure paths re-enable it.
	 */
	private void bindProgram(final ChannelInfo channelInfo) {
		setEnabled(true);
		setRecordSet(false);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				view.setEnabled(false);
				PictoEpgRecord.this.authGate.authenticate(new Runnable() {
					@Override
					public final void run() {
						// While the player is playing, the user must confirm stopping playback
						// first; declining only re-enables the view.
						if (!PictoEpgRecord.this.player.isPlaying()) {
							PictoEpgRecord.this.recordProgram(view, channelInfo);
						} else {
							PictoEpgRecord.this.authGate.confirmStopPlayback(new Runnable() {
								@Override
								public final void run() {
									PictoEpgRecord.this.recordProgram(view, channelInfo);
								}
							}, new Runnable() {
								@Override
								public final void run() {
									view.setEnabled(true);
								}
							});
						}
					}
				}, new Runnable() {
					@Override
					public final void run() {
						// Runs when authentication fails: re-enables the view and shows the auth
						// error message with 5000 passed as the second argument.
						view.setEnabled(true);
						PictoEpgRecord.this.activity.showMessage(R.string.epg_record_auth_error, Integer.valueOf(5000), false);
					}
				}, true);
			}
		});
	}

	/**
	 * Shows a progress dialog that later calls update in place, then checks for a conflict over
	 * the program's start and end dates. this.program is captured into formatter before the async
	 * call so the result can be matched to the entry it was made for.
	 */
	private void recordProgram(final View view, final ChannelInfo channelInfo) {
		final MessageDialog dialog = this.activity.showMessage(R.string.epg_fiche_record_request, null, true);
		String str = channelInfo.channelId;
		final TimeFormatter formatter = this.program;
		this.recordService.checkConflict(str, false, formatter.startDate, formatter.endDate, new ResultCallback(this.activity) {
			@Override
			public final void onError(ServiceError error) {
				view.setEnabled(true);
				dialog.showErrorText(PictoEpgRecord.this.activity.getString(R.string.epg_record_failure));
			}

			@Override
			public final void onSuccess(Object obj) {
				// A true result means a conflict, so nothing is scheduled.
				if (((Boolean) obj).booleanValue()) {
					view.setEnabled(true);
					// Reference comparison: the conflict message and rebind only happen if
					// setProgram has not swapped the entry since the request.
					if (formatter == PictoEpgRecord.this.program) {
						dialog.showErrorResource(Integer.valueOf(R.string.pvr_conflict));
						PictoEpgRecord.this.bindProgramEntry(formatter, channelInfo);
					}
				} else {
					PictoEpgRecord.this.scheduleProgramRecord(formatter, channelInfo, dialog);
				}
			}
		});
	}

	/**
	 * Requests the recording for the program's id and time range, tracking the outcome as
	 * "pvr_record_auto". On both success and error, the dialog and rebind run only while formatter
	 * is still the current program. Rebinding through bindProgramEntry reloads recordings, so the
	 * pictogram reflects the new schedule.
	 */
	private void scheduleProgramRecord(final TimeFormatter formatter, final ChannelInfo channelInfo, final MessageDialog dialog) {
		this.recordService.scheduleRecord(channelInfo.channelId, formatter.programId, formatter.startDate, formatter.endDate, 0, new ResultCallback(this.activity) {
			@Override
			public final void onError(ServiceError error) {
				PictoEpgRecord.this.app.trackError("pvr_record_auto", RecordService.getErrorCode(error));
				if (formatter == PictoEpgRecord.this.program) {
					String message = PictoEpgRecord.this.app.getErrorMessageMapper().getMessage(RecordService.getErrorCode(error));
					// The error code is mapped to a user message; when the mapper has none, the
					// generic record failure string is shown.
					dialog.showErrorText(message == null ? PictoEpgRecord.this.activity.getString(R.string.epg_record_failure) : message);
					PictoEpgRecord.this.bindProgramEntry(formatter, channelInfo);
				}
			}

			@Override
			public final void onSuccess(Object obj) {
				PictoEpgRecord.this.app.trackEvent(20, "pvr_record_auto", "ok");
				if (formatter == PictoEpgRecord.this.program) {
					dialog.showSuccessText(PictoEpgRecord.this.activity.getString(R.string.epg_fiche_record), 3000);
					PictoEpgRecord.this.bindProgramEntry(formatter, channelInfo);
				}
			}
		});
	}

	/**
	 * A null id does nothing. Otherwise a square icon of getIconSize() pixels is built, vertically
	 * centred with a 5 dp left margin, and appended to the container.
	 */
	private void addRecordIcon(Integer recordIconId) {
		if (recordIconId != null) {
			this.recordIcon = new ImageView(getContext());
			this.recordIcon.setImageResource(recordIconId);
			LinearLayout.LayoutParams layoutParams = new IconLayoutParams(Integer.valueOf(getIconSize()), Integer.valueOf(getIconSize()), null, Integer.valueOf(16), (byte) 0);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			layoutParams.leftMargin = DimensionUtils.dpToPx(this.activity, Integer.valueOf(5));
			if (this.container != null) {
				this.container.addView(this.recordIcon, layoutParams);
			}
		}
	}

	/**
	 * refreshDrawableState makes the framework call onCreateDrawableState again, so the record-set
	 * look follows the flag at once.
	 */
	private void setRecordSet(boolean set) {
		this.recordSet = set;
		refreshDrawableState();
	}

	/**
	 * False for a null recording; otherwise compares program ids with StringUtils.areEqual.
	 */
	private static boolean matchesRecording(String programId, RecordingInfo pvrRecord) {
		if (pvrRecord == null) {
			return false;
		}
		return StringUtils.areEqual(programId, pvrRecord.programId);
	}

	/**
	 * Removes only the tracked icon from the container; it does nothing while the container is
	 * null.
	 */
	final void removeRecordIcon() {
		if (this.container != null) {
			this.container.removeView(this.recordIcon);
		}
	}

	/**
	 * Same record flow as bindProgram, but for a schedule item: there is no stop-playback step,
	 * dates and ids come from the item, and the stale-result check compares techId.
	 */
	private void bindScheduleItem(final ScheduleItem scheduleItem) {
		setEnabled(true);
		setRecordSet(false);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				view.setEnabled(false);
				PictoEpgRecord.this.authGate.authenticate(new Runnable() {
					@Override
					public final void run() {
						final MessageDialog dialog = PictoEpgRecord.this.activity.showMessage(R.string.epg_fiche_record_request, null, true);
						RecordService service = PictoEpgRecord.this.recordService;
						service.checkConflict(scheduleItem.channelId, false, scheduleItem.startDate, scheduleItem.endDate, new ResultCallback(PictoEpgRecord.this.activity) {
							@Override
							public final void onError(ServiceError error) {
								view.setEnabled(true);
								dialog.showErrorText(PictoEpgRecord.this.activity.getString(R.string.epg_record_failure));
							}

							@Override
							public final void onSuccess(Object obj) {
								if (((Boolean) obj).booleanValue()) {
									view.setEnabled(true);
									// The item's techId must still match this view's, or the
									// result belongs to an entry that has since been replaced.
									if (StringUtils.areEqual(scheduleItem.techId, PictoEpgRecord.this.techId)) {
										dialog.showErrorResource(Integer.valueOf(R.string.pvr_conflict));
										PictoEpgRecord.this.bindSchedule(scheduleItem);
									}
								} else {
									// No conflict was found, so the item is scheduled with its own
									// channel, program id and time range.
									PictoEpgRecord.this.recordService.scheduleRecord(scheduleItem.channelId, scheduleItem.programId, scheduleItem.startDate, scheduleItem.endDate, 0, new ResultCallback(PictoEpgRecord.this.activity) {
										@Override
										public final void onError(ServiceError error) {
											view.setEnabled(true);
											PictoEpgRecord.this.app.trackError("pvr_record_auto", RecordService.getErrorCode(error));
											if (StringUtils.areEqual(scheduleItem.techId, PictoEpgRecord.this.techId)) {
												String message = PictoEpgRecord.this.app.getErrorMessageMapper().getMessage(RecordService.getErrorCode(error));
												dialog.showErrorText(message == null ? PictoEpgRecord.this.activity.getString(R.string.epg_record_failure) : message);
												PictoEpgRecord.this.bindSchedule(scheduleItem);
											}
										}

										@Override
										public final void onSuccess(Object result) {
											// The view is re-enabled before the techId check, so
											// the button stays usable even when the result is
											// stale.
											view.setEnabled(true);
											PictoEpgRecord.this.app.trackEvent(20, "pvr_record_auto", "ok");
											if (StringUtils.areEqual(scheduleItem.techId, PictoEpgRecord.this.techId)) {
												dialog.showSuccessText(PictoEpgRecord.this.activity.getString(R.string.epg_fiche_record), 3000);
												PictoEpgRecord.this.bindSchedule(scheduleItem);
											}
										}
									});
								}
							}
						});
					}
				}, new Runnable() {
					@Override
					public final void run() {
						view.setEnabled(true);
						PictoEpgRecord.this.activity.showMessage(R.string.epg_record_auth_error, Integer.valueOf(5000), false);
					}
				}, true);
			}
		});
	}

	/**
	 * Icon edge length: 10 dp converted to pixels for the activity's display.
	 */
	private int getIconSize() {
		return DimensionUtils.dpToPx(this.activity, Integer.valueOf(10));
	}

	/**
	 * Returns the view to a disabled, unmarked state with no click handler and detaches the icon,
	 * so it can be rebound to another entry.
	 */
	public final void reset() {
		setEnabled(false);
		setRecordSet(false);
		setOnClickListener(null);
		removeRecordIcon();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one slot more than the caller needs, so mergeDrawableStates has room for the
		// single entry of recordStateSet.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (this.recordSet) {
			mergeDrawableStates(drawableState, recordStateSet);
		}
		return drawableState;
	}

	public final void setContainer(ViewGroup container) {
		this.container = container;
	}

	public final void setActionButton(ImageView actionButton) {
		this.actionButton = actionButton;
	}

	/**
	 * A schedule item is recordable only when its parsed metadata has a non-empty "tech-id". If it
	 * is recordable and its end date is still in the future, the record click is installed right
	 * away, before recordings load. Unparsable or missing metadata leaves hasTechId false.
	 */
	public final void bindSchedule(final ScheduleItem scheduleItem) {
		final ScheduleItem object = scheduleItem;
		JSONObject metadata = ScheduleItem.parseMetadata(object.metadata);
		boolean hasTechId;
		if (metadata != null) {
			hasTechId = StringUtils.isNotEmpty(metadata.optString("tech-id"));
			if (hasTechId && RecordService.isInFuture(object.endDate)) {
				bindScheduleItem(scheduleItem);
			}
		} else {
			hasTechId = false;
		}
		// With PVR disabled, the immediate bind above is the only state this view gets.
		if (this.pvrSettings.isPvrEnabled()) {
			final boolean recordable = hasTechId;
			// Errors are ignored, so the view keeps whatever state was set before the load.
			recordService.loadRecordings(false, false, new ResultCallback(activity) {
				@Override
				public final void onError(ServiceError error) {
				}

				@Override
				public final void onSuccess(Object obj) {
					ChannelList recordings = (ChannelList) obj;
					if (recordings != null) {
						// Full recording is tested first; partial coverage is only checked when
						// the item is not fully recorded.
						Boolean recorded = Boolean.valueOf(PictoEpgRecord.this.recordService.isRecorded(object.startDate, object.endDate, object.channelId, recordings));
						Boolean partiallyRecorded = Boolean.valueOf(false);
						if (!recorded.booleanValue()) {
							partiallyRecorded = Boolean.valueOf(PictoEpgRecord.this.recordService.isPartiallyRecorded(object.startDate, object.endDate, object.channelId, recordings));
						}

						if (recorded.booleanValue()) {
							PictoEpgRecord.this.removeRecordIcon();
							PictoEpgRecord.this.addRecordIcon(Integer.valueOf(R.drawable.epg_recorded));
						} else if (partiallyRecorded.booleanValue()) {
							PictoEpgRecord.this.removeRecordIcon();
							PictoEpgRecord.this.addRecordIcon(Integer.valueOf(R.drawable.epg_partial_recorded));
						}
						Boolean scheduled = Boolean.valueOf(false);
						// Decision order: recorded with a matching program id gives a delete
						// click; recorded with another program id, or partially recorded, shows
						// scheduled records. A recordable future item that isScheduled also shows
						// scheduled records. Otherwise a recordable, unrecorded future item gets
						// the record click.
						if (recorded.booleanValue()) {
							final RecordingInfo recording = PictoEpgRecord.this.recordService.findRecording(object.startDate, object.endDate, object.channelId, recordings);
							if (PictoEpgRecord.matchesRecording(object.programId, recording)) {
								PictoEpgRecord.this.setEnabled(true);
								PictoEpgRecord.this.setRecordSet(true);
								// Deletes the recording found for this time range and channel
								// after showing a progress dialog; the view is disabled during the
								// request.
								PictoEpgRecord.this.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(final View view) {
										view.setEnabled(false);

										final MessageDialog dialog = PictoEpgRecord.this.activity.showMessage(R.string.pvr_delete_scheduled_record_progress, null, true);

										PictoEpgRecord.this.recordService.deleteRecording(recording, new ResultCallback(PictoEpgRecord.this.activity) {
											@Override
											public final void onError(ServiceError error) {
												view.setEnabled(true);
												PictoEpgRecord.this.app.trackError("pvr_delete_record", RecordService.getErrorCode(error));
												String message = PictoEpgRecord.this.app.getErrorMessageMapper().getMessage(RecordService.getErrorCode(error));
												dialog.showErrorText(message == null ? PictoEpgRecord.this.activity.getString(R.string.pvr_delete_scheduled_record_error) : message);
											}

											@Override
											public final void onSuccess(Object result) {
												view.setEnabled(true);
												PictoEpgRecord.this.app.trackEvent(20, "pvr_delete_record", "ok");
												dialog.showSuccessResource(Integer.valueOf(R.string.pvr_delete_scheduled_record_success));
												// After a delete, the view is cleared and
												// bindSchedule runs again, so it reloads recordings
												// and shows the entry's new state.
												PictoEpgRecord.this.removeRecordIcon();
												PictoEpgRecord.this.setEnabled(false);
												PictoEpgRecord.this.setRecordSet(false);
												PictoEpgRecord.this.setOnClickListener(null);
												PictoEpgRecord.this.bindSchedule(object);
											}
										});
									}
								});
							} else {
								scheduled = Boolean.valueOf(true);
							}
						} else if (partiallyRecorded.booleanValue()) {
							scheduled = Boolean.valueOf(true);
						} else if (recordable) {
							if (RecordService.isInFuture(object.endDate)) {
								if (RecordService.isScheduled(object.channelId, object.startDate, object.endDate, recordings)) {
									scheduled = Boolean.valueOf(true);
								}
							}
						}
						if (scheduled.booleanValue()) {
							PictoEpgRecord.this.showScheduledRecords();
						} else if (!recorded.booleanValue() && !partiallyRecorded.booleanValue() && recordable) {
							if (RecordService.isInFuture(object.endDate)) {
								PictoEpgRecord.this.bindScheduleItem(object);
							}
						}
					}

				}
			});
		}
	}

	/**
	 * Disables the action button, marks the record state and installs a click that opens the
	 * scheduled-recordings list. Tablets open the tablet PVR view with that list as its child
	 * view; other devices navigate to the list directly.
	 */
	private void showScheduledRecords() {
		if (this.actionButton != null) {
			this.actionButton.setEnabled(false);
		}
		setEnabled(true);
		setRecordSet(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (PictoEpgRecord.this.authGate.isTablet()) {
					final Bundle args = new Bundle();
					args.putString("childViewId", "/main/pvr/scheduledrecords");
					PictoEpgRecord.this.app.openView("/main/pvr_tablet", args);
				} else {
					PictoEpgRecord.this.app.navigate("/main/pvr/scheduledrecords");
				}
			}
		});
	}

	/**
	 * Must be set before a record click runs, since recordProgram reads the dates from this field
	 * and the callbacks use it for their stale-result check.
	 */
	public final void setProgram(TimeFormatter formatter) {
		this.program = formatter;
	}

	/**
	 * Program counterpart of bindSchedule: recordService.canRecord on the end date and channel
	 * decides recordability in place of the tech-id and future test. The record click is installed
	 * at once if allowed, then refined after recordings load when PVR is enabled.
	 */
	public final void bindProgramEntry(TimeFormatter formatter, ChannelInfo channelInfo) {
		if (this.recordService.canRecord(formatter.endDate, channelInfo)) {
			bindProgram(channelInfo);
		}
		if (this.pvrSettings.isPvrEnabled()) {
			final TimeFormatter formatter2 = formatter;
			final ChannelInfo channelInfo2 = channelInfo;
			this.recordService.loadRecordings(false, false, new ResultCallback(this.activity) {
				@Override
				public final void onError(ServiceError error) {
				}

				@Override
				public final void onSuccess(Object obj) {
					ChannelList recordings = (ChannelList) obj;
					if (recordings != null) {
						Boolean recorded = Boolean.valueOf(PictoEpgRecord.this.recordService.isRecorded(formatter2.startDate, formatter2.endDate, channelInfo2.channelId, recordings));
						Boolean partiallyRecorded = Boolean.valueOf(false);
						if (!recorded.booleanValue()) {
							partiallyRecorded = Boolean.valueOf(PictoEpgRecord.this.recordService.isPartiallyRecorded(formatter2.startDate, formatter2.endDate, channelInfo2.channelId, recordings));
						}

						if (recorded.booleanValue()) {
							PictoEpgRecord.this.removeRecordIcon();
							PictoEpgRecord.this.addRecordIcon(Integer.valueOf(R.drawable.epg_recorded));
						} else if (partiallyRecorded.booleanValue()) {
							PictoEpgRecord.this.removeRecordIcon();
							PictoEpgRecord.this.addRecordIcon(Integer.valueOf(R.drawable.epg_partial_recorded));
						}
						Boolean scheduled = Boolean.valueOf(false);
						if (recorded.booleanValue()) {
							final RecordingInfo recording = PictoEpgRecord.this.recordService.findRecording(formatter2.startDate, formatter2.endDate, channelInfo2.channelId, recordings);
							// A recording matched by time and channel but with another program id
							// is treated as scheduled, not as deletable.
							if (PictoEpgRecord.matchesRecording(formatter2.programId, recording)) {
								PictoEpgRecord.this.setEnabled(true);
								PictoEpgRecord.this.setRecordSet(true);
								PictoEpgRecord.this.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(final View view) {
										view.setEnabled(false);

										final MessageDialog dialog = PictoEpgRecord.this.activity.showMessage(R.string.pvr_delete_scheduled_record_progress, null, true);

										PictoEpgRecord.this.recordService.deleteRecording(recording, new ResultCallback(PictoEpgRecord.this.activity) {
											@Override
											public final void onError(ServiceError error) {
												view.setEnabled(true);
												PictoEpgRecord.this.app.trackError("pvr_delete_record", RecordService.getErrorCode(error));
												String message = PictoEpgRecord.this.app.getErrorMessageMapper().getMessage(RecordService.getErrorCode(error));
												dialog.showErrorText(message == null ? PictoEpgRecord.this.activity.getString(R.string.pvr_delete_scheduled_record_error) : message);
											}

											@Override
											public final void onSuccess(Object result) {
												view.setEnabled(true);
												PictoEpgRecord.this.app.trackEvent(20, "pvr_delete_record", "ok");
												dialog.showSuccessResource(Integer.valueOf(R.string.pvr_delete_scheduled_record_success));
												PictoEpgRecord.this.removeRecordIcon();
												PictoEpgRecord.this.setEnabled(false);
												PictoEpgRecord.this.setRecordSet(false);
												PictoEpgRecord.this.setOnClickListener(null);
												// Rebinding reloads recordings so the icon and click
												// reflect the deletion.
												PictoEpgRecord.this.bindProgramEntry(formatter2, channelInfo2);
											}
										});
									}
								});
							} else {
								scheduled = Boolean.valueOf(true);
							}
						} else if (partiallyRecorded.booleanValue()) {
							scheduled = Boolean.valueOf(true);
						} else if (PictoEpgRecord.this.recordService.canRecord(formatter2.endDate, channelInfo2)) {
							if (PictoEpgRecord.this.recordService.isScheduled(channelInfo2.channelId, formatter2.startDate, formatter2.endDate, recordings)) {
								scheduled = Boolean.valueOf(true);
							}
						}
						if (scheduled.booleanValue()) {
							PictoEpgRecord.this.showScheduledRecords();
						} else if (!recorded.booleanValue() && !partiallyRecorded.booleanValue() && PictoEpgRecord.this.recordService.canRecord(formatter2.endDate, channelInfo2)) {
							PictoEpgRecord.this.bindProgram(channelInfo2);
						}
					}
				}


			});
		}
	}

	/**
	 * Must be set to the bound item's tech id so schedule callbacks can detect a rebind.
	 */
	public final void setTechId(String techId) {
		this.techId = techId;
	}

	/**
	 * Does nothing without an action button. Its click dismisses the popup and removes its own
	 * listener, so a second tap does nothing. The bundle carries the channel and time range,
	 * comingFromEpg true and recurrence 0. On tablets, updateView on an existing tablet PVR view
	 * is tried first and openView is called only if it returns false; other devices open the
	 * record view directly.
	 */
	public final void bindOpenRecording(final boolean tablet, final long startDate, final long endDate, final String channelId) {
		if (this.actionButton != null) {
			this.actionButton.setEnabled(true);
			this.actionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					PictoEpgRecord.this.activity.dismissPopup();
					view.setOnClickListener(null);
					Bundle bundle = new Bundle();
					bundle.putString("selectedChannel", channelId);
					bundle.putLong("startDate", startDate);
					bundle.putLong("endDate", endDate);
					bundle.putBoolean("comingFromEpg", true);
					bundle.putInt("recurrence", 0);
					if (tablet) {
						bundle.putString("childViewId", "/main/pvr/record");
						if (!PictoEpgRecord.this.app.getViewManager().updateView("/main/pvr_tablet", "/main/pvr_tablet", bundle)) {
							PictoEpgRecord.this.app.openView("/main/pvr_tablet", bundle);
						}
					} else {
						PictoEpgRecord.this.app.openView("/main/pvr/record", bundle);
					}
				}
			});
		}
	}
}
