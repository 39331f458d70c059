/*
 * Turns app models into CastMetadata for three kinds of playback: live channel, on-demand stream
 * and radio item. It also rebuilds a Cast MediaInfo from a Bundle carried in an Intent. Each
 * metadata builder puts the title both into the inherited Cast store and into its own field,
 * because only the field is serialized by toJson. It then fixes the service type ("live", "vod" or
 * "vod_trailer", or "radio"). The two stream builders also map the stream's DRM type to a drmType,
 * contentType and customData triple. Fields that a builder leaves alone keep the CastMetadata
 * defaults.
 */
package com.welvelia.android.cast.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.welvelia.android.cast.R;
import com.welvelia.android.cast.metadata.CastMetadata;
import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds CastMetadata from SFRStream, SFRChannel or StreamItem, and MediaInfo
 * from Intent extras.
 */
public class CastMediaInfoFactory {

    /** Logger */
    private static final Logger
            LOG =
            LoggerFactory.getLogger(CastMediaInfoFactory.class);

    /**
     * stream and channel are dereferenced and must not be null; epgProgramme may be null, and then
     * the title, image, start date and duration all stay empty.
     */
    public static CastMetadata fromChannel(Context ctx, SFRStream stream, String workflowData,
            SFRChannel channel, SFREpgProgram epgProgramme) {

        CastMetadata castMetadata = new CastMetadata();

        // Metadata fields
        castMetadata.putString(MediaMetadata.KEY_TITLE,
                epgProgramme != null ? epgProgramme.getTitle() : "");
        castMetadata.setTitle(epgProgramme != null ? epgProgramme.getTitle() : "");

        String imageUrl = "";
        // URLUtil.isNetworkUrl accepts only http and https URLs, so an image URI with any other
        // scheme leaves imageUrl empty.
        if (epgProgramme != null && epgProgramme.getImageInfo() != null
                && URLUtil.isNetworkUrl(epgProgramme.getImageInfo().getUri())) {
            imageUrl = epgProgramme.getImageInfo().getUri();
        }
        castMetadata.setImageUrl(imageUrl);
        castMetadata.setPlaceHolderImageUrl(ctx.getString(R.string.placeholder_live));

        // Without a programme, both setters are skipped and startDate and duration keep their
        // default empty strings.
        if (epgProgramme != null) {
            if (epgProgramme.getStartDateMs() > 0) {
                // Converts epoch milliseconds to whole seconds by integer division; for example,
                // 1700000000999 ms becomes "1700000000". A value of 0 or less gives "".
                castMetadata.setStartDate(String.valueOf(epgProgramme.getStartDateMs() / 1000));
            } else {
                castMetadata.setStartDate("");
            }

            // A positive duration is written in seconds as given, for example 5400 becomes "5400";
            // zero or a negative value gives an empty string.
            if (epgProgramme.getDurationInSeconds().intValue() > 0) {
                castMetadata.setDuration(String.valueOf(epgProgramme.getDurationInSeconds()));
            } else {
                castMetadata.setDuration("");
            }
        }
        castMetadata.setDate("");
        castMetadata.setDirector("");
        castMetadata.setActor("");
        castMetadata.setRating("");
        castMetadata.setCsa("");
        castMetadata.setProviderImageUrl("");
        castMetadata.setServiceType("live");
        castMetadata.setDeepLink("");

        // PR_DRM maps to playready over hss, with the workflow data as customData; NONE maps to
        // none over hls, with empty customData. Any other value leaves the defaults: drmType
        // "none", contentType "" and customData "".
        switch (stream.getDrmType()) {
            case PR_DRM:
                castMetadata.setCustomData(workflowData);
                castMetadata.setDrmType("playready");
                castMetadata.setContentType("hss");
                break;
            case NONE:
                castMetadata.setCustomData("");
                castMetadata.setDrmType("none");
                castMetadata.setContentType("hls");
                break;
            default:
                break;
        }

        castMetadata.setCanalPlay(false);
        // The numeric EPG id becomes the content id as a string, for example 42 gives "42"; the
        // channel's own id goes into channelId.
        castMetadata.setId(String.valueOf(channel.getEpgId()));
        castMetadata.setChannelId(channel.getId());

        // Adds an image even when imageUrl is empty, so live metadata always carries exactly one
        // WebImage.
        castMetadata.addImage(new WebImage(Uri.parse(imageUrl)));

        return castMetadata;
    }

