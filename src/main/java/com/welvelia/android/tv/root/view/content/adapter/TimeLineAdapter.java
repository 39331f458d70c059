/*
 * Supplies the single header row above the EPG grid. Each column maps to a time in both directions
 * through getSubItemId and getColumnIndex: a slot column maps to a slot start before windowStart,
 * and each later column to a whole hour from windowStart. The window, slot count and current time
 * are set by the caller and read on each call, as nothing is cached. getView labels slot columns
 * from fixed strings and the current time's day index, and hour columns with their clock time. The
 * row is never selectable.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.list2d.adapter.BaseAdapter2D;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.TimeFormatter;

/**
 * Adapter exposing the time header row of the EPG grid: a few leading slot columns followed by
 * one column per hour of the window.
 */
public class TimeLineAdapter extends BaseAdapter2D {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TimeLineAdapter.class);

    // Dependencies
    private final Context context;
    private final LayoutInflater inflater;
    private final long slotDurationMs;

    // Timeline window parameters
    private long windowStart = 0;
    private long windowEnd = 0;
    private double pixelsPerMillisecond = 1;

    // Current slot offset
    private int nowSlots = 0;

    // Reference time and its relative day index, used for the slot labels
    private long currentTime = 0;
    /**
     * Holds DateUtils.relativeDayIndex of the current time once setCurrentTime runs. It is passed
     * to TimeFormatter for the first and third slot labels.
     */
    private int timeFormat = 2;


    public TimeLineAdapter(Context context) {

        this.context = context;
        this.slotDurationMs = (long) context.getResources().getInteger(R.integer.tv_guide_now_next_tonight_duration_in_ms);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Pixels per millisecond, e.g. an hour size of 300 px gives 300 / 3600000.
        this.pixelsPerMillisecond = (context.getResources().getDimensionPixelSize(R.dimen.tv_guide_hour_size) / 3600000.0);

    }
    @Override
    public boolean hasMoreRows() {
        return false;
    }

    @Override
    public boolean isEnabled(int row, int column) {
        return false;
    }

    @Override
    public Object getItem(int row, int column) {
        return getSlotTime(row, column);
    }


    // Internal implementation ======================================================================
    public boolean setWindow(long start, long end) {

        // Returns false when the window is unchanged, true after storing a new one.
        if (windowStart == start && windowEnd == end) {
            return false;
        } else {
            this.windowStart = start;
            this.windowEnd = end;
        }

        return true;
    }

    public void setCurrentTime(long now) {
        this.currentTime = now;
        int index = DateUtils.relativeDayIndex(currentTime);
        this.timeFormat = index;
    }

    public void moveWindowStart(long tick) {

        // Only a tick strictly inside the window is accepted, so the start can only move later.
        if (tick >= windowEnd || tick <= windowStart) {
            return;
        }
        this.windowStart = tick;
    }

    public void setNowSlots(int count) {
        this.nowSlots = count;
    }

    // Adapter implementation =======================================================================

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int rowIndex) {
        // Integer division drops a partial last hour, e.g. a window of 20:00–23:30 with 4 slots
        // gives 3 + 4 = 7 columns.
        return (int) ((windowEnd - windowStart) / 3600000L) + nowSlots;
    }

    @Override
    public double getScale() {
        return pixelsPerMillisecond;
    }

    @Override
    public long getStartTime() {
        // Slot columns sit before the window, e.g. windowStart 20:00 with 4 slots of 30 minutes
        // gives 18:00.
        return windowStart - (nowSlots * slotDurationMs);
    }

    @Override
    public long getEndTime() {
        return windowEnd;
    }

    @Override
    public long getSubItemId(int rowIndex, int columnIndex) {

        if (columnIndex < nowSlots) {
            return getStartTime() + (columnIndex * slotDurationMs) ;
        }

        // Hour columns step by one hour from windowStart, whatever the slot length is.
        return windowStart + (columnIndex - nowSlots) * 3600000L;
    }

    @Override
    public int getColumnIndex(int rowIndex, long tick) {

        long offset = tick - getStartTime() ;
        if (offset < nowSlots * slotDurationMs) {
            // With 30-minute slots starting at 18:00, a tick at 19:10 is 70 minutes in and lands
            // in column 2.
            return (int) (offset / slotDurationMs);
        }

        // Example: windowStart 20:00 with 4 slots maps 21:40 to 1 + 4 = column 5.
        return (int) ((tick - windowStart) / 3600000L) + nowSlots;
    }

    public Long getSlotTime(int rowIndex, int columnIndex) {
        // Used by getItem and for hour labels. For a slot column it counts whole hours back from
        // windowStart rather than giving the slot start.
        return windowStart + ((columnIndex - nowSlots) * 3600000L);
    }

    @Override
    public long getItemId(int rowIndex, int columnIndex) {
        return columnIndex;
    }

    @Override
    public View getView(int rowIndex, int columnIndex, View convertView, ViewGroup container) {

        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.tv_guide_timeview, container, false);
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            if (layout == null) {
                layout = new ViewGroup.LayoutParams(0, context.getResources().getDimensionPixelSize(R.dimen.tv_guide_time_height));
                view.setLayoutParams(layout);
            }
            // The width is set only at inflation, to one hour's pixel size, and reused views keep
            // it.
            layout.width = context.getResources().getDimensionPixelSize(R.dimen.tv_guide_hour_size);

            TimeLabelHolder holder = new TimeLabelHolder();
            holder.label = (TextView) view.findViewById(R.id.time_label);
            holder.separator = view.findViewById(R.id.time_separator);
            view.setTag(holder);
        } else {
            view = convertView;
        }


        TimeLabelHolder holder = (TimeLabelHolder) view.getTag();
        if (columnIndex < nowSlots) {

            String text = null;
            holder.separator.setVisibility(View.VISIBLE);
            // Slot columns 0 to 3 each have a label; any higher slot index gets null text.
            switch (columnIndex) {
                case 0: text = TimeFormatter.formatGuideTime(context, timeFormat, currentTime);
                    break;
                case 1: text = context.getString(R.string.tv_guide_time_label_next);
                    break;
                case 2: text = TimeFormatter.formatTonight(context, timeFormat) ;
                    break;
                case 3: text = context.getString(R.string.tv_guide_time_label_tonight2);
                    break;
            }
            holder.label.setText(text);

        } else {
            long slotTime = getSlotTime(rowIndex, columnIndex);
            // The separator is shown only on slot columns.
            holder.separator.setVisibility(View.INVISIBLE);
            holder.label.setText(TimeFormatter.formatHourMinute(slotTime));
        }

        return view;
    }


    public void resetTo(long tick) {
        // An empty window makes getColumnCount return only the slot columns.
        setWindow(tick, tick);
    }

    private class TimeLabelHolder {
        public TextView label;
        public View separator;
    }

}
