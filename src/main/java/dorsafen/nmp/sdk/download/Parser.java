package dorsafen.nmp.sdk.download;

import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Line parser for HLS playlists
 */
public class Parser {

    private final static String TAG = "Parser";
    /**
     * Each T_ value is the index of its tag in G_TAGS, because tagType returns that index. Keep
     * both in the same order.
     */
    final static int T_M3U = 0x00000000;
    final static int T_INF = 0x00000001;
    final static int T_BYTERANGE = 0x00000002;
    final static int T_TARGETDURATION = 0x00000003;
    final static int T_SEQUENCE = 0x00000004;
    final static int T_KEY = 0x00000005;
    final static int T_PROGRAM_DATE_TIME = 0x00000006;
    final static int T_ALLOWCACHE = 0x00000007;
    final static int T_PLAYLISTTYPE = 0x00000008;
    final static int T_ENDLIST = 0x00000009;
    final static int T_MEDIA = 0x0000000A;
    final static int T_STREAMINF = 0x0000000B;
    final static int T_DISCONTINUITY = 0x0000000C;
    final static int T_I_FRAMES_ONLY = 0x0000000D;
    final static int T_I_FRAME_STREAM_INF = 0x0000000E;
    final static int T_VERSION = 0x0000000F;
    
    /**
     * The first prefix match wins. "#EXT-X-MEDIA-SEQUENCE" must therefore stay ahead of
     * "#EXT-X-MEDIA", which is its prefix.
     */
    private final static String[] G_TAGS = {
            "#EXTM3U",                  //Indicate beginning of m3u
            "#EXTINF",                  //Duration of a segment
            "#EXT-X-BYTERANGE",          //Byte range
            "#EXT-X-TARGETDURATION",    //Maximum duration of segments
            "#EXT-X-MEDIA-SEQUENCE",    //Sequence number of first segment
            "#EXT-X-KEY",               //Info to be used to decrypt segments
            "#EXT-X-PROGRAM-DATE-TIME", //The absolute date/time of the first sample of the first segment after the tag
            "#EXT-X-ALLOW-CACHE",       //Indicate if client could save/cache object
            "#EXT-X-PLAYLIST-TYPE",     //Provide mutability information
            "#EXT-X-ENDLIST",           //Indicate no more segments
            "#EXT-X-MEDIA",             //Indicate the alignment or association among the various renditions
            "#EXT-X-STREAM-INF",        //Several variants of the same stream such as a different bitrates
            "#EXT-X-DISCONTINUITY",     //Inconsistency of properties of successive segments
            "#EXT-X-I-FRAMES-ONLY",     //To include I-frames information
            "#EXT-X-I-FRAME-STREAM-INF",//To indicate media renditions that consist only of I-frames
            "#EXT-X-VERSION", // protocol compatibility
    };
    /**
     * remove leading whitespace and replace "\" with ""
     * @param playListLine
     * @return trim line
     */
    public static String trim(String playListLine) {
        // Only leading whitespace is removed; trailing whitespace stays. Every backslash is
        // dropped. Null in gives null out.
        return playListLine != null ? playListLine.replaceFirst("^\\s+", "").replaceAll("\\\\", "") : null;
    }
    /**
     * Index of the known tag the line starts with
     *
     * @param playListLine
     * @return type of tag, -1 if none
     */
    public static int tagType(String playListLine) {
        int tag = -1;
        if (playListLine == null) return tag;
        for (int index = 0; index < G_TAGS.length; index++) {
            // Prefix match, so "#EXT-X-MEDIA-SEQUENCE:3" yields T_SEQUENCE rather than T_MEDIA.
            if (playListLine.startsWith(G_TAGS[index])) {
                tag = index;
                break;
            }
        }
        return tag;
    }