    /**
     * The title, image, credits, description and content id come from string extras on the stream.
     * The preferred audio and caption are passed through only when they are not null.
     */
    public static CastMetadata fromStream(Context ctx, SFRStream stream, String workflowData,
            String preferedAudio, String preferedCaption) {
        CastMetadata castMetadata = new CastMetadata();

        // Metadata fields
        castMetadata.putString(MediaMetadata.KEY_TITLE, stream.getExtra("TITLE"));
        castMetadata.setTitle(stream.getExtra("TITLE"));
        castMetadata.setImageUrl(stream.getExtra("IMAGE_URL"));
        castMetadata.setPlaceHolderImageUrl(ctx.getString(R.string.placeholder_vod));
        castMetadata.setStartDate("");
        castMetadata.setDate("");
        castMetadata.setDirector(stream.getExtra("DIRECTORS"));
        castMetadata.setActor(stream.getExtra("ACTORS"));
        castMetadata.setRating("");
        castMetadata.setCsa("");
        castMetadata.setProviderImageUrl("");
        castMetadata.setGenre("");
        castMetadata.setHd(false);
        castMetadata.setHdAvailable(false);
        // Trailers get an empty duration; every other content type gets the literal "0".
        if (stream.getContentType() == SFRStream.ContentType.SVOD_TRAILER) {
            castMetadata.setServiceType("vod_trailer");
            castMetadata.setDuration("");
        } else {
            castMetadata.setServiceType("vod");
            castMetadata.setDuration(Integer.toString(0));
        }

        castMetadata.setDeepLink("");
        if (preferedAudio != null) {
            castMetadata.setPreferedAudio(preferedAudio);
        }
        if (preferedCaption != null) {
            castMetadata.setPreferedCaption(preferedCaption);
        }

        switch (stream.getDrmType()) {
            case PR_DRM:
                castMetadata.setCustomData(workflowData);
                castMetadata.setDrmType("playready");
                castMetadata.setContentType("hss");
                break;
            case NONE:
                castMetadata.setCustomData("");
                castMetadata.setDrmType("none");
                castMetadata.setContentType("hls");
                break;
            default:
                break;
        }

        // Custom data
        castMetadata.setCanalPlay(false);
        castMetadata.setDescription(stream.getExtra("DESCRIPTION"));
        castMetadata.setId(stream.getExtra(SFRStream.StreamParams.requestedContentIdKey));
        castMetadata.setChannelId("");

        // An image is added only when the IMAGE_URL extra is present; the same string was stored
        // earlier as imageUrl.
        if (stream.getExtra("IMAGE_URL") != null) {
            castMetadata.addImage(new WebImage(Uri.parse(stream.getExtra("IMAGE_URL"))));
        } else if (!TextUtils.isEmpty(castMetadata.getImageUrl())) {
            castMetadata.addImage(new WebImage(Uri.parse(castMetadata.getImageUrl())));
        }
        return castMetadata;
    }

    /**
     * Builds radio metadata. contentItem and its getImage() must not be null. When the image URI
     * is set, the same string becomes the provider image, the main image, the placeholder and the
     * Cast WebImage.
     */
    public static CastMetadata fromContentItem(StreamItem contentItem) {
        CastMetadata castMetadata = new CastMetadata();

        // Metadata
        castMetadata.putString(MediaMetadata.KEY_TITLE, contentItem.getName());
        castMetadata.setTitle(contentItem.getName());

        // Image
        if (contentItem.getImage().getUri() != null) {
            castMetadata
                    .setProviderImageUrl(Uri.parse(contentItem.getImage().getUri()).toString());
            castMetadata.setImageUrl(Uri.parse(contentItem.getImage().getUri()).toString());
            castMetadata.setPlaceHolderImageUrl(Uri.parse(contentItem.getImage().getUri())
                    .toString());
            castMetadata.addImage(new WebImage(Uri.parse(contentItem.getImage().getUri())));
        } else {
            // Without a URI, only the provider image is written, as empty; imageUrl and
            // placeHolderImageUrl keep their default empty strings.
            castMetadata.setProviderImageUrl("");
        }

        // L'ensemble est vide pour la radio
        castMetadata.setStartDate("");
        castMetadata.setDuration("");
        castMetadata.setDate("");
        castMetadata.setDirector("");
        castMetadata.setActor("");
        castMetadata.setRating("");
        castMetadata.setCsa("");
        castMetadata.setGenre("");
        castMetadata.setHd(false);
        castMetadata.setHdAvailable(false);
        // Radio sets drmType to an empty string, not to the "none" default used when a stream
        // builder's DRM switch matches nothing.
        castMetadata.setDrmType("");

        castMetadata.setContentType("mp3");

        castMetadata.setServiceType("radio");
        castMetadata.setDeepLink("");

        castMetadata.setCanalPlay(false);
        castMetadata.setDescription(contentItem.getName());
        castMetadata.setId("");
        castMetadata.setChannelId("");
        castMetadata.setCustomData("");

        return castMetadata;
    }

