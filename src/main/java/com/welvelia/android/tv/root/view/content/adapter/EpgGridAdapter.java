/*
 * Feeds a two-dimensional EPG grid with one row per channel, optionally reordered through
 * channelOrder. Each row has slotOffset leading slot columns followed by that channel's programmes
 * for the current window. Callers set channels, order and window, then push programme lists: slot
 * columns read the next-programme map and later columns read the current-programme map. Each row's
 * programme list is shifted by a cached offset so that the first programme column is the programme
 * airing at the window start. That cache is rebuilt whenever channels, order, window or current
 * programmes change. Whenever a row's current programmes are missing, the getters ask the
 * ChannelLoadListener for them, and getView sizes each cell from its duration and the time scale.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.list2d.adapter.BaseAdapter2D;
import com.welvelia.android.list2d.view.AbsListView2D;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GenreColors;
import com.welvelia.android.tv.root.helpers.TimeFormatter;
import com.welvelia.android.tv.root.view.widget.OffsetFrameLayout;
import com.welvelia.android.tv.service.ServiceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EpgGridAdapter extends BaseAdapter2D implements AbsListView2D.RecycleListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EpgGridAdapter.class);

    // Dependencies
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Time length of each leading slot column. It places slot columns before windowStart and is
     * the cell width for those columns.
     */
    private final long slotDurationMs;
    private final GenreColors genreResolver;

    // Channel & EPG models, and row ordering
    private List<SFRChannel> channels = null;
    /**
     * Keyed by channel, so a lookup only finds data when the key equals, under SFRChannel's
     * equality, the entry of channels for that row. It is cleared by setWindow, while
     * setNowPrograms only adds to it.
     */
    private HashMap<SFRChannel, EpgChannelPrograms> currentPrograms = new HashMap<SFRChannel, EpgChannelPrograms>();
    /**
     * Feeds the slot columns: slot column i shows programme i of the channel's entry.
     */
    private HashMap<SFRChannel, EpgChannelPrograms> nextPrograms = new HashMap<SFRChannel, EpgChannelPrograms>();
    /**
     * Maps a displayed row to an index in channels. When null, rows follow the channels order
     * directly.
     */
    private List<Integer> channelOrder = null;

    // Slot columns and per-row column offsets
    private int slotOffset = 0;
    /**
     * One cached row offset per displayed row, sized by getRowCount. Integer.MIN_VALUE marks a row
     * whose offset is not computed yet.
     */
    private int[] positionCache = new int[0];

    // Frame window parameters
    private long windowStart = 0;
    private long windowEnd = 0;
    /**
     * Pixels per millisecond, e.g. an hour size of 300 px gives 300 / 3600000, so a 30-minute
     * programme is 150 px wide.
     */
    private double pixelsPerMillisecond = 1;

    // UI parameters
    private final int padding;
    private final List<String> genres;
    /**
     * Cells narrower than this many pixels hide their programme image.
     */
    private int minImageWidth = Integer.MAX_VALUE;
    private int currentSlot = 0;

    // listener
    private ChannelLoadListener channelListener = null;

    public EpgGridAdapter(Context context, GenreColors genreResolver, List<String> genres) {

        this.context = context;
        this.slotDurationMs = (long) context.getResources().getInteger(R.integer.tv_guide_now_next_tonight_duration_in_ms);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.pixelsPerMillisecond = context.getResources().getDimensionPixelSize(R.dimen.tv_guide_hour_size) / 3600000.0;
        this.minImageWidth = context.getResources().getDimensionPixelSize(R.dimen.tv_guide_view_for_image_size);
        this.padding = context.getResources().getDimensionPixelSize(R.dimen.tv_list_item_padding);

        this.genreResolver = genreResolver;
        this.genres = genres;

    }

    @Override
    public void recycleView(View view) {

        // The tag is the ProgramViewHolder that getView attaches to every view it creates.
        ProgramViewHolder holder = (ProgramViewHolder) view.getTag();
        holder.image.setImageBitmap(null);
        ImageLoader.getInstance(context).into(holder.image);

    }

    /**
     * Sets the listener notified when the EPG data of a displayed channel must be loaded
     * @param listener, which receives the notifications
     */
    public void setChannelListener(ChannelLoadListener listener) {
        this.channelListener = listener;
    }

    /**
     *
     * @param order, a list of row indexes in display order in the adapter
     */
    public void setChannelOrder(List<Integer> order) {
        this.channelOrder = order;
        // The row count follows the order when one is set, so the cache is resized.
        resetPositionCache();
    }

    public void setChannels(List<SFRChannel> channels) {
        this.channels = channels;
        resetPositionCache();
    }

    public boolean setWindow(long start, long end) {

        // An unchanged window keeps the loaded programmes and cached offsets and returns false.
        if (windowStart == start && windowEnd == end) {
            return false;
        }
            this.windowStart = start;
            this.windowEnd = end;

        // Clear any previous epg informations for the new window
        currentPrograms.clear();
        // The cache is resized to the row count and every offset marked as not computed, since
        // offsets are measured from windowStart.
        resetPositionCache();

        return true;
    }

    /**
     * Adds or replaces entries channel by channel. Channels missing from this list keep what they
     * had, and a null list only resets the cache.
     */
    public void setNowPrograms(List<EpgChannelPrograms> programs) {

        if (programs != null) {
            for (EpgChannelPrograms program: programs) {
                currentPrograms.put(program.getChannel(), program);
            }
        }

        resetPositionCache();
    }

    public void setNextPrograms(List<EpgChannelPrograms> programs) {

        // Replaces every entry. No cache reset is needed because row offsets only read current
        // programmes.
        nextPrograms.clear();

        if (programs != null) {
            for (EpgChannelPrograms program : programs) {
                nextPrograms.put(program.getChannel(), program);
            }
        }
    }

    public void setSlotOffset(int offset) {
        // Cached offsets are programme indexes computed with the same slot count added and
        // removed, so they stay valid here.
        this.slotOffset = offset;
    }

    public void setCurrentSlot(int slot) {
        this.currentSlot = slot;
    }

    /**
     * Move the grid origin to new time. It will set it if it is strictly contained within the current window,
     * otherwise setWindow(...) will need to be called
     * @param tick, the new origin for the grid
     */
    public void setWindowStart(long tick) {

        // Only a tick strictly between windowStart and windowEnd is accepted, so the origin can
        // only move later.
        if (tick >= windowEnd || tick <= windowStart) {
            return;
        }
        this.windowStart = tick;
        resetPositionCache();
    }

    // Caching information ==========================================================================

    private void resetPositionCache() {
        positionCache = new int[getRowCount()];
        // MIN_VALUE is the marker because -1 and any non-negative number are real offsets.
        Arrays.fill(positionCache, Integer.MIN_VALUE);
    }

    /**
     * Resolves, for a displayed row, the offset between the grid columns and the indexes of the programs list.
     * @param rowIndex the displayed row
     * @return -1 if no column matches the window start, else the number of columns to offset.
     */
    private int getRowOffset(int rowIndex) {

        int value = -1;
        if (positionCache[rowIndex] == Integer.MIN_VALUE) {
            // getColumnIndex itself calls getRowOffset for this row. Storing 0 first ends that
            // recursion and makes the nested call return an unshifted column.
            positionCache[rowIndex] = 0;
            int index = getColumnIndex(rowIndex, windowStart);
            // For windowStart, getColumnIndex returns the covering programme's index plus
            // slotOffset, so subtracting slotOffset gives the programme index. For example, with
            // programmes at 19:00, 20:00 and 21:00 and windowStart 20:30, the offset is 1. A
            // windowStart before the first programme gives -1.
            positionCache[rowIndex] = (index == - 1) ? -1 : (index - slotOffset);
        }

        value = positionCache[rowIndex];

        return value;
    }

    public HashMap<SFRChannel, EpgChannelPrograms> getNextPrograms() {
        return nextPrograms;
    }

    public List<SFRChannel> getChannels() { return channels; }

    @Override
    public Object getItem(int row, int column) {
        return getProgram(row, column);
    }

    // Adapter implementation =======================================================================

    @Override
    public int getRowCount() {
        return channelOrder != null ? channelOrder.size() :  channels != null ? channels.size() : slotOffset;
    }

    /**
     * @param rowIndex the displayed row, for which the column count is requested
     * @return the number of columns: the slot columns plus the loaded programs of the row's channel
     */
    @Override
    public int getColumnCount(int rowIndex) {

        // Example: with 4 slot columns, 10 loaded programmes and a row offset of 3, the row has 4
        // + 10 - 3 = 11 columns. These are the 4 slots plus programmes 3 to 9.
        int index = channelOrder != null ? channelOrder.get(rowIndex) : rowIndex;
        int count = 0 + slotOffset;

        if (channels != null) {
            SFRChannel channel = channels.get(index);
            EpgChannelPrograms epg = currentPrograms.get(channel);
            if (epg != null) {
                count += Math.max(epg.getProgramCount(), 1) - getRowOffset(rowIndex);
            } else {
                // Without data the row offset is 0, so the row has its slots plus one empty
                // column, and a load is requested on every call.
                count += 1 - getRowOffset(rowIndex);
                notifyChannelLoad(channel, rowIndex);
            }
        }

        return count;
    }

    @Override
    public double getScale() {
        return pixelsPerMillisecond;
    }

    @Override
    public long getStartTime() {
        // Slot columns sit just before the window, e.g. windowStart 20:00 with 4 slots of 30
        // minutes gives a start time of 18:00.
        return windowStart - (slotDurationMs * slotOffset);
    }

    @Override
    public long getEndTime() {
        return windowEnd;
    }

    @Override
    public long getSubItemId(int rowIndex, int columnIndex) {

        if (columnIndex < slotOffset) {
            // A slot column's id is its own start time, counted from getStartTime.
            return getStartTime() + (slotDurationMs * columnIndex);
        }

        long id = windowStart;
        int index = channelOrder != null ? channelOrder.get(rowIndex) : rowIndex;
        if (channels != null) {
            SFRChannel channel = channels.get(index);
            EpgChannelPrograms epg = currentPrograms.get(channel);
            if (epg != null) {
                // Column slotOffset maps to the programme at index rowOffset, the one airing at
                // windowStart.
                SFREpgProgram program = epg.getProgram(columnIndex - slotOffset + getRowOffset(rowIndex));
                if (program != null) {
                    // The first programme column reports windowStart rather than its real start,
                    // so a programme begun earlier is clipped to the window.
                    id = columnIndex == getWindowStartColumn() ? getWindowStart() : program.getStartDateMs();
                }
            } else {
                notifyChannelLoad(channel, rowIndex);
            }
        }

        return id;
    }

    @Override
    public int getColumnIndex(int rowIndex, long subItemId) {

        int column = 0 ;
        // The time is measured from the start of the slot columns, so slot columns come first.
        long offsetId = subItemId - getStartTime();
        // Extra columns for initial point
        if (offsetId < slotDurationMs * slotOffset) {
            // With 30-minute slots and a start time of 18:00, a time of 19:10 is 70 minutes in and
            // lands in column 2.
            column = (int) (offsetId / slotDurationMs);
            return column;
        }

        int index = channelOrder != null ? channelOrder.get(rowIndex) : rowIndex;
        if (channels != null) {
            SFRChannel channel = channels.get(index);
            EpgChannelPrograms epg = currentPrograms.get(channel);
            if (epg != null) {
                int count = epg.getProgramCount();
                if (count > 0) {
                    // Shortcut when the last program covers the requested time
                    if (epg.getProgram(count - 1).getStartDateMs() <= subItemId &&  epg.getProgram(count - 1).getEndDateMs() > subItemId) {
                        // A time inside the last programme maps directly to that programme's
                        // column without searching.
                        return count - 1 + slotOffset - getRowOffset(rowIndex);
                    }

                    // The search looks for the last programme starting at or before the time. m
                    // rounds down, so with adjacent bounds, min = m would repeat. The step below
                    // then tests max, and if max starts later the search returns to the old min.
                    // For example, with starts 20:00, 20:30 and 21:15 and a time of 20:45, min
                    // steps to 2, 21:15 is rejected, and index 1 is returned.
                    int min = 0, max = count - 1;
                    boolean stepped = false;
                    do {
                        int m = (max + min) / 2;

                        long start = epg.getProgram(m).getStartDateMs();
                        if (start <= subItemId) {
                            min = m;
                        } else {
                            max = m - 1;
                        }

                        if (max < 0) {
                            // Before the first programme: the column of programme index -1
                            return -1 + slotOffset - getRowOffset(rowIndex);
                        }
                        else if (min == max) {
                           return min + slotOffset - getRowOffset(rowIndex);
                        }
                        else if (m == min && max - min == 1) {
                            // Step the lower bound once; needing it a second time means the search is stuck
                            if (stepped) {
                                throw new IllegalAccessError();
                            }
                            min++;
                            stepped = true;
                        }

                    } while (true);
                } else {
                    // An empty programme list maps every later time to the first column after the
                    // slots.
                    column = 0 + slotOffset;
                }
            } else {
                notifyChannelLoad(channel, rowIndex);
                column = 0 + slotOffset;
            }
        } else {
            column = 0 + slotOffset;
        }

        return column;
    }

    @Override
    public int getHeaderRowCount() {
        return currentSlot;
    }

    public SFREpgProgram getProgram(int rowIndex, int columnIndex) {

        // The bounds check calls getColumnCount, which may itself request a load for the row.
        if (rowIndex < 0 || columnIndex < 0 || rowIndex >= getRowCount() || columnIndex >= getColumnCount(rowIndex)) {
            return null;
        }

        int index = channelOrder != null ? channelOrder.get(rowIndex) : rowIndex;
        if (channels != null) {
            SFRChannel channel = channels.get(index);

            if (columnIndex >= slotOffset) {
                EpgChannelPrograms epg = currentPrograms.get(channel);
                if (epg != null) {
                    return epg.getProgram(columnIndex - slotOffset + getRowOffset(rowIndex));
                } else {
                    notifyChannelLoad(channel, rowIndex);
                }

            } else {

                EpgChannelPrograms epg = nextPrograms.get(channel);
                if (epg != null) {
                    // Slot column i shows the next-programme entry i of the channel, with no row
                    // offset applied.
                    return epg.getProgram(columnIndex);
                }
            }
        }

        return null;
    }

    @Override
    public long getItemId(int rowIndex, int columnIndex) {

        SFREpgProgram program = getProgram(rowIndex, columnIndex);
        // A missing programme or id gives -1. Ids are parsed as decimal longs, and Long.parseLong
        // throws on any other text.
        return program != null && program.getId() != null ? Long.parseLong(program.getId()) : -1;
    }

    @Override
    public View getView(int rowIndex, int columnIndex, View convertView, ViewGroup container) {

        View view;
        if (convertView == null) {
            view = new OffsetFrameLayout(inflater.getContext());
            // The holder is filled once per new view and reached through the tag when the view is
            // reused.
            ProgramViewHolder holder = new ProgramViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.program_image);
            holder.timeText = (TextView) view.findViewById(R.id.program_time_text);
            holder.titleText = (TextView) view.findViewById(R.id.program_title_text);
            holder.genreText = (TextView) view.findViewById(R.id.program_genre_text);
            holder.genreView = view.findViewById(R.id.program_genre_view_left);
            holder.recordingIcon = (ImageView) view.findViewById(R.id.program_recording_icon);
            holder.scheduledIcon = (ImageView) view.findViewById(R.id.program_scheduled_icon);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        SFREpgProgram program = getProgram(rowIndex, columnIndex);
        if (program == null || program == SFREpgProgram.UNAVAILABLE) {
           // Missing programmes and the UNAVAILABLE marker both show the placeholder cell.
           bindPlaceholder(view, SFREpgProgram.UNAVAILABLE);
        } else {
            bindProgram(view, program, columnIndex);
        }

        return view;
    }

    private void bindProgram(View view, SFREpgProgram model, int columnIndex) {

        long start = model.getStartDateMs();

        ProgramViewHolder holder = (ProgramViewHolder) view.getTag();
        holder.program = model;

        // Slot columns are one slot wide. Other cells span from the later of windowStart and the
        // programme start to the programme end, e.g. 20:15–21:00 with windowStart 20:30 is 30
        // minutes, or 150 px at 300 px per hour.
        long duration = (columnIndex < getWindowStartColumn()) ? (slotDurationMs) : (model.getEndDateMs() - Math.max(getWindowStart(), start));
        int width = (int) (duration * pixelsPerMillisecond);

        duration = model.getEndDateMs() - Math.max(getWindowStart(), start);
        // The text room is always the clipped programme span minus padding on both sides, even in
        // a slot column.
        int margin = (int) (duration * pixelsPerMillisecond) - padding * 2;

        // Hide the texts when the time or the first word of the title does not fit
        int overflow = 0;
        String time = TimeFormatter.formatHourMinute(start);
        Paint timePaint = holder.timeText.getPaint();
        float timeWidth = timePaint.measureText(time);

        if (timeWidth > margin) {
            overflow = 1;
        }

        if (overflow == 0) {
            // Only the first word of the title must fit; a title without spaces is measured whole.
            int width2 = model.getTitle().indexOf(' ');
            if (width2 == -1) {
                width2 = model.getTitle().length();
            }
            Paint titlePaint = holder.titleText.getPaint();
            timeWidth = titlePaint.measureText(model.getTitle(), 0, width2);

            if (timeWidth > margin) {
                overflow = 1;
            }
        }

        holder.image.setImageBitmap(null);
        SFRImageInfo info = model.getImageInfo();
        // The image is shown only for wide enough cells with non-local image info. A
        // ServiceException while loading hides it again.
        if (width < minImageWidth || info == null || info.isLocal()) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            try {
                ImageLoader.getInstance(context).loadLocalInfo(model.getImageInfo()).into(holder.image);
            } catch (ServiceException e) {
                holder.image.setVisibility(View.GONE);
            }
        }

        // The unknown-genre colour is set first, then replaced by the genre colour or transparency
        // below.
        holder.genreView.setBackgroundColor(context.getResources().getColor(R.color.tv_guide_genre_unknown_color));

        String genre = model.getGenre();
        holder.genreText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(genre)) {
            holder.genreText.setText(genre);
        } else {
            holder.genreText.setText(R.string.tv_guide_genre_unknown);
        }

        // When a genre list is given, programmes whose genre is not in it are hidden. An empty
        // list shows every programme.
        if (genre != null && genres.contains(genre)) {
            holder.genreView.setBackgroundResource(genreResolver.getColor(genre));
            view.setVisibility(View.VISIBLE);
        } else {
            holder.genreView.setBackgroundResource(android.R.color.transparent);
            view.setVisibility(genres.isEmpty() ? View.VISIBLE : View.GONE);
        }

        holder.recordingIcon.setVisibility(View.INVISIBLE);
        holder.scheduledIcon.setVisibility(View.INVISIBLE);

        // An overflowing cell keeps only its genre bar and hides its texts and icons.
        if (overflow != 0) {
            holder.genreText.setVisibility(View.VISIBLE);
            holder.genreText.setText("");
            holder.genreView.setVisibility(View.VISIBLE);
            holder.recordingIcon.setVisibility(View.INVISIBLE);
            holder.scheduledIcon.setVisibility(View.INVISIBLE);
            holder.timeText.setVisibility(View.INVISIBLE);
            holder.titleText.setVisibility(View.INVISIBLE);
        } else {
            holder.genreText.setVisibility(View.VISIBLE);
            holder.genreView.setVisibility(View.VISIBLE);

            holder.timeText.setText(time);
            holder.timeText.setVisibility(View.VISIBLE);

            holder.titleText.setText(model.getTitle());
            holder.titleText.setVisibility(View.VISIBLE);
        }

        // A start time of 0 hides the time label even when it fits.
        if (start == 0) {
            holder.timeText.setVisibility(View.INVISIBLE);
        }

        // Layout for each view
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        if (layout == null) {
            layout = new ViewGroup.LayoutParams(0, 0);
            view.setLayoutParams(layout);
        }

        // Width and height are written into the existing params object, whether it was already set
        // or created just above.
        layout.width = width;
        layout.height = context.getResources().getDimensionPixelSize(R.dimen.tv_guide_channel_height);
    }

    private void bindPlaceholder(View view, SFREpgProgram model) {

        ProgramViewHolder holder = (ProgramViewHolder) view.getTag();
        holder.program = null;
        view.setVisibility(View.VISIBLE);
        // A placeholder spans the whole window, from windowStart to windowEnd.
        int width = (int) ((getEndTime() - getWindowStart()) * pixelsPerMillisecond);

        holder.image.setVisibility(View.GONE);
        holder.recordingIcon.setVisibility(View.INVISIBLE);
        holder.scheduledIcon.setVisibility(View.INVISIBLE);
        holder.genreText.setVisibility(View.INVISIBLE);
        holder.genreText.setText("");
        holder.genreView.setVisibility(View.INVISIBLE);
        holder.recordingIcon.setVisibility(View.INVISIBLE);
        holder.scheduledIcon.setVisibility(View.INVISIBLE);
        holder.timeText.setVisibility(View.INVISIBLE);

        holder.titleText.setVisibility(View.VISIBLE);
        holder.titleText.setText(model.getTitle());

        // Layout for each view
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        if (layout == null) {
            layout = new ViewGroup.LayoutParams(0, 0);
            view.setLayoutParams(layout);
        }

        layout.width = width;
        layout.height = context.getResources().getDimensionPixelSize(R.dimen.tv_guide_channel_height);
    }

    @Override
    public int getWindowStartColumn() {
        return slotOffset;
    }

    @Override
    public long getWindowStart() {
        return windowStart;
    }

    /**
     *
     * @param tick  the new grid output time
     */
    public void resetTo(long tick) {

        // Clears next programmes, channels and order, then collapses the window to one instant. If
        // the window is already tick..tick, setWindow returns early and keeps the current
        // programmes and cache.
        setNextPrograms(null);

        channels = null;
        channelOrder = null;
        setWindow(tick, tick);
    }

    private void notifyChannelLoad(SFRChannel channel, int rowIndex) {
        if (channelListener != null) {
            // Called from the getters each time a row lacks current programmes, so the listener
            // can receive the same channel and window many times.
            channelListener.onChannelLoad(channel, rowIndex, windowStart, windowEnd);
        }
    }

    /**
     * program holds the bound programme, or null when the cell shows a placeholder.
     */
    public static class ProgramViewHolder {
        public ImageView image;
        public TextView titleText;
        public TextView timeText;
        public SFREpgProgram program;
        public TextView genreText;
        public View genreView;
        public ImageView recordingIcon;
        public ImageView scheduledIcon;
    }

    /**
     * Interface allowing clients to be notified when the EPG data of a channel is not loaded yet.
     */
    public interface ChannelLoadListener {

        /**
         * Receives the channel, its displayed row and the window bounds for which its programmes
         * are missing.
         */
        void onChannelLoad(SFRChannel channel, int rowIndex, long start, long end);

    }
}
