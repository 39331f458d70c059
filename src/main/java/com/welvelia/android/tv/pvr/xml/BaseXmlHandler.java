package com.welvelia.android.tv.pvr.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base for SAX handlers. The text fields start empty rather than null.
 */
public abstract class BaseXmlHandler extends DefaultHandler {

    protected boolean complete = false;
    protected String text = "";
    protected String name = "";
    protected String value = "";
    protected boolean trimmed = false;

    public boolean isComplete() {
        return complete;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Retourne le texte du builder si non vide, ou la valeur default.
     *
     * @param sb  builder contenant le texte
     * @param def valeur par default
     * @return texte dans le builder ou defaut
     */
    protected static final String textOrDefault(final StringBuilder sb, final String def) {
        // Any non-empty content, even whitespace only, is returned as is. Only an empty builder
        // gives def.
        if (sb.length() > 0) {
            return sb.toString();
        }
        return def;
    }

    /**
     * Retourne le nombre long correspondant au texte du builder si non vide, ou la valeur default.
     *
     * @param sb  builder contenant le texte
     * @param def valeur par default
     * @return valeur numerique long dans le builder ou defaut
     */
    protected static final long longOrDefault(final StringBuilder sb, final long def) {
        // Non-numeric or out-of-range text silently gives def. Surrounding whitespace also fails
        // to parse, so " 12" gives def.
        if (sb.length() > 0) {
            try {
                return Long.parseLong(sb.toString());

            } catch (Exception e) {
            }
        }
        return def;
    }
}
