/*
 * Converts the bytes of an SRT subtitle file into NMPTimedText cues, each with begin and end times
 * in milliseconds and a TTML document for its text. parseCaptions reads the decoded lines as a
 * small state machine and, at each blank line or at end of input, wraps the gathered text with
 * generateXML. timeToLong converts each side of a timing line, and escapeXml prepares each text
 * line for the markup.
 */
package dorsafen.nmp.sdk.caption.external;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

public class SRTParser {

    private static final String TAG = "STRParser";

    /**
     * Returns null only for null input; otherwise an array, empty when no cue has both text and a
     * non-zero end time. An IOException mid-read is logged, and the cues collected so far are
     * still returned.
     */
    public static NMPTimedText[] parseCaptions(byte[] data) {
        if( data == null ){
            NMPLog.e( TAG, "Invalid content" );
            return null;
        }

        // UnicodeReader drops a leading byte-order mark and takes its encoding, falling back to
        // the platform default charset.
        BufferedReader br = new BufferedReader(new UnicodeReader(new ByteArrayInputStream(data), Charset.defaultCharset().name()));

        // endTime doubles as parser state: non-zero means a timing line was read and the following
        // lines are cue text, zero means the parser is between cues.
        int beginTime = 0;
        int endTime = 0;
        int index = -1;
        String captionXML = "";
        ArrayList<NMPTimedText> list = new ArrayList<NMPTimedText>();

        try {
            while (true) {
                String value = br.readLine();

                if (value == null) {
                    // store previous
                    if (!captionXML.isEmpty() && endTime != 0) {
                        String active_area_xml = generateXML(0, 10, 100, 80, captionXML);
                        NMPTimedText newCaption = new NMPTimedText(8, beginTime, endTime, active_area_xml);
                        list.add(newCaption);
                    }
                    break;
                }

                Pattern indexPattern = Pattern.compile("[0-9]*");
                Matcher indexMatch = indexPattern.matcher(value);

                // A non-empty line of digits outside a cue's text starts a new cue and clears the
                // pending times and text.
                if (indexMatch.matches() && value.length() > 0 && endTime == 0) {
                    index++;
                    beginTime = 0;
                    endTime = 0;
                    captionXML = "";
                } else if (value.indexOf("-->") > -1) {
                    String[] times = value.split("-->");
                    beginTime = (int) timeToLong(times[0]);

                    // Anything from X1: onward, such as position data after the end time, is cut
                    // off so only the time reaches timeToLong.
                    if (times[1].indexOf("X1:") > -1) {
                        times = times[1].split("X1:");
                        endTime = (int) timeToLong(times[0]);
                    } else {
                        endTime = (int) timeToLong(times[1]);
                    }
                } else if (value == null || value.trim().length() == 0) {
                    // store previous to list
                    if (!captionXML.isEmpty() && endTime != 0) {
                        String active_area_xml = generateXML(0, 10, 100, 80, captionXML);
                        NMPTimedText newCaption = new NMPTimedText(8, beginTime, endTime, active_area_xml);
                        list.add(newCaption);
                        captionXML = "";
                    }
                    // Clearing endTime closes the cue, so the next digits line is read as an index
                    // again. A cue whose end time parsed as 0 is never stored, and its text stays
                    // in captionXML until the next index line clears it.
                    endTime = 0;
                } else {
                    // Each text line becomes its own paragraph, so a two-line cue yields two p
                    // elements in the region's div.
                    captionXML += "<p tts:backgroundColor=\"black\">" + escapeXml(value) + "</p>";
                }
            }
        } catch(IOException e) {
            NMPLog.e( TAG, "parse SRT file error" + e.getMessage() );
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                NMPLog.e( TAG, "IOException: " + e.getMessage() );
            }
        }

        return list.toArray(new NMPTimedText[list.size()]);
    }

    /**
     * Replaces the five XML special characters with entities because caption text is spliced
     * straight into the TTML markup; Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
     */
    private static String escapeXml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the paragraphs in a TTML document with one region sized in percentages. With the 0,
     * 10, 100, 80 that parseCaptions passes, the region starts 10% from the top and covers the
     * full width and 80% of the height, with centred white text.
     */
    private static String generateXML(int originX, int originY, int extentX, int extentY, String captionXML) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<tt xmlns=\"http://www.w3.org/ns/ttml\" "
                + "xmlns:tts=\"http://www.w3.org/ns/ttml#styling\" "
                + "xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" ttp:cellResolution=\"32 19\">"
                + "<head><layout>" + "<region xml:id=\"4b7de2a5-cd60-4c5b-9ad7-eca5c26a24f8\">"
                + "<style tts:origin=\"" + originX + "% " + originY + "%\"/>" + "<style tts:extent=\""
                + extentX + "% " + extentY + "%\"/>" + "<style tts:lineHeight=\"125%\"/>"
                + "<style tts:textAlign=\"center\"/>" + "<style tts:backgroundColor=\"dorsafenDefault\"/>"
                + "<style tts:color=\"white\"/>" + "</region></layout></head>"
                + "<body><div region=\"4b7de2a5-cd60-4c5b-9ad7-eca5c26a24f8\">" + captionXML + "</div></body></tt>";

        return xml;
    }

    /**
     * Strips all whitespace, then computes 01:02:03,450 as 1*3600000 + 2*60000 + 3*1000 + 450 =
     * 3723450. Fewer than three colon fields, or any non-numeric field, gives 0, which
     * parseCaptions treats as no end time.
     */
    protected static long timeToLong(String strTime) {
        long timeMillis = 0;

        strTime = strTime.replaceAll("\\s+","");
        String[] timeData = strTime.split(":");

        if (timeData != null && timeData.length >= 3) {
            try {
                int hours = Integer.parseInt(timeData[0]);
                int minutes = Integer.parseInt(timeData[1]);

                String[] secondAndMillis = timeData[2].split(",");
                int seconds = 0;
                int millis = 0;

                if (secondAndMillis != null) {
                    if (secondAndMillis.length > 1) {
                        seconds = Integer.parseInt(secondAndMillis[0]);
                        millis = Integer.parseInt(secondAndMillis[1]);
                    } else if (secondAndMillis.length == 1) {
                        seconds = Integer.parseInt(secondAndMillis[0]);
                    }
                }

                timeMillis = (hours * 3600000) + (minutes * 60000) + (seconds * 1000) + millis;
            } catch (NumberFormatException e) {
                NMPLog.e( TAG, e.getMessage() );
                timeMillis = 0;
            }
        }

        return timeMillis;
    }
}
