/*
 * Describes one media track: its kind (a MEDIA_TRACK_TYPE_ value), encoding, language and whether
 * it is active. The encoding constants reuse the same numbers across track kinds. For example, 0
 * means AAC for audio, AVC for video and DVB bitmap for subtitles, so getEncodeType has to be read
 * together with getTrackType.
 */
package dorsafen.nmp.sdk;

public class NMPTrackInfo {
    public static final int AUDIO_TRACK_ENCODING_TYPE_AAC = 0;
    private final int mEncodeType;
    private final String mLanguage;
    private final int mType;
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
    public static final int MEDIA_TRACK_TYPE_SUBTITLE = 4;
    public static final int VIDEO_TRACK_ENCODING_TYPE_AVC = 0;
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_DVB_BITMAP = 0;
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_608 = 1;
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_708 = 2;
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_ID3 = 3;
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT = 4;
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_SRT = 5;
    /**
     * The only field that can change after construction. The constructor overwrites this default.
     */
    private boolean mActive = false;

    public void setActive(boolean activate) {
        this.mActive = activate;
    }

    public int getTrackType() {
        return this.mType;
    }

    public int getEncodeType() {
        return this.mEncodeType;
    }

    public String getLanguage() {
        return this.mLanguage;
    }

    public boolean getActive() {
        return this.mActive;
    }

    public NMPTrackInfo(int type, int encodeType, String language, boolean active) {
        this.mType = type;
        this.mEncodeType = encodeType;
        this.mLanguage = language;
        this.mActive = active;
    }
}
