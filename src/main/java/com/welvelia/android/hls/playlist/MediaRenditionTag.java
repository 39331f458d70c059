/*
 * Holds one #EXT-X-MEDIA tag as public string fields. parse splits the tag line into KEY=VALUE
 * pairs and hands each to withAttribute, which copies the current object and sets one field.
 * toPlaylistLine writes the tag back out. Parsing fills uri, but output writes uriFull, so a
 * caller must set uriFull for the URI to appear. Unrecognised keys are dropped.
 */
package com.welvelia.android.hls.playlist;

public class MediaRenditionTag {

    public String type;
    public String groupId;
    public String language;
    public String name;
    public String autoSelect;
    public String isDefault;
    public String uri;
    public String uriFull;

    public MediaRenditionTag() {
    }

    /**
     * Copies every field into a new instance by hand instead of calling super.clone; withAttribute
     * relies on it to build each parse step.
     */
    @Override
    public Object clone() {
        MediaRenditionTag clone = new MediaRenditionTag();
        clone.type = this.type;
        clone.groupId = this.groupId;
        clone.language = this.language;
        clone.name = this.name;
        clone.autoSelect = this.autoSelect;
        clone.isDefault = this.isDefault;
        clone.uri = this.uri;
        clone.uriFull = this.uriFull;
        return clone;
    }

    @Override
    public String toString() {
        // Gives a short debug form such as "type=AUDIO,path=a.m3u8", using uri and not uriFull.
        String s = "";

        s += String.format("%s%c%s", "type", '=', type);
        s += ",";
        s += String.format("%s%c%s", "path", '=', uri);
        return s;
    }

    public String toPlaylistLine() {
        String line = "";

        line += "#EXT-X-MEDIA:";
        line += String.format("TYPE=%s", type);
        if (!TextUtils2.isBlank(groupId)) {
            line += String.format(",GROUP-ID=\"%s\"", groupId);
        }

        if (!TextUtils2.isBlank(language)) {
            line += String.format(",LANGUAGE=\"%s\"", language);
        }

        if (!TextUtils2.isBlank(name)) {
            line += String.format(",NAME=\"%s\"", name);
        }

        if (!TextUtils2.isBlank(autoSelect)) {
            line += String.format(",AUTOSELECT=%s", autoSelect);
        }

        if (!TextUtils2.isBlank(isDefault)) {
            line += String.format(",DEFAULT=%s", isDefault);
        }

        if (!TextUtils2.isBlank(uriFull)) {
            line += String.format(",URI=\"%s\"", uriFull);
        }

        line += "\n";
        return line;
    }

    /**
     * Returns null for any line without the #EXT-X-MEDIA: prefix.
     */
    public static MediaRenditionTag parse(String line) {
        final String LINE_PRAGMA = "#EXT-X-MEDIA:";
        if (line.startsWith(LINE_PRAGMA)) {
            line = line.substring(String.valueOf(LINE_PRAGMA).length());

            MediaRenditionTag media = new MediaRenditionTag();
            boolean eol = false;
            // Each pass takes the key up to the first '='. A value starting with a quote runs to
            // its closing quote, so commas inside quotes survive. For example, from
            // `TYPE=AUDIO,NAME="En, US"` the first pass reads AUDIO and leaves `NAME="En, US"`,
            // and the second pass reads `"En, US"` whole.
            while (!eol) {
                int eq = 0;
                int comma = 0;
                eq = line.indexOf('=');
                String key = line.substring(0, eq).trim();
                if (line.charAt(eq + 1) == '"') {
                    //Si les guillemets sont la, on prend d'abord eux comme séparateurs
                    comma = line.indexOf('"', eq + 2) + 1;
                } else {
                    //Sinon c'est plutot une virgule
                    comma = line.indexOf(',');
                }

                if (comma == -1) {
                    //If this is the last value, there is no comma
                    comma = line.length();
                }

                String value = line.substring(eq + 1, comma).trim();
                media = withAttribute(key, value, media);

                try {
                    // Skips the separator after the value. When the value ended the line, comma+1
                    // is past the end and the exception is the loop's only way out.
                    line = line.substring(comma + 1).trim();
                } catch (IndexOutOfBoundsException e) {
                    eol = true;
                }
            }
            return media;
        }
        return null; //Line could not be parsed
    }

    /**
     * Returns a new object rather than changing step. Quoted attributes lose their first and last
     * characters, which assumes both are quote marks.
     */
    private static MediaRenditionTag withAttribute(String key, String value, MediaRenditionTag step) {
        MediaRenditionTag newStep = (MediaRenditionTag) step.clone();
        if (key.equals("TYPE")) {
            newStep.type = value;
        }

        if (key.equals("GROUP-ID")) {
            newStep.groupId = value.substring(1, value.length() - 1);
        }

        if (key.equals("LANGUAGE")) {
            newStep.language = value.substring(1, value.length() - 1);
        }

        if (key.equals("NAME")) {
            newStep.name = value.substring(1, value.length() - 1);
        }

        if (key.equals("AUTOSELECT")) {
            newStep.autoSelect = value;
        }

        if (key.equals("DEFAULT")) {
            newStep.isDefault = value;
        }

        if (key.equals("URI")) {
            newStep.uri = value.substring(1, value.length() - 1);
        }
        return newStep;
    }
}
