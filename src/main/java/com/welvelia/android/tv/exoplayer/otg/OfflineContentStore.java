/*
 * Keeps VOD items keyed by an internal URI string and persists the whole map as one serialized
 * string in app preferences. The map is loaded lazily by getContents on first use, and each add or
 * remove re-serializes the whole map and writes it back. If the stored value cannot be
 * deserialized or is not a map, the stored key is removed and an empty map is used instead.
 */
package com.welvelia.android.tv.exoplayer.otg;

import android.content.Context;

import com.welvelia.android.tv.model.common.network.ObjectSerializer;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.TreeMap;

public class OfflineContentStore {

    private final static Logger LOG = LoggerFactory.getLogger(OfflineContentStore.class);

    private Context context;

    /**
     * Stays null until the first getContents call; the TreeMap keeps keys in sorted order.
     */
    private TreeMap<String, SFRVodItem> contents = null;

    public OfflineContentStore(final Context pContext) {
        context = pContext;
    }

    public void addContent(final String pKeyInternalUri, final SFRVodItem pContent) {
        getContents().put(pKeyInternalUri, pContent);
        // saveContents serializes the field directly, which works here because getContents has
        // already loaded or created it.
        saveContents();
    }

    public SFRVodItem getContent(final String pKeyInternalUri) {
        return getContents().get(pKeyInternalUri);
    }

    public void removeContent(final String pKeyInternalUri) {
        getContents().remove(pKeyInternalUri);
        saveContents();
    }

    public void clearContents() {
        // The stored key is removed rather than an empty map being saved, so a later load finds no
        // value and starts empty.
        getContents().clear();
        clearStorage();
    }

    public class ContentStorageException extends Exception {

        public ContentStorageException(final Throwable pError) {
            super(pError);
        }

    }

    public TreeMap<String, SFRVodItem> getContents() {
        if (contents == null) {
            try {
                contents = loadContents();
            } catch (ContentStorageException e) {
                // loadContents has already cleared the stored key before throwing, so this empty
                // map matches what is stored.
                contents = new TreeMap<String, SFRVodItem>();
            }
        }

        return contents;
    }

    private TreeMap<String, SFRVodItem> loadContents() throws ContentStorageException {
        final TreeMap<String, SFRVodItem> ret;
        final String serialized = Prefs.getString(context, "com.welvelia.android.tv.exoplayer.otg.OFFLINE_CONTENTS");

        // A missing value, as on first use or after clearStorage, gives an empty map.
        if (serialized == null) {
            ret = new TreeMap<String, SFRVodItem>();
        }
        else {
            try {
                final Object obj = ObjectSerializer.deserialize(serialized);
                // A stored object that is not a TreeMap raises ClassCastException, which the
                // second catch below handles.
                ret = (TreeMap<String, SFRVodItem>) obj;
            }
            catch (final IOException e) {
                clearStorage();
                throw new ContentStorageException(e);
            }
            catch (final IllegalArgumentException|ClassNotFoundException|ClassCastException e) {
                clearStorage();
                throw new ContentStorageException(e);
            }
        }

        return ret;
    }

    private void saveContents() {
        try {
            final String serialized = ObjectSerializer.serialize(contents);
            Prefs.putString(context, "com.welvelia.android.tv.exoplayer.otg.OFFLINE_CONTENTS", serialized);
        } catch (IOException e) {
        }
    }

    /**
     * Only the stored key is removed; the cached map is left as it is, so getContents keeps
     * returning its entries on this instance.
     */
    public void clearStorage() {
        Prefs.removePrefs(context, new String[]{"com.welvelia.android.tv.exoplayer.otg.OFFLINE_CONTENTS"});
    }

}
