/*
 * Builds an XML usage report, then gzips it, encrypts it with the app key, posts it and parses the
 * XML reply. The report holds the inherited AppConfig fields, values from the preferences store,
 * installed packages whose name starts with com.welvelia, and the recorded sessions. upload is the
 * entry point: it calls buildReportXml, which writes the root attributes, then writeApps, then
 * writeSessions, which calls writeSession once per record. When the reply carries no status,
 * upload ends and saves the current session through SessionManager. Building the report and
 * storing the parsed reply both hold the inherited lock, and upload is synchronized on the
 * instance; the success and response fields are overwritten on every call.
 */
package com.welvelia.android.sea.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tools.DateGzipUtils;
import com.welvelia.android.sea.common.AppConfig;
import com.welvelia.android.sea.common.ObfuscatedStrings;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.session.SessionInfo;
import com.welvelia.android.sea.session.SessionRecord;
import com.welvelia.android.sea.data.session.BaseSessionStore;
import com.welvelia.android.sea.data.session.SessionManager;
import com.welvelia.android.sea.error.SeaException;
import com.welvelia.android.sea.error2.ResponseData;
import com.welvelia.android.sea.xml.XmlResponseHandler;
import com.welvelia.android.util.device.AesCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

/**
 * A class to generate and send a usage report to the server
 *
 * @category Network
 */
public class ReportUploader extends AppConfig implements ReportSender {

    /**
     * The logging service
     */
    private static final Logger logger = LoggerFactory.getLogger(ReportUploader.class);

    /** Result flag */
    private boolean success = false;

    /** The parsed response data */
    private ResponseData response = null;

    /** The store */
    private PreferencesStore store = StorePreferencesHelper.getInstance();

    /** The url to send the report */
    private String url;

    /**
     * Passes the app identity to AppConfig with 0 as the last argument; the url set here is looked
     * up again and replaced on each upload call.
     */
    public ReportUploader(Context context, String appId, String appKey, String appVersion) {
        super(context, appId, appKey, appVersion, 0);
        // URL used to upload the report
        this.url = ObfuscatedStrings.lookup("REPORTUSAGE");
    }

    /**
     * Returns XML document generated from current session
     *
     * @return report XML document.
     *
     * @throws SeaException in case of error when generating the report XML
     */
    private String buildReportXml() throws SeaException {

        // Read before taking the lock and used only for the root ts attribute.
        String now = SessionManager.currentTimestamp(context);

        // reportUsage
        synchronized (lock) {
            // The serializer writes into an in-memory StringWriter, so the whole report exists as
            // one String before it is compressed.
            XmlSerializer xml = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {
                xml.setOutput(writer);
                // Declares UTF-8 and standalone="yes" in the XML prolog.
                xml.startDocument("UTF-8", true);

                // XmlSerializer only accepts attributes before any child content, so every root
                // attribute must be written before writeApps starts the apps element.
                xml.startTag("", "reportUsage");

                // Report parameters
                xml.attribute("", "ts", DateGzipUtils.formatEpochSeconds(now));
                // These come from inherited AppConfig fields and are written unconditionally,
                // unlike userId and the store values below, which are left out when null.
                xml.attribute("", "pfName", pfName);
                xml.attribute("", "pfV", platformVersion);
                xml.attribute("", "appId", appId);
                xml.attribute("", "appV", appVersion);
                xml.attribute("", "dvName", deviceName);
                xml.attribute("", "dvV", deviceVersion);
                xml.attribute("", "simCode", installId);
                xml.attribute("", "dvId", deviceId);
                // Uses a separate SessionManager call rather than the now value read above.
                xml.attribute("", "uptime", SessionManager.formatTimestampUtc());
                if (userId != null) {
                    xml.attribute("", "ntId", userId);
                }

                // Token, alias and alert settings are each optional; a null value leaves the
                // attribute out instead of writing an empty one.
                String token = getStore().getGcmToken(context);
                if (token != null) {
                    xml.attribute("", "token", token);
                }
                String alias = getStore().getAlias(context);
                if (alias != null) {
                    // Written under the same header name that upload reads from the reply, so an
                    // alias received from one upload is sent back in the next report.
                    xml.attribute("", "x-nokia-gid", alias);
                }
                String alertSettings = getStore().getAlertSettings(context);
                if (alertSettings != null) {
                    xml.attribute("", "alertSettings", alertSettings);
                }

                // Apps
                writeApps(xml);
                // List of sessions
                writeSessions(xml);

                // Closing the root after apps and both session groups gives the order reportUsage
                // > apps, fgSessions, bgSessions.
                xml.endTag("", "reportUsage");

                // endDocument flushes the serializer, so the writer holds the complete document
                // only after this call.
                xml.endDocument();

                return writer.toString();
            } catch (IOException ex) {
                // Both catches turn any failure into a SeaException that keeps only the message;
                // the cause and its stack are not kept.
                throw new SeaException(ex.getMessage());
            } catch (Exception ex) {
                throw new SeaException(ex.getMessage());
            } finally {
                try {
                    // Closing a StringWriter has no effect on its content, so the returned string
                    // is unaffected.
                    writer.close();
                } catch (IOException ioex) {
                }
            }
        }

    }

