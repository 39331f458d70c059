/*
 * Builds a picker that offers audio and subtitle combinations, expressed as TrackVersion values,
 * from the track codes reported for the current stream. setTracks stores the track arrays,
 * resolves the starting selection with resolveTrackType and calls populateItems. populateItems
 * works out which combinations the tracks allow, rebuilds the item rows and marks the current
 * choice. A click on a row stores its TrackVersion, tells the listener, rebuilds the rows and
 * calls toggle. The audio and subtitle arrays and selectedTrack are shared between these steps, so
 * populateItems shows nothing new until setTracks has supplied both arrays.
 */
package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.core.AndroidVersion;

import java.util.ArrayList;

public class VMPicker extends TvPicker {

    protected Context context;
    /**
     * Receives the chosen TrackVersion on every item click; it may stay null, in which case clicks
     * only update the rows.
     */
    protected OnTrackChangedListener listener;
    protected String[] audioTracks;
    protected String[] subtitleTracks;
    /**
     * The current choice; populateItems uses it to mark the matching row and onItemClicked
     * replaces it with the clicked row's tag.
     */
    protected TrackVersion selectedTrack;

    public VMPicker(Context context) {
        this(context, null);
        this.context = context;
    }

    public VMPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Both arguments must be non-null because equalsIgnoreCase is called on them. The audio code
     * picks the VF or VO group and the subtitle code adds the _ST form. For example, audio
     * "AUDIO_FRE" with subtitle "" gives VF, while audio "eng" with subtitle "TEXTSTREAM_FRA"
     * gives VO_ST. Any audio code outside the three listed, including the empty string, falls into
     * the VO group.
     */
    public TrackVersion resolveTrackType(String audio, String subtitle) {
        TrackVersion selectedVersion = TrackVersion.VF;

        if (audio.equalsIgnoreCase("audio_fra") || audio.equalsIgnoreCase("audio_fre") || audio.equalsIgnoreCase("fra")) {
            if (subtitle.equalsIgnoreCase("textstream_fra") || subtitle.equalsIgnoreCase("textstream_fre") || subtitle.equalsIgnoreCase("fre")) {
                selectedVersion = TrackVersion.VF_ST;
            } else {
                selectedVersion = TrackVersion.VF;
            }
        } else {
            if (subtitle.equalsIgnoreCase("textstream_fra") || subtitle.equalsIgnoreCase("textstream_fre") || subtitle.equalsIgnoreCase("fre")) {
                selectedVersion = TrackVersion.VO_ST;
            } else {
                selectedVersion = TrackVersion.VO;
            }
        }

        return selectedVersion;
    }


    /**
     * Both arrays must be non-null because their lengths are read. An index outside its array,
     * such as -1, becomes an empty string, which resolveTrackType never matches, so selectedAudio
     * -1 with selectedSubtitle -1 resolves to VO. The resolved value is stored before
     * populateItems runs so the rebuilt rows are marked with it.
     */
    public TrackVersion setTracks(String[] audioTracks, int selectedAudio, String[] subtitleTracks, int selectedSubtitle) {
        this.audioTracks = audioTracks;
        this.subtitleTracks = subtitleTracks;

        String audio = "";
        if (selectedAudio >= 0 && selectedAudio < audioTracks.length) {
            audio = audioTracks[selectedAudio];
        }

        String subtitle = "";
        if (selectedSubtitle >= 0 && selectedSubtitle < subtitleTracks.length) {
            subtitle = subtitleTracks[selectedSubtitle];
        }


        selectedTrack = resolveTrackType(audio, subtitle);
        populateItems();

        return selectedTrack;
    }

    @Override
    protected void populateItems() {

        // Until setTracks has supplied both arrays there is nothing to derive, so the current rows
        // are left untouched.
        if (this.audioTracks == null || this.subtitleTracks == null) {
            return;
        }
        
        boolean vo = false;
        boolean vf = false;
        boolean vest = false;

        // Each audio code switches on exactly one group: the three listed codes set vf and every
        // other code sets vo, so a stream can offer both groups.
        for (int i = 0; i < this.audioTracks.length; i++) {
            String audio = this.audioTracks[i];

            if (audio.equalsIgnoreCase("audio_fra") || audio.equalsIgnoreCase("audio_fre") || audio.equalsIgnoreCase("fra")) {
                vf = true;
            } else {
                vo = true;
            }
        }

        // A single matching subtitle track enables the _ST form for both groups, whichever audio
        // group it belongs with.
        for (int i = 0; i < this.subtitleTracks.length; i++) {
            String subtitle = this.subtitleTracks[i];
            if (subtitle.equalsIgnoreCase("textstream_fra") || subtitle.equalsIgnoreCase("textstream_fre") || subtitle.equalsIgnoreCase("fre")) {
                vest = true;
            }
        }

        // The list is built in the order VO_ST, VO, VF_ST, VF. Because populateItems(list) inserts
        // every row at index 0, the rows appear reversed. For example, audio {"fra", "eng"} with
        // subtitles {"fre"} gives the list [VO_ST, VO, VF_ST, VF] and the rows VF, VF_ST, VO,
        // VO_ST from top to bottom.
        ArrayList<TrackVersion> items = new ArrayList<TrackVersion>();
        if (vo) {
            if (vest) {
                items.add(TrackVersion.VO_ST);
            }
            items.add(TrackVersion.VO);
        }

        if (vf) {
            if (vest) {
                items.add(TrackVersion.VF_ST);
            }
            items.add(TrackVersion.VF);
        }

        // With only one possible combination there is nothing to choose, so the rows are not
        // rebuilt and the earlier rows stay in place.
        if (items.size() > 1) {
            populateItems(items);
        }

        if (selectedTrack != null) {
            updateCheckedState(selectedTrack);
            updateActivatedState(selectedTrack);
        }

    }

