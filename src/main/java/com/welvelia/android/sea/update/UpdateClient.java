/*
 * Sends the device's identities and channels to an update endpoint and stores what comes back.
 * Each public update method chooses which lists come from the caller and which from stored
 * settings, then calls performUpdate. performUpdate builds an XML request from device fields and
 * settings, gzips and AES-encrypts it and posts it; on HTTP 200 it parses the possibly compressed
 * reply into a Profile. A reply without an error message replaces the stored identities and
 * channels, and the parsed Profile is kept for getUpdateResult. performUpdate is synchronized, so
 * one update runs at a time per instance.
 */
package com.welvelia.android.sea.update;

import android.content.Context;
import android.util.Xml;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tools.DateGzipUtils;
import com.welvelia.android.sea.credentials.Credentials;
import com.welvelia.android.sea.common.AppConfig;
import com.welvelia.android.sea.common.ObfuscatedStrings;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.data.session.SessionManager;
import com.welvelia.android.sea.error.SeaException;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.sea.profile.model.Identity;
import com.welvelia.android.sea.profile.model.Profile;
import com.welvelia.android.sea.profile.parser.ProfileXmlHandler;
import com.welvelia.android.util.device.AesCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

/**
 * Client sending the application's identities and channels in an update request.<br>
 * Clients should be obtained from {@link #getInstance(Context, Credentials)}.
 */
public class UpdateClient extends AppConfig implements UpdateApi {

    /**
     * Single shared instance; its credentials are those passed to the first getInstance call.
     */
    private static UpdateApi instance;

    private static final Logger log = LoggerFactory.getLogger(UpdateClient.class);

    private String updateUrl;

    private boolean updateSucceeded = false;
    private Profile result;
    private PreferencesStore settings = StorePreferencesHelper.getInstance();

    public UpdateClient(final Context context) {
        super(context);
        result = new Profile();
        // Looks up the update URL template by key; performUpdate looks it up again and formats it
        // on every call.
        this.updateUrl = ObfuscatedStrings.lookup("UPDATEAPP");
    }

    public UpdateClient(final Context context, final String username, final String password, final String token) {
        super(context, username, password, token, 0);
        result = new Profile();
        this.updateUrl = ObfuscatedStrings.lookup("UPDATEAPP");
    }

    /**
     * Later calls return the existing instance whatever credentials they pass; null credentials
     * select the context-only constructor.
     */
    public static UpdateApi getInstance(final Context context, final Credentials credentials) {
        synchronized (UpdateClient.class) {
            if (instance == null) {
                if (credentials == null) {
                    instance = new UpdateClient(context);
                } else {
                    instance = new UpdateClient(context, credentials.getUsername(), credentials.getPassword(), credentials.getToken());
                }
            }
            return instance;
        }
    }

    @Override
    public Profile getUpdateResult() {
        // Read under the same lock that performUpdate holds when replacing result, so a caller
        // gets either the old or the new Profile reference.
        synchronized (lock) {
            return result;
        }
    }

