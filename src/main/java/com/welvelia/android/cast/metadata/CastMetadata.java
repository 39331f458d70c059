/*
 * Holds the cast payload for one piece of content in two separate stores. The inherited Cast
 * MediaMetadata keeps the title and images that the factory adds with putString and addImage. The
 * plain fields below are filled one by one through the setters and then serialized by toJson and
 * toContentJson. toJson wraps the full content object, built by toContentJson(false), together
 * with customData and the preferred audio and caption values, and keeps the result in json. Every
 * field starts from a default (mostly empty strings, drmType "none", both HD flags false), so a
 * field that is never set is still serialized with that default.
 */
package com.welvelia.android.cast.metadata;

import android.content.Context;

import com.google.android.gms.cast.MediaMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anything put through the inherited putString or addImage stays in the Cast metadata store and is
 * not written by toJson or toContentJson; the fields of this class reach the receiver only through
 * those two methods.
 */
public class CastMetadata extends MediaMetadata {

    /** Logger */
    private static final Logger
            LOG =
            LoggerFactory.getLogger(CastMetadata.class);

    /**
     * Titre du contenu
     */
    private String title = "";

    /**
     * URL du fond d'ecran ;
     */
    private String imageUrl = "";

    /**
     * URL de l'image placeholder
     */
    private String placeHolderImageUrl = "";

    /**
     * Timestamp from 01/01/70 on GMT (UTC0 +00:00)
     */
    private String startDate = "";

    /**
     * Duree en seconde;
     */
    private String duration = "";

    /**
     * Written only in the full content object; every factory in CastMediaInfoFactory sets it to an
     * empty string.
     */
    private String date = "";

    /**
     * Realisateurs
     */
    private String director = "";

    /**
     * Acteurs
     */
    private String actor = "";

    /**
     * Like date, written only by the full variant of toContentJson and left empty by every
     * factory.
     */
    private String rating = "";

    /**
     * Written only by the full variant of toContentJson; each factory sets it to an empty string.
     */
    private String csa = "";

    /**
     * Image du provider.
     */
    private String providerImageUrl = "";

    /**
     * Genre
     */
    private String genre = "";

    /**
     * Si le contenu est en HD
     */
    private Boolean hd = false;

    /**
     * Si la HD est disponible
     */
    private Boolean hdAvailable = false;

    /**
     * Valeur actuelle a 1
     */
    private String version = "1";


    /**
     * Valeur Possible : playready / none
     */
    private String drmType = "none";

    /**
     * Valeur possible : hls / hss / mp3
     */
    private String contentType = "";

    /**
     * live / vod / vod_trailer / radio
     */
    private String serviceType = "";


    /**
     * String (Si une URI doit etre lancee)
     */
    private String deepLink = "";

    /**
     * Written at the top level of toJson, next to contentMetadata rather than inside it; the
     * factory puts the workflow data here for PlayReady streams and an empty string otherwise.
     */
    private String customData = "";

    /**
     * Identifiant du contenu
     */
    private String id = "";

    /**
     * Defaults to true while the other flags default to false; each factory sets it to false, and
     * only the full variant of toContentJson writes it.
     */
    private Boolean canalPlay = true;

    /**
     * Description for player
     */
    private String description = "";

    /**
     * Written only by the full variant; among the factories, only fromChannel fills it, with the
     * channel id.
     */
    private String channelId = "";

    private String category = "";

    /**
     * Written at the top level of toJson, not inside contentMetadata; it stays empty when the
     * factory is handed null.
     */
    private String preferedAudio = "";

    private String preferedCaption = "";

    /**
     * Set by toJson, which replaces it with a newly built object on every call.
     */
    private JSONObject json = null;

