package com.welvelia.android.alerting.push;

import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

/**
 * Encapsule le notifications recues par le destinataire.
 */
public class PushMessage {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(PushMessage.class);

    /**
     * The bundle passed in is kept as is, not copied, so setFrom and the type setters write into
     * the caller's bundle.
     */
    private final Bundle data;

    public PushMessage(Bundle b) {
        data = (b == null) ? new Bundle() : b;
    }

    /**
     * Builds a version 1 payload. The end time is stored as a decimal string because getEndTime
     * parses it back, e.g. 1500 becomes "1500".
     */
    public PushMessage(String pushId, String bodyText, String defaultActionUrl,
                       String sound, long endTime) {
        Bundle d = new Bundle();
        d.putInt("sun_push_version", 1);
        d.putString("push_id", pushId);
        d.putString("body_text", bodyText);
        d.putString("default_action_url", defaultActionUrl);
        d.putString("sound", sound);
        d.putString("endtime", Long.toString(endTime));
        this.data = d;
    }

    public void setFrom(String from) {
        data.putString("from", from);
    }

    public String getSummary() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    /**
     * Donne l'id de la notification.
     *
     * @return l'id de dans le store, null sinon.
     */
    public String getPushId() {
        // "push_id" wins whenever the key exists, even with a null value. "view" is read only when
        // "push_id" is absent. getBodyText and getDefaultActionUrl follow the same rule with
        // "alert" and "url".
        return data.containsKey("push_id") ? data.getString("push_id") : data.getString("view");
    }

    public String getCampaignId() {
        return data.getString("campaign_id");
    }

    /**
     * Never returns null.
     */
    public String getCampaignIdOrEmpty() {
        String s = getCampaignId();
        return s == null ? "" : s;
    }


    /**
     * Donne le texte simple du contenu de la notification.
     *
     * @return le texte ou null.
     */
    public String getBodyText() {
        return data.containsKey("body_text") ? data.getString("body_text") : data.getString("alert");
    }

    /**
     * Donne le contenu html de la notification.
     *
     * @return le texte ou null.
     */
    public String getBodyHtml() {
        return data.getString("body_html");
    }

    /**
     * Donne l'url d'exécution par défaut de la notification.
     *
     * @return url d'exécution ou null.
     */
    public String getDefaultActionUrl() {
        return data.containsKey("default_action_url") ? data.getString("default_action_url") : data.getString("url");
    }

    /**
     * Donne la suite du chemin de l'url d'exécution par défaut après "/_openplayer/".
     *
     * @return la suite du chemin, "" si le chemin est exactement "/_openplayer/", null sinon.
     */
    public String getOpenPlayerPath() {
        return extractPathSuffix(getDefaultActionUrl(), "/_openplayer/");
    }

    /**
     * Donne le nom du son attaché à la notification.
     *
     * @return nom de la ressource audio
     */
    public String getSound() {
        return data.getString("sound");
    }

    /**
     * Donne le type de push à afficher attaché à la notification.
     *
     * @return le type entier si défini, 2 (popup) sinon.
     */
    public int getNotificationType() {
        // A missing or unknown type gives 2.
        return parseType(data.getString("type"), 2);
    }

    /**
     * Values outside 0 to 3 are ignored and leave any stored type unchanged.
     */
    public void setNotificationType(int type) {
        String s = typeToString(type);
        if (s != null) {
            data.putString("type", s);
        }
    }

    /**
     * Donne le type de push à afficher attaché à la notification si la page active
     * est compatible avec l'affichage des notifications
     *
     * @return le type entier si défini, sinon renvoi le type de la notification
     */
    public int getForegroundType() {
        // Falls back to the notification type, which itself falls back to 2.
        return parseType(data.getString("type_foreground"), getNotificationType());
    }

    public void setForegroundType(int type) {
        String s = typeToString(type);
        if (s != null) {
            data.putString("type_foreground", s);
        }
    }

