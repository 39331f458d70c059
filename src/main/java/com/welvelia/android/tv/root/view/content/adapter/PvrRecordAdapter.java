/*
 * Renders PVR recordings grouped under section titles. The constructor flattens a SectionList into
 * one list of wrapped items, each section followed by its records, and keeps an index from each
 * record to its wrapper so positions can be looked up. Each record row gets two sub-states at bind
 * time, a selection flag and delete-confirmation data, stored per record so that the selection
 * listener and showConfirmation/hideConfirmation reach whichever row is bound to that record; both
 * are dropped on recycle. Only one record is selected at a time, and selecting it reveals that
 * row's action buttons. Static helpers find a record's on-screen holder to start or stop an
 * action's loading indicator.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.pvr.impl.labox.model.LaBoxFibreRecord;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.widget.ConfirmContentActionView;
import com.welvelia.android.tv.root.view.widget.ConfirmContentActionView.ConfirmActionListener;
import com.welvelia.android.tv.root.view.widget.ConfirmContentActionView.ConfirmationData;
import com.welvelia.android.tv.root.view.widget.ContentActionView;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ConfigProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Support items of type {@link SFRRecord}</p>
 * <p>Support items of type {@link Section} which provide title of records list</p>
 */
public class PvrRecordAdapter extends RecyclerView.Adapter {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PvrRecordAdapter.class);

    /**
     * A Section of SFRRecords displayed under a title
     */
    public static class Section {
        String title;
        List<SFRRecord> records = new ArrayList<>();


        /**
         * build returns the same Section the builder has been filling, so later setTitle or
         * addRecord calls on the builder still change a section that was already built.
         */
        public static SectionBuilder builder() {
            return new SectionBuilder();
        }

        public static class SectionBuilder {
            private Section section = new Section();

            protected SectionBuilder() {

            }

            public Section build() {
                return section;
            }

            public SectionBuilder setTitle(String title) {
                section.title = title;
                return SectionBuilder.this;
            }

            public SectionBuilder addRecord(SFRRecord record) {
                section.records.add(record);
                return SectionBuilder.this;
            }
        }
    }

    /**
     * A List of {@link Section} used to set the data of an adapter
     */
    public static class SectionList {
        /**
         * getSections exposes this list itself, but the adapter constructor reads it only once, so
         * changes made after construction do not reach an existing adapter.
         */
        private List<Section> sections = new ArrayList<>();

        public List<Section> getSections() {
            return sections;
        }

        public static SectionListBuilder builder() {
            return new SectionListBuilder();
        }

        public static class SectionListBuilder {
            private SectionList list = new SectionList();

            protected SectionListBuilder() {

            }

            public SectionList build() {
                return list;
            }

            public SectionListBuilder addSection(Section section) {
                list.sections.add(section);
                return SectionListBuilder.this;
            }
        }
    }

    public enum RecordAction {
        WATCH_ON_DEVICE, WATCH_ON_TV, DELETE, SELECT
    }

    public interface OnRecordSelectedListener {
        void onRecordSelected(SFRRecord record);
    }

    public interface OnActionListener {
        void onAction(RecordAction action, SFRRecord record);
    }

    public static class ListItem<T> {
        /**
         * Static, so it is shared by every ListItem whatever its type parameter; each wrapper
         * created in the process gets a distinct id.
         */
        private static AtomicInteger idGenerator = new AtomicInteger(0);

        private int id;
        private T item;


        public ListItem(T item) {
            id = idGenerator.getAndIncrement();
            this.item = item;
        }

        T getItem() {
            return item;
        }

        /**
         * Equality uses the generated id, not the wrapped object, so two wrappers around the same
         * record are not equal; positionOf relies on this to find the exact wrapper stored in
         * itemsByRecord.
         */
        @Override
        public boolean equals(Object object) {
            boolean retVal = false;

            if (object instanceof ListItem) {
                retVal = ((ListItem) object).id == id;
            }

            return retVal;
        }
    }

    // Enum types
    private enum ViewType {
        /**
         * getItemViewType returns the ordinal and createItemViewHolder maps it back with values(),
         * so the view types are 0 for sections and 1 for records.
         */
        SECTION, SFR_RECORD
    }

    // Fields
    private List<ListItem> items = new ArrayList<>();
    /**
     * Maps a record to the wrapper stored in items so positionOf can find its index; lookups
     * depend on how SFRRecord defines equality and hashing.
     */
    private HashMap<SFRRecord, ListItem> itemsByRecord = new HashMap<>();

    private final Context context;

    /**
     * Session id from the application context, or null when that context does not implement
     * ConfigProvider; binding shows a LaBox record's photo only when the photo differs from this
     * value.
     */
    private final String ownerId;

    private OnActionListener actionListener;
    private OnRecordSelectedListener selectionListener;

    private boolean deviceWatchEnabled;
    private boolean tvWatchEnabled;

    /**
     * The one record whose action row is shown, or null; it is compared by reference throughout.
     */
    private SFRRecord selectedRecord = null;

    /**
     * The last confirmation data passed to showConfirmation or hideConfirmation. Only a later bind
     * of confirmRecord starts from this value; other record rows start hidden.
     */
    private ConfirmationData confirmState = new ConfirmationData(false, null, null);
    private SFRRecord confirmRecord = null;

    // ObservableValues used as sub-states
    private final HashMap<SFRRecord, ObservableValue<Boolean>> selectionStates = new HashMap<>();
    private final HashMap<SFRRecord, ObservableValue<ConfirmationData>> confirmStates = new HashMap<>();

    // Constructors

    public PvrRecordAdapter(Context context, SectionList sections) {
        this.context = context;
        if (context.getApplicationContext() instanceof ConfigProvider) {
            this.ownerId = ((ConfigProvider) context.getApplicationContext()).getServiceProvider().getService(AppContext.class).getSessionInfo().getSessionId();
        } else {
            this.ownerId = null;
        }

        // A null SectionList leaves the adapter empty; otherwise each section's wrapper is added
        // before the wrappers of its records.
        if (sections != null) {
            for (Section section : sections.getSections()) {
                items.add(new ListItem<>(section));
                for (SFRRecord record : section.records) {
                    ListItem<SFRRecord> listItem = new ListItem<>(record);
                    items.add(listItem);
                    itemsByRecord.put(record, listItem);
                }
            }
        }

        // Toggles the single selection: tapping the selected record deselects it, and tapping
        // another record first clears the old row's flag and then sets the new one. For example,
        // with a1 selected, tapping a2 sets a1's flag to false and a2's to true. A record without
        // a bound row has no selection value, so it cannot become selected, and if neither row is
        // bound selectedRecord stays unchanged.
        selectionListener = new OnRecordSelectedListener() {
            @Override
            public void onRecordSelected(SFRRecord record) {
                ObservableValue<Boolean> recordSelection = selectionStates.get(record);

                if (selectedRecord == null) {
                    if (recordSelection != null) {
                        selectedRecord = record;

                        recordSelection.setValue(true);
                    }
                } else if (selectedRecord == record) {
                    if (recordSelection != null) {
                        selectedRecord = null;
                        recordSelection.setValue(false);
                    }
                } else {
                    ObservableValue<Boolean> oldRecordSelection = selectionStates.get(selectedRecord);

                    if (oldRecordSelection != null) {
                        selectedRecord = null;
                        oldRecordSelection.setValue(false);
                    }
                    if (recordSelection != null) {
                        selectedRecord = record;

                        recordSelection.setValue(true);
                    }
                }
            }
        };
    }


    // Adapter's utilities
    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Each watch toggle rebinds every row through notifyDataSetChanged, because button visibility
     * is applied only during binding.
     */
    public void enableDeviceWatch() {
        deviceWatchEnabled = true;
        notifyDataSetChanged();
    }

    public void disableDeviceWatch() {
        deviceWatchEnabled = false;
        notifyDataSetChanged();
    }

    public void enableTvWatch() {
        tvWatchEnabled = true;
        notifyDataSetChanged();
    }

    public void disableTvWatch() {
        tvWatchEnabled = false;
        notifyDataSetChanged();
    }

    // Delete action management methods
    public void showConfirmation(final SFRRecord record, final String text, final ConfirmActionListener onCfmSuccess) {
        // Ignored when the record has no bound row. Setting the value passes the data to the
        // delete view through the observer attached at bind time.
        final ObservableValue<ConfirmationData> recordState = confirmStates.get(record);
        if (recordState != null) {
            this.confirmState = new ConfirmationData(true, text, onCfmSuccess);
            this.confirmRecord = record;
            recordState.setValue(confirmState);
        }
    }

    public void hideConfirmation(final SFRRecord record) {
        final ObservableValue<ConfirmationData> recordState = confirmStates.get(record);
        if (recordState != null) {
            // Recording the hidden state for this record means a later rebind of that record also
            // starts with the confirmation hidden.
            this.confirmState = new ConfirmationData(false, null, null);
            this.confirmRecord = record;
            recordState.setValue(confirmState);
        }
    }

    // Utilities to handle the status of an action for any record
    public static void dispatchAction(final RecyclerView list, SFRRecord record, RecordAction action) {
        // Nothing happens when the record's row is not on screen, and any failure while starting
        // the loading indicator is swallowed; resetAction behaves the same way for stopping it.
        if (list != null) {
            final RecordViewHolder holder = findRecordViewHolder(list, record);
            if (holder != null) {
                try {
                    holder.startAction(action);
                } catch (Exception ignore) {
                }
            }
        }
    }

    public static void resetAction(final RecyclerView list, SFRRecord record, RecordAction action) {
        if (list != null) {
            final RecordViewHolder holder = findRecordViewHolder(list, record);
            if (holder != null) {
                try {
                    holder.stopAction(action);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * A record missing from itemsByRecord gives a null wrapper, and indexOf(null) on this list
     * returns -1, the same value as RecyclerView.NO_POSITION.
     */
    public int positionOf(SFRRecord record) {
        ListItem<SFRRecord> listItem = itemsByRecord.get(record);
        return items.indexOf(listItem);
    }

    // RecyclerView.Adapter's implementation

    @Override
    public int getItemViewType(int position) {
        int retVal;

        final ListItem listItem = items.get(position);
        // Throws an Error for any wrapped object that is neither a Section nor an SFRRecord.
        if (listItem.getItem() instanceof Section) {
            retVal = ViewType.SECTION.ordinal();
        } else if (listItem.getItem() instanceof SFRRecord) {
            retVal = ViewType.SFR_RECORD.ordinal();
        } else {
            throw new Error("getItemViewType(position:" + position + ") failed -> unknown item instance");
        }

        return retVal;
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder retVal;

        // Reverses the ordinal returned by getItemViewType; a viewType outside 0..1 throws
        // ArrayIndexOutOfBoundsException before the switch is reached.
        final ViewType type = ViewType.values()[viewType];
        switch (type) {
            case SFR_RECORD:
                retVal = new RecordViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.tv_pvr_record_item, parent, false));
                break;
            case SECTION:
                retVal = new SectionViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.tv_pvr_section_item, parent, false));
                break;
            default:
                throw new Error("onCreateViewHolder(parent:" + parent + " viewType:" + ViewType.values()[viewType] + ") failed -> unknown item instance");

        }

        return retVal;
    }

    private static RecordViewHolder findRecordViewHolder(RecyclerView list, SFRRecord record) {
        // Returns null whenever the list's adapter is not a PvrRecordAdapter, so the static
        // helpers do nothing for other adapters.
        if (list == null || list.getAdapter() == null || record == null || !(list.getAdapter() instanceof PvrRecordAdapter)) {
            return null;
        }

        final PvrRecordAdapter adapter = (PvrRecordAdapter) list.getAdapter();
        int position = adapter.positionOf(record);
        if (position != RecyclerView.NO_POSITION) {
            // findViewHolderForAdapterPosition gives null when no laid-out row has that position.
            // positionOf only yields positions of record wrappers, so the cast targets a record
            // row.
            return (RecordViewHolder) list.findViewHolderForAdapterPosition(position);
        } else {
            return null;
        }
    }

    public void bindItemViewHolder(final BaseViewHolder holder, final int position) {
        if (holder instanceof RecordViewHolder) {
            final RecordViewHolder recordHolder = (RecordViewHolder) holder;
            if (recordHolder != null) {
                final SFRRecord record = (SFRRecord) items.get(position).getItem();
                // The holder keeps the bound record, so its click listeners and
                // recycleItemViewHolder act on the row's current record.
                recordHolder.record = record;

                final ImageLoader imageLoader = ImageLoader.getInstance(context);
                imageLoader.into(recordHolder.screenshot);

                imageLoader.into(recordHolder.epgLogo);

                // clear old image
                recordHolder.screenshot.setImageDrawable(null);

                // A LaBox record's photo takes priority and is cropped to fill, unless it is empty
                // or equals ownerId. Otherwise the image URL is shown fitted, and when neither is
                // present the screenshot is hidden.
                if (record instanceof LaBoxFibreRecord
                        && StringUtils.isNotEmpty(((LaBoxFibreRecord) record).photo)
                        && !TextUtils.equals(((LaBoxFibreRecord) record).photo, ownerId)) {
                    recordHolder.screenshot.setVisibility(View.VISIBLE);
                    recordHolder.screenshot.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.loadPath(((LaBoxFibreRecord) record).photo).into(recordHolder.screenshot);
                } else if (StringUtils.isNotEmpty(record.getImageUrl())) {
                    recordHolder.screenshot.setVisibility(View.VISIBLE);
                    recordHolder.screenshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageLoader.loadPath(record.getImageUrl()).into(recordHolder.screenshot);
                } else {
                    recordHolder.screenshot.setVisibility(View.GONE);
                }

                // clear old epg logo
                recordHolder.epgLogo.setImageDrawable(null);

                // The logo uses the same image URL as the screenshot's fallback path and is hidden
                // when that URL is empty.
                if (StringUtils.isNotEmpty(record.getImageUrl())) {
                    recordHolder.epgLogo.setVisibility(View.VISIBLE);
                    imageLoader.loadPath(record.getImageUrl()).into(recordHolder.epgLogo);
                } else {
                    recordHolder.epgLogo.setVisibility(View.GONE);
                }

                recordHolder.titleView.setText(record.title);
                recordHolder.scheduleView.setText(DateUtils.formatTime(record.startTime) + " - " + DateUtils.formatTime(record.endTime));

                // Watch buttons appear only for completed recordings, and then each one only while
                // its own flag is enabled.
                if (record.getStatus() == SFRRecord.RecordStatus.COMPLETED) {
                    if (deviceWatchEnabled) {
                        recordHolder.watchAction.setVisibility(View.VISIBLE);
                    } else {
                        recordHolder.watchAction.setVisibility(View.GONE);
                    }

                    if (tvWatchEnabled) {
                        recordHolder.watchOnTvAction.setVisibility(View.VISIBLE);
                    } else {
                        recordHolder.watchOnTvAction.setVisibility(View.GONE);
                    }
                } else {
                    recordHolder.watchAction.setVisibility(View.GONE);
                    recordHolder.watchOnTvAction.setVisibility(View.GONE);
                }

                if (record.deletable) {
                    recordHolder.deleteAction.setVisibility(View.VISIBLE);
                } else {
                    recordHolder.deleteAction.setVisibility(View.GONE);
                }

                // Only in-progress recordings (red icon) and not-started recordings show a status
                // icon.
                switch (record.getStatus()) {
                    case IN_PROGRESS:
                        recordHolder.statusIcon.setVisibility(View.VISIBLE);
                        recordHolder.statusIcon.setImageResource(R.drawable.picto_fiche_record_red);
                        break;
                    case NOT_STARTED:
                        recordHolder.statusIcon.setVisibility(View.VISIBLE);
                        recordHolder.statusIcon.setImageResource(R.drawable.picto_fiche_record);
                        break;
                    default:
                        recordHolder.statusIcon.setVisibility(View.GONE);
                        break;
                }

                // Visibility is set directly here because the new selection value below is never
                // notified, unlike the confirmation value.
                if (selectedRecord == record) {
                    recordHolder.showActions();
                } else {
                    recordHolder.hideActions();
                }

                // A fresh value on each bind replaces any earlier entry for this record, so the
                // selection listener always updates the most recently bound row.
                ObservableValue<Boolean> recordSelection = new ObservableValue<>(selectedRecord == record);
                recordSelection.addObserver(recordHolder.selectionObserver);

                selectionStates.put(record, recordSelection);

                // Starts from the shared confirmState only for the record it was set for.
                ObservableValue<ConfirmationData> recordState = new ObservableValue<>(
                        record == confirmRecord ? confirmState : new ConfirmationData(false, null, null));
                recordState.addObserver(recordHolder.deleteAction.getConfirmationDataObserver());
                // The recycled holder's view still shows its previous record's confirmation.
                recordState.notifyChanged();

                confirmStates.put(record, recordState);
            }
        } else if (holder instanceof SectionViewHolder) {
            final SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            if (sectionHolder != null) {
                final Section section = (Section) items.get(position).getItem();
                sectionHolder.titleView.setText(section.title);
            }
        } else {
            throw new Error("onBindViewHolder(viewHolder:" + holder + " position:" + position + ") failed -> unknown instance type");
        }
    }

    public void recycleItemViewHolder(final BaseViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof RecordViewHolder) {
            final RecordViewHolder recordHolder = (RecordViewHolder) holder;
            ImageLoader.getInstance(context).into(recordHolder.screenshot);
            ImageLoader.getInstance(context).into(recordHolder.epgLogo);

            // Dropping both sub-states turns selection taps and confirmation calls for this record
            // into no-ops until it is bound again. selectedRecord and confirmRecord are kept, so
            // the next bind restores the selection and the last confirmation for that record.
            selectionStates.remove(recordHolder.record);
            confirmStates.remove(recordHolder.record);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItemViewHolder((BaseViewHolder) viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItemViewHolder((BaseViewHolder) holder);
    }

    // ViewHolders
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    // Section Item ViewHolder
    public class SectionViewHolder extends BaseViewHolder {

        protected final SFRTextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);

            this.titleView = (SFRTextView) itemView.findViewById(R.id.tv_pvr_section_item_title);
        }
    }

    // Record Item ViewHolder
    public class RecordViewHolder extends BaseViewHolder {

        /**
         * Set on each bind and read by the click listeners, so it is null until the holder is
         * first bound.
         */
        public SFRRecord record;

        protected final LinearLayout actionsContainer;

        protected final ImageView screenshot;
        protected final ImageView epgLogo;

        protected final SFRTextView titleView;
        protected final SFRTextView scheduleView;
        protected final SFRTextView channelView;

        protected final ImageView statusIcon;

        protected final ContentActionView watchAction;
        protected final ContentActionView watchOnTvAction;

        protected final ConfirmContentActionView deleteAction;

        /**
         * Shows or hides the action row whenever the selection listener changes the value this row
         * was bound to.
         */
        private ValueObserver<Boolean> selectionObserver = new ValueObserver<Boolean>() {
            @Override
            public void onValueChanged(Boolean isSelected) {
                if (isSelected) {
                    showActions();
                } else {
                    hideActions();
                }
            }
        };

        public RecordViewHolder(View itemView) {
            super(itemView);

            actionsContainer = (LinearLayout) itemView.findViewById(R.id.tv_pvr_record_actions_container);
            // Actions start hidden and become visible only while this row's record is the selected
            // one.
            actionsContainer.setVisibility(View.GONE);

            screenshot = (ImageView) itemView.findViewById(R.id.tv_pvr_record_screenshot);

            epgLogo = (ImageView) itemView.findViewById(R.id.tv_pvr_record_epg_logo);

            titleView = (SFRTextView) itemView.findViewById(R.id.tv_pvr_record_title);
            scheduleView = (SFRTextView) itemView.findViewById(R.id.tv_pvr_record_schedule);
            channelView = (SFRTextView) itemView.findViewById(R.id.tv_pvr_record_channel);

            statusIcon = (ImageView) itemView.findViewById(R.id.tv_pvr_record_status);

            watchAction = (ContentActionView) itemView.findViewById(R.id.tv_pvr_record_watch_action);
            watchAction.setTitle(R.string.tv_pvr_record_action_watch);
            watchAction.setIcon(R.drawable.picto_play);
            watchAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAction(RecordAction.WATCH_ON_DEVICE, record);
                    }
                }
            });

            watchOnTvAction = (ContentActionView) itemView.findViewById(R.id.tv_pvr_record_watch_on_tv_action);
            watchOnTvAction.setTitle(R.string.tv_pvr_record_action_watch_on_tv);
            watchOnTvAction.setIcon(R.drawable.picto_fiche_regarder_sur_tv);
            watchOnTvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAction(RecordAction.WATCH_ON_TV, record);
                    }
                }
            });

            deleteAction = (ConfirmContentActionView) itemView.findViewById(R.id.tv_pvr_record_delete_action);
            deleteAction.setTitle(R.string.tv_pvr_record_action_delete);
            deleteAction.setIcon(R.drawable.icn_bezel_supprimer_enabled);
            deleteAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAction(RecordAction.DELETE, record);
                    }
                }
            });

            // Tapping the row body goes through the adapter's shared selection listener; the
            // action listener is not called.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionListener.onRecordSelected(record);
                }
            });
        }

        /**
         * SELECT has no button, so it falls through the switch and does nothing; stopAction
         * handles it the same way.
         */
        protected void startAction(RecordAction action) {
            switch (action) {
                case DELETE:
                    deleteAction.startLoading();
                    break;
                case WATCH_ON_DEVICE:
                    watchAction.startLoading();
                    break;
                case WATCH_ON_TV:
                    watchOnTvAction.startLoading();
                    break;
            }
        }

        protected void stopAction(RecordAction action) {
            switch (action) {
                case DELETE:
                    deleteAction.stopLoading();
                    break;
                case WATCH_ON_DEVICE:
                    watchAction.stopLoading();
                    break;
                case WATCH_ON_TV:
                    watchOnTvAction.stopLoading();
                    break;
            }
        }

        private void showActions() {
            actionsContainer.setVisibility(View.VISIBLE);
        }

        private void hideActions() {
            actionsContainer.setVisibility(View.GONE);
        }
    }
}
