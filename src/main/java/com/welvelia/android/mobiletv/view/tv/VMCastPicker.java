/*
 * Shows a vertical list of TrackVersion choices (VO_ST, VO, VF_ST, VF) derived from audio and text
 * track names, marks the current one and reports what the user picks. selectTracks is the entry
 * point: it stores both track arrays, resolves the current version from the chosen indexes, then
 * calls buildTracks, which scans the arrays, refills the item list and refreshes each item's
 * checked and activated state. A click goes through itemClickListener to onTrackClicked, which
 * notifies the TrackSelectionListener, rebuilds, shows a loading toast and toggles visibility.
 * Until selectTracks has run, both arrays are null and buildTracks does nothing.
 */
package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.enabler.theme.ThemeToasts;
import com.welvelia.android.mobiletv.util.DimensionUtils;

import java.util.ArrayList;

/**
 * Picker for the original or French version of a cast, with or without subtitles.
 */
public class VMCastPicker extends LinearLayout {
	
	/**
	 * Receives the version chosen by a click; registered through setSelectionListener.
	 */
	public interface TrackSelectionListener {
		public void onTrackSelected(VMPicker.TrackVersion track);
	}

	/** Container for track items. */
	protected final LinearLayout trackContainer;

	/** Runnable to launch after picker visibility changes. */
	protected Runnable visibilityListener = null;

	/** Listener for click events. */
	protected final OnClickListener itemClickListener = new OnClickListener() {
		// The cast holds because populateTracks adds only TvCastPickerItem views to trackContainer
		// and each of them gets this listener.
		public void onClick(final View v) {
			VMCastPicker.this.onTrackClicked((TvCastPickerItem) v);
		}
	};

	/**
	 * Kept for the toast shown in onTrackClicked.
	 */
	private Context context;
	
	/**
	 * Current version, set by selectTracks or by a click; null until one of them runs, in which
	 * case buildTracks skips the state refresh.
	 */
	private VMPicker.TrackVersion selectedTrack;

	/**
	 * Text and audio track names as last passed to selectTracks; buildTracks needs both non-null.
	 */
	private String[] textTracks;

	private String[] audioTracks;
	
	private TrackSelectionListener selectionListener;

	public VMCastPicker(Context context) {
		this(context, null);
		this.context = context;
	}

	/**
	 * The buildTracks call at the end returns at once because both arrays are still null, so items
	 * appear only after selectTracks.
	 */
	public VMCastPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setBackgroundResource(R.drawable.tv_picker_bg);
		setOrientation(VERTICAL);
		int padding = DimensionUtils.dpToPx(context, Integer.valueOf(2));
		setPadding(padding, padding, padding, padding);
		trackContainer = new LinearLayout(context);
		trackContainer.setOrientation(VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addView(trackContainer, params);
		buildTracks();
	}
	
