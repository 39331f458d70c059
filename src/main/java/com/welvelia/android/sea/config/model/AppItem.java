/*
 * Holds one app entry and converts it to and from a single comma-separated line: getPreferenceKey
 * gives the package name and getPreferenceValue gives that line. serialize escapes and joins ten
 * fields. parse splits the line, unescapes it and picks a layout by field count, accepting shorter
 * seven- or five-field lines with defaults. It also rebuilds the icon from the icon path through
 * loadIcon. Items sort by their order value.
 */
package com.welvelia.android.sea.config.model;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppItem implements Comparable {

    private final static Logger LOG = LoggerFactory.getLogger(AppItem.class);

    protected String name = null;
    protected String subtitle = null;
    protected String version = null;
    protected String author = null;
    protected String path = null;
    protected String packageName = null;
    protected String scheme = null;
    protected String iconUrl = null;
    /**
     * Not part of the serialized form; parse rebuilds it from iconUrl, and setIcon replaces it.
     */
    protected Drawable icon = null;
    protected String category = null;
    protected String description = null;

    /**
     * Sort key used by compareToItem; serialized as a decimal number, and parse reads an empty
     * value back as 0.
     */
    protected int order = 0;

    public String getSubtitle() {
        return subtitle;
    }

    public String getScheme() {
        return scheme;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** Items are stored one per package, as their serialized form. */
    public String getPreferenceKey() {
        return packageName;
    }

    /**
     * Same string as toString, so a stored value can be read back with parse.
     */
    public String getPreferenceValue() {
        return serialize();
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public AppItem(String name, String subtitle, String version, String author, Drawable icon, String iconUrl, String path, String packageName, int order, String category, String description, String scheme) {
        this.name = name;
        this.subtitle = subtitle;
        this.version = version;
        this.author = author;
        this.path = path;
        this.packageName = packageName;
        this.icon = icon;
        this.iconUrl = iconUrl;
        this.order = order;
        this.category = category;
        this.description = description;
        this.scheme = scheme;
    }

    @Override
    public String toString() {
        return serialize();
    }

    /**
     * Writes 10 fields in this order: name, subtitle, version, author, iconUrl, path, packageName,
     * order, category, description; null becomes empty. Example:
     * "Foo,,1.0,,/i.png,/p,pkg,3,,text". Icon and scheme are not written, and inside values "%"
     * is written as "%25" and "," as "%2C", which parse reads back.
     */
    public String serialize() {
        StringBuilder s = new StringBuilder();
        if (name != null) {
            s.append(escape(name));
        }
        s.append(",");
        if (subtitle != null) {
            s.append(escape(subtitle));
        }
        s.append(",");
        if (version != null) {
            s.append(escape(version));
        }
        s.append(",");
        if (author != null) {
            s.append(escape(author));
        }
        s.append(",");
        if (iconUrl != null) {
            s.append(escape(iconUrl));
        }
        s.append(",");
        if (path !=null) {
            s.append(escape(path));
        }
        s.append(",");
        if (packageName != null) {
            s.append(escape(packageName));
        }
        s.append(",");
        // order
        s.append(order);
        s.append(",");
        if (category != null) {
            s.append(escape(category));
        }
        s.append(",");
        if (description != null) {
            s.append(escape(description));
        }
        return s.toString();
    }

    /**
     * Escapes "%" before ",", so the "%" inside a produced "%2C" is not escaped again; e.g. "a,b%"
     * becomes "a%2Cb%25".
     */
    private static String escape(String value) {
        return value.replace("%", "%25").replace(",", "%2C");
    }

    public static AppItem parse(Context context, String s) {
        // Commas inside values were escaped by serialize and are restored here. Limit 10 keeps any
        // further commas inside the last field.
        String[] ar = s.split(",", 10);
        // Unescaping runs after the split, so escaped commas stay inside their field; "%2C" is
        // restored before "%25", the reverse of escape.
        for (int i = 0; i < ar.length; i++) {
            ar[i] = ar[i].replace("%2C", ",").replace("%25", "%");
        }
        AppItem ai = null;
        if (ar.length == 10) {
            // all fields present
            BitmapDrawable icon = loadIcon(context, ar[4]);

            // Empty strings map back to null, undoing serialize's null-to-empty step. For example,
            // "Foo,,1.0,,/i.png,/p,pkg,3,,text" gives name Foo, version 1.0, iconUrl /i.png, path
            // /p, packageName pkg, order 3 and description text, with the rest null. A non-numeric
            // order field makes Integer.parseInt throw NumberFormatException out of parse.
            ai = new AppItem(
                    (ar[0].length()!=0)?ar[0]:null,
                    (ar[1].length()!=0)?ar[1]:null,
                    (ar[2].length()!=0)?ar[2]:null,
                    (ar[3].length()!=0)?ar[3]:null,
                    icon,
                    (ar[4].length()!=0)?ar[4]:null,
                    (ar[5].length()!=0)?ar[5]:null,
                    (ar[6].length()!=0)?ar[6]:null,
                    (ar[7].length()!=0)?Integer.parseInt(ar[7]):0,
                    (ar[8].length()!=0)?ar[8]:null,
                    (ar[9].length()!=0)?ar[9]:null,
                    null);
        } else if (ar.length == 7) {
            // version, author and package name are absent
            BitmapDrawable icon = loadIcon(context, ar[2]);
            // Seven fields are read as name, subtitle, iconUrl, path, order, category,
            // description; version and author get the fixed defaults "0.0.0" and "NA".
            ai = new AppItem(
                    (ar[0].length()!=0)?ar[0]:null,
                    (ar[1].length()!=0)?ar[1]:null,
                    "0.0.0",
                    "NA",
                    icon,
                    (ar[2].length()!=0)?ar[2]:null,
                    (ar[3].length()!=0)?ar[3]:null,
                    null,
                    (ar[4].length()!=0)?Integer.parseInt(ar[4]):0,
                    (ar[5].length()!=0)?ar[5]:null,
                    (ar[6].length()!=0)?ar[6]:null,
                    null);
        } else {
            // version, author, package name, category and description are absent
            BitmapDrawable icon = loadIcon(context, ar[2]);
            // Any other count is read as name, subtitle, iconUrl, path, order, with the same
            // defaults and no category or description.
            ai = new AppItem(
                    (ar[0].length()!=0)?ar[0]:null,
                    (ar[1].length()!=0)?ar[1]:null,
                    "0.0.0",
                    "NA",
                    icon,
                    (ar[2].length()!=0)?ar[2]:null,
                    (ar[3].length()!=0)?ar[3]:null,
                    null,
                    (ar[4].length()!=0)?Integer.parseInt(ar[4]):0,
                    null,
                    null,
                    null);
        }
        return ai;
    }

    @Override
    public int compareTo(Object another) {
        // The cast means comparing against anything other than an AppItem throws
        // ClassCastException.
        return compareToItem((AppItem) another);
    }

    public int compareToItem(AppItem another) {
        // Ascending by order: an item with order 3 against one with order 5 gives -2, so it sorts
        // first; a null argument gives -1.
        return (another==null)?-1:this.order-another.order;
    }

    /**
     * Treats uri as a file path decoded by BitmapDrawable; returns null for a null or empty path
     * or when decoding runs out of memory, so callers get no icon rather than an error.
     */
    public static BitmapDrawable loadIcon(Context context, String uri) {
        try {
            if (uri == null || TextUtils.isEmpty(uri)) {
                return null;
            }
            return new BitmapDrawable(context.getResources(), uri);

        } catch (OutOfMemoryError oome) {
            return null;
        }
    }
}
