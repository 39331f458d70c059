package com.welvelia.android.tv.epg.cache.parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Classe de base pour la lecture du retour d'une invocation de méthode :
 * nom de la méthode, état d'échec et éventuellement des infos sur l'erreur.
 */
public abstract class BaseResponseHandler extends DefaultHandler {

    /**
     * Indique si la réponse est en échec
     */
    protected boolean failed = false;
    /**
     * Nom de la méthode invoquée
     */
    protected String methodName = "";
    /**
     * Code d'erreur
     */
    protected String errorCode = "";
    /**
     * Explication de l'erreur
     */
    protected String errorExplanation = "";

    /**
     * Indique si la version de la réponse ne dépasse pas la version déjà connue
     */
    protected boolean upToDate = false;



    /**
     * Une méthode abstraite chargée de renvoyer l'exception contenant le résultat de la lecture
     * de la réponse.
     *
     * @return l'exception contenant l'erreur ou succès des appels de méthodes dans l'API
     */
    public abstract StreamRequestException buildResult();

    public boolean isFailed() {
        return failed;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorExplanation() {
        return errorExplanation;
    }

    // Code helpers

    protected static final boolean getBooleanAttribute(Attributes attributes, String name, boolean missingValue) {
        // A missing attribute gives missingValue. Any value other than true, ignoring case, gives
        // false.
        try {
            final String result = attributes.getValue(name);
            return (result == null ? missingValue : Boolean.parseBoolean(result));
        } catch (Exception e) {
        }
        return missingValue;
    }

    /**
     * Missing, non-numeric or out-of-range values return missingValue. For example, 12a and
     * 3000000000 both fall back.
     */
    protected static final int getIntAttribute(Attributes attributes, String name, int missingValue) {
        try {
            final String result = attributes.getValue(name);
            return (result == null ? missingValue : Integer.parseInt(result));
        } catch (Exception e) {
        }
        return missingValue;
    }

    protected static final int getIntAttributeOrZero(Attributes attributes, String name) {
        return getIntAttribute(attributes, name, 0);
    }

    /**
     * Same fallback rules, using the long range.
     */
    protected static final long getLongAttribute(Attributes attributes, String name, long missingValue) {
        try {
            final String result = attributes.getValue(name);
            return (result == null ? missingValue : Long.parseLong(result));
        } catch (Exception e) {
        }
        return missingValue;
    }

    /**
     * Only a missing attribute falls back; an empty value is returned as is.
     */
    protected static final String getStringAttribute(Attributes attributes, String name, String missingValue) {
        try {
            final String result = attributes.getValue(name);
            return (result == null ? missingValue : result);
        } catch (Exception e) {
        }
        return missingValue;
    }

    protected static final String getStringAttributeOrNull(Attributes attributes, String name) {
        return getStringAttribute(attributes, name, null);
    }

    /**
     * An empty buffer counts as absent text.
     */
    protected static final String textOrDefault(StringBuilder buffer, String missingValue) {
        return (buffer.length() > 0 ? buffer.toString() : missingValue);
    }

    protected static final String textOrNull(StringBuilder buffer) {
        return (textOrDefault(buffer, null));
    }

    /**
     * Empty or non-numeric text returns missingValue. Surrounding whitespace also makes the parse
     * fail.
     */
    protected static final int textAsInt(StringBuilder buffer, int missingValue) {
        if (buffer.length() > 0) {
            try {
                return Integer.parseInt(buffer.toString());
            } catch (Exception e) {
            }
        }
        return missingValue;
    }

    protected static final int textAsIntOrZero(StringBuilder buffer) {
        return textAsInt(buffer, 0);
    }

    /**
     * Returns null rather than zero, so absent text can be told apart from 0.
     */
    protected static final Integer textAsIntegerOrNull(StringBuilder buffer) {
        if (buffer.length() > 0) {
            try {
                return Integer.parseInt(buffer.toString());
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Non-empty text other than true parses as false, not as missingValue.
     */
    protected static final boolean textAsBoolean(StringBuilder buffer, boolean missingValue) {
        if (buffer.length() > 0) {
            try {
                return Boolean.parseBoolean(buffer.toString());
            } catch (Exception e) {
            }
        }
        return missingValue;
    }


}