    /**
     * Builds the update request XML.
     */
    private String buildRequestXml(final List<Identity> identities, final List<Channel> channels) throws SeaException {
        // Taken before the lock: seconds since the epoch plus the stored offset, reformatted for
        // the ts attribute.
        String timeStamp = SessionManager.currentTimestamp(context);
        synchronized (lock) {
            final XmlSerializer serializer = Xml.newSerializer();
            final StringWriter writer = new StringWriter();
            try {
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "updateApp");
                serializer.attribute("", "ts", DateGzipUtils.formatEpochSeconds(timeStamp));
                serializer.attribute("", "pfName", pfName);
                serializer.attribute("", "pfV", platformVersion);
                serializer.attribute("", "appId", appId);
                serializer.attribute("", "appV", appVersion);
                serializer.attribute("", "dvName", deviceName);
                serializer.attribute("", "dvV", deviceVersion);
                serializer.attribute("", "simCode", installId);
                serializer.attribute("", "dvId", deviceId);
                serializer.attribute("", "uptime", SessionManager.formatTimestampUtc());
                // The user id, push token, alias and alert settings are written only when set, so
                // a missing value leaves the attribute out rather than writing it empty.
                if (userId != null) {
                    serializer.attribute("", "ntId", userId);
                }

                final String token = getSettings().getGcmToken(context);

                if (token != null) {
                    serializer.attribute("", "token", token);
                }

                final String alias = getSettings().getAlias(context);
                if (alias != null) {
                    serializer.attribute("", "x-nokia-gid", alias);
                }

                final String alertSettings = getSettings().getAlertSettings(context);
                if (alertSettings != null) {
                    serializer.attribute("", "alertSettings", alertSettings);
                }

                // Identities come before channels inside updateApp; each writer skips its section
                // entirely for a null list.
                writeIdentities(serializer, identities);

                writeChannels(serializer, channels);

                serializer.endTag("", "updateApp");
                serializer.endDocument();

                return writer.toString();
            } catch (final IOException e) {
                // Both failure paths become a SeaException carrying the cause's message, which
                // performUpdate catches as a failed update.
                throw new SeaException(e.getMessage());
            } catch (final Exception e) {
                throw new SeaException(e.getMessage());
            } finally {
                try {
                    writer.close();
                } catch (final IOException e) {
                    // Do nothing
                }
            }

        }

    }

    @Override
    public boolean updateIdentities(final HttpClient client, final List<Identity> identities) {
        // Caller's identities and client, with the stored channels.
        return performUpdate(client, identities, getSettings().getChannels(context));
    }

    @Override
    public boolean updateChannelsWith(final HttpClient client, final List<Channel> channels) {
        // Stored identities with the caller's channels, on the caller's client.
        return performUpdate(client, getSettings().getAppIdentities(context), channels);
    }

    @Override
    public boolean updateChannels(final List<Channel> channels) {
        // A null client makes performUpdate create a default HttpClient.
        return performUpdate(null, getSettings().getAppIdentities(context), channels);
    }

    @Override
    public boolean updateAll() {
        return performUpdate(null, getSettings().getAppIdentities(context), getSettings().getChannels(context));
    }

    /**
     * Returns true only when a 200 reply parsed and carried no error message; every other outcome,
     * including a non-200 status, yields false.
     */
    public synchronized boolean performUpdate(HttpClient client, List<Identity> identities, List<Channel> channels) {

        InputStream auxStream = null;
        try {

            String user, password;

            // Both must be non-null for the credential headers and the https switch below.
            user = getSettings().getAgsLogin(context);
            password = getSettings().getAgsPassword(context);

            auxStream = null;

            String auxString = buildRequestXml(identities, channels);
            final Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put("User-agent", getSummary());

            // Reloaded each time so the format call below starts from the unformatted template
            // rather than the previous call's already formatted URL.
            this.updateUrl = ObfuscatedStrings.lookup("UPDATEAPP");
            updateUrl = String.format(updateUrl, getAppId(), getAppVersion());

            if (user != null && password != null) {
                requestHeaders.put("ags-login", user);
                requestHeaders.put("ags-password", password);
                // Only the scheme prefix changes; the rest of the formatted URL stays as it is.
                updateUrl = updateUrl.replace("http:", "https:");
            }

            requestHeaders.put("Content-Encoding", "ciphered-gzip");
            // The request is compressed before encryption, matching the ciphered-gzip header;
            // getAppKey supplies the key for AES-CBC.
            final byte[] postData = DateGzipUtils.gzip(auxString);

            final byte[] cipheredData = AesCodec.encryptCbc(getAppKey(), postData);

            if (client == null) {
                // use default client
                client = new HttpClient(context);
            }

            client.setHeaders(requestHeaders);

            // Posts the ciphered bytes as octet-stream and lists gzip, zip or plain XML as
            // acceptable replies.
            final HttpURLConnection urlConnection =
                client.openConnection(updateUrl, "application/octet-stream", cipheredData, cipheredData.length, "gzip, zip, text/xml", null, null);

            // Any status other than 200 fails the update; the error stream is kept in auxStream so
            // the finally block closes it.
            if (urlConnection.getResponseCode() != 200) {
                updateSucceeded = false;
                auxStream = urlConnection.getErrorStream();
                urlConnection.disconnect();
            } else {

                auxStream = urlConnection.getInputStream();

                final SAXParserFactory factory = SAXParserFactory.newInstance();
                final SAXParser parser;
                parser = factory.newSAXParser();
                final XMLReader xmlReader = parser.getXMLReader();
                try {
                    // Turns off external entity resolution where the parser allows it; a parser
                    // that rejects these features still parses the reply.
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (final SAXException e) {
                    // Parser does not support these features
                }
                final ProfileXmlHandler pushXmlHandler = new ProfileXmlHandler();

                xmlReader.setContentHandler(pushXmlHandler);

                final String contentEncoding = urlConnection.getContentEncoding();
                final String contentType = urlConnection.getContentType();
                InputStreamReader isReader;

                // gzip is tested before zip because "gzip" also contains "zip"; in the zip case
                // only the first archive entry is read. Bytes are decoded as ISO-8859-1, so each
                // byte maps to one char.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    final InputStream gzipInputStream = new GZIPInputStream(auxStream);
                    isReader = new InputStreamReader(gzipInputStream, "ISO-8859-1");
                } else if (contentEncoding != null && contentEncoding.contains("zip")) {
                    final ZipInputStream gzipInputStream = new ZipInputStream(auxStream);
                    gzipInputStream.getNextEntry();
                    isReader = new InputStreamReader(gzipInputStream, "ISO-8859-1");
                } else {
                    isReader = new InputStreamReader(auxStream, "ISO-8859-1");
                }
                final InputSource auxInputSource = new InputSource(isReader);
                xmlReader.parse(auxInputSource);

                if (pushXmlHandler != null) {
                    // Replaced under the lock shared with getUpdateResult; the swap happens even
                    // when the reply carries an error.
                    synchronized (lock) {
                        result = pushXmlHandler.getProfile();
                    }
                }

                // An alias header in the reply is stored, and buildRequestXml sends it back as an
                // attribute on the next request.
                String alias = urlConnection.getHeaderField("x-nokia-gid");
                if (alias != null) {
                    getSettings().setAlias(context, alias);
                }
                // A Profile whose error message is set counts as failure and leaves the stored
                // identities and channels untouched; otherwise both are replaced by the lists
                // parsed from the reply.
                if (result.error.message != null) {
                    updateSucceeded = false;
                } else {
                    getSettings().setAppIdentities(context, pushXmlHandler.getIdentities());
                    getSettings().setChannels(context, pushXmlHandler.getChannels());
                    updateSucceeded = true;
                }
            }

        } catch (final IOException e) {
            updateSucceeded = false;
        } catch (final SAXException e) {
            updateSucceeded = false;
        } catch (final ParserConfigurationException e) {
            updateSucceeded = false;
        } catch (final SeaException e) {
            updateSucceeded = false;
        } catch (final Exception e) {
            // Every exception type ends the same way, with the update reporting false.
            updateSucceeded = false;
        } finally {
            // Closes whichever stream was opened, the error stream or the reply; a failed close
            // also turns the result to false.
            if (auxStream != null) {
                try {
                    auxStream.close();
                } catch (final IOException e) {
                    updateSucceeded = false;
                }
            }
        }

        // The field holds the last outcome and is written on every path before this return.
        return updateSucceeded;
    }

    /**
     * Write identities to request XML.
     */
    private void writeIdentities(final XmlSerializer serializer, final List<Identity> identities)
        throws IllegalArgumentException, IllegalStateException, IOException {
        // A null list writes nothing; an empty list still writes an empty identities element.
        if (identities != null) {
            serializer.startTag("", "identities");
            for (final Identity identity : identities) {
                serializer.startTag("", "identity");
                serializer.attribute("", "value", identity.value);
                serializer.attribute("", "type", identity.type);
                serializer.endTag("", "identity");
            }
            serializer.endTag("", "identities");
        }
    }

    /**
     * Write channels to request XML.
     */
    private void writeChannels(final XmlSerializer serializer, final List<Channel> channels)
        throws IllegalArgumentException, IllegalStateException, IOException {
        if (channels != null) {
            serializer.startTag("", "channels");
            for (final Channel channel : channels) {
                serializer.startTag("", "channel");
                serializer.attribute("", "keyword", channel.keyword);
                // The boolean is sent as "1" or "0".
                serializer.attribute("", "subscribed", channel.subscribed ? "1" : "0");
                serializer.endTag("", "channel");
            }
            serializer.endTag("", "channels");
        }
    }

    public PreferencesStore getSettings() {
        return settings;
    }

}