    /**
     * Donne la fin de vie (endtime) de la notification.
     *
     * @return la valeur de fin de vie, 0 si absente ou invalide.
     */
    public long getEndTime() {
        long t = 0;
        try {
            // Long.parseLong(null) also throws NumberFormatException, so a missing key and a
            // non-numeric value both give 0.
            t = Long.parseLong(data.getString("endtime"));
        } catch (NumberFormatException nfe) {
            // expected when there is no endtime
        }
        return t;
    }

    /**
     * Donne l'url d'icone à utiliser.
     *
     * @return l'url ou null.
     */
    public String getIconUrl() {
        return data.getString("icon_url");
    }

    /**
     * Donne le titre de la notification.
     *
     * @return null si aucune.
     */
    public String getTitle() {
        return data.getString("title");
    }

    /**
     * Indique si la notification contient une url.
     *
     * @return true si oui, false sinon.
     */
    public boolean hasUrl() {
        // Checks only the "url" key, not "default_action_url". It is true even when the stored
        // value is null.
        return data.containsKey("url");
    }

    /**
     * Donne le text du bouton 1
     *
     * @return la chaine ou null
     */
    public String getButton1Label() {
        return data.getString("btn1.label");
    }

    /**
     * A destination des acteurs, documente le nom de la ressource d'icone associé au bouton.
     *
     * @return le nom recherché.
     */
    public String getButton1Icon() {
        return data.getString("btn1.icon");
    }

    /**
     * Donne l'url à ouvrir à l'activation du bouton 1.
     *
     * @return l'url ou null
     */
    public String getButton1ActionUrl() {
        return data.getString("btn1.action_url");
    }

    /**
     * Donne le text du bouton 2
     *
     * @return le text ou null.
     */
    public String getButton2Label() {
        return data.getString("btn2.label");
    }

    /**
     * A destination des acteurs, documente le nom de la ressource d'icone associé au bouton
     *
     * @return le nom recherché ou null
     */
    public String getButton2Icon() {
        return data.getString("btn2.icon");
    }

    /**
     * Donne l'url à ouvrir à l'activation du bouton 2.
     *
     * @return l'url ou null
     */
    public String getButton2ActionUrl() {
        return data.getString("btn2.action_url");
    }

    /**
     * Donne le text du bouton 3
     *
     * @return la chaine ou null
     */
    public String getButton3Label() {
        return data.getString("btn3.label");
    }

    /**
     * A destination des acteurs, documente le nom de la ressource d'icone associé au bouton.
     *
     * @return le nom de la ressource recherchée.
     */
    public String getButton3Icon() {
        return data.getString("btn3.icon");
    }

    /**
     * Donne l'url à ouvrir à l'activation du bouton 3.
     *
     * @return l'url ou null
     */
    public String getButton3ActionUrl() {
        return data.getString("btn3.action_url");
    }

    /**
     * Donne l'url affichable par une webview éventuellement.
     *
     * @return l'url ou null
     */
    public String getWebviewUrl() {
        return data.getString("webview_url");
    }

    /**
     * Donne l'url associée à l'image de la notification.
     *
     * @return l'url ou null
     */
    public String getImageUrl() {
        return data.getString("image_url");
    }

    /**
     * Donne la visibilité recherchée sur la notification.
     *
     * @return le niveau de visibilité recherché (1, public, par défaut)
     */
    public int getVisibilityLevel() {
        // A missing or unknown level gives 1.
        return parseVisibility(data.getString("visibility_level"), 1);
    }


    /**
     * Copies this message's entries into b, overwriting keys of the same name, and returns b
     * itself. A null b gives a new bundle.
     */
    public Bundle mergeInto(Bundle b) {
        Bundle tmp = b == null ? new Bundle() : b;
        tmp.putAll(data);
        return tmp;
    }