    /**
     * Returns null when the Intent has no "media" bundle; otherwise reads every value from that
     * bundle.
     */
    public static MediaInfo fromIntent(Intent intent) {
        MediaInfo mediaInfo = null;

        Bundle mediaInfoBundle = intent.getBundleExtra("media");

        if (mediaInfoBundle != null) {
            // Bundle.getInt returns 0 for a missing key, so a bundle without "media-type" produces
            // metadata of type 0.
            MediaMetadata metadata =
                    new MediaMetadata(mediaInfoBundle.getInt("media-type"));
            metadata.putString(MediaMetadata.KEY_SUBTITLE,
                    mediaInfoBundle.getString(MediaMetadata.KEY_SUBTITLE));
            metadata.putString(MediaMetadata.KEY_TITLE,
                    mediaInfoBundle.getString(MediaMetadata.KEY_TITLE));
            metadata.putString(MediaMetadata.KEY_STUDIO,
                    mediaInfoBundle.getString(MediaMetadata.KEY_STUDIO));
            metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST,
                    mediaInfoBundle.getString(MediaMetadata.KEY_ALBUM_ARTIST));
            metadata.putString(MediaMetadata.KEY_ALBUM_TITLE,
                    mediaInfoBundle.getString(MediaMetadata.KEY_ALBUM_TITLE));
            metadata.putString(MediaMetadata.KEY_COMPOSER,
                    mediaInfoBundle.getString(MediaMetadata.KEY_COMPOSER));
            metadata.putString(MediaMetadata.KEY_SERIES_TITLE,
                    mediaInfoBundle.getString(MediaMetadata.KEY_SERIES_TITLE));

            // Missing season or episode numbers read as 0 and are still written, unlike the
            // release date.
            metadata.putInt(MediaMetadata.KEY_SEASON_NUMBER,
                    mediaInfoBundle.getInt(MediaMetadata.KEY_SEASON_NUMBER));
            metadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER,
                    mediaInfoBundle.getInt(MediaMetadata.KEY_EPISODE_NUMBER));

            long timeStamp = mediaInfoBundle.getLong(MediaMetadata.KEY_RELEASE_DATE, 0);
            // The date is stored only for positive millisecond timestamps; a missing key reads as
            // 0 and is skipped.
            if (timeStamp > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeStamp);
                metadata.putDate(MediaMetadata.KEY_RELEASE_DATE, calendar);
            }

            // images
            ArrayList<String> imageUrls =
                    mediaInfoBundle.getStringArrayList("images");

            if (imageUrls != null && !imageUrls.isEmpty()) {
                for (String url : imageUrls) {
                    WebImage image = new WebImage(Uri.parse(url));
                    metadata.addImage(image);
                }
            }

            // custom data
            JSONObject customData = null;
            String customDataString =
                    mediaInfoBundle.getString("custom-data");
            // An empty string or invalid JSON leaves customData null, and the MediaInfo is then
            // built without custom data.
            if (!TextUtils.isEmpty(customDataString)) {
                try {
                    customData = new JSONObject(customDataString);
                } catch (JSONException e) {
                }
            }

            // track data
            ArrayList<MediaTrack> mediaTracks = null;
            String trackDataString =
                    mediaInfoBundle.getString("track-data");
            if (trackDataString != null) {
                // A JSONException while parsing stops the loop but keeps the list, so tracks built
                // before the failure are kept. If the array itself cannot be parsed, mediaTracks
                // stays null.
                try {
                    JSONArray trackData = new JSONArray(trackDataString);
                    mediaTracks = new ArrayList<>();

                    if (trackData.length() > 0) {
                        for (int i = 0; i < trackData.length(); i++) {
                            // Each element must be a JSONObject with "track-id" and "track-type";
                            // getLong and getInt throw JSONException when either key is missing.
                            JSONObject obj = (JSONObject) trackData.get(i);

                            MediaTrack.Builder mtb =
                                    new MediaTrack.Builder(
                                            obj.getLong("track-id"),
                                            obj.getInt("track-type"));

                            if (obj.has("track-name")) {
                                mtb.setName(obj
                                        .getString("track-name"));
                            }

                            if (obj.has("track-subtype")) {
                                mtb.setSubtype(obj
                                        .getInt("track-subtype"));
                            }

                            if (obj.has("track-custom-id")) {
                                mtb.setContentId(obj
                                        .getString("track-custom-id"));
                            }

                            if (obj.has("track-language")) {
                                mtb.setLanguage(obj
                                        .getString("track-language"));
                            }

                            // The nested "track-data" value is itself a JSON string, parsed here
                            // into the track's custom-data object.
                            if (obj.has("track-data")) {
                                mtb.setCustomData(new JSONObject(
                                        obj.getString("track-data")));
                            }

                            mediaTracks.add(mtb.build());
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // The "movie-urls" string becomes the MediaInfo content id; a missing "stream-type"
            // reads as 0.
            MediaInfo.Builder mediaInfoBuilder =
                    new MediaInfo.Builder(
                            mediaInfoBundle.getString("movie-urls"))
                            .setStreamType(
                                    mediaInfoBundle.getInt("stream-type"))
                            .setContentType(
                                    mediaInfoBundle.getString("content-type"))
                            .setMetadata(metadata).setCustomData(customData)
                            .setMediaTracks(mediaTracks);

            // The duration is set only when the key is present and not negative; otherwise the
            // builder's own value is kept.
            if (mediaInfoBundle.containsKey("stream-duration")
                    && mediaInfoBundle.getLong("stream-duration") >= 0) {
                mediaInfoBuilder.setStreamDuration(mediaInfoBundle
                        .getLong("stream-duration"));
            }

            mediaInfo = mediaInfoBuilder.build();
        }

        return mediaInfo;
    }
}