    @Override
    public final void onItemClicked(final TvPickerItem picker) {
        // The tag was set to a TrackVersion when the row was built, so the cast matches every row
        // made by populateItems(list).
        selectedTrack = (TrackVersion) picker.getTag();

        if (listener != null) {
            listener.onTrackChanged(selectedTrack);
        }

        // Rebuilding the rows moves the checked and activated marks to the new selectedTrack
        // before the picker is toggled.
        populateItems();
        toggle();
    }

    public final void setListener(OnTrackChangedListener listener) {
        this.listener = listener;
    }

    public interface OnTrackChangedListener {
        public void onTrackChanged(TrackVersion track);
    }

    protected final void updateCheckedState(final TrackVersion currentTrack) {
        for (int childIndex = 0; childIndex < this.itemContainer.getChildCount(); childIndex++) {
            final TvPickerItem pickerItem = (TvPickerItem) this.itemContainer.getChildAt(childIndex);
            // Reference comparison is enough because each enum constant is a single instance, so
            // this is true only for the row tagged with currentTrack.
            final boolean isChecked = currentTrack != null && currentTrack == pickerItem.getTag();

            pickerItem.setChecked(isChecked);

        }
    }

    protected final void updateActivatedState(final TrackVersion currentTrack) {
        for (int childIndex = 0; childIndex < this.itemContainer.getChildCount(); childIndex++) {
            final TvPickerItem pickerItem = (TvPickerItem) this.itemContainer.getChildAt(childIndex);
            final boolean isActivated = currentTrack != null && currentTrack == pickerItem.getTag();

            // setActivated is only available from API 11
            if (AndroidVersion.getSdkVersion() >= 11) {
                pickerItem.setActivated(isActivated);
            } else {
                pickerItem.setPressed(isActivated);
            }

            // The activated row is the current choice, so it is made unclickable and clicking it
            // again cannot fire onItemClicked.
            final boolean isClickable = !isActivated;
            pickerItem.setClickable(isClickable);

        }
    }

    protected final void populateItems(final ArrayList<TrackVersion> tracks) {
        // Replaces the header title and removes every existing row before the new rows are added.
        this.bandwidthItem.setTitle(context.getString(R.string.vm_picker_title));

        this.itemContainer.removeAllViews();

        for (final TrackVersion track : tracks) {
            final TvPickerItem item = new TvPickerItem(getContext());
            item.setOnClickListener(this.itemClickListener);
            item.setFocusable(true);

            switch (track) {
                case VF:
                    item.setTitle(getContext().getString(R.string.vm_picker_vf));
                    item.setTag(track);
                    // Each row is inserted at index 0 rather than appended, so the last element of
                    // tracks ends up at the top.
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VF_ST:
                    item.setTitle(getContext().getString(R.string.vm_picker_vf_st));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VO:
                    item.setTitle(getContext().getString(R.string.vm_picker_vo));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                // VO_QAA rows reuse the VO title, so on screen they look the same as VO and differ
                // only by their tag.
                case VO_QAA:
                    item.setTitle(getContext().getString(R.string.vm_picker_vo));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VO_ST:
                    item.setTitle(getContext().getString(R.string.vm_picker_vo_st));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VALL:
                    item.setTitle(getContext().getString(R.string.vm_picker_vall));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VANG:
                    item.setTitle(getContext().getString(R.string.vm_picker_vang));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VESP:
                    item.setTitle(getContext().getString(R.string.vm_picker_vesp));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VITA:
                    item.setTitle(getContext().getString(R.string.vm_picker_vita));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VMAL_E:
                    item.setTitle(getContext().getString(R.string.vm_picker_vmal_e));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VMAL_V:
                    item.setTitle(getContext().getString(R.string.vm_picker_vmal_v));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VPOL:
                    item.setTitle(getContext().getString(R.string.vm_picker_vpol));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VPOR:
                    item.setTitle(getContext().getString(R.string.vm_picker_vpor));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                case VRUS:
                    item.setTitle(getContext().getString(R.string.vm_picker_vrus));
                    item.setTag(track);
                    this.itemContainer.addView(item, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    break;
                default:
                    new StringBuilder("Unknown track ").append(track.name());
                    break;
            }
        }

    }

    /**
     * populateItems only produces VF, VF_ST, VO and VO_ST; rows for the other constants appear
     * only when a list holding them is passed to populateItems(list).
     */
    public enum TrackVersion {
        VF, VF_ST, VO, VO_QAA, VO_ST, VANG, VESP, VITA, VPOR, VRUS, VALL, VPOL, VMAL_V, VMAL_E;
    }
}