    /**
     * Four parts in #EXT-X-MEDIA:
     * 1. TYPE=(AUDIO|VIDEO|SUBTITLES), match key = VALUE
     * 2. GROUP-ID="group_id", Multiple renditions may be in the same group, match key = VALUE
     * 3. NAME="", match key = VALUE
     * 4. URI="", to indicate the media URI, match key = VALUE
     *
     * @param playListLine
     * @return Map with key/value
     */
    public static Map<String, String> parseMEDIA(String playListLine) {
        // Only attributes that are found become keys. A quoted value must be non-empty, so NAME=""
        // leaves "NAME" absent.
        if (playListLine == null) return null;
        Map<String, String> track = new HashMap<>();

        //TYPE=
        String MEDIA_MATCH = "TYPE=(AUDIO|VIDEO|SUBTITLES)";
        Pattern MEDIA_PATTERN = Pattern.compile(MEDIA_MATCH);
        Matcher m = MEDIA_PATTERN.matcher(playListLine);
        if (m.find()) {
            track.put("TYPE", m.group(1));
        }

        //GROUP-ID=""
        MEDIA_MATCH = "GROUP-ID=\"([^\"]+)\"";
        MEDIA_PATTERN = Pattern.compile(MEDIA_MATCH);
        m = MEDIA_PATTERN.matcher(playListLine);
        if (m.find()) {
            track.put("GROUP-ID", m.group(1));
        }

        //NAME=""
        MEDIA_MATCH = "NAME=\"([^\"]+)\"";
        MEDIA_PATTERN = Pattern.compile(MEDIA_MATCH);
        m = MEDIA_PATTERN.matcher(playListLine);
        if (m.find()) {
            track.put("NAME", m.group(1));
        }

        //URI=""
        MEDIA_MATCH = "URI=\"([^\"]+)\"";
        MEDIA_PATTERN = Pattern.compile(MEDIA_MATCH);
        m = MEDIA_PATTERN.matcher(playListLine);
        if (m.find()) {
            track.put("URI", m.group(1));
        }
        return track;
    }

    /**
     * Parse bandwidth of line
     *
     * @param playListLine
     * @return match bandwidth
     */
    public static Map<String, String> parseStreamInf(String playListLine) {

        if (playListLine == null) return null;

        String MEDIA_MATCH = "BANDWIDTH=(\\d+)";
        Pattern MEDIA_PATTERN = Pattern.compile(MEDIA_MATCH);
        Matcher matcher = MEDIA_PATTERN.matcher(playListLine);
        Map<String, String> RegExpMatchResult = new HashMap<>();
        if (matcher.find()) {
            // The matched text, e.g. "BANDWIDTH=1280000", splits into key "BANDWIDTH" and value
            // "1280000". Only the first occurrence in the line is used.
            String[] video = matcher.group().split("=");
            if (video.length > 1) {
                NMPLog.d(TAG, "key: " + video[0] + " , value= " + video[1]);
                RegExpMatchResult.put(video[0], video[1]);
            }
        }
        return RegExpMatchResult;
    }

    /**
     *
     * @param playListLine
     * @return Media sequence number
     */
    public static String getFirstSequenceNumber(String playListLine) {
        String firstSequenceNumber = "";
        // "#EXT-X-MEDIA-SEQUENCE:42" gives "42". The result is "" when no digit follows the colon.
        String MEDIA_MATCH = "#EXT-X-MEDIA-SEQUENCE:\\d+";
        Pattern MEDIA_PATTERN = Pattern.compile(MEDIA_MATCH);
        Matcher matcher = MEDIA_PATTERN.matcher(playListLine);
        if (matcher.find()) {
            String[] sequence = matcher.group().split(":");
            if (sequence.length > 1) {
                firstSequenceNumber = sequence[1];
            }
        }
        return firstSequenceNumber;
    }

