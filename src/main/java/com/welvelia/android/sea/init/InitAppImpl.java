/*
 * Sends the init request that fetches the application configuration from the server and keeps the
 * result. getInstance creates a single instance, which reads the last init timestamp from stored
 * preferences at construction. requestInit builds an XML description of the device, the app and
 * stored user data, gzips and AES-encrypts it, and posts it. It then parses the XML reply, which
 * may be gzip- or zip-compressed, into a ConfigData held under the shared lock for getConfig. Each
 * call also updates stored state: the gid alias from the response header, the returned credentials
 * on success, and a failure counter that is cleared on success and incremented on failure.
 */
package com.welvelia.android.sea.init;

import android.content.Context;
import android.util.Xml;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tools.DateGzipUtils;
import com.welvelia.android.sea.common.AppConfig;
import com.welvelia.android.sea.common.ObfuscatedStrings;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.data.session.SessionManager;
import com.welvelia.android.sea.error.SeaException;
import com.welvelia.android.sea.config.model.ConfigData;
import com.welvelia.android.sea.config.parser.ConfigXmlHandler;
import com.welvelia.android.sea.credentials.Credentials;
import com.welvelia.android.util.device.AesCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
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
 * Client appel serveur InitApp pour récupérer la configuration de l'application.
 */
public class InitAppImpl extends AppConfig implements InitApp {

    /** LOGGER */
    private static final Logger logger = LoggerFactory.getLogger(InitAppImpl.class);
    
    /** Url */
    private String url = ObfuscatedStrings.lookup("INITAPP");

    /** Gestion de l'appel. */
    private boolean initialized = false;

    /** Timestamp (Date du dernier InitApp). */
    private String timestamp = null;

    /** Configuration de l'application (Données synchronisées). */
    private ConfigData config = null;

    /** Gestion des préférences persistantes. */
    private PreferencesStore storage;

    /** Instance */
    private static InitAppImpl instance;

    /**
     * Constructeur (singleton).
     *
     * @param applicationContext
     *            Contexte de l'application
     */
    public InitAppImpl(final Context applicationContext,
            final String applicationId,
            final String applicationKey,
            final String applicationVersion) {

        // context, lock and the platform, device and app fields used below are not declared in
        // this class, so they come from AppConfig, which is given a last argument of 0.
        super(applicationContext, applicationId, applicationKey, applicationVersion, 0);

        // storage must be assigned before the timestamp read below, because getStorage only
        // returns this field.
        storage = StorePreferencesHelper.getInstance();

        // The timestamp is read under the same lock that buildRequestXml holds when it formats it.
        synchronized (lock) {
            // Récupération de la date du dernier InitApp
            timestamp = getStorage().getSessionTimestamp(context, false);
        }

    }

    /** {@inheritDoc} */
    @Override
    public ConfigData getConfig() {
        // Returns null until requestInit has parsed a reply. The lock pairs with the assignment
        // made there.
        synchronized (lock) {
            return config;
        }
    }

    /**
     * Obtient l'instance singleton de l'objet.
     *
     * @param applicationContext
     *            Contexte de l'application
     * @param clientCredentials
     *            Credentials du client
     * @return l'instance
     */
    public static InitApp getInstance(final Context applicationContext,
            final Credentials clientCredentials) {

        // Locking on the class makes the null check and the creation atomic. Later calls return
        // the first instance and ignore their own arguments. The credentials' username, password
        // and token are passed as the application id, key and version.
        synchronized (InitAppImpl.class) {
            if (instance == null) {
                instance = new InitAppImpl(applicationContext,
                        clientCredentials.getUsername(),
                        clientCredentials.getPassword(),
                        clientCredentials.getToken());
            }
            return instance;
        }
    }

    /**
     * Obtient la gestion de la persistance des préférences.
     *
     * @return la gestion de la persistance.
     */
    private PreferencesStore getStorage() {
        return storage;
    }

