/*
 * Holds one timed-text cue: a TYPE_ constant, begin and end times in milliseconds, and an XML
 * payload. No setters are shown. The copy constructor copies all four fields, and the copy refers
 * to the same String.
 */
package dorsafen.nmp.sdk;

public class NMPTimedText {
    private static final String TAG = "NMPTimedText";
    /**
     * Possible values of mType. The constructor accepts any int, without checking it against this
     * list.
     */
    public static final int TYPE_CC_608 = 5;
    public static final int TYPE_CC_708 = 6;
    public static final int TYPE_DVB_BITMAP = 4;
    public static final int TYPE_ID3_APIC = 1;
    public static final int TYPE_ID3_TXXX_BITMAP = 2;
    public static final int TYPE_ID3_TXXX_TEXT = 3;
    public static final int TYPE_SRT = 8;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_WEBVTT = 7;
    /**
     * Protected, so subclasses can read or change these fields directly.
     */
    protected int mType = 0;
    protected int mBeginTime = 0;
    protected int mEndTime = 0;
    protected String mXML = null;

    public NMPTimedText(int type, int beginTimeMs, int endTimeMs, String xml) {
        this.mType = type;
        this.mBeginTime = beginTimeMs;
        this.mEndTime = endTimeMs;
        this.mXML = xml;
    }

    public NMPTimedText(NMPTimedText timedText) {
        this.mType = timedText.mType;
        this.mBeginTime = timedText.mBeginTime;
        this.mEndTime = timedText.mEndTime;
        this.mXML = timedText.mXML;
    }

    public int getType() {
        return this.mType;
    }

    public int getBeginTime() {
        return this.mBeginTime;
    }

    public int getEndTime() {
        return this.mEndTime;
    }

    public String getXML() {
        return this.mXML;
    }
}
