package com.welvelia.android.tv.model.common.util;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {

    private static final Logger LOG = LoggerFactory.getLogger(StringUtils.class);
    /**
     * Matches the combining marks that NFD decomposition splits off accented letters.
     */
    public static final Pattern DIACRITICS = Pattern.compile(
            "\\p{InCombiningDiacriticalMarks}+"
    );

    /**
     * Check if the string is {@code null} or a zero length string ("").
     * @param s the string to be examined
     * @return {@code true} if s is {@code null} or zero length
     */
    public static boolean isEmpty(String s) {
        // A whitespace-only string such as " " counts as not empty.
        return s == null || s.equals("");
    }

    public static boolean isNotEmpty( String str ) {
        return !isEmpty(str);
    }

    /**
     * Compare two strings
     * @param a first string
     * @param b second string
     * @return true if the contents of the strings are equal, handling {@code null} values. Two {@code null}
     * strings are considered to be equal
     */
    public static boolean stringsEqual(String a, String b) {
        // null equals only null; a non-null string never equals null.
        return a == null && b == null || (a != null && a.equals(b));
    }

    /**
     * Compare two strings ignoring case
     * @param a first string
     * @param b second string
     * @return true if the contents of the strings are equal, ignoring case, handling {@code null} values. Two {@code null}
     * strings are considered to be equal
     */
    public static boolean stringsEqualIgnoreCase(String a, String b) {
        return a == null && b == null || (a != null && a.equalsIgnoreCase(b));
    }

    /**
     * Hash of a string ignoring case, consistent with {@link #stringsEqualIgnoreCase}: each
     * character is folded as equalsIgnoreCase compares it. A {@code null} string gives 0.
     */
    public static int hashIgnoreCase(String s) {
        int h = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            }
        }
        return h;
    }

    /**
     * Check if the given string is not null and starts with the prefix
     * @param s the string to check
     * @param prefix the prefix to check
     * @return true if the string is not null and starts with the prefix
     */
    public static boolean startsWithPrefix(String s, String prefix) {
        return s != null && s.startsWith(prefix);
    }

    /**
     * Joins all the given parts with the separator to create a string. If {@code escape} is true,
     * then it joins the parts after they have been escaped for use in an sql string.
     *
     * @param parts the parts to join
     * @param separator the string to insert between all the parts
     * @param escape whether or not to escape the parts for use in an sql string
     * @return the joined string.
     */
    public static String join(Collection<?> parts, String separator, boolean escape) {
        StringBuilder s = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            // The separator goes before every part except the first. With escape off, parts ["",
            // "a"] joined with "," give ",a". An empty collection gives "".
            if (!first) {
                s.append(separator);
            }
            first = false;
            if (escape) {
                // Each part is wrapped in single quotes with inner quotes doubled. A null part
                // becomes the quoted text 'null', not SQL NULL.
                s.append(DatabaseUtils.sqlEscapeString(String.valueOf(part)));
            }
            else {
                s.append(part);
            }
        }
        return s.toString();
    }

    public static String urlEncode( String url ) {
        // null gives "" rather than an encoded value; spaces become '+'.
        return url == null ? "" : URLEncoder.encode( url );
    }

    public static String removeDiacritics(String str) {
        if ( ! TextUtils.isEmpty(str) ) {
            try {
                // NFD turns "é" into "e" plus a combining accent, which DIACRITICS then strips:
                // "Été" becomes "ete".
                String nfdString = Normalizer.normalize(str, Normalizer.Form.NFD);
                return DIACRITICS.matcher(nfdString).replaceAll( "" ).toLowerCase(Locale.FRANCE);
            } catch ( Exception ignore ) {
                // Keep the original string
            }
        }
        // null and "" come back unchanged, as does any input whose conversion throws.
        return str;
    }

    public static String normalizeKey( String key ) {
        // After accents are removed and the text is lowercased, every character other than ASCII
        // letters, digits and '_' becomes '_': "Ciné Club!" gives "cine_club_".
        return key == null ? "" : removeDiacritics(key).replaceAll("[\\W]", "_");
    }

}