    /**
     * Construit le document XML pour l'InitApp.
     *
     * @return Requête XML
     */
    private String buildRequestXml() throws SeaException {

        // Holding lock keeps the timestamp and inherited fields consistent while the whole request
        // document is written.
        synchronized (lock) {

            // The XML is written to an in-memory StringWriter. startDocument with standalone true
            // emits the UTF-8 declaration.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            try {

                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);

                // Every value is sent as an attribute of one empty initApp element, so all
                // attributes must be written before endTag.
                serializer.startTag("", "initApp");
                serializer.attribute("", "ts", DateGzipUtils.formatEpochSeconds(timestamp));
                serializer.attribute("", "pfName", pfName);
                serializer.attribute("", "pfV", platformVersion);
                serializer.attribute("", "appId", appId);
                serializer.attribute("", "appV", appVersion);
                serializer.attribute("", "dvName", deviceName);
                serializer.attribute("", "dvV", deviceVersion);
                serializer.attribute("", "simCode", installId);
                serializer.attribute("", "dvId", deviceId);
                serializer.attribute("", "uptime", SessionManager.formatTimestampUtc());
                // nbLOff is the counter that requestInit's finally block maintains, so the server
                // learns how many init calls have failed since the last success.
                serializer.attribute("", "nbLOff", "" + getStorage().getNbLoff(context));

                // identifiant utilisateur
                if (userId != null) {
                    serializer.attribute("", "ntId", userId);
                }

                // token utilisateur
                String oldToken = getStorage().getGcmToken(context);
                if (oldToken != null) {
                    serializer.attribute("", "token", oldToken);
                }

                // x-nokia-gid
                String gid = getStorage().getAlias(context);
                if (gid != null) {
                    serializer.attribute("", "x-nokia-gid", gid);
                }

                // parametres d'alerte
                String alertSettings = getStorage().getAlertSettings(context);
                if (alertSettings != null) {
                    serializer.attribute("", "alertSettings", alertSettings);
                }

                serializer.endTag("", "initApp");
                serializer.endDocument();

                return writer.toString();

            } catch (IOException ex) {
                // Any serializer failure, checked or not, becomes a SeaException that carries only
                // the original message. requestInit then treats it as a failed init.
                throw new SeaException(ex.getMessage());
            } catch (Exception ex) {
                throw new SeaException(ex.getMessage());
            } finally {
                try {
                    // Closing a StringWriter has no effect. The catch exists only because close
                    // declares IOException.
                    writer.close();
                } catch (IOException ex) {
                    // Rien à faire
                    ;
                }
            }
        }
    }

    /**
     * Effectue l'appel avec mise à jour de la construction et mise à jour de la persistance des
     * préférences si nécessaire.
     * 
     * @param client
     *            Client HTTP à utiliser, ou {@code null} pour en créer un
     * @param forceClientCredentials
     *            Non utilisé
     * @return {@code true} si l'initialisation s'est bien déroulée
     */
    @Override
    public synchronized boolean requestInit(final HttpClient client,
            final boolean forceClientCredentials) {

        // Declared outside the try so that the finally block can close the stream and disconnect.
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {

            // Récupération des eventuels credentials utilisateurs
            String login = getStorage().getAgsLogin(context);
            // These are the values saved by an earlier successful call. Both must be non-null for
            // them to be sent.
            String password = getStorage().getAgsPassword(context);
            // The XML is built first, so a serialization failure aborts the call before any
            // network work starts.
            String payload = buildRequestXml();
    
            // header de connexion par défaut
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-agent", getSummary());
    
            // construction de l'url
            url = ObfuscatedStrings.lookup("INITAPP");
            // The URL template is looked up again on every call, which overwrites the field, so an
            // https switch from an earlier call does not carry over. The app id and version fill
            // its two format slots.
            url = String.format(url, getAppId(), getAppVersion());
    
            if (login != null && password != null) {
                // On a des credentials utilisateurs, on les utilise
                headers.put("ags-login", login);
                headers.put("ags-password", password);

                // passage en https
                url = url.replace("http:", "https:");
            }
    
            // Client technique envoi d'une requête GZIP
            headers.put("Content-Encoding", "ciphered-gzip");
    
            // Construction de la payload en gzip et chiffrement aes
            byte[] gzippedPayload = DateGzipUtils.gzip(payload);
            // The steps run in the order the Content-Encoding header states: gzip first, then
            // AES-CBC with the app key. Encrypted bytes would not compress, so reversing them
            // would lose the gzip gain.
            byte[] postData = AesCodec.encryptCbc(getAppKey(), gzippedPayload);

            HttpClient httpSupervisor;
            if (client == null) {
                httpSupervisor = new HttpClient(context);
            } else {
                // Headers are set on whichever client is used, including one the caller passed in.
                httpSupervisor = client;
            }
    
            // Ecriture des headers http
            httpSupervisor.setHeaders(headers);
    
            // Requête initApp
            urlConnection = httpSupervisor.openConnection(url,
                    "application/octet-stream",
                    postData,
                    postData.length,
                    "gzip, zip, text/xml",
                    null,
                    null);
    
            // Si erreur sur la reponse
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Erreur d'appel
                initialized = false;
            } else {
                // Lecture de la réponse
                String newToken;
                inputStream = urlConnection.getInputStream();
                SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();
                ConfigXmlHandler xmlHandler = new ConfigXmlHandler();
                xmlReader.setContentHandler(xmlHandler);
    
                // Récupération du flux de données
                Reader parserReader;
                String contentEncoding = urlConnection.getContentEncoding();
                String contentType = urlConnection.getContentType();
                // gzip is tested before zip because "gzip" also contains "zip". For example,
                // "gzip" takes the first branch and "zip" the second. A zip body is read from its
                // first entry only, and every branch decodes the text as ISO-8859-1.
                if ((contentEncoding != null) && contentEncoding.contains("gzip")) {
                    parserReader = new InputStreamReader(new GZIPInputStream(inputStream),
                            "ISO-8859-1");
                } else if ((contentEncoding != null) && contentEncoding.contains("zip")) {
                    ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                    zipInputStream.getNextEntry();
                    parserReader = new InputStreamReader(zipInputStream,
                            "ISO-8859-1");
                } else {
                    parserReader = new InputStreamReader(inputStream, "ISO-8859-1");
                }
    
                xmlReader.parse(new InputSource(parserReader));
    
                if (xmlHandler != null) {
                    synchronized (lock) {
                        // config is replaced as soon as parsing ends, even when the reply turns
                        // out to carry an error code.
                        config = xmlHandler.getConfig();
                    }
                }
    
                // x-nokia-gid retourné dans le header http
                newToken = urlConnection.getHeaderField("x-nokia-gid");
                // The gid alias is stored whenever the header is present, even on an error reply,
                // and buildRequestXml sends it back on the next request.
                if (newToken != null) {
                    // Mise à jour du x-nokia-gid dans les préférences
                    getStorage().setAlias(context, newToken);
                }
    
                // A non-null error code in the parsed config marks failure. Only on success are
                // the login and password from the reply saved for the next call.
                if (config.error.code != null) {
                    // Erreur
                    initialized = false;
                } else {
                    // Mise à jour des préférences
                    getStorage().saveAgsCredentials(context, xmlHandler.getLogin(), xmlHandler.getPassword());
                    initialized = true;
                }
                
            }
    
        } catch (IOException e) {
            // Every failure path, including unchecked exceptions, sets initialized to false and
            // returns it instead of propagating.
            initialized = false;
        } catch (SAXException e) {
            initialized = false;
        } catch (ParserConfigurationException e) {
            initialized = false;
        } catch (SeaException seaEx) {
            initialized = false;
        } catch (Exception e) {
            initialized = false;
        } finally {
                try {
                    // The counter is updated once this call's result is known. Three failures in a
                    // row increment it three times, and the next success clears it.
                    if (initialized) {
                        getStorage().clearNbLoff(context);
                    } else {
                        getStorage().incrementNbLoff(context);
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    // A failure to close the stream makes the returned value false, though the
                    // counter may already have been cleared.
                    initialized = false;
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
        }

        // initialized is a field, so it also holds the last call's result. The synchronized method
        // keeps calls from overlapping.
        return initialized;
    }
}
