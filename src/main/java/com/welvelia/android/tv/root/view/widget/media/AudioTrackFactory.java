/*
 * Maps raw audio track identifiers to entries that hold the identifier and a localized label.
 * createAudioTracks passes each array element to createAudioTrack. That method picks the label by
 * matching the end of the lowercased identifier against a fixed list of language codes, and falls
 * back to an unknown label. Entries compare equal by identifier alone.
 */
package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;

import com.welvelia.android.tv.root.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioTrackFactory {
    private static final Logger LOG = LoggerFactory.getLogger(AudioTrackFactory.class);

    /**
     * Holds the identifier exactly as supplied and the label resolved from string resources when
     * the entry was created.
     */
    public static class AudioTrack2 {
        private String technicalName;
        private String humanReadableName;

        public AudioTrack2(String technicalName, String humanReadableName) {
            this.technicalName = technicalName;
            this.humanReadableName = humanReadableName;
        }

        public String getTechnicalName() {
            return technicalName;
        }

        public String getHumanReadableName() {
            return humanReadableName;
        }

        @Override
        public boolean equals(Object obj) {
            // Only the identifier counts, ignoring case, so "ENG" and "eng" are equal even if
            // their labels differ.
            return (obj instanceof AudioTrack2) && ((AudioTrack2) obj).technicalName.equalsIgnoreCase(technicalName);
        }

        @Override
        public String toString() {
            return AudioTrack2.class.getSimpleName() + "{" +
                    "technicalTrackName='" + technicalName + '\'' +
                    ", humanReadableTrackName='" + humanReadableName + '\'' +
                    '}';
        }
    }

    /**
     * Returns null only for a null name; any other name gets at least the unknown label.
     */
    public static AudioTrack2 createAudioTrack(Context context, String trackName) {
        if (trackName == null) {
            return null;
        }

        final String humanReadableName;
        final String lowerCaseTrackName = trackName.toLowerCase();

        // matches() must cover the whole string, so each pattern tests only the suffix. Branches
        // are tried in order and the first match wins, e.g. "audio_FRE" becomes "audio_fre" and
        // takes this branch.
        if (lowerCaseTrackName.matches(".*(fra|fr|fre)")) { humanReadableName = context.getString(R.string.vm_picker_vf); }
        else if (lowerCaseTrackName.matches(".*(en|eng)")) { humanReadableName = context.getString(R.string.vm_picker_vang); }
        else if (lowerCaseTrackName.matches(".*(qaa)")) { humanReadableName = context.getString(R.string.vm_picker_vo); }
        else if (lowerCaseTrackName.matches(".*(qad)")) { humanReadableName = context.getString(R.string.vm_picker_vmal_v); }
        else if (lowerCaseTrackName.matches(".*(spa)")) { humanReadableName = context.getString(R.string.vm_picker_vesp); }
        else if (lowerCaseTrackName.matches(".*(ita)")) { humanReadableName = context.getString(R.string.vm_picker_vita); }
        else if (lowerCaseTrackName.matches(".*(por)")) { humanReadableName = context.getString(R.string.vm_picker_vpor); }
        else if (lowerCaseTrackName.matches(".*(rus)")) { humanReadableName = context.getString(R.string.vm_picker_vrus); }
        else if (lowerCaseTrackName.matches(".*(deu)")) { humanReadableName = context.getString(R.string.vm_picker_vall); }
        else if (lowerCaseTrackName.matches(".*(pol)")) { humanReadableName = context.getString(R.string.vm_picker_vpol); }
        else { humanReadableName = context.getString(R.string.vm_picker_unknown); }

        // The entry keeps the name as given, not the lowercased copy.
        return new AudioTrack2(trackName, humanReadableName);
    }

    public static List<AudioTrack2> createAudioTracks(Context context, String[] audioTracks) {
        List<AudioTrack2> tracksList = new ArrayList<AudioTrack2>();

        // A null or empty array yields an empty list, and null elements become null entries.
        if (audioTracks != null && audioTracks.length > 0) {
            for (String trackName : audioTracks) {
                tracksList.add(createAudioTrack(context, trackName));
            }
        }
        return tracksList;
    }
}
