/*
 * Keeps an in-memory, name-sorted list of radio streams loaded from a plist on the provider's
 * config server. When the list is empty, listRadios calls fetchRadios, which downloads
 * Radios.plist into app storage and parses it. The parser calls onPlistLoaded synchronously, so
 * the list is filled and sorted before listRadios returns it. The lookup methods then scan that
 * list by case-insensitive name. The constructor stores the provider info in the static
 * RadioConfig.settings, which both the download URL and the image URLs read.
 */
package com.welvelia.android.tv.radio;

import okhttp3.Request;
import okhttp3.Response;

import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.radio.plist.PlistHandler;
import com.welvelia.android.tv.radio.plist.PlistListener;
import com.welvelia.android.tv.radio.plist.PlistParser;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.RadioService2;
import com.welvelia.android.tv.service.RadioService2.RadioException;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RadioService
 * <p/>
 * Implementation of radio service.
 */
public class RadioServiceImpl implements RadioService2, PlistListener {

    private static Logger log = LoggerFactory.getLogger(RadioServiceImpl.class);

    /**
     * Filled by onPlistLoaded; while it stays empty, listRadios fetches again.
     */
    public List<StreamItem> radios = new ArrayList<>();

    private final AppContext services;

    private StreamItem selected;

    public RadioServiceImpl(AppContext services) {
        this.services = services;
        RadioConfig.settings = services.getProviderInfo();
    }

    @Override
    public List<StreamItem> listRadios() {
        // If fetching yields nothing, the empty list is returned and the next call fetches again.
        if (radios.size() == 0) {
            fetchRadios();
        }
        return radios;
    }

    /**
     * Returns the first radio whose name matches ignoring case; otherwise throws
     * LOOKUP_RADIO_ERROR carrying the name.
     */
    @Override
    public StreamItem lookupRadio(final String name) throws ServiceException {
        if (radios == null) {
            throw new RadioException(RadioException.RadioErrorCode.NO_RADIOS);
        }
        for (StreamItem item : radios) {
            if (item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }

        throw new RadioException(RadioException.RadioErrorCode.LOOKUP_RADIO_ERROR, name);
    }

    /**
     * Returns the radio after the one named like relativeTo, for example B for list [A, B, C] and
     * A. If the match is last or absent, relativeTo itself is returned, so there is no
     * wrap-around.
     */
    @Override
    public StreamItem findRadio(StreamItem relativeTo) throws ServiceException {
        if (radios == null) {
            throw new RadioException(RadioException.RadioErrorCode.NO_RADIOS);
        }
        boolean next = false;
        for (StreamItem test : radios) {
            if (next) {
                return test;
            }
            if (test.getName().equalsIgnoreCase(relativeTo.getName())) {
                next = true;
            }
        }
        return relativeTo;
    }

    /**
     * Returns the neighbour before the match, for example A for list [A, B, C] and B. If the match
     * is first, or there is no match, radioItem is returned unchanged.
     */
    @Override
    public StreamItem selectRadio(final StreamItem radioItem) throws ServiceException {
        if (radios == null) {
            throw new RadioException(RadioException.RadioErrorCode.NO_RADIOS);
        }
        StreamItem selected = radioItem;
        String name = radioItem.getName();
        StreamItem previous = null;
        for (StreamItem item : radios) {
            if (item.getName().equalsIgnoreCase(name)) {
                if (previous != null) {
                    selected = previous;
                }
                break;
            }
            previous = item;
        }
        return selected;
    }

    @Override
    public void onRadioSelected(StreamItem radio) {
        selected = radio;
    }

    public void fetchRadios() {

        // The download goes to a .part file first, and it is renamed to Radios.plist only after a
        // full copy. A broken transfer therefore leaves the last stored file in place.
        File outputFile = new File(services.getApplication().getFilesDir(), "Radios.plist");

        FileOutputStream output = null;
        File partFile = new File(outputFile.getPath() + ".part");
        boolean complete = false;
        try {
            String url = RadioConfig.settings.radiosConfigUrl + "Radios.plist";
            Request request = new Request.Builder().url(url).build();
            // Blocking call on the current thread through the shared catalog client.
            Response response = services.getCatalog().newCall(request).execute();
            try {
                // A status outside 2xx becomes an IOException, so it takes the same failure path
                // as a network error.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected status " + response.code());
                }
                InputStream input = response.body().byteStream();
                output = new FileOutputStream(partFile);
                byte[] read = new byte[1024];
                int loaded;
                do { // copy until the stream is exhausted
                    loaded = input.read(read);
                    if (loaded > 0) {
                        output.write(read, 0, loaded);
                    }
                } while (loaded > 0);
                if (input != null) { input.close(); }
                complete = true;
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // A failed close means the file may be incomplete, so the part file is not
                // renamed.
                complete = false;
            }
        }
        if (!complete || !partFile.renameTo(outputFile)) {
            partFile.delete();
        }

        try {
            // plistHandler will notify RadioServiceImpl
            PlistHandler plistHandler = new PlistHandler(this);
            PlistParser parser = new PlistParser(plistHandler, "UTF-8");
            // Parsing runs even after a failed download, on whatever Radios.plist is already
            // stored. If there is no file, parse returns false and the list stays as it was.
            parser.parse(outputFile);
        } catch (Exception e) {
        }

    }

    /**
     * Entries are appended to the existing list rather than replacing it. Only dicts holding a URL
     * become radios, named by their key. An entry missing an image key is skipped.
     */
    @Override
    public void onPlistLoaded(JSONObject output) {
        try {
            if (output != null) {
                Iterator<String> iter = output.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getJSONObject throws if a value is not a dict. That exception reaches the
                    // outer catch, which ends the whole loop and skips sorting.
                    final JSONObject obj = output.getJSONObject(key);
                    if (obj.has("URL")) {
                        try {
                            // Each image URI is the config base URL plus Icon_Color/ or Icon_BW/,
                            // followed by the file name from the entry.
                            StreamItem.Builder builder = StreamItem.builder()
                                    .setName(key)
                                    .setImage(SFRImageInfo.builder().setUri(RadioConfig.settings.radiosConfigUrl + "Icon_Color/" + obj.getString("color_image_URL")).build())
                                    .setThumbnail(SFRImageInfo.builder().setUri(RadioConfig.settings.radiosConfigUrl + "Icon_BW/" + obj.getString("bw_image_URL")).build())
                                    .setStreamUri(obj.getString("URL"));
                            radios.add(builder.build());
                        } catch (JSONException e) {
                            log.warn("Skipping radio entry " + key, e);
                        }
                    }
                }
            }

            // sort radios by name
            Collections.sort(radios, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareStreamItems((StreamItem) o1, (StreamItem) o2);
                }

                public int compareStreamItems(StreamItem radioItem1, StreamItem radioItem2) {
                    // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                    // ones, for example "Zen" before "jazz".
                    return radioItem1.getName().compareTo(radioItem2.getName());
                }
            });
        } catch (JSONException e) {
        }

    }
}