    /**
     * Builds the outer object with four keys: customData, contentMetadata, preferedAudio and
     * preferedCaption. If a put throws JSONException, the keys put before it remain, and the
     * partly filled object is still stored and returned.
     */
    public JSONObject toJson(Context ctx) {
        JSONObject jsonMetadata = new JSONObject();
        JSONObject contentMetadata = new JSONObject();
        try {
            // Always asks for the full variant (false), so the reduced seven-key object only comes
            // from a direct call to toContentJson(true).
            contentMetadata = toContentJson(false);
            jsonMetadata.put("customData", customData);
            jsonMetadata.put("contentMetadata", contentMetadata);
            jsonMetadata.put("preferedAudio", preferedAudio);
            jsonMetadata.put("preferedCaption", preferedCaption);
        } catch (JSONException e) {
        }
        json = jsonMetadata;
        return json;
    }

    /**
     * With the flag true, only seven keys are written: title, images, timing, genre and
     * description. With false, 22 keys are written, adding credits, HD flags, DRM and content
     * type, service type, ids and the boolean flag. A field holding null has its key removed by
     * JSONObject.put instead of getting a JSON null.
     */
    public JSONObject toContentJson(boolean hasOfflineSsm) {
        JSONObject jsonMetadata = new JSONObject();
        try {
            if (hasOfflineSsm) {
                jsonMetadata.put("title", title);
                jsonMetadata.put("imageURL", imageUrl);
                jsonMetadata.put("placeHolderImageURL", placeHolderImageUrl);
                jsonMetadata.put("startDate", startDate);
                jsonMetadata.put("duration", duration);
                jsonMetadata.put("genre", genre);
                jsonMetadata.put("description", description);
            } else {
                jsonMetadata.put("title", title);
                jsonMetadata.put("imageURL", imageUrl);
                jsonMetadata.put("placeHolderImageURL", placeHolderImageUrl);
                jsonMetadata.put("startDate", startDate);
                jsonMetadata.put("duration", duration);
                jsonMetadata.put("date", date);
                jsonMetadata.put("director", director);
                jsonMetadata.put("actor", actor);
                jsonMetadata.put("rating", rating);
                jsonMetadata.put("csa", csa);
                jsonMetadata.put("providerImageURL", providerImageUrl);
                jsonMetadata.put("genre", genre);
                jsonMetadata.put("hd", hd);
                jsonMetadata.put("hdAvailable", hdAvailable);
                jsonMetadata.put("drmType", drmType);
                jsonMetadata.put("contentType", contentType);
                jsonMetadata.put("serviceType", serviceType);
                jsonMetadata.put("deepLink", deepLink);
                jsonMetadata.put("id", id);
                jsonMetadata.put("channelId", channelId);
                // The only field here that can be null; setCanalPlay takes a boxed Boolean, and a
                // null value drops this key from the object.
                jsonMetadata.put("canalPlay", canalPlay);
                jsonMetadata.put("description", description);
            }
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return jsonMetadata;
    }

    /**
     * 
     * @return imageUrl metadata
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Null is accepted. getImageUrl then returns null and toContentJson leaves out the imageURL
     * key.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPlaceHolderImageUrl(String placeHolderImageUrl) {
        this.placeHolderImageUrl = placeHolderImageUrl;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setCsa(String csa) {
        this.csa = csa;
    }

    public void setProviderImageUrl(String providerImageUrl) {
        this.providerImageUrl = providerImageUrl;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Takes a primitive that is boxed on assignment, so hd can never hold null; the same holds for
     * setHdAvailable.
     */
    public void setHd(boolean hd) {
        this.hd = hd;
    }

    public void setHdAvailable(boolean hdAvailable) {
        this.hdAvailable = hdAvailable;
    }

    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Takes a boxed Boolean, so a null here removes the canalPlay key when the full content object
     * is built.
     */
    public void setCanalPlay(Boolean canalPlay) {
        this.canalPlay = canalPlay;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPreferedAudio(String preferedAudio) {
        this.preferedAudio = preferedAudio;
    }

    public void setPreferedCaption(String preferedCaption) {
        this.preferedCaption = preferedCaption;
    }

}
