// Stand-in for ExoPlayer r1.x's MediaPresentationDescriptionParser: parses a DASH manifest (ISO 23009-1): MPD type
// and mediaPresentationDuration; each Period's AdaptationSets with their type (contentType, else the MIME type and
// codecs), ContentProtection (schemeIdUri, cenc:pssh), SegmentTemplate (with SegmentTimeline) and Representations
// (id, bandwidth, size, sampling rate, AudioChannelConfiguration, codecs, MIME type and language, taken from the
// adaptation set where the representation doesn't say), and BaseURLs resolved level by level.
package com.google.android.exoplayer.dash.mpd;

import android.util.Base64;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaPresentationDescriptionParser
        implements ManifestFetcher.Parser<MediaPresentationDescription> {

    /**
     * Only days, hours, minutes and seconds are matched, so a duration that has years or months
     * gives -1 here, whereas ExoPlayer's xs:duration parsing accepts those parts too.
     */
    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
            xml.setInput(inputStream, null);
            long durationMs = -1;
            boolean dynamic = false;
            List<MediaPresentationDescription.Period> periods = new ArrayList<>();
            String mpdBase = connectionUrl, periodBase = null, setBase = null, repBase = null;
            List<AdaptationSet> sets = null;
            Map<String, String> set = null, rep = null, templateAttributes = null;
            List<Representation> representations = null;
            List<ContentProtection> protections = null;
            SegmentBase.SegmentTemplate template = null;
            List<long[]> timeline = null;
            String scheme = null, text = null;
            byte[] pssh = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.TEXT) {
                    text = xml.getText().trim();
                } else if (event == XmlPullParser.START_TAG) {
                    text = null;
                    switch (xml.getName()) {
                        case "MPD":
                            dynamic = "dynamic".equals(xml.getAttributeValue(null, "type"));
                            durationMs = parseDurationMs(xml.getAttributeValue(null, "mediaPresentationDuration"));
                            break;
                        case "Period":
                            sets = new ArrayList<>();
                            periodBase = mpdBase;
                            break;
                        case "AdaptationSet":
                            set = attributes(xml);
                            setBase = periodBase;
                            representations = new ArrayList<>();
                            protections = new ArrayList<>();
                            template = null;
                            break;
                        case "Representation":
                            rep = attributes(xml);
                            repBase = setBase;
                            break;
                        case "AudioChannelConfiguration":
                            String channels = xml.getAttributeValue(null, "value");
                            if (channels != null && channels.matches("\\d+") && set != null) {
                                (rep != null ? rep : set).put("audioChannels", channels);
                            }
                            break;
                        case "ContentProtection":
                            scheme = xml.getAttributeValue(null, "schemeIdUri");
                            pssh = null;
                            break;
                        case "SegmentTemplate":
                            // A SegmentTemplate at Period or Representation level is skipped in
                            // this stub, because only one directly inside an AdaptationSet is
                            // read; ExoPlayer also reads templates at those levels.
                            if (set != null && rep == null) {
                                templateAttributes = attributes(xml);
                                timeline = null;
                            }
                            break;
                        case "SegmentTimeline":
                            if (templateAttributes != null) {
                                timeline = new ArrayList<>();
                            }
                            break;
                        case "S":
                            if (timeline != null) {
                                long[] last = timeline.isEmpty() ? null : timeline.get(timeline.size() - 1);
                                String t = xml.getAttributeValue(null, "t");
                                long start = t != null ? Long.parseLong(t) : last == null ? 0 : last[0] + last[1];
                                long d = Long.parseLong(xml.getAttributeValue(null, "d"));
                                String r = xml.getAttributeValue(null, "r");
                                for (int i = 0, repeat = r == null ? 0 : Integer.parseInt(r); i <= repeat; i++) {
                                    timeline.add(new long[] {start + i * d, d});
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    switch (xml.getName()) {
                        case "BaseURL":
                            if (rep != null) {
                                repBase = Util.resolve(setBase, text);
                            } else if (set != null) {
                                setBase = Util.resolve(periodBase, text);
                            } else if (sets != null) {
                                periodBase = Util.resolve(mpdBase, text);
                            } else {
                                mpdBase = Util.resolve(mpdBase, text);
                            }
                            break;
                        case "cenc:pssh":
                            pssh = Base64.decode(text, Base64.DEFAULT);
                            break;
                        case "ContentProtection":
                            if (protections != null) {
                                protections.add(new ContentProtection(uuid(scheme),
                                        pssh == null ? null : new DrmInitData.SchemeInitData(pssh)));
                            }
                            break;
                        case "SegmentTemplate":
                            if (templateAttributes != null) {
                                template = template(templateAttributes, timeline, durationMs * 1000);
                                templateAttributes = null;
                                timeline = null;
                            }
                            break;
                        case "Representation":
                            representations.add(new Representation(format(set, rep), repBase));
                            rep = null;
                            break;
                        case "AdaptationSet":
                            sets.add(new AdaptationSet(type(set, representations), representations, protections,
                                    template));
                            set = null;
                            protections = null;
                            break;
                        case "Period":
                            periods.add(new MediaPresentationDescription.Period(sets));
                            sets = null;
                            break;
                        default:
                            break;
                    }
                }
            }
            return new MediaPresentationDescription(durationMs, dynamic, periods);
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> attributes(XmlPullParser xml) {
        Map<String, String> attributes = new HashMap<>();
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            attributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
        }
        return attributes;
    }

    /** A representation attribute, else the adaptation set's. */
    private static String value(Map<String, String> set, Map<String, String> rep, String name) {
        return rep.containsKey(name) ? rep.get(name) : set.get(name);
    }

    private static int number(Map<String, String> set, Map<String, String> rep, String name) {
        String value = value(set, rep, name);
        return value == null ? Format.NO_VALUE : Integer.parseInt(value);
    }

    private static Format format(Map<String, String> set, Map<String, String> rep) {
        return new Format(rep.get("id"), value(set, rep, "mimeType"), number(set, rep, "width"),
                number(set, rep, "height"), Format.NO_VALUE, number(set, rep, "audioChannels"),
                number(set, rep, "audioSamplingRate"), number(set, rep, "bandwidth"), value(set, rep, "lang"),
                value(set, rep, "codecs"));
    }

    private static int type(Map<String, String> set, List<Representation> representations) {
        String contentType = set.get("contentType");
        Format first = representations.isEmpty() ? null : representations.get(0).format;
        String mimeType = first != null ? first.mimeType : set.get("mimeType");
        String codecs = first != null ? first.codecs : set.get("codecs");
        if ("video".equals(contentType) || MimeTypes.isVideo(mimeType)) {
            return AdaptationSet.TYPE_VIDEO;
        } else if ("audio".equals(contentType) || MimeTypes.isAudio(mimeType)) {
            return AdaptationSet.TYPE_AUDIO;
        } else if ("text".equals(contentType) || (mimeType != null && mimeType.startsWith("text/"))
                || MimeTypes.APPLICATION_TTML.equals(mimeType) || (MimeTypes.APPLICATION_MP4.equals(mimeType)
                && ("stpp".equals(codecs) || "wvtt".equals(codecs)))) {
            return AdaptationSet.TYPE_TEXT;
        }
        return AdaptationSet.TYPE_UNKNOWN;
    }

    private static SegmentBase.SegmentTemplate template(Map<String, String> attributes, List<long[]> timeline,
            long presentationDurationUs) {
        String startNumber = attributes.get("startNumber");
        String timescale = attributes.get("timescale");
        String duration = attributes.get("duration");
        return new SegmentBase.SegmentTemplate(attributes.get("initialization"), attributes.get("media"),
                startNumber == null ? 1 : Integer.parseInt(startNumber),
                timescale == null ? 1 : Long.parseLong(timescale), duration == null ? 0 : Long.parseLong(duration),
                timeline, presentationDurationUs);
    }

    private static UUID uuid(String scheme) {
        return scheme != null && scheme.toLowerCase().startsWith("urn:uuid:") ? UUID.fromString(scheme.substring(9))
                : null;
    }

    /** An xs:duration (days, hours, minutes, seconds) in ms, -1 if absent. */
    private static long parseDurationMs(String duration) {
        Matcher matcher = duration == null ? null : DURATION.matcher(duration);
        if (matcher == null || !matcher.matches()) {
            return -1;
        }
        double seconds = 0;
        int[] unit = {86400, 3600, 60, 1};
        for (int i = 0; i < 4; i++) {
            if (matcher.group(i + 1) != null) {
                seconds += Double.parseDouble(matcher.group(i + 1)) * unit[i];
            }
        }
        return (long) (seconds * 1000);
    }
}
