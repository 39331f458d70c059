// Stand-in for Google Play services' MediaTrack (not served here): an audio, video or text track of a media item.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaTrack {

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;

    private final long id;
    private final int type;
    private String name;
    private int subtype;
    private String contentId;
    private String language;
    private JSONObject customData;

    MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public static final class Builder {
        private final MediaTrack track;

        public Builder(long trackId, int trackType) {
            track = new MediaTrack(trackId, trackType);
        }

        public Builder setName(String name) {
            track.name = name;
            return this;
        }

        /**
         * Accepts any subtype for any track type here. Google Play services throws
         * IllegalArgumentException when a track that is not text gets a subtype other than none.
         */
        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public Builder setLanguage(String language) {
            track.language = language;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            track.customData = customData;
            return this;
        }

        public MediaTrack build() {
            return track;
        }
    }
}
