package com.welvelia.android.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Date and gzip helpers of the management SDK requests.
 */
public class DateGzipUtils {

    /**
     * Epoch seconds, as text, in the requests' date form yyyyMMddHHmmss'Z' (GMT).
     */
    public static String formatEpochSeconds(String epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("gmt"));
        return f.format(new Date(Long.parseLong(epochSeconds.trim()) * 1000L));
    }

    /**
     * The UTF-8 bytes of the text, gzipped.
     */
    public static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(text.getBytes("UTF-8"));
        gz.close();
        return out.toByteArray();
    }
}
