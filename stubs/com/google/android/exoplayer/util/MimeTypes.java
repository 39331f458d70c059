// Stand-in for ExoPlayer r1.x's MimeTypes: the MIME types the player code names, and the media MIME type of a codec
// string (RFC 6381).
package com.google.android.exoplayer.util;

public final class MimeTypes {

    public static final String BASE_TYPE_AUDIO = "audio";
    public static final String APPLICATION_MP4 = "application/mp4";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_TTML = "application/ttml+xml";
    public static final String TEXT_VTT = "text/vtt";

    private MimeTypes() {
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith(BASE_TYPE_AUDIO + "/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static String getVideoMediaMimeType(String codecs) {
        if (codecs != null) {
            for (String codec : codecs.split(",")) {
                codec = codec.trim();
                if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
                    return "video/avc";
                } else if (codec.startsWith("hev1") || codec.startsWith("hvc1")) {
                    return "video/hevc";
                } else if (codec.startsWith("vp9")) {
                    return "video/x-vnd.on2.vp9";
                }
            }
        }
        return "video/x-unknown";
    }

    public static String getAudioMediaMimeType(String codecs) {
        if (codecs != null) {
            for (String codec : codecs.split(",")) {
                codec = codec.trim();
                if (codec.startsWith("mp4a")) {
                    return "audio/mp4a-latm";
                } else if (codec.startsWith("ac-3") || codec.startsWith("dac3")) {
                    return "audio/ac3";
                } else if (codec.startsWith("ec-3") || codec.startsWith("dec3")) {
                    return "audio/eac3";
                }
            }
        }
        return "audio/x-unknown";
    }
}