    /**
     * Two parts in #EXT-X-KEY:
     * 1. contentID=value or key=value (case insensitive)
     * 2. prm=
     *
     * @param playListLine
     * @return HashTable with key/value
     */
    public static Map<String, String> parseKEY(String playListLine) {

        Map<String, String> track = new HashMap<>();
        // The value stops at the first &, |, ^ or double quote; for example "contentID=abc&..."
        // gives "abc". It is stored under "contentID" whichever of the two names matched.
        String MEDIA_MATCH = "((?i)contentID|(?i)key)=([^&|^\"]+)";
        Pattern MEDIA_PATTERN = Pattern.compile(MEDIA_MATCH);
        Matcher m = MEDIA_PATTERN.matcher(playListLine);
        if (m.find()) {
            NMPLog.d(TAG, "contentID count " + m.groupCount());
            NMPLog.d(TAG, "key " + m.group(1));
            NMPLog.d(TAG, "contentID value " + m.group(2));
            track.put("contentID", m.group(2));
        }

        // The prm value runs up to the next double quote, so it may itself contain & or =.
        MEDIA_MATCH = "(?i)prm=([^\"]+)";
        MEDIA_PATTERN = Pattern.compile(MEDIA_MATCH);
        m = MEDIA_PATTERN.matcher(playListLine);
        if (m.find()) {
            NMPLog.d(TAG, "prmSyntax " + m.group(1));
            track.put("prmSyntax", m.group(1));
        }
        return track;
    }

    /**
     *
     * @param playListLine
     * @return duration of segment
     */
    public static int parseINF(String playListLine) {
        // Only the integer part is kept: "#EXTINF:9.97," gives 9. A missing number gives 0. Digits
        // beyond int range make parseInt throw NumberFormatException.
        String EXTINF_MATCH = "#EXTINF:(\\d+)";
        Pattern EXTINF_PATTERN = Pattern.compile(EXTINF_MATCH);
        Matcher m = EXTINF_PATTERN.matcher(playListLine);
        if (m.find()) {
            int duration = Integer.parseInt(m.group(1));
            return duration;
        }
        return 0;
    }

    /**
     *
     * @param playListLine
     * @return byterange for byterange m3u8
     */
    public static Map<String, String> parseBYTERANGE(String playListLine) {
        // "#EXT-X-BYTERANGE:1000@500" gives n="1000", o="500". Without "@offset", o is "". Both
        // keys are present whenever the tag matches.
        String EXTBYTERANGE_MATCH = "#EXT-X-BYTERANGE:(\\d*)[@]?(\\d*)";
        Pattern EXTBYTERANGE_PATTERN = Pattern.compile(EXTBYTERANGE_MATCH);
        Matcher m = EXTBYTERANGE_PATTERN.matcher(playListLine);
        Map<String, String> byterange = new HashMap<>();
        if (m.find()) {
            byterange.put("n", m.group(1));
            byterange.put("o", m.group(2));
        }
        return byterange;
    }
    /**
     *
     * @param playListLine
     * @return check whether is media url or not
     */
    public static boolean isMediaUrl(String playListLine) {
        // The dots in these patterns are regex wildcards. Any line containing "m3u" anywhere also
        // counts.
        if (playListLine == null || (!playListLine.matches(".*.m3u8?$") && !playListLine.matches(".*.mp4$")
                && !playListLine.matches(".*.mov$"))
                && !playListLine.contains("m3u8") && !playListLine.contains("m3u")) {
            NMPLog.w(TAG, "return false with " + playListLine);
            return false;
        }
        return true;
    }

    /**
     *
     * @param playListLine
     * @return check whether url is valid or not
     */
    public static boolean isValidUrl(CharSequence playListLine) {

        // Uses Android's WEB_URL pattern and requires the whole sequence to match.
        if (Patterns.WEB_URL.matcher(playListLine).matches()) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param playListLine
     * @return check whether is mp4 or mov file or not
     */
    public static boolean isMp4Url(String playListLine) {
        if (playListLine == null || (!playListLine.matches(".*.mp4$")
                && !playListLine.matches(".*.mov$"))) {
            return false;
        }
        return true;
    }
    /**
     *
     * @param playListLine
     * @return check whether playListLine is url format or not
     */
    public static boolean isSegmentUrl(String playListLine) {
        // Any line containing a dot counts; scheme and extension are not checked.
        if (playListLine == null || !playListLine.contains(".")) {
            return false;
        }
        return true;
    }

    /**
     *
     * @param str
     * @return check whether str starts with http:// or https://
     */
    public static boolean isAbsolutePath(String str) {
        if (str == null) return false;
        // Only an http or https prefix, in any case, counts as absolute. Other schemes are treated
        // as relative.
        return str.matches("^(?i)https?://.*") ? true : false;
    }
}
