/*
 * Builds and drives a form for booking a recording from a channel, a start and an end date-time,
 * and a repeat type, each chosen in its own panel that opens under its field. The constructor
 * inflates the layout, wires each field's click to toggle its panel, and ends by calling
 * setSchedule to seed the state. Opening one panel closes the others and sets the shared title.
 * Picker changes come back through DateTimeSelectorListener, which writes startDate or endDate,
 * refreshes the field text and moves the other date when the end falls before the start. The
 * schedule button shows only once every field has text, and it hands the four values to the
 * OnScheduleListener.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import android.widget.DatePicker;
import android.widget.TimePicker;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.widget.ContentActionView;
import com.welvelia.android.tv.root.view.widget.TvGenericChannelSelectorView;
import com.welvelia.android.tv.service.EpgService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Screen used to schedule a recording on a channel.
 * <p/>
 * Once the user has configured the {@link SFRChannel channel}, the
 * {@link Date start}/{@link Date end} dates and the periodicity, he can request the record.
 * The loading state of an action is shown with {@link #showScheduleAction(ScreenAction)} and
 * released with {@link #hideScheduleAction(ScreenAction)}.
 */
public class TvPvrScheduleRecordScreen implements ViewProvider {
    private static final Logger LOG = LoggerFactory.getLogger(TvPvrScheduleRecordScreen.class);

    /**
     * Static and shared by every instance. It renders all dates shown in the start and end fields.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.getDefault());

    static {
        // Pins formatting to Paris time so the text matches the pickers, which build their
        // calendars in the same zone. For example, an instant at 12:00 UTC in winter shows as
        // 13:00.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
    }

    public enum ScreenAction {
        SCHEDULE
    }

    public static interface OnScheduleListener {
        public void onScheduleRequested(SFRChannel channel, Date startDate, Date endDate, RepeatType periodicity);
    }

    /**
     * Feeds the periodicity list from the array given to the screen. A list position indexes that
     * array directly, so position and RepeatType stay paired.
     */
    private class PeriodicityAdapter extends ArrayAdapter {
        private RepeatType[] periodicities;

        @Override
        public Object getItem(int position) {
            // Returns the RepeatType from the same array as getPeriodicity, so both calls give the
            // same value for a position.
            return getPeriodicity(position);
        }

        public PeriodicityAdapter(Context context, int layoutId, RepeatType[] periodicities) {
            super(context, layoutId, periodicities);
            this.periodicities = periodicities;
        }

        public int getCount() {
            return periodicities.length;
        }

        public RepeatType getPeriodicity(int position) {
            return periodicities[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Ignores the recycled view and inflates a fresh row every time. The row is the text1
         * TextView taken out of the inflated layout.
         */
        public View getView(int position, View view, ViewGroup viewGroup) {
            RepeatType periodicity = periodicities[position];
            return createItemView(periodicity, viewGroup);
        }

        private View createItemView(RepeatType periodicity, ViewGroup viewGroup) {
            TextView text = (TextView) inflater.inflate(R.layout.theme_dialog_select_singlechoice,
                    viewGroup, false).findViewById(android.R.id.text1);
            text.setText(getLabelResId(periodicity));
            return text;
        }

        /**
         * Any type other than the four listed, NONE included, falls to the "none" label.
         */
        public int getLabelResId(RepeatType periodicity) {
            int periodicityLabelId;
            switch (periodicity) {
                case DAILY:
                    periodicityLabelId = R.string.tv_pvr_schedule_periodicity_daily;
                    break;
                case MONDAY_TO_FRIDAY:
                    periodicityLabelId = R.string.tv_pvr_schedule_periodicity_monday_to_friday;
                    break;
                case MONDAY_TO_SATURDAY:
                    periodicityLabelId = R.string.tv_pvr_schedule_periodicity_monday_to_saturday;
                    break;
                case WEEKLY:
                    periodicityLabelId = R.string.tv_pvr_schedule_periodicity_weekly;
                    break;
                default:
                    periodicityLabelId = R.string.tv_pvr_schedule_periodicity_none;
            }
            return periodicityLabelId;
        }
    }

    /**
     * Bridges both pickers of one DateTimeSelectorView to a single OnDateSelectedListener. A date
     * change and a time change both report the full selected date-time, so the callback sees both
     * parts together. Callbacks stop once the view is collected or the listener is set to null.
     */
    public static class DateTimeSelectorListener implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
        public final SoftReference<DateTimeSelectorView> viewRef;
        private DateTimeSelectorView.OnDateSelectedListener listener;

        public DateTimeSelectorListener(DateTimeSelectorView view) {
            viewRef = new SoftReference<DateTimeSelectorView>(view);
        }

        @Override
        public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
            DateTimeSelectorView view = viewRef.get();
            if (view != null) {
                if (listener != null) {
                    listener.onDateSelected(view.getSelectedDate());
                }
            }
        }

        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
            DateTimeSelectorView view = viewRef.get();
            if (view != null) {
                if (listener != null) {
                    listener.onDateSelected(view.getSelectedDate());
                }
            }
        }