	/** Replaces the items with one item per given track version, each added at the top. */
	private void populateTracks(ArrayList<VMPicker.TrackVersion> tracks) {
		trackContainer.removeAllViews();
		// Inserting each item at index 0 reverses the list: for [VO_ST, VO, VF_ST, VF] the items
		// read top to bottom VF, VF_ST, VO, VO_ST.
		for (VMPicker.TrackVersion monTrack : tracks) {
			TvCastPickerItem viewItem = new TvCastPickerItem(getContext());
			viewItem.setOnClickListener(itemClickListener);
			viewItem.setFocusable(true);
			switch (monTrack) {
			case VF_ST:
				viewItem.setTitle(getContext().getString(R.string.vm_picker_vf_st));
				// The tag carries the TrackVersion that onTrackClicked reads back and that the
				// state helpers compare by identity.
				viewItem.setTag(monTrack);
				trackContainer.addView(viewItem, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				break;
			case VF:
				viewItem.setTitle(getContext().getString(R.string.vm_picker_vf));
				viewItem.setTag(monTrack);
				trackContainer.addView(viewItem, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				break;
			case VO_ST:
				viewItem.setTitle(getContext().getString(R.string.vm_picker_vo_st));
				viewItem.setTag(monTrack);
				trackContainer.addView(viewItem, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				break;
			case VO:
				viewItem.setTitle(getContext().getString(R.string.vm_picker_vo));
				viewItem.setTag(monTrack);
				trackContainer.addView(viewItem, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				break;
			default:
				new StringBuilder("Unknown track ").append(monTrack.name());
				break;
			}
			
		}
	}
	
	/** Builds the available versions from the audio and text tracks and refreshes the selection. */
	private void buildTracks() {
		if ((audioTracks == null) || (textTracks == null)) {
			return;
		}
		boolean contientV = false;
		boolean contientF = false;
		// Any audio name other than the three French names counts toward contientV, so
		// ["audio_fra", "audio_eng"] sets both flags.
		for (int i = 0; i < audioTracks.length; i++) {
			String audioTrack = audioTracks[i];
			if (audioTrack.equalsIgnoreCase("audio_fra") || audioTrack.equalsIgnoreCase("audio_fre") || audioTrack.equalsIgnoreCase("fra")) {
				contientF = true;
			} else {
				contientV = true;
			}
		}
		boolean contientST = false;
		// Subtitles count only when a French text track name is present; other text tracks are
		// ignored.
		for (int i=0; i<textTracks.length; i++) {
			String textTrack = textTracks[i];
			if (textTrack.equalsIgnoreCase("textstream_fra") || textTrack.equalsIgnoreCase("textstream_fre") || textTrack.equalsIgnoreCase("fre")) {
				contientST = true;
			}
		}
		ArrayList<VMPicker.TrackVersion> typesTracks = new ArrayList<VMPicker.TrackVersion>();
		// Example: audio ["audio_eng", "fra"] with text ["fre"] yields [VO_ST, VO, VF_ST, VF];
		// audio ["fra"] with no text yields only [VF].
		if (contientV) {
			if (contientST) {
				typesTracks.add(VMPicker.TrackVersion.VO_ST);
			}
			typesTracks.add(VMPicker.TrackVersion.VO);
		}
		if (contientF) {
			if (contientST) {
				typesTracks.add(VMPicker.TrackVersion.VF_ST);
			}
			typesTracks.add(VMPicker.TrackVersion.VF);
		}
		// With one version or none the container is not refilled, so whatever items it already
		// held stay in place.
		if (typesTracks.size()>1)
			populateTracks(typesTracks);
		if (selectedTrack!=null) {
			updateCheckedState(selectedTrack);
			updateActivatedState(selectedTrack);
		}
	}

	private void updateCheckedState(VMPicker.TrackVersion track) {
        for (int i=0; i<trackContainer.getChildCount(); i++) {
                TvCastPickerItem item = (TvCastPickerItem) trackContainer.getChildAt(i);
                item.setChecked(track != null && track == item.getTag());
        }
	}
	
	private void updateActivatedState(final VMPicker.TrackVersion currentTrack) {
        for (int i=0; i<trackContainer.getChildCount(); i++) {
                final TvCastPickerItem item = (TvCastPickerItem) trackContainer.getChildAt(i);
                final boolean selected = currentTrack != null && currentTrack == item.getTag();
                // Before API level 11 there is no activated state, so the pressed state marks the
                // current item instead.
                if (AndroidVersion.getSdkVersion()>=11) {
                    item.setActivated(selected);
                } else {
                        item.setPressed(selected);
                }
                // The current item is made unclickable, so choosing the version already in use
                // does not reach onTrackClicked.
                item.setClickable(!selected);
        }
	}
	
	public final VMPicker.TrackVersion selectTracks(String[] audioTracks, int audiotrackIndex, String[] textTracks, int texttrackIndex) {
		this.audioTracks = audioTracks;
		this.textTracks = textTracks;
		String audiotrack = "";
		String texttrack = "";
		// An out-of-range index, such as -1, leaves the empty string, which matches no French name
		// and so falls through to VO or VO_ST.
		if ((audiotrackIndex>=0) && (audiotrackIndex<audioTracks.length)) {
			audiotrack = audioTracks[audiotrackIndex];
		} 
		if ((texttrackIndex>=0) && (texttrackIndex<textTracks.length)) {
			texttrack = textTracks[texttrackIndex];
		}
		// French audio plus French text gives VF_ST, French audio alone VF, other audio with
		// French text VO_ST, and anything else VO.
		if (audiotrack.equalsIgnoreCase("audio_fra") || audiotrack.equalsIgnoreCase("audio_fre") || audiotrack.equalsIgnoreCase("fra")) {
			if (texttrack.equalsIgnoreCase("textstream_fra") || texttrack.equalsIgnoreCase("textstream_fre") || texttrack.equalsIgnoreCase("fre")) {
				selectedTrack = VMPicker.TrackVersion.VF_ST;
			} else {
				selectedTrack = VMPicker.TrackVersion.VF;
			}
		} else {
			if (texttrack.equalsIgnoreCase("textstream_fra") || texttrack.equalsIgnoreCase("textstream_fre") || texttrack.equalsIgnoreCase("fre")) {
				selectedTrack = VMPicker.TrackVersion.VO_ST;
			} else {
				selectedTrack = VMPicker.TrackVersion.VO;
			}
		}
		// Runs after the arrays and selectedTrack are stored, so the rebuilt list and its marks
		// reflect the new values.
		buildTracks();
		return selectedTrack;
	}
	
	/**
	 * Alternate between visible and invisible.
	 */
	public final void toggleVisibility() {
		if (getVisibility() == VISIBLE) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			trackContainer.requestFocus();
		}
		if (visibilityListener != null) {
			visibilityListener.run();
		}
	}
	
	/**
	 * Notifies the listener before rebuilding, so it sees the new version even if the list refresh
	 * changes nothing.
	 */
	public final void onTrackClicked(TvCastPickerItem view) {
		selectedTrack = (VMPicker.TrackVersion) view.getTag();
		if (selectionListener != null) {
			selectionListener.onTrackSelected(selectedTrack);
		}
		buildTracks();
		ThemeToasts.makeText(context, R.string.vm_picker_toast_loading, Toast.LENGTH_LONG).show();
		// Toggling hides the picker when it is showing and reruns visibilityListener.
		toggleVisibility();
	}
	
	public final void setSelectionListener(final TrackSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	/**
	 * Marks the given version without changing selectedTrack; passing null unchecks every item and
	 * makes all of them clickable.
	 */
	public final void refreshSelection(VMPicker.TrackVersion track) {
		updateCheckedState(track);
		updateActivatedState(track);
	}
}