    /**
     * Returns true only when the server answers 200 and the parsed reply has no status. Every
     * Exception is caught and mapped to false instead of propagating, and the result is also kept
     * in the success field.
     */
    @Override
    public synchronized boolean upload(HttpClient defaultClient) {
        InputStream in = null;
        try {
            // ags-login and password
            String login = getStore().getAgsLogin(context);
            // Both values must be non-null for them to be sent as headers and for the URL to be
            // switched to https.
            String password = getStore().getAgsPassword(context);

            // The report is built before any network work, so a SeaException from a null session
            // or entry list ends the call with false and sends nothing.
            String data = buildReportXml();
            // HTTP query parameters
            HttpClient client = null;

            // The body is sent as raw bytes, since it is encrypted rather than XML text.
            String contentType = "application/octet-stream";
            // Contents
            byte[] ciphered;
            Map<String, String> headers = new HashMap<String, String>();
            // The User-agent value comes from the inherited getSummary.
            headers.put("User-agent", getSummary());

            // Requests the entry point
            url = ObfuscatedStrings.lookup("REPORTUSAGE");
            // The looked-up pattern receives the app id and then the app version as String.format
            // arguments.
            url = String.format(url, getAppId(), getAppVersion());

            // Manage agsUsername and agsPassword
            if (login != null && password != null) {
                headers.put("ags-login", login);
                headers.put("ags-password", password);
                url = url.replace("http:", "https:");
            }
            // This value describes the steps below: the data is gzipped first and then encrypted,
            // because encrypted bytes would not compress.
            headers.put("Content-Encoding", "ciphered-gzip");
            byte[] gzipData = DateGzipUtils.gzip(data);
            ciphered = AesCodec.encryptCbc(getAppKey(), gzipData);
            // With a null client a new HttpClient is made from the context; otherwise the caller's
            // client is used and the headers are set on it.
            if (defaultClient == null) {
                client = new HttpClient(context);
            } else {
                client = defaultClient;
            }

            client.setHeaders(headers);
            // Sends the encrypted bytes together with their length.
            HttpURLConnection connection = client.openConnection(url, contentType, ciphered, ciphered.length, "gzip, zip, text/xml",
                    null, null);
            // getResponseCode waits for the reply. Any status other than 200, including other 2xx
            // codes, counts as a failure: the body is not read, the session is not ended, and the
            // connection is disconnected.
            int httpStatusCode = connection.getResponseCode();
            if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                success = false;
                connection.disconnect();
                return success;
            }
            in = connection.getInputStream();
            // A SAX reader from the default factory feeds its events to the handler, which builds
            // the ResponseData.
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            XmlResponseHandler handler = new XmlResponseHandler();
            reader.setContentHandler(handler);
            // Reads the Content-Encoding
            String contentEncoding = connection.getContentEncoding();
            // Reads the Content-Type
            connection.getContentType();

            InputStreamReader streamReader;
            // gzip must be checked before zip because contains("zip") also matches "gzip"; for
            // example "x-gzip" takes the first branch and a plain "zip" takes the second.
            if (contentEncoding != null && contentEncoding.contains("gzip")) {
                GZIPInputStream gzipStream = new GZIPInputStream(in);
                // Because the parser is given a Reader, the characters are decoded as ISO-8859-1
                // whatever encoding the reply's XML declaration names.
                streamReader = new InputStreamReader(gzipStream, "ISO-8859-1");
            } else if (contentEncoding != null && contentEncoding.contains("zip")) {
                ZipInputStream zipStream = new ZipInputStream(in);
                // Moves to the first entry of the archive, so only that entry is parsed.
                zipStream.getNextEntry();
                streamReader = new InputStreamReader(zipStream, "ISO-8859-1");
            } else {
                streamReader = new InputStreamReader(in, "ISO-8859-1");
            }

            InputSource is = new InputSource(streamReader);
            // Parsing runs the handler callbacks synchronously, so the handler's result is
            // complete once parse returns.
            reader.parse(is);
            // Response parsing
            if (handler != null) {
                synchronized (lock) {
                    // Stored under the same lock that report building holds.
                    response = handler.getResult();
                }
            }

            // Now, check if we ought to save the x-nokia-gid value
            String alias = connection.getHeaderField("x-nokia-gid");
            if (alias != null) {
                // Saved to the store so that buildReportXml sends it as an attribute next time.
                getStore().setAlias(context, alias);
            }

            // A status in the response means the report was not accepted
            if (response.status != null) {
                // The status is trimmed and compared ignoring case, so " -1 " matches. It still
                // ends and saves the session but returns false; any other status leaves the
                // session untouched.
                if (response.status.trim().equalsIgnoreCase("-1")) {
                    // Ends the session and save
                    getSessionDao().endSession(context);
                    getSessionDao().saveElements(context);
                }
                success = false;
            } else {
                // Sets the result
                success = true;
                // The session is ended and its elements saved only after a reply with no status
                // has been parsed.
                getSessionDao().endSession(context);
                getSessionDao().saveElements(context);
            }
        } catch (IOException ex) {
            success = false;
        } catch (SAXException e) {
            success = false;
        } catch (ParserConfigurationException e) {
            success = false;
        } catch (SeaException e) {
            success = false;
        } catch (Exception e) {
            // This catch covers runtime exceptions as well, so upload does not throw any Exception
            // subclass; Errors still propagate.
            success = false;
        } finally {
            if (in != null) {
                try {
                    // If closing fails the result becomes false, even when the session was already
                    // ended above.
                    in.close();
                } catch (IOException ex) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * @return an instance of the session access object
     */
    private BaseSessionStore getSessionDao() {
        // The session store is fetched from SessionManager.getInstance() on each call rather than
        // held in a field.
        return SessionManager.getInstance();
    }

    /**
     * Writes the installed "com.welvelia" applications with their versions
     * @param xml the serializer to write to
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void writeApps(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException {
        PackageManager packageManager = context.getPackageManager();
        // Returning here, or when listing fails below, happens before the apps tag is opened, so
        // no apps element is written at all; an empty list still writes an empty apps element.
        if (packageManager == null) {
            return;
        }

        List<ApplicationInfo> applications = null;
        try {
            applications = packageManager.getInstalledApplications(0);
        } catch (Throwable ex) {
            return;
        }

        // Starts the "apps" objects
        xml.startTag("", "apps");
        String appV;
        // Parses the list of installed packages
        for (ApplicationInfo packageInfo : applications) {
            // Extracts information
            String id = packageInfo.packageName;
            // A plain prefix test, so "com.welveliax" would match as well as "com.welvelia.mail".
            if (id != null && id.startsWith("com.welvelia")) {
                try {
                    PackageInfo appInfo = packageManager.getPackageInfo(packageInfo.packageName, 0);
                    appV = appInfo.versionName;
                    if (appV == null) {
                        // A placeholder is written when the package has no version name.
                        appV = "x.x.x";
                    }
                } catch (Throwable ex) {
                    // A package whose details cannot be read is skipped instead of ending the
                    // whole list.
                    continue;
                }

                // Writes the resulting application
                xml.startTag("", "app");
                xml.attribute("", "appId", id);
                xml.attribute("", "appV", appV);
                xml.endTag("", "app");
            }
        }
        xml.endTag("", "apps");

    }

    /**
     * Write sessions
     * @param xml the parent
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     * @throws SeaException
     */
    private void writeSessions(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException, SeaException {
        // The cast needs listSessions to return an ArrayList at runtime; otherwise the
        // ClassCastException reaches upload, which maps it to false.
        ArrayList<SessionRecord> sessions = (ArrayList<SessionRecord>) getSessionDao().listSessions(context);

        if (sessions == null) {
            // A null list aborts the whole report, not just the session part.
            throw new SeaException("INIT_APP_V3 : Sessions list is null");
        }

        // fgSessions
        xml.startTag("", "fgSessions");
        // Two passes over the same list put foreground records in fgSessions and background
        // records in bgSessions, each in list order; both elements are written even when empty.
        for (SessionRecord record : sessions) {
            if (!record.background) {
                writeSession(xml, record);
            }
        }
        xml.endTag("", "fgSessions");

        // bgSessions
        xml.startTag("", "bgSessions");
        for (SessionRecord record : sessions) {
            if (record.background) {
                writeSession(xml, record);
            }
        }
        xml.endTag("", "bgSessions");

    }

    /**
     * Writes one session with its elements
     * @param xml the serializer to write to
     * @param record the session to write
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     * @throws SeaException
     */
    private void writeSession(XmlSerializer xml, SessionRecord record) throws IllegalArgumentException, IllegalStateException, IOException,
            SeaException {
        // session
        xml.startTag("", "session");

        // Writes in the order
        if (record.id != null) {
            // The session id goes through the same epoch formatter as the root ts attribute.
            xml.attribute("", "ts", DateGzipUtils.formatEpochSeconds(record.id));
        }

        if (record.network != null) {
            // Each field is written only when it is non-null, so a missing value leaves no
            // attribute.
            xml.attribute("", "bearer", record.network);
        }
        if (record.ssid != null) {
            xml.attribute("", "ssid", record.ssid);
        }
        if (record.networkCode != null) {
            xml.attribute("", "networkCode", record.networkCode);
        }
        if (record.simCode != null) {
            xml.attribute("", "simCode", record.simCode);
        }
        if (record.apn != null) {
            xml.attribute("", "apn", record.apn);
        }
        if (record.cellId != null) {
            xml.attribute("", "cellId", record.cellId);
        }

        if (record.roaming != null) {
            xml.attribute("", "roaming", record.roaming);
        }
        if (record.location != null) {
            xml.attribute("", "location", record.location);
        }
        if (record.source != null) {
            // The source field is written under the attribute name trigger.
            xml.attribute("", "trigger", record.source);
        }

        if (record.download != null) {
            xml.attribute("", "download", record.download);
        }
        if (record.upload != null) {
            xml.attribute("", "upload", record.upload);
        }
        if (record.alertSettings != null) {
            xml.attribute("", "alertSettings", record.alertSettings);
        }

        if (record.appId != null) {
            xml.attribute("", "appId", record.appId);
        }
        if (record.appVersion != null) {
            xml.attribute("", "appV", record.appVersion);
        }
        if (record.pfName != null) {
            xml.attribute("", "pfName", record.pfName);
        }
        if (record.platformVersion != null) {
            xml.attribute("", "pfV", record.platformVersion);
        }
        if (record.deviceName != null) {
            xml.attribute("", "dvName", record.deviceName);
        }
        if (record.deviceVersion != null) {
            xml.attribute("", "dvV", record.deviceVersion);
        }
        if (record.deviceId != null) {
            xml.attribute("", "dvId", record.deviceId);
        }
        if (record.uptime != null) {
            xml.attribute("", "uptime", record.uptime);
        }

        // Now writes [e] elements
        ArrayList<SessionInfo> list = record.entries;
        if (list == null) {
            // A null entry list aborts the whole report, not just this session, so upload sends
            // nothing.
            throw new SeaException("INIT_APP_V3 : Elements list is null");
        }
        for (SessionInfo session : list) {
            xml.startTag("", "e");
            // type and t are always written, while k and v are written only when set; timestamp
            // maps to k, mode to v and extra to t.
            xml.attribute("", "type", session.flags);
            if (session.timestamp != null) {
                xml.attribute("", "k", session.timestamp);
            }
            if (session.mode != null) {
                xml.attribute("", "v", session.mode);
            }
            xml.attribute("", "t", session.extra);
            xml.endTag("", "e");
        }

        xml.endTag("", "session");

    }

    /**
     * Returns the store
     * @return the store
     */
    public PreferencesStore getStore() {
        // Holds the instance taken from StorePreferencesHelper.getInstance() when this object was
        // constructed.
        return store;
    }

}
