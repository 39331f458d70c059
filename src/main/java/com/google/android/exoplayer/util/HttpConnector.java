package com.google.android.exoplayer.util;

import android.util.Base64;

import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.AppLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class HttpConnector {

	protected static final String LOG_TAG = "HttpConnector";

	// Retry strategy
	public static final int NO_RETRY_ON_ERROR = 1;
	public static final int RETRY_ON_ERROR = 2;

	// HTTP connection
	private static final int HTTP_CONNECT_TIMEOUT = 5000;
	private static final int HTTP_READ_TIMEOUT = 30000;

	/**
	 * Permet d'obtenir un couple Cle-Valeur d'une chaîne Cookie
	 * 
	 * @param cookie
	 *            le cookie
	 * @return un couple Cle-Valeur
	 */
	private static String[] splitCookie(String cookie) {
		// Only the part before the first ';' is used, so "sid=abc; Path=/" gives {"sid", "abc"}.
		String[] HttpCookie = cookie.split(";");

		String[] cook = HttpCookie[0].split("=", 2);
		// Only the first '=' separates name and value, so "a=b=c" gives {"a", "b=c"}.
		if (cook.length != 2) {
			// Erreur
			AssertWarning.assertWarning(LOG_TAG, "Invalid cookie: missing name and value.");
			cook = null;

		} else {
			String cookieVal = null;
			String cookieName = cook[0].trim();

			// Any value starting with DEL is stored as null, for example "sid=DELETED".
			if (cook[1].trim().startsWith("DEL")) {
				cookieVal = null;
			} else {
				cookieVal = cook[1].trim();
			}

			cook = new String[] { cookieName, cookieVal };
		}

		return cook;
	}

	/**
	 * Splits at the first '=' only, so "a=b=c" gives {"a", "b=c"}; without any '=' both parts stay
	 * empty.
	 */
	private static String[] splitCookieKeepingAttributes(String cookie) {
		String name = "";
		String value = "";

		int firEq = cookie.indexOf("=", 0);
		if (firEq != -1) {
			name = cookie.substring(0, firEq);
			if (cookie.length() > firEq) {
				value = cookie.substring(firEq + 1, cookie.length());
			}
			// Only a value that starts with "DEL;" becomes null; a bare "DEL" is kept.
			if (value.startsWith("DEL;")) {
				value = null;
			}
		}

		return new String[] { name, value };
	}

	/**
	 * Performs an HTTP or HTTPS request and returns a reader to access the
	 * response.
	 *
	 * @param url
	 *            The url specifying the target resource.
	 * @param contentType
	 *            The Content-Type header value to include in the post request.
	 * @param data
	 *            The data to include in the post request's body.
	 * @param retryStrategy
	 *            The number of retries allowed after an error.
	 * @return A reader for the response, or null once no retry is left.
	 * @throws ServiceException
	 */
	public static Reader request(String url, String user, String password, String contentType, byte[] data, int retryStrategy, String charset,
			HttpConnectorCookieManager cookieManager) throws ServiceException 
	{
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		Reader response = null;
		DataOutputStream out = null;

		boolean doContinue = true;
		int retry = retryStrategy;

		// Each failure uses one retry, so retryStrategy 2 allows up to three attempts before
		// returning null.
		while (doContinue) {
			try {
				AppLogger.info(LOG_TAG, "request(" + url + ", ...)");
				// Only spaces are escaped; other characters in the URL are passed through as
				// given.
				URL httpUrl = new URL(url.replace(" ", "%20"));
				urlConnection = (HttpURLConnection) httpUrl.openConnection();

				// Connection setup is limited to 5 s and each read waits at most 30 s.
				urlConnection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
				urlConnection.setReadTimeout(HTTP_READ_TIMEOUT);
				urlConnection.setInstanceFollowRedirects(true);
				urlConnection.setUseCaches(false);

				urlConnection.setRequestProperty("User-agent", "Android");

				// Add cookies if exists
				if (cookieManager != null) {
					HashMap<String, String> cookies = cookieManager.getCookies();

					// When the manager returns a null map, no Cookie header is sent.
					if (cookieManager.getCookies() != null) {
						AppLogger.verbose(LOG_TAG, "request(" + url + ", ...) with " + cookies.size() + " Cookie(s)");

						StringBuffer requestCookies = new StringBuffer();
						Iterator<String> keyIterator = cookies.keySet().iterator();
						while (keyIterator.hasNext()) {
							String key = keyIterator.next();
							String value = cookies.get(key);
							requestCookies.append(key).append("=").append(value);

							if (keyIterator.hasNext())
								requestCookies.append("; ");
						}

						AppLogger.verbose(LOG_TAG, "HTTP Request Header : Cookie => " + requestCookies.toString());
						urlConnection.setRequestProperty("Cookie", requestCookies.toString());
					}
				}

				// Appends to any existing Accept-Encoding value instead of replacing it.
				String encodings = urlConnection.getRequestProperty("Accept-Encoding");
				if (encodings != null) {
					urlConnection.setRequestProperty("Accept-Encoding", encodings + ",gzip,zip");
				} else {
					urlConnection.setRequestProperty("Accept-Encoding", "gzip,zip");
				}

				// User/Password authent in HTTP headers
				if ((user != null) && (password != null)) {
					String auth = user + ":" + password;
					String authHeader = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
					AppLogger.verbose(LOG_TAG, "Authorization: Basic ***");
					urlConnection.setRequestProperty("Authorization", "Basic " + authHeader);
				}

				// POST is used only when both contentType and data are non-null; otherwise the
				// request is a GET.
				if ((contentType == null) || (data == null)) {
					// GET method
					AppLogger.info(LOG_TAG, "GET");
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(false);
					urlConnection.connect();
				} else {
					int dataLength = data.length;
					AppLogger.info(LOG_TAG, "POST: len=" + dataLength);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", contentType);
					urlConnection.setRequestProperty("Content-Length", Integer.toString(dataLength));
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);

					try {
						out = new DataOutputStream(urlConnection.getOutputStream());
						out.write(data);
					} catch (IOException ioex2) {
						AppLogger.info(LOG_TAG, "ERROR in writeData: " + ioex2.getMessage());
					}

					if (out != null) {
						out.flush();
						out.close();
						out = null;
					}
				}

				AppLogger.info(LOG_TAG, "HTTP: responseCode=" + urlConnection.getResponseCode() + " - responseMessage=" + urlConnection.getResponseMessage());

				List<String> cook = null;
				Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
				Set<String> headerFieldsSet = headerFields.keySet();
				// HttpURLConnection reports the status line under a null key, so the key is
				// null-checked before the name comparison.
				for (String headerFieldKey : headerFieldsSet) {
					List<String> headerField = headerFields.get(headerFieldKey);
					// Header names are compared case-insensitively; if several keys match, the
					// last one wins.
					if ((headerFieldKey != null) && headerFieldKey.equalsIgnoreCase("Set-Cookie")) {
						cook = headerField;
					}

					for (int ii = 0; ii < headerField.size(); ii++) {
						AppLogger.verbose(LOG_TAG, "HTTP Response Header : " + headerFieldKey + "[" + ii + "] => " + headerField.get(ii));
					}
				}

				if (cookieManager != null) {
					if (cook != null) {
						AppLogger.verbose(LOG_TAG, "HTTP Header : Set-Cookie= " + cook.size());
						HashMap<String, String> newCookies = new HashMap<String, String>();
						for (int i = 0; i < cook.size(); i++) {
							String[] couple = splitCookie(cook.get(i));
							// invalid cookies are skipped
							if (couple != null) {
								newCookies.put(couple[0], couple[1]);
							}
						}

						// The manager is told only about a response that carries Set-Cookie; a
						// value of null marks a deleted cookie.
						cookieManager.onSetCookies(newCookies);
					}
				}

				// These status codes leave no body stream to read.
				if (urlConnection.getResponseCode() == -1) {
					inputStream = null;
				} else if (urlConnection.getResponseCode() == 403) {
					inputStream = null;
				} else if (urlConnection.getResponseCode() == 401) {
					inputStream = null;
				} else if (urlConnection.getResponseCode() == 302) {
					inputStream = null;
				} else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getInputStream();
				} else {
					inputStream = urlConnection.getErrorStream();
				}
				if (inputStream == null) {
					return null;
				}

				AppLogger.debug(LOG_TAG, "Content-Type is: " + urlConnection.getContentType());
				AppLogger.debug(LOG_TAG, "Charset-Encoding is: " + charset);

				// get the content encoding of header.
				String contentEncoding = urlConnection.getContentEncoding();
				AppLogger.debug(LOG_TAG, "Content-Encoding is: " + contentEncoding);

				// Check if content is gzip to unzip
				if (contentEncoding != null && contentEncoding.contains("gzip")) {
					// create new input stream to unzip the data.
					GZIPInputStream gis = new GZIPInputStream(inputStream);
					// define a reader to read the data in Buffer
					response = new InputStreamReader(gis, charset);
				} else if (contentEncoding != null && contentEncoding.contains("zip")) {
					// create new input stream to unzip the data.
					ZipInputStream z = new ZipInputStream(inputStream);
					z.getNextEntry();
					// define a reader to read the data in Buffer
					response = new InputStreamReader(z, charset);
				} else {
					// define a reader to read the data in Buffer
					response = new InputStreamReader(inputStream, charset);
				}

				// exit loop
				doContinue = false;

			} catch (UnknownHostException uhex) {
				AppLogger.warn(LOG_TAG, "UnknownHostException: " + uhex.getMessage());
				// Manage retry
				if (retry > 0) {
					AppLogger.warn(LOG_TAG, "Retry on error: " + retry);
					retry--;
				} else {
					doContinue = false;
				}
			} catch (SocketException sex) {
				AppLogger.warn(LOG_TAG, "SocketException: " + sex.getMessage());
				// Manage retry
				if (retry > 0) {
					AppLogger.warn(LOG_TAG, "Retry on error: " + retry);
					retry--;
				} else {
					doContinue = false;
				}
			} catch (IOException ioex) {
				AppLogger.info(LOG_TAG, "IOException: " + ioex.getMessage(), ioex);
				// Manage retry
				if (retry > 0) {
					AppLogger.warn(LOG_TAG, "Retry on error: " + retry);
					retry--;
				} else {
					doContinue = false;
				}
			} catch (Exception ex) {
				AppLogger.info(LOG_TAG, "Unknown error: " + ex.getMessage(), ex);
				// Manage retry
				if (retry > 0) {
					AppLogger.warn(LOG_TAG, "Retry on error: " + retry);
					retry--;
				} else {
					doContinue = false;
				}
			} finally {
				// The output stream is closed here as well, so a failed write does not leave it
				// open before the next attempt.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
					out = null;
				}

				// On success the returned reader keeps the input stream open
				if (response == null && inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
					inputStream = null;
				}

				if (response == null && urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		} // while (doContinue) {

		// The result is null when every attempt failed.
		return response;
	}

	/**
	 * Callback used to send stored cookies with each request and to receive cookies parsed from
	 * Set-Cookie.
	 */
	public interface HttpConnectorCookieManager {
		public void onSetCookies(HashMap<String, String> newCookies);

		public HashMap<String, String> getCookies();
	}
}
