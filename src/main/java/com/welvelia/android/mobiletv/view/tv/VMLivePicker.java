/*
 * Fills the VMPicker base with version choices taken from audio track names alone, mapping each
 * known name to one TrackVersion. setTracks stores the track arrays in inherited fields, resolves
 * the current version from the chosen audio index through resolveTrackType, then calls
 * populateItems. populateItems lists each version found once, in order of first appearance, and
 * refreshes the checked and activated marks through inherited helpers. Until setTracks has run,
 * audioTracks is null and populateItems returns without changes.
 */
package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Picker listing the audio versions found in the audio tracks.
 */

public class VMLivePicker extends VMPicker {
    
    /** Constructs an instance of a VMLivePicker associated to a context. */
    public VMLivePicker(final Context context) {
            this(context, null);
    }
    
    /** Constructs an instance of a VMLivePicker associated to a context and a set of attributes. */
    public VMLivePicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
	/**
	 * Names are compared ignoring case, so "AUDIO_ENG" gives VANG, while "audio_xyz" or the empty
	 * string keeps the VF default; the result is also left in selectedTrack.
	 */
	@Override
	public final TrackVersion resolveTrackType(String audiotrack,
			String subttitletrack) {
		// unknown audio tracks fall back to the French version
		selectedTrack = TrackVersion.VF;
		if (audiotrack.equalsIgnoreCase("audio_fra") || audiotrack.equalsIgnoreCase("audio_fre") || audiotrack.equalsIgnoreCase("fra")) {
			selectedTrack = TrackVersion.VF;
		} else if (audiotrack.equalsIgnoreCase("audio_qad")) {
			selectedTrack = TrackVersion.VMAL_V;
		} else if (audiotrack.equalsIgnoreCase("audio_qaa")) {
			selectedTrack = TrackVersion.VO_QAA;
		} else if (audiotrack.equalsIgnoreCase("audio_eng")) {
			selectedTrack = TrackVersion.VANG;
		} else if (audiotrack.equalsIgnoreCase("audio_spa")) {
			selectedTrack = TrackVersion.VESP;
		} else if (audiotrack.equalsIgnoreCase("audio_ita")) {
			selectedTrack = TrackVersion.VITA;
		} else if (audiotrack.equalsIgnoreCase("audio_por")) {
			selectedTrack = TrackVersion.VPOR;
		} else if (audiotrack.equalsIgnoreCase("audio_rus")) {
			selectedTrack = TrackVersion.VRUS;
		} else if (audiotrack.equalsIgnoreCase("audio_deu")) {
			selectedTrack = TrackVersion.VALL;
		} else if (audiotrack.equalsIgnoreCase("audio_pol")) {
			selectedTrack = TrackVersion.VPOL;
		}
		return selectedTrack;
	}
	
	/**
	 * Both arrays must be non-null, since their lengths are read before any check.
	 */
	@Override
	public final TrackVersion setTracks(
			final String[] audioTracks, 
			int audioIndex, 
			final String[] subtitleTracks, 
			int subtitleIndex) {
		this.audioTracks = audioTracks;
		this.subtitleTracks = subtitleTracks;
		String selectedAudioTrack = "";
		// An out-of-range audio index leaves the empty string, which resolveTrackType turns into
		// VF.
		if ((audioIndex >= 0) && (audioIndex < audioTracks.length)) {
			selectedAudioTrack = audioTracks[audioIndex];
		}
		String selectedSubtitleTrack = "";
		if ((subtitleIndex >= 0) && (subtitleIndex < subtitleTracks.length)) {
			selectedSubtitleTrack = subtitleTracks[subtitleIndex];
		}
		selectedTrack = resolveTrackType(selectedAudioTrack, selectedSubtitleTrack);
		// populateItems reads the audioTracks and selectedTrack just assigned, so it has to come
		// after both.
		populateItems();
		return selectedTrack;
	}
	
	
	
	/** Lists each audio version once and refreshes the selection. */
	@Override
	protected final void populateItems() {
		boolean contientVF = false;
		boolean contientQad = false;
		boolean contientQaa = false;
		boolean contientEng = false;
		boolean contientSpa = false;
		boolean contientIta = false;
		boolean contientPor = false;
		boolean contientRus = false;
		boolean contientDeu = false;
		boolean contientPol = false;
		ArrayList<TrackVersion> typesTracks = new ArrayList<TrackVersion>();
		if (audioTracks==null) {
			return;
		}
		// Example: ["audio_fra", "fra", "audio_eng", "audio_xyz"] gives [VF, VANG]; the second
		// French name is skipped by its flag and the unknown name adds nothing.
		for (int i = 0; i < audioTracks.length; i++) {
			String audioTrack = audioTracks[i];
			if (audioTrack.equalsIgnoreCase("audio_fra") || audioTrack.equalsIgnoreCase("audio_fre") || audioTrack.equalsIgnoreCase("fra")) {
				if (!contientVF) {
					typesTracks.add(TrackVersion.VF);
					contientVF = true;
				}
				
			} else if (audioTrack.equalsIgnoreCase("audio_qad")) {
				if (!contientQad) {
					typesTracks.add(TrackVersion.VMAL_V);
					contientQad = true;
				}
			} else if (audioTrack.equalsIgnoreCase("audio_qaa")) {
				if (!contientQaa) {
					typesTracks.add(TrackVersion.VO_QAA);
					contientQaa = true;
				}
			} else if (audioTrack.equalsIgnoreCase("audio_eng")) {
				if (!contientEng) {
					typesTracks.add(TrackVersion.VANG);
					contientEng = true;
				}
			} else if (audioTrack.equalsIgnoreCase("audio_spa")) {
				if (!contientSpa) {
					typesTracks.add(TrackVersion.VESP);
					contientSpa = true;
				}
			} else if (audioTrack.equalsIgnoreCase("audio_ita")) {
				if (!contientIta) {
					typesTracks.add(TrackVersion.VITA);
					contientIta = true;
				}
			} else if (audioTrack.equalsIgnoreCase("audio_por")) {
				if (!contientPor) {
					typesTracks.add(TrackVersion.VPOR);
					contientPor = true;
				}
			} else if (audioTrack.equalsIgnoreCase("audio_rus")) {
				if (!contientRus) {
					typesTracks.add(TrackVersion.VRUS);
					contientRus = true;
				}
			} else if (audioTrack.equalsIgnoreCase("audio_deu")) {
				if (!contientDeu) {
					typesTracks.add(TrackVersion.VALL);
					contientDeu = true;
				}
			} else if (audioTrack.equalsIgnoreCase("audio_pol")) {
				if (!contientPol) {
					typesTracks.add(TrackVersion.VPOL);
					contientPol = true;
				}
			}
		}
		// With fewer than two versions the list-taking overload is not called, so no choice list
		// is built from this scan.
		if (typesTracks.size()>1) {
			populateItems(typesTracks);
		}
		// The marks are refreshed whenever a version is selected, even when the list was not
		// refilled.
		if (selectedTrack!=null) {
			updateCheckedState(selectedTrack);
			updateActivatedState(selectedTrack);
		}
	}
	
    
}
