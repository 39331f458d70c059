/*
 * Feeds a RecyclerView with a flat list of wrapped entries: view type 0 is a section header with a
 * title and description, and view type 1 is a removable device row. The list passed to the
 * constructor is held by reference, and the adapter reads and edits it in place. Tapping a device
 * row marks its wrapper as deleting, swaps the delete icon for a progress bar and asks the
 * listener to remove the device. The caller then calls removeDevice to drop the row, or
 * clearDeleting to restore the icon. Every lookup builds a temporary ItemWrapper and relies on its
 * equals, which compares the wrapped item and the view type.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.device.Device;
import com.welvelia.android.tv.root.R;

import java.util.List;

/**
 * Adapter handling the device lists
 */
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.BaseViewHolder> {

    /**
     * Section to display on devices activities
     */
    public static class Section {
        /**
         * Written directly by SectionBuilder, which as a nested class can reach these fields; no
         * setters exist on Section itself.
         */
        protected String title;
        protected CharSequence description;

        public Section() {
        }

        public String getTitle() {
            return title;
        }

        public CharSequence getDescription() {
            return description;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Section section = (Section) o;

            // Only the title is compared, and TextUtils.equals treats two null titles as equal. So
            // a Section titled "A" with a new description equals the stored "A" section, which is
            // how updateSection finds the entry to replace.
            return !(!TextUtils.equals(title, section.title));

        }

        public static SectionBuilder builder() {
            return new SectionBuilder();
        }

        public static class SectionBuilder {
            /**
             * One Section instance per builder: build returns this same object each time, so
             * setters called after build still change the section already handed out.
             */
            private Section section = new Section();

            protected SectionBuilder() {
            }

            public Section build() {
                return section;
            }

            public SectionBuilder setTitle(String pTitle) {
                section.title = pTitle;
                return this;
            }

            public SectionBuilder setDescription(CharSequence description) {
                section.description = description;
                return this;
            }
        }
    }

    /**
     * Listener informed about device actions
     */
    public interface DeviceListener {
        /**
         * Called when the removal of a device is requested
         *
         * @param pDevice selected device
         */
        void onDeviceRemoveRequested(Device pDevice);
    }

    /**
     * Base for device viewholders
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Constructor
         *
         * @param pView Root view to bind
         */
        public BaseViewHolder(View pView) {
            super(pView);
        }
    }

    public class SectionViewHolder extends BaseViewHolder {

        protected final SFRTextView title;
        protected final SFRTextView description;

        /**
         * Constructor
         *
         * @param pView Root view to bind
         */
        public SectionViewHolder(View pView) {
            super(pView);

            // Views are looked up once per holder and reused on every rebind of a recycled holder.
            this.title = (SFRTextView) pView.findViewById(R.id.tv_devices_section_item_title);
            this.description = (SFRTextView) pView.findViewById(R.id.tv_devices_section_item_description);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View pView) {
            // Do nothing
        }
    }

    public class DeviceViewHolder extends BaseViewHolder {

        protected final LinearLayout container;
        protected final SFRTextView description;
        protected final ProgressBar progress;
        protected final ImageView deleteButton;

        /**
         * Constructor
         *
         * @param pView Root view to bind
         */
        public DeviceViewHolder(View pView) {
            super(pView);
            this.container = (LinearLayout) pView.findViewById(R.id.device);
            this.description = (SFRTextView) pView.findViewById(R.id.device_description);
            this.progress = (ProgressBar) pView.findViewById(R.id.device_delete_progress);
            this.deleteButton = (ImageView) pView.findViewById(R.id.device_delete_btn);

            // The click handler is attached to the container view, and onClick below turns such a
            // click into a removal request.
            this.container.setOnClickListener(this);

            // Starts in the idle state; bindItemViewHolder sets these two visibilities again from
            // the wrapper's deleting flag on every bind.
            this.progress.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.VISIBLE);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View pView) {
            if (DevicesAdapter.this.listener != null) {
                // getAdapterPosition returns NO_POSITION when the row is being removed or a layout
                // is pending, so such taps are dropped instead of indexing the list with -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // fetch corresponding device
                    Device device = getDevice(position);
                    ItemWrapper<Device> clicked = sections.get(position);
                    // The deleting flag stops repeated taps from sending a second removal request
                    // while one is pending. It is only cleared by clearDeleting, or the entry goes
                    // away through removeDevice.
                    if (device != null && clicked != null && !clicked.deleting) {
                        // notify delete request
                        clicked.deleting = true;
                        // The spinner is shown immediately on this holder; if the row is rebound
                        // later, bindItemViewHolder restores the same state from the flag set
                        // above.
                        progress.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        DevicesAdapter.this.listener.onDeviceRemoveRequested(device);
                    }
                }
            }
        }
    }

    /**
     * Pairs a list item with its view type (0 section, 1 device) and a per-entry flag for a
     * pending removal.
     */
    public static class ItemWrapper<T> {
        T item;
        int viewType;
        /**
         * Not part of equals, so indexOfDevice finds an entry whether or not its removal is
         * pending.
         */
        boolean deleting;

        public ItemWrapper(T pItem, int pViewType) {
            super();
            this.item = pItem;
            this.viewType = pViewType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "ItemWrapper [object=" + item + " viewType=" + viewType + "]";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            ItemWrapper other = (ItemWrapper) o;
            // Both the item and the view type must match. A device wrapper of type 1 never equals
            // a type 0 wrapper, even when the items are equal.
            if (!item.equals(other.item)) {
                return false;
            }
            if (viewType != other.viewType) {
                return false;
            }
            return true;

        }
    }

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DevicesAdapter.class);

    /**
     * May be null; DeviceViewHolder.onClick then ignores taps entirely.
     */
    private DeviceListener listener;

    // passed data sets
    private List<ItemWrapper> sections;

    /**
     * {@inheritDoc}
     */
    @Override
    public DevicesAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(DevicesAdapter.BaseViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewRecycled(DevicesAdapter.BaseViewHolder holder) {
        recycleViewHolder(holder);
    }

    /**
     * Constructor
     *
     * @param pItems    data items
     * @param pListener listener to inform about actions performed
     */
    public DevicesAdapter(List<ItemWrapper> pItems,
                          DeviceListener pListener) {
        super();
        this.listener = pListener;
        this.sections = pItems;
    }

    /**
     * indexOfDevice yields -1 when the device is absent, and the call then does nothing. Otherwise
     * the entry is removed from the shared list and only that row is reported removed, so
     * RecyclerView animates just that row.
     */
    public void removeDevice(Device pDevice) {
        int position = indexOfDevice(pDevice);
        if (position >= 0) {
            sections.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Resets the pending flag and rebinds the row, so bindItemViewHolder hides the progress bar
     * and shows the delete icon again.
     */
    public void clearDeleting(Device pDevice) {
        int position = indexOfDevice(pDevice);

        ItemWrapper wrapper = sections.get(position);
        if (wrapper != null) {
            wrapper.deleting = false;
        }
        notifyItemChanged(position);
    }

    /**
     * Matching is by title only, through Section.equals. Example: a stored section ("A", "old")
     * and an update ("A", "new") meet at the same index; that slot gets a fresh type 0 wrapper and
     * is rebound.
     */
    public void updateSection(Section pSection) {
        int position = indexOfSection(pSection);
        if (position >= 0) {
            sections.set(position, new ItemWrapper<Section>(pSection, 0));
            notifyItemChanged(position);
        }
    }

    /**
     * indexOf calls equals against each element, so the probe must carry view type 1 to match
     * device entries.
     */
    private int indexOfDevice(Device pDevice) {
        ItemWrapper<Device> wrapper = new ItemWrapper<Device>(pDevice, 1);
        return sections.indexOf(wrapper);
    }

    private int indexOfSection(Section pSection) {
        ItemWrapper<Section> wrapper = new ItemWrapper<Section>(pSection, 0);
        return sections.indexOf(wrapper);
    }

    /**
     * The cast assumes the entry at this position holds a Device; the only caller is
     * DeviceViewHolder.onClick, whose row has view type 1.
     */
    private Device getDevice(int pPosition) {
        ItemWrapper wrapper = sections.get(pPosition);

        return (Device) wrapper.item;
    }

    /**
     * Overridden to determine view holder type
     *
     * @param position position in the dataset
     * @return 0 for a section, 1 for a device
     */
    @Override
    public int getItemViewType(int position) {
        ItemWrapper item = sections.get(position);
        // This value is what RecyclerView passes to onCreateViewHolder, and from there to
        // createItemViewHolder.
        return item.viewType;
    }

    /**
     * Create the view holder meant to represent a device or device section item based on viewType
     *
     * @param pParent   parent view
     * @param viewType 0 for a section, 1 for a device
     * @return created view holder
     */
    public BaseViewHolder createItemViewHolder(ViewGroup pParent, int viewType) {
        BaseViewHolder holder;
        // 0 inflates the section layout and 1 the device layout; any other view type throws an
        // Error.
        switch (viewType) {
            case 0:
                holder = new SectionViewHolder(LayoutInflater.from(pParent.getContext()).inflate(R.layout.tv_devices_section_item, pParent, false));
                break;
            case 1:
                holder = new DeviceViewHolder(LayoutInflater.from(pParent.getContext()).inflate(R.layout.tv_devices_device_item, pParent, false));
                break;
            default:
                throw new Error("onCreateViewHolder(parent:" + pParent + " viewType:" + viewType + ") failed -> unknown item instance");
        }
        return holder;
    }

    /**
     * Bind an ui element to a specific data item
     *
     * @param pHolder   view holder to bind to
     * @param position item to represent
     */
    public void bindItemViewHolder(BaseViewHolder pHolder, int position) {
        if (pHolder instanceof DeviceViewHolder) {
            DeviceViewHolder holder = (DeviceViewHolder) pHolder;
            if (holder != null) {

                ItemWrapper<Device> wrapper = sections.get(position);
                // Text is set only when the entry really wraps a Device, but the progress state
                // below is applied either way.
                if (wrapper.item instanceof Device) {
                    Device device = wrapper.item;
                    holder.description.setText(device.getDescription());
                }

                // Both branches set both views because holders are recycled; without the else
                // branch, a reused holder could keep a previous row's progress bar.
                if (wrapper.deleting) {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.deleteButton.setVisibility(View.GONE);
                } else {
                    holder.progress.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (pHolder instanceof SectionViewHolder) {
            SectionViewHolder holder = (SectionViewHolder) pHolder;
            if (holder != null) {
                ItemWrapper<Section> wrapper = sections.get(position);
                if (wrapper.item instanceof Section) {
                    Section item = wrapper.item;
                    holder.title.setText(item.getTitle());
                    holder.description.setText(item.getDescription());
                }
            }
        } else {
            throw new Error("onBindViewHolder(viewHolder:" + pHolder + " position:" + position + ") failed -> unknown instance type");
        }
    }

    /**
     * Prepare view to be recycled
     *
     * @param pHolder view holder to recycle
     */
    public void recycleViewHolder(BaseViewHolder pHolder) {
        // No per-holder cleanup is done; this only delegates to the default RecyclerView
        // behaviour.
        super.onViewRecycled(pHolder);
    }

    /**
     * Returns items count
     *
     * @return items count
     */
    @Override
    public int getItemCount() {
        // The count reads the shared list directly, so changes the caller makes to that list must
        // be followed by a matching notify call.
        return sections.size();
    }
}