        public void setListener(DateTimeSelectorView.OnDateSelectedListener listener) {
            this.listener = listener;
        }
    }

    public static class DateTimeSelectorView extends FrameLayout {

        public interface OnDateSelectedListener {
            public void onDateSelected(Date date);
        }

        private final DatePicker datePicker;
        private final TimePicker timePicker;

        public DateTimeSelectorView(Context context, AttributeSet attrs) {
            super(context, attrs);

            View content = inflate(context, R.layout.tv_pvr_date_time_selector, null);

            datePicker = (DatePicker) content.findViewById(R.id.tv_pvr_date_time_selector_date_picker);

            timePicker = (TimePicker) content.findViewById(R.id.tv_pvr_date_time_selector_time_picker);
            timePicker.setIs24HourView(true);

            addView(content);
        }

        public void setValueListener(DateTimeSelectorListener dateTimeSelectorListener) {
            // DatePicker.init is the call that attaches the date listener here, and it also resets
            // the picker to today's date in Paris.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE), dateTimeSelectorListener);
            timePicker.setOnTimeChangedListener(dateTimeSelectorListener);
        }

        public Date getSelectedDate() {
            final int dayOfMonth = datePicker.getDayOfMonth();
            final int month = datePicker.getMonth();
            final int year = datePicker.getYear();
            final int hour = timePicker.getCurrentHour();
            final int minute = timePicker.getCurrentMinute();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
            // Calendar.set leaves seconds and milliseconds at their current values, so the result
            // carries the present second. The month is zero-based, as DatePicker gives it, so
            // month 0 is January.
            calendar.set(year, month, dayOfMonth, hour, minute);
            return calendar.getTime();
        }

        public void setDate(int year, int month, int dayOfMonth) {
            datePicker.updateDate(year, month, dayOfMonth);
        }

        public void setMinDate(long minTimeMillis) {
            datePicker.setMinDate(minTimeMillis);
        }

        /**
         * Only hour and minute are taken from timeMillis, read in Paris time. The day is applied
         * separately through setDate.
         */
        public void setHourAndMinute(long timeMillis) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
            calendar.setTimeInMillis(timeMillis);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        public void setMaxDate(long maxTimeMillis) {
            datePicker.setMaxDate(maxTimeMillis);
        }
    }

    private final LayoutInflater inflater;
    private final ViewGroup root;
    private final SFRTextView titleView;

    private final ProgressBar progressBar;

    private final SFRTextView channelField;
    private final TvGenericChannelSelectorView channelSelector;

    private final SFRTextView startTimeField;
    private final DateTimeSelectorView startTimeSelector;
    private final DateTimeSelectorListener startTimeListener;

    private final SFRTextView endTimeField;

    private final DateTimeSelectorView endTimeSelector;

    private final DateTimeSelectorListener endTimeListener;
    private final SFRTextView periodicityField;
    private final ListView periodicitySelector;
    private final PeriodicityAdapter periodicityAdapter;
    private final ContentActionView scheduleAction;
    /**
     * Receives the four values when the schedule button is pressed. While it is null, a press does
     * nothing.
     */
    private OnScheduleListener scheduleListener;

    /**
     * Current form state. The field texts mirror these values, and updateScheduleVisibility reads
     * the texts rather than the values, apart from periodicity.
     */
    private SFRChannel channel;
    private Date startDate;
    private Date endDate;
    private RepeatType periodicity = RepeatType.NONE;
    /**
     * When false, the channel field gets no click handler, and setSchedule opens the start-time
     * panel instead of the channel panel.
     */
    private boolean channelEditable = true;

    /**
     * Create an instance using the given parent to inflate its content.
     *
     * @param inflater        the layout inflater
     * @param parent          the parent of the view
     * @param periodicities   the list of available periodicities
     * @param channelEditable whether the channel can be changed
     */
    public TvPvrScheduleRecordScreen(LayoutInflater inflater, ViewGroup parent, RepeatType[] periodicities, boolean channelEditable) {
        this.inflater = inflater;
        this.channelEditable = channelEditable;
        // The cast requires the layout's root view to be a LinearLayout; any other type throws
        // ClassCastException here.
        root = (LinearLayout) inflater.inflate(R.layout.tv_pvr_schedule_record_screen,
                parent, false);
        titleView = (SFRTextView) this.root.findViewById(R.id.tv_pvr_schedule_record_edition_title);
        progressBar = (ProgressBar) this.root.findViewById(R.id.tv_pvr_schedule_records_progress);
        progressBar.setVisibility(View.GONE);

        // Channel editor
        channelField = (SFRTextView) this.root.findViewById(R.id.tv_pvr_schedule_record_channel_editor);
        if (this.channelEditable) {
            channelField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // channelSelector is assigned later in the constructor, but this handler only
                    // runs on a click, after construction has finished.
                    if (channelSelector.getVisibility() == View.GONE) {
                        showChannelSelector(true, channel);
                    } else {
                        showChannelSelector(false, null);
                    }
                }
            });
        }
        channelSelector = (TvGenericChannelSelectorView) this.root.findViewById(R.id.tv_pvr_bundle_channel_selector);
        animateGroup(channelSelector);

        // Start time
        startTimeField = (SFRTextView) this.root.findViewById(R.id.tv_pvr_schedule_records_start_time);
        startTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startTimeSelector.getVisibility() == View.GONE) {
                    // Seeds the picker from the current state before the panel opens, so it shows
                    // startDate, or now when none is set.
                    initStartTime();
                    showStartTimeSelector(true);
                } else {
                    showStartTimeSelector(false);
                }
            }
        });
        startTimeSelector = (DateTimeSelectorView) this.root.findViewById(R.id.tv_pvr_start_time_selector);
        animateGroup(startTimeSelector);
        // Each panel starts closed. setSchedule, at the end of the constructor, decides which one
        // opens first.
        showStartTimeSelector(false);

        startTimeListener = new DateTimeSelectorListener(startTimeSelector);
        startTimeListener.setListener(new DateTimeSelectorView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // startDate is updated before the check below, so the comparison uses the newly
                // picked value.
                setStartDate(date);
                updateScheduleVisibility();
                if (endDate != null) {
                    // A start past the end makes initEndTime move the end to one hour after the
                    // start. For example, a start of 20:30 with an end of 20:00 gives an end of
                    // 21:30.
                    if (endDate.before(startDate)) {
                        initEndTime();
                    }
                }
            }
        });
        // This also resets the start picker's date to today in Paris, before setSchedule runs.
        startTimeSelector.setValueListener(startTimeListener);

        // End time
        endTimeField = (SFRTextView) this.root.findViewById(R.id.tv_pvr_schedule_records_end_time);
        endTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (endTimeSelector.getVisibility() == View.GONE) {
                    initEndTime();
                    showEndTimeSelector(true);
                } else {
                    showEndTimeSelector(false);
                }
            }
        });
        endTimeSelector = (DateTimeSelectorView) this.root.findViewById(R.id.tv_pvr_end_time_selector);
        animateGroup(endTimeSelector);
        showEndTimeSelector(false);

        endTimeListener = new DateTimeSelectorListener(endTimeSelector);
        endTimeListener.setListener(new DateTimeSelectorView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                setEndDate(date);
                updateScheduleVisibility();
                // Mirrors the start check. An end before the start pulls the start back to one
                // hour before the end through initStartTime. For example, an end of 19:00 with a
                // start of 20:00 gives a start of 18:00.
                if (endDate != null && startDate != null) {
                    if (endDate.before(startDate)) {
                        initStartTime();
                    }
                }
            }
        });
        endTimeSelector.setValueListener(endTimeListener);

        // Choice of periodicity
        periodicityField = (SFRTextView) this.root.findViewById(R.id.tv_pvr_schedule_record_periodicity);
        periodicityField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (periodicitySelector.getVisibility() == View.GONE) {
                    showPeriodicitySelector(true);
                } else {
                    showPeriodicitySelector(false);
                }
            }
        });
        periodicitySelector = (ListView) this.root.findViewById(R.id.tv_pvr_periodicity_selector);
        // Single-choice mode lets setSchedule mark the current repeat type as checked.
        periodicitySelector.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        periodicityAdapter = new PeriodicityAdapter(root.getContext(),
                R.layout.theme_dialog_select_singlechoice, periodicities);
        periodicitySelector.setAdapter(periodicityAdapter);
        periodicitySelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long itemId) {
                // pos indexes the array given to the constructor. Picking a value also closes the
                // list and clears the title.
                periodicity = periodicityAdapter.getPeriodicity(pos);
                periodicityField.setText(periodicityAdapter.getLabelResId(periodicity));
                periodicitySelector.setVisibility(View.GONE);
                titleView.setText("");
            }
        });
        // Plug the schedule button
        scheduleAction = (ContentActionView) this.root.findViewById(R.id.tv_pvr_schedule_records_action_schedule);
        scheduleAction.setTitle(R.string.tv_pvr_schedule_records_schedule_action);
        scheduleAction.setIcon(R.drawable.picto_fiche_programmer);
        scheduleAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scheduleListener != null) {
                    // The values are passed as they are, with no check here. The button is visible
                    // only once the fields show text.
                    scheduleListener.onScheduleRequested(channel, startDate, endDate, periodicity);
                }
            }
        });


        SystemBarPadding.applyBottomInset((ScrollView) root.findViewById(R.id.tv_pvr_time_selector));
        SystemBarPadding.applyBottomInset((ListView) root.findViewById(R.id.tv_pvr_periodicity_selector));

        // Seeds an empty form. With all nulls the periodicity becomes NONE, the button stays
        // hidden, and either the channel panel or the start panel opens.
        this.setSchedule(null, null, null, null);
    }

    /**
     * Drops every callback this screen installed, so later clicks and picker changes no longer
     * reach the form or the OnScheduleListener.
     */
    public void release() {
        this.scheduleListener = null;
        channelField.setOnClickListener(null);
        startTimeField.setOnClickListener(null);
        startTimeListener.setListener(null);
        endTimeField.setOnClickListener(null);
        endTimeListener.setListener(null);
        periodicityField.setOnClickListener(null);
        periodicitySelector.setAdapter(null);
        periodicitySelector.setOnItemClickListener(null);
        scheduleAction.setOnClickListener(null);
        channelSelector.setTvGenericChannelSelectorListener(null);
    }

    private String formatDate(Date date) {
        // Null gives null, which a TextView shows as empty text, so a missing date reads as empty
        // to updateScheduleVisibility.
        return date != null ? DATE_FORMAT.format(date) : null;
    }

    private void setStartDate(Date date) {
        startDate = date;
        startTimeField.setText(formatDate(startDate));
    }

    private void setEndDate(Date date) {
        endDate = date;
        endTimeField.setText(formatDate(endDate));
    }

    /**
     * Positions the start picker before it opens, then writes the field. There are three cases.
     * With no start, it takes now. With a start after the end, it uses one hour before the end, so
     * an end of 21:00 gives a start of 20:00. Otherwise the picker shows the existing start
     * unchanged.
     */
    private void initStartTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        if (startDate == null) {
            startTimeSelector.setHourAndMinute(calendar.getTimeInMillis());
            startTimeSelector.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            startDate = calendar.getTime();
        } else {
            if ((endDate != null) && endDate.before(startDate)) {
                // 3600000 ms is one hour.
                calendar.setTimeInMillis(endDate.getTime() - 3600000L);
                startTimeSelector.setHourAndMinute(calendar.getTimeInMillis());
                startTimeSelector.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                startDate = calendar.getTime();
            } else {
                calendar.setTime(startDate);
                startTimeSelector.setHourAndMinute(calendar.getTimeInMillis());
                startTimeSelector.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            }
        }

        Calendar minCal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        // getMinimum is 0 for the hour, minute, second and millisecond, so minCal becomes midnight
        // today in Paris, whatever time calendar holds. Earlier days then cannot be picked.
        minCal.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        minCal.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        minCal.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        minCal.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

        startTimeSelector.setMinDate(minCal.getTimeInMillis());

        startTimeField.setText(formatDate(startDate));
    }

    /**
     * Keeps the end only when it is strictly after the start. Otherwise it sets the end to one
     * hour after the start, or to now when there is no start. An end equal to the start is
     * replaced, so start and end both at 20:00 give an end of 21:00. An end set without a start is
     * also replaced by now.
     */
    void initEndTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        if ((startDate != null) && (endDate != null) && endDate.compareTo(startDate) > 0) {
            calendar.setTime(endDate);
            endTimeSelector.setHourAndMinute(calendar.getTimeInMillis());
            endTimeSelector.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        } else {
            if (startDate != null) {
                calendar.setTimeInMillis(startDate.getTime() + 3600000L);
                endTimeSelector.setHourAndMinute(calendar.getTimeInMillis());
                endTimeSelector.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                endDate = calendar.getTime();
            } else {
                endTimeSelector.setHourAndMinute(calendar.getTimeInMillis());
                endTimeSelector.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                endDate = calendar.getTime();
            }
        }
        // Same lower bound as the start picker: midnight today in Paris, independent of the chosen
        // end.
        Calendar minCal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        minCal.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        minCal.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        minCal.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        minCal.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

        endTimeSelector.setMinDate(minCal.getTimeInMillis());

        endTimeField.setText(formatDate(endDate));
    }

    /**
     * Opening any panel closes the other three and sets its own title, and closing clears the
     * title. Only one panel is open at a time.
     */
    private void showPeriodicitySelector(boolean visible) {
        if (visible) {
            titleView.setText(R.string.tv_pvr_schedule_records_periodicity);
            animateGroup(periodicitySelector);
            periodicitySelector.setVisibility(View.VISIBLE);
            startTimeSelector.setVisibility(View.GONE);
            endTimeSelector.setVisibility(View.GONE);
            channelSelector.setVisibility(View.GONE);
        } else {
            titleView.setText("");
            periodicitySelector.setVisibility(View.GONE);
        }
    }

    private void showChannelSelector(boolean visible, SFRChannel channel) {
        if (visible) {
            animateGroup(channelSelector);
            titleView.setText(R.string.tv_pvr_schedule_records_channel_label);
            channelSelector.setVisibility(View.VISIBLE);
            startTimeSelector.setVisibility(View.GONE);
            endTimeSelector.setVisibility(View.GONE);
            periodicitySelector.setVisibility(View.GONE);
            // With a channel given, its id goes to the selector's applyChannelSearch when the
            // panel opens.
            if (channel != null) {
                channelSelector.applyChannelSearch(channel.getId());
            }
        } else {
            titleView.setText("");
            channelSelector.setVisibility(View.GONE);
        }
    }

    private void showStartTimeSelector(boolean visible) {
        if (visible) {
            animateGroup(startTimeSelector);
            titleView.setText(R.string.tv_pvr_schedule_records_start_schedule);
            channelSelector.setVisibility(View.GONE);
            startTimeSelector.setVisibility(View.VISIBLE);
            endTimeSelector.setVisibility(View.GONE);
            periodicitySelector.setVisibility(View.GONE);
        } else {
            titleView.setText("");
            startTimeSelector.setVisibility(View.GONE);
        }
    }

    private void showEndTimeSelector(boolean visible) {
        if (visible) {
            animateGroup(endTimeSelector);
            titleView.setText(R.string.tv_pvr_schedule_records_end_schedule);
            channelSelector.setVisibility(View.GONE);
            startTimeSelector.setVisibility(View.GONE);
            endTimeSelector.setVisibility(View.VISIBLE);
            periodicitySelector.setVisibility(View.GONE);
        } else {
            titleView.setText("");
            endTimeSelector.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches a slide-in-from-top layout animation that runs over the children in reverse order,
     * last child first.
     */
    private void animateGroup(ViewGroup viewGroup) {
        LayoutAnimationController controller = new LayoutAnimationController(
                AnimationUtils.loadAnimation(root.getContext(), R.anim.theme_animator_slide_in_top));
        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
        viewGroup.setLayoutAnimation(controller);
    }


    /**
     * @return the root of this screen
     */
    @Override
    public View getView() {
        return root;
    }

    /**
     * Set the period for the schedule request.
     *
     * @param channel     the record channel
     * @param startDate   the schedule start Date
     * @param endDate     the schedule end Date
     * @param periodicity the periodicity of the schedule request
     */
    public void setSchedule(SFRChannel channel, Date startDate, Date endDate, RepeatType periodicity) {
        // Replaces all form state and rebuilds the UI: every panel closes, each field shows the
        // given value or empty text, and the list checks the given type.
        this.channel = channel;
        this.startDate = startDate;
        this.endDate = endDate;
        // A null periodicity is stored as NONE, so the field is never null after this call.
        this.periodicity = periodicity != null ? periodicity : RepeatType.NONE;
        channelSelector.setVisibility(View.GONE);
        if (this.channel != null) {
            if (StringUtils.isNotEmpty(this.channel.getTitle())) {
                channelField.setText(this.channel.getTitle());
            } else {
                channelField.setText("");
            }
        } else {
            channelField.setText("");
        }
        startTimeSelector.setVisibility(View.GONE);
        if (startDate != null) {
            startTimeField.setText(formatDate(startDate));
        } else {
            startTimeField.setText("");
        }
        endTimeSelector.setVisibility(View.GONE);
        if (endDate != null) {
            endTimeField.setText(formatDate(endDate));
        } else {
            endTimeField.setText("");
        }
        periodicitySelector.setVisibility(View.GONE);
        // The parameter is tested here, not the field, so a null argument falls to NONE just as
        // the field did.
        if (periodicity != null) {
            periodicityField.setText(periodicityAdapter.getLabelResId(periodicity));
            // The list position used is the enum ordinal, so this matches the intended row only
            // when the constructor's array is in RepeatType order.
            periodicitySelector.setItemChecked(periodicity.ordinal(), true);
        } else {
            periodicityField.setText(periodicityAdapter.getLabelResId(RepeatType.NONE));
            periodicitySelector.setItemChecked(RepeatType.NONE.ordinal(), true);
        }

        // Cleared before a panel opens, so the title left showing is the opened panel's.
        titleView.setText("");

        // Runs before a panel opens. If any field is empty, the button is hidden.
        updateScheduleVisibility();

        // Ends by opening the channel panel, or the start panel when the channel is fixed.
        if (channelEditable) {
            showChannelSelector(true, this.channel);
        } else {
            showStartTimeSelector(true);
        }
    }

    /**
     * channel must be non-null, since its title is read directly. Setting it closes the channel
     * panel and rechecks whether the button can show.
     */
    public void setChannel(SFRChannel channel) {
        this.channel = channel;
        this.channelField.setText(channel.getTitle());
        channelSelector.setVisibility(View.GONE);
        titleView.setText("");
        updateScheduleVisibility();
    }

    public void setScheduleListener(OnScheduleListener scheduleListener) {
        this.scheduleListener = scheduleListener;
    }

    public void setChannelSelectorListener(TvGenericChannelSelectorView.TvGenericChannelSelectorListener channelSelectorListener) {

        this.channelSelector.setTvGenericChannelSelectorListener(channelSelectorListener);
    }

    /**
     * Set the given action on its loading process
     *
     * @param action the action to put in loading state
     */
    public void showScheduleAction(ScreenAction action) {
        // A switch on a null enum throws NullPointerException, so action must be non-null.
        switch (action) {
            case SCHEDULE:
                scheduleAction.startLoading();
                break;
        }
    }

    /**
     * Release loading view for the given action.
     *
     * @param action the action to release
     */
    public void hideScheduleAction(ScreenAction action) {
        switch (action) {
            case SCHEDULE:
                scheduleAction.stopLoading();
                break;
        }
    }

    /**
     * The dates count only once their text is shown, since the check reads the field texts.
     * periodicity is stored as NONE rather than null by setSchedule, so the three texts decide.
     */
    private void updateScheduleVisibility() {
        if ((channelField.getText() != null) && StringUtils.isNotEmpty(channelField.getText().toString()) &&
                (startTimeField.getText() != null) && StringUtils.isNotEmpty(startTimeField.getText().toString()) &&
                (endTimeField.getText() != null) && StringUtils.isNotEmpty(endTimeField.getText().toString()) && (periodicity != null)) {
            scheduleAction.setVisibility(View.VISIBLE);
        } else {
            scheduleAction.setVisibility(View.GONE);
        }
    }

    /**
     * This method and the ones below pass data straight to the channel selector and keep no state
     * on this screen.
     */
    public void setThematicChannels(SFRChannelThematic thematic, List<SFRChannel> channels) {
        channelSelector.onChannelsLoaded(thematic, channels);
    }

    public void selectThematic(SFRChannelThematic thematic) {
        channelSelector.showThematicLoadError(thematic);
    }

    public void setEpgPrograms(EpgService.ProgramTimeSlot timeSlot, List<EpgChannelPrograms> epgPrograms) {
        channelSelector.setEpgData(timeSlot, epgPrograms);
    }

    public void setChannels(EpgService.ProgramTimeSlot timeSlot, List<SFRChannel> value) {
        channelSelector.onChannelSourceUpdated(timeSlot, value);

    }

    public void setThematicList(SFRChannelThematic selectedThematic, List<SFRChannelThematic> value) {
        channelSelector.onThematicsLoaded(selectedThematic, value);
    }

    /**
     * Delegates to the selector's onResumeNoop and leaves this screen's channel and fields
     * unchanged.
     */
    public void clearChannelSelector() {
        channelSelector.onResumeNoop();
    }
}