    /**
     * Renvoie la valeur entière associée à la chaine de type indiquée.
     *
     * @param s : chaine à analyser
     * @param def : type par défaut si inconnu.
     * @return la valeur entière (def si pas trouvée).
     */
    protected int parseType(String s, int def) {
        // Matching ignores case. Locale.US keeps the device locale from changing how letters
        // lowercase; under a Turkish locale "TECHNICAL" would not match. The mapping must stay the
        // inverse of typeToString: technical 0, system 1, popup 2, webview 3.
        int t = def;
        if (s != null) {
            String type = s.toLowerCase(Locale.US);
            if ("system".equals(type)) {
                t = 1;
            } else if ("popup".equals(type)) {
                t = 2;
            } else if ("technical".equals(type)) {
                t= 0;
            } else if ("webview".equals(type)) {
                t=3;
            }
        }
        return t;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Returns null for any value other than 0 to 3. The setters rely on this to skip unknown
     * types.
     */
    public static String typeToString(int type) {
        String s = null;
        switch(type) {
            case 2:
                s = "popup";
                break;
            case 1:
                s = "system";
                break;
            case 0:
                s = "technical";
                break;
            case 3:
                s = "webview";
                break;
        }
        return s;
    }

    /**
     * Renvoie la valeur de visibilité (-1,0,1) associée à la chaine de type indiquée.
     *
     * @param s   : chaine à analyser
     * @param def : type par défaut si inconnu.
     * @return la valeur entière (def si pas trouvée).
     */
    protected int parseVisibility(String s, int def) {
        // Matching ignores case: public 1, private 0, secret -1, anything else def.
        int vis = def;
        if (s != null) {
            String type = s.toLowerCase(Locale.US);
            if ("public".equals(type)) {
                vis = 1;
            } else if ("private".equals(type)) {
                vis = 0;
            } else if ("secret".equals(type)) {
                vis = -1;
            }
        }
        return vis;
    }

    /**
     * Equality depends only on the push id. A message without an id equals nothing, not even
     * itself. Equal messages share an id, so hashCode stays consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        boolean res = false;
        if (o instanceof PushMessage) {
            String otherId = ((PushMessage) o).getPushId();
            String myId = getPushId();
            res = myId != null && otherId!=null && myId.equals(otherId);
        }
        return res;
    }

    @Override
    public int hashCode() {
        String s = getPushId();
        return s != null ? s.hashCode() : 0;
    }

    /**
     * Construit une nouvelle URL reprenant schema et authority, avec le chemin indiqué.
     * @param path : chemin par la suite
     * @return chaine : une url, ou le chemin si pas d'url d'origine.
     */
    public String withActionPath(String path) {
        String s = getDefaultActionUrl();
        if (s != null) {
            Uri u = Uri.parse(s);
            Uri.Builder b = new Uri.Builder();

            b = b.scheme(u.getScheme()).authority(u.getAuthority());
            b = b.path(path);
            s= b.build().toString();
        } else {
            s = path;
        }
        return s;
    }

    /**
     * Extrait un suffixe de 'subpath' à partir d'une url.
     *
     * @param url : chaine url à analyser
     * @param subpath : préfixe du chemin à retirer.
     * @return chaine la suite du subpath.
     */
    public static String extractPathSuffix(String url, String subpath) {
        // Returns null for a null URL or a path that does not start with subpath. subpath must not
        // be null. Only the suffix is percent-decoded.
        String x = null;
        if (url != null) {
            String path = Uri.parse(url).getPath();
            if (subpath.equals(path)) {
                x = "";
            } else if (path != null && path.startsWith(subpath)) {
                x = Uri.decode(path.substring(subpath.length(), path.length()));
            }
        }
        return x;
    }


    /**
     * 31-based combination of key, type and push id, with null parts counting as 0. With all three
     * null the result is 29791 (31 × 31 × 31). message must not be null.
     */
    public static int hashOf(PushMessage message, String key, String type) {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((message.getPushId() == null) ? 0 : message.getPushId().hashCode());
        return result;
    }
}
