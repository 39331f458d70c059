/*
 * Opens HTTP connections after steering the device between Wi-Fi and mobile data according to a
 * ConnectionPolicy, and offers text, JSON and bitmap requests on top. The text and bitmap requests
 * go through openConnection into openConnectionFollowingRedirects, and requestJson goes through
 * postText. That method calls applyNetworkPolicy on each attempt, builds the request from instance
 * state such as timeouts, headers, user agent and credentials, and retries failed attempts after
 * 2-second pauses. postTextWithCookie and loadBitmap then check the status and decode the body,
 * with postTextWithCookie unpacking gzip or zip responses. The policy given to ensureNetwork is
 * kept and used whenever a request passes none.
 */
package com.welvelia.android.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.welvelia.android.net.api.JsonRequester;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for creating and managing connection
 * 
 * using WIFI and 3G
 */
public class HttpClient implements JsonRequester {
	/**
	 * @hide
	 */
	protected ConnectionPolicy policy;

	/**
	 * @hide
	 */
	protected final Context context;

	/**
	 * @hide
	 */
	protected final WifiManager wifiManager;

	/**
	 * @hide
	 */
	protected final ConnectivityManager connectivityManager;

	/**
	 * @hide
	 */
	protected final TelephonyManager telephonyManager;

	/**
	 * @hide
	 */
	protected boolean wifiWasEnabled=false;

	/**
	 * @hide
	 */
	protected int connectTimeout=2000;

	/**
	 * @hide
	 */
	protected int readTimeout=10000;

	/**
	 * @hide
	 */
	protected String username=null;

	/**
	 * @hide
	 */
	protected String password=null;

	/**
	 * @hide
	 */
	protected String userAgent=null;

	/**
	 * @hide
	 */
	protected HttpURLConnection activeConnection=null;

	/**
	 * If set to "true", the client adds fixed operator headers (APN, calling line id, bearer) to each request.
	 * 
	 * @hide
	 * @see #setUserAgent(String)
	 * @see #setHeaders(Map)
	 */
	public static boolean operatorHeaders = false;
	
	/**
	 * @hide
	 */
	protected Map<String,String> headers;
	
	/**
	 * HttpClient constructor with given context, connect and read timeout.
	 *
	 * @param context	Application context
	 * @param connectTimeout	connect timeout
	 * @param readtimeout	read timeout
	 */	
	public HttpClient(Context context, int connectTimeout, int readtimeout) {
		this.context = context;		
		this.connectTimeout = connectTimeout;
		this.readTimeout = readtimeout;
		// With a null context no system services are fetched and the managers stay null;
		// applyNetworkPolicy and ensureNetwork then skip all radio handling, and the request code
		// checks connectivityManager before use.
		if (this.context==null) {
			this.wifiManager = null;
			this.connectivityManager = null;
			this.telephonyManager = null;
			wifiWasEnabled=false;
			} 
		else {
			this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			this.telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
			// The Wi-Fi state at construction decides whether ensureNetwork later touches Wi-Fi at
			// all.
			wifiWasEnabled=wifiManager.isWifiEnabled();
			}
		// A default policy is in place until ensureNetwork replaces it; requests that pass no
		// policy use whichever one is current.
		this.policy = new ConnectionPolicy();
		}

	/**
	 * HttpClient constructor with given context.
	 *
	 * @param context	Application context
	 */	
	public HttpClient(Context context) {
		// Defaults: 2000 ms to connect, 10000 ms to read.
		this( context, 2000, 10000);
		}
	
	/**
	 * Stores policy as the default for later requests. Then, only if Wi-Fi was on when this client
	 * was built, it re-enables Wi-Fi unless the policy forbids it and asks for a reconnect unless
	 * the policy forces mobile data. Returns false when the resulting state fails the check in
	 * applyNetworkPolicy, and true without a context. Radio changes are requested, not awaited, so
	 * a false result may change shortly after.
	 */
	public boolean ensureNetwork(ConnectionPolicy policy) throws HttpException {
		boolean success=true;
		this.policy = policy;
		if (context!=null) {
			if (wifiWasEnabled) {
				if (!policy.isForbidWifi()&&!wifiManager.isWifiEnabled())
					wifiManager.setWifiEnabled(true);
				NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((!policy.isForceUmtsIfAvailable())&&!wifiInfo.isConnectedOrConnecting())
					wifiManager.reconnect();
				}
			if (selectNetwork()==null)
				success=false;
			}
		return success;
		}

	/**
	 * @hide
	 */
	protected ConnectionPolicy selectNetwork() throws HttpException {
		return applyNetworkPolicy(null);
		}

	/**
	 * Applies the policy to the radios; returns null when the current network state does not satisfy it.
	 * 
	 * @hide
	 */
	protected ConnectionPolicy applyNetworkPolicy( ConnectionPolicy policy ) throws HttpException {
		// A null argument falls back to the stored policy, so callers passing no policy get the
		// one from the constructor or ensureNetwork.
		if (policy==null)
			policy=this.policy;
		if (context!=null) {
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			int networkType=telephonyManager.getNetworkType();
			// The four modes are checked in this order and only the first one set acts: forbid
			// Wi-Fi, forbid mobile, prefer mobile, prefer Wi-Fi. None of them wait for the radio
			// to change. The retry loop in openConnectionFollowingRedirects calls this again after
			// a 2-second pause, which gives a switch started here time to finish.
			if (policy.isForbidWifi()) {
				if (wifiManager.isWifiEnabled()) {
					wifiManager.disconnect();
					wifiManager.setWifiEnabled(false);
					}
				if (wifiInfo.isConnectedOrConnecting()) {
					// Wi-Fi still up right after being disabled counts as unsatisfied; null makes
					// the caller wait and retry.
					return null;
					}
				}
			else if (policy.isForbidUmts()) {
				if (!wifiManager.isWifiEnabled())
					wifiManager.setWifiEnabled(true);
				if (!wifiInfo.isConnectedOrConnecting())
					wifiManager.reconnect();
				// With mobile forbidden, a mobile link that is up or coming up makes the state
				// unacceptable.
				if (mobileInfo!=null&&mobileInfo.isConnectedOrConnecting())
					return null;
				}
			else if (policy.isForceUmtsIfAvailable()) {
				// Mobile data is preferred only when it is available and faster than GPRS or EDGE;
				// otherwise Wi-Fi is brought up as the fallback.
				if ((mobileInfo!=null&&mobileInfo.isAvailable())&&(networkType!=android.telephony.TelephonyManager.NETWORK_TYPE_GPRS)&&(networkType!=android.telephony.TelephonyManager.NETWORK_TYPE_EDGE)) {
					wifiManager.disconnect();
					}
				else {
					if (!wifiManager.isWifiEnabled())
						wifiManager.setWifiEnabled(true);
					if (!wifiInfo.isConnectedOrConnecting()) 
						wifiManager.reconnect(); // Not bother to wait here. Stuff is let to do independently
					}
				}
			else if (policy.isForceWifiIfAvailable()) {
				if (!wifiManager.isWifiEnabled())
					wifiManager.setWifiEnabled(true);
				if (!wifiInfo.isConnectedOrConnecting()) 
					wifiManager.reconnect();
				}
			// This check runs after whichever mode branch applied: a mobile connection on GPRS or
			// EDGE fails the policy whether or not Wi-Fi is also up.
			if (policy.isAssertUmtsIfRadioNetwork()&&mobileInfo!=null&&mobileInfo.isConnected()&&((networkType==android.telephony.TelephonyManager.NETWORK_TYPE_GPRS)||(networkType==android.telephony.TelephonyManager.NETWORK_TYPE_EDGE))) {
				policy=null;
				}
			}
		// Without a context the policy comes back unchanged, so the request proceeds without any
		// radio check.
		return policy;
		}
	
	/**
	 * @hide
	 */
	public HttpURLConnection openConnection(String url)
			throws HttpException {
		// Every overload ends in openConnectionFollowingRedirects with a redirect count of 0;
		// omitted arguments become null, meaning no body, no extra encoding, no cookie and the
		// stored policy.
		return openConnection(url,null,null,0,null,null);
		}
	
	/**
	 * @hide
	 */
	public HttpURLConnection openConnection(String url, String contentType, byte[] content, int contentLength)
			throws HttpException {
		return openConnection(url,contentType,content,contentLength,null,null);
		}

	/**
	 * @hide
	 */
	public HttpURLConnection openConnection(String url, String contentType, byte[] content, int contentLength, String acceptedEncoding)
			throws HttpException {
		return openConnection(url,contentType,content,contentLength,acceptedEncoding,null);
		}
	
	/**
	 * @hide
	 */
	public HttpURLConnection openConnection(String url, String contentType, byte[] content, int contentLength, String acceptedEncoding, ConnectionPolicy cPolicy)
		throws HttpException {
		return openConnection(url,contentType,content,contentLength,acceptedEncoding,null,cPolicy);
	}
	
	/**
	 * @hide
	 */
	public HttpURLConnection openConnection(String url, String contentType, byte[] content, int contentLength, String acceptedEncoding, String cookie, ConnectionPolicy cPolicy)
			throws HttpException {
		Packet data;
		// A null or empty content array sends no body, which turns the request into a GET.
		if (content!=null&&content.length>0) 
			data = new ByteArrayBody(content, contentType);
		else
			data = null;
		return openConnectionFollowingRedirects(url,data,acceptedEncoding,cookie,cPolicy,0);
		}

	/**
	 * @hide
	 */
	protected HttpURLConnection openConnectionFollowingRedirects(String url, Packet body, String acceptedEncoding, String cookie, ConnectionPolicy cPolicy, int numberOfRedirects)
			throws HttpException {
		HttpURLConnection connection=null,tmpConnection;
		HttpURLConnection ret=null;
		DataOutputStream out=null, tmpOut;
		boolean retry;
		int numberOfRetries=4;	
		NetworkInfo info;
		
		// Redirect depth guard: the first call has count 0, so up to ten redirects are followed
		// and the eleventh throws error 6.
		if (numberOfRedirects>10)
			throw new HttpException(6);
		// Only URLs starting with http, which includes https, are accepted; anything else fails
		// with error 4, including a redirect Location that is relative or uses another scheme.
		if (url==null||!url.startsWith("http"))
			throw new HttpException(4);
		// numberOfRetries starts at 4 and drops after every pass, so a request makes at most five
		// attempts with a 2-second pause before each retry. On the pass where it has reached 0, a
		// failure throws instead of retrying.
		do {
			retry=false;
			tmpConnection=null;
			tmpOut=null;
			try {
				// Re-applied on every attempt, so a retry sees the radio state as it stands after
				// the previous pause.
				ConnectionPolicy effectivePolicy=applyNetworkPolicy(cPolicy);
				if (effectivePolicy!=null) {
					String requestUrl=url;
					info = (connectivityManager!=null) ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
					// Only on the first hop, and only when effectivePolicy.allowsConnection
					// approves the current Wi-Fi info, is the scheme upgraded to https; redirect
					// targets are used as given.
					if (connectivityManager!=null&&effectivePolicy.allowsConnection(info)&&(numberOfRedirects==0)) {
						requestUrl=url.replaceFirst("http:", "https:");
						// Add credentials from the policy to the URL
						if (effectivePolicy.isUseSecretsWithHttps()) {
							if (requestUrl.indexOf('?')>=0)
								requestUrl=requestUrl+"&";
							else
								requestUrl=requestUrl+"?";
							requestUrl=requestUrl+"login="+effectivePolicy.getHotspotSsid()+"&password="+effectivePolicy.getHotspotPassword();
							}
						}
					// Only spaces are escaped; every other character must already be URL-encoded.
					URL urlObject = new URL(requestUrl.replace(" ", "%20"));
					tmpConnection = (HttpURLConnection) urlObject.openConnection();
					connection = tmpConnection;
					tmpConnection.setConnectTimeout(connectTimeout);
					tmpConnection.setReadTimeout(readTimeout);
					// The platform connection follows same-protocol redirects itself; a 301 or 302
					// that still comes back is handled by hand below.
					tmpConnection.setInstanceFollowRedirects(true);
					
					if (headers != null) {
						for (String h: headers.keySet()) {
							tmpConnection.setRequestProperty(h, headers.get(h));
						}
					}
					
					// Add headers if given
					if (acceptedEncoding!=null) {
						// A value already present from the headers map is extended, not replaced:
						// deflate plus gzip,zip becomes deflate,gzip,zip.
						String currentAcceptedEncoding = tmpConnection.getRequestProperty("Accept-Encoding"); 
						if (currentAcceptedEncoding!=null)
							tmpConnection.setRequestProperty("Accept-Encoding", currentAcceptedEncoding+","+acceptedEncoding);
						else
							tmpConnection.setRequestProperty("Accept-Encoding", acceptedEncoding);
						}
					if (cookie!=null)
						tmpConnection.setRequestProperty("Cookie", cookie);
					// Basic authentication needs the policy flag and both client credentials; the
					// pair is encoded with the platform default charset and without line breaks.
					if (effectivePolicy.isUseAppSecrets()&&username!=null&&password!=null) {
						tmpConnection.setRequestProperty("Authorization",
							    "Basic " + android.util.Base64.encodeToString((username + ":" + password).getBytes(), android.util.Base64.NO_WRAP));
						}
					if (userAgent != null)
						tmpConnection.setRequestProperty("User-agent", userAgent);
					
					// Static flag, so it applies to every client instance at once.
					if (operatorHeaders) {
						tmpConnection.setRequestProperty("Apn", "exampleapn");
						tmpConnection.setRequestProperty("x-up-calling-line-id", "33600000000");
						tmpConnection.setRequestProperty("x-nokia-bearer", "UMTS");
					}
					
					// POST needs a body with a content type and a positive length; otherwise the
					// request is a GET and the body is not sent, as with a ByteArrayBody built
					// with a null content type.
					if (body!=null&&body.getName()!=null&&body.getLength()>0) {
						//start POST connection
						tmpConnection.setRequestMethod("POST");
						tmpConnection.setRequestProperty("Content-Type", body.getName());
						String contentLengthAsString = Long.toString(body.getLength());
						tmpConnection.setRequestProperty("Content-Length", contentLengthAsString);

						tmpConnection.setUseCaches(false);
						tmpConnection.setDoInput(true);
						tmpConnection.setDoOutput(true);

						// Send request
						tmpOut = new DataOutputStream(tmpConnection.getOutputStream());
						out=tmpOut;
						body.writeTo(tmpOut);
						tmpOut.flush();
						//End POST connection
						} 
					else {
						// Start GET connection
						tmpConnection.setRequestMethod("GET");
						tmpConnection.setUseCaches(false);
						tmpConnection.setDoInput(true);
						tmpConnection.setDoOutput(false);
						tmpConnection.connect();
						}
					// Recorded before the status check, so it holds the latest connection even
					// when this attempt then redirects or fails.
					activeConnection = tmpConnection;
					// A redirect recurses with the same body, encoding, cookie and policy, so a
					// POST is sent again as a POST to the new location; the nested call's result
					// ends this loop.
					if ( 301 == tmpConnection.getResponseCode() || 302 == tmpConnection.getResponseCode() ) {
						String redirectURL = tmpConnection.getHeaderField("Location");
						if ( null != redirectURL ) {
							ret=openConnectionFollowingRedirects(redirectURL, body, acceptedEncoding,cookie, cPolicy, numberOfRedirects+1);
							break;
							}
						else
							throw new HttpException(5);
						}
					else if (tmpConnection.getResponseCode() == -1) {
						// A status of -1 means no valid HTTP response; turning it into an
						// IOException routes it through the retry handling below.
						throw new IOException("Socket not opened");
						} 
					else {
						// Any other status, error codes included, is returned for the caller to
						// check.
						ret=connection;
						break; // Exits retry loop
						}
					}
				else {
					// The network state does not satisfy the policy: wait 2 seconds and try again,
					// or fail with error 2 once retries are used up; an interrupt during the wait
					// gives error 10.
					if (numberOfRetries<=0)
						throw new HttpException(2);
					else {
						try {
							Thread.sleep(2000); 
							retry=true;
							} catch (InterruptedException ie) {
							throw new HttpException(10);
							}
						}
					} 
				} catch (UnknownHostException uhe) {
				// The two subtypes are caught before IOException. Each handler closes the partly
				// written request stream, then handleIoError either throws error 7 or sleeps 2
				// seconds before the loop retries.
				retry=false;
				if (tmpOut!=null) {
					try {
						tmpOut.close(); 
						} catch (Exception ignored) {}
					}
				handleIoError(uhe,"UnknownHostException error in HTTP request: ", numberOfRetries>0);
				retry=numberOfRetries>0;
				} catch (SocketException se) {
				retry=false;
				if (tmpOut!=null) {
					try {
						tmpOut.close();
						} catch (Exception ignored) {}
					}
				handleIoError(se,"Network error in HTTP request: ", numberOfRetries>0);
				retry=numberOfRetries>0;
				} catch (IOException ioe) {
				retry=false;
				if (tmpOut!=null) {
					try {
						tmpOut.close(); 
						} catch (Exception ignored) {}
					}
				handleIoError(ioe,"IO Error in HTTP request: ", numberOfRetries>0);
				retry=numberOfRetries>0;
				} finally {
        		// Also runs on success and when an HttpException leaves the loop; a second close
        		// after a catch block lands in the empty catch.
        		if (tmpOut!=null) {
        			try {
        				tmpOut.close(); 
        				} catch (Exception ignored) {}
        			}
				}
			// Decremented on every pass, successful or not; only the failure paths read it.
			numberOfRetries--;
			} while (retry);
		// Things are over
		try {
			if (out!=null)
				out.close();
			} catch (Exception ignored) {}
		return ret;
		}
	
	/**
	 * @hide
	 */
	protected void handleIoError(IOException ioe, String message, boolean retry) throws HttpException {
		// Here retry means attempts remain; with none left, the IOException becomes error 7 with
		// the original as cause.
		if (!retry) throw new HttpException(7,ioe);
		try {
			// Try again in 2 seconds
			Thread.sleep(2000); 
			} catch( InterruptedException ie) { 
			throw new HttpException(10);
			}
		}

	/**
	 * @hide
	 */
	public static String readAll(Reader inReader, String charset) {
		// Reads lines through an 8 KB buffer and appends a newline after each, so CRLF endings
		// become LF and a non-empty result ends with a newline: input a CR LF b gives a LF b LF.
		BufferedReader reader = null;
		String res = "";
		try
		{
			reader = new BufferedReader(inReader, 8192);
			StringBuilder b = new StringBuilder();
			String s;

			while ((s = reader.readLine()) != null)
			{
				b.append(s).append('\n');
			}
			// Assigned only after the whole stream is read, so an IOException midway returns an
			// empty string and discards what was read.
			res = b.toString();
		} catch (IOException e) {
			
		} finally {

			if (reader != null)
			{
				try
				{
					// Closing the BufferedReader also closes the reader passed in and the streams
					// beneath it.
					reader.close();
				} catch (IOException e)
				{
					
				}
			}
		}
		return res;
	}	
	
	/**
	 * Requests web service if post request on text data, and return result data
	 *
	 * Posts a plain tex request and returns a plain text response.
	 *
	 * @param url			Request URL
	 * @param text			text to Request
	 * @param cPolicy		connection policy
	 * @return response		Response data
	 * @throws HttpException
	 * @see ConnectionPolicy	
	 */
	public String postText(String url, String text, ConnectionPolicy cPolicy) throws HttpException {
		return postText(url,"text/plain",text,"UTF-8",cPolicy);
		}

	/**
	 * @hide
	 */
	public String postText(String url, String contentType, String text, String charset, ConnectionPolicy cPolicy) throws HttpException {
		return postTextWithCookie(url, contentType, text, charset, null, cPolicy);
		}
	
	/**
	 * @hide
	 */
	public String postTextWithCookie(String url, String contentType, String text, String charset, String cookie, ConnectionPolicy cPolicy) throws HttpException {
		InputStream inputStream=null;
		String content=null;
		HttpURLConnection connection;
		Reader charReader;

		try {
			// A null text sends no body, so the request is a GET; requestJson relies on this.
			if (text!=null) {
				byte[] bytes;
				try {
					// An unknown charset name fails with error 1 before any network work.
					bytes=text.getBytes(charset);
				} catch (UnsupportedEncodingException uee) {
					throw new HttpException(1);
					}
				// Make request
				connection = openConnection(url,contentType,bytes,bytes.length,"gzip,zip",cookie, cPolicy);
			} else {
				connection = openConnection(url,null,null,0,"gzip,zip",cookie,cPolicy);
				}
			if (connection!=null) {
				// Unlike openConnection, this treats every status except 200 as an error (error
				// 5), 201 and 204 included.
				if (connection.getResponseCode()!=HttpURLConnection.HTTP_OK)
					throw new HttpException(5);
				// get response
				inputStream = connection.getInputStream();
				try {
					String contentEncoding = connection.getContentEncoding();
					// gzip is tested first because any value containing gzip also contains zip;
					// for zip, only the first archive entry is read.
					if (contentEncoding!=null&&contentEncoding.contains("gzip")) {
						charReader=new InputStreamReader(new GZIPInputStream(inputStream),charset);
					} else if (contentEncoding!=null&&contentEncoding.contains("zip")) {
						ZipInputStream zipStream=new ZipInputStream(inputStream);
						zipStream.getNextEntry();
						charReader=new InputStreamReader(zipStream,charset);
					} else {
						charReader=new InputStreamReader(inputStream,charset);
					}
					try {
						content = readAll(charReader,charset);
					} catch (NullPointerException npe) {}
				} catch (IOException ioe) {
					throw new HttpException(1);
				}
			} else {
				// Pas de connexion possible
				throw new HttpException(7);}
		} catch (IOException ioe) {
			// Any IOException, from the status check, the stream or the decompression setup,
			// becomes error 1.
			throw new HttpException(1);
		} finally {
			// Closed here on every path; after a successful read, readAll may already have closed
			// it through the reader chain.
			if (inputStream!=null) {
				try {inputStream.close();	} catch (IOException ioe) {}
				}
			}
		return content;
		}
	
	/**
	 * Makes skip keep going until the requested count is skipped or the stream ends, instead of
	 * returning short when the wrapped stream skips nothing. For skip(10) where the inner stream
	 * skips 4 and then 0, one byte is read to test for end of stream and counted, and skipping
	 * continues with 5 left.
	 */
	static class SkippingInputStream extends FilterInputStream {
		public SkippingInputStream(InputStream in) {
			super(in);
			}

		@Override
		public long skip(long nbytes) throws IOException {
			long toskip=nbytes;
			long skippedtotal=0;
			long skip;

			while(skippedtotal<nbytes) {
				skip=in.skip(toskip);
				if (skip==0L) {
					/*
					 * Nothing skipped: read one byte to see if we are at
					 * end of stream.
					 */
					int read=read();

					if (read<0) {return skippedtotal;}
					else 
						{skip=1L;}
					}
				skippedtotal+=skip;
				toskip-=skip;
				}
			return skippedtotal;
			}
		}
	
	/**
	 * Power of two that keeps the decoded image at least outWidth wide and outHeight high (0 or less for any).
	 */
	private static int sampleSize(BitmapFactory.Options bounds, int outWidth, int outHeight) {
		int sample=1;
		// For a 1600x1200 image and a 400x300 target, two halvings still give 400x300 while a
		// third gives 200 wide, so the result is 4; a target of 0 or less never limits its side.
		while (bounds.outWidth/(sample*2)>=outWidth && bounds.outHeight/(sample*2)>=outHeight)
			sample*=2;
		return sample;
	}

	/**
	 * Downloads with a fresh default ConnectionPolicy rather than the stored one, and asks for
	 * identity encoding so the bytes reach the decoder unchanged. Returns null when no connection
	 * is made, the status is neither 200 nor 201, or the decoder cannot read the data. I/O errors
	 * and running out of memory become error 1. With a positive width or height, the image is
	 * decoded with the power-of-two reduction from sampleSize.
	 */
	public Bitmap loadBitmap(String url, int outWidth, int outHeight) throws HttpException {
		Bitmap bitmap = null;
		InputStream in = null;
		BufferedInputStream buf = null;
		HttpURLConnection connection;
		
		try
		{
			connection = openConnection(url, null, null, 0, "identity",new ConnectionPolicy());
			
			if (connection != null) {
				if ( connection.getResponseCode()!=HttpURLConnection.HTTP_OK 
					 && connection.getResponseCode()!=HttpURLConnection.HTTP_CREATED )
					return null;
				in = connection.getInputStream();
				buf = new BufferedInputStream(in, 8192);
            } else {
				return null;
            }

			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// We define decode option to avoid unnecessary detail
			if (outWidth>0) {
				options.outWidth=outWidth;
			}
			if (outHeight>0) {
				options.outHeight=outHeight;
			}
			
			options.outMimeType=connection.getContentType();
			int contentLength = connection.getContentLength();
			// A known length lets the whole body sit in one array, which both decoding passes can
			// read from the start.
			if( contentLength > 0 ) {
				byte bytes[] = new byte[contentLength];
				int position = 0;
				int read = 0;
				// read may return fewer bytes than asked, so the loop continues until the array is
				// full or the stream ends.
				do {
					read = buf.read(bytes, position, contentLength-position);
					position += read;
				} while( position < contentLength && read >= 0 );
							
				if (outWidth>0 || outHeight>0) {
					// outWidth and outHeight are decoder outputs: a bounds pass gives the image size
					options.inJustDecodeBounds=true;
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
					options.inJustDecodeBounds=false;
					options.inSampleSize=sampleSize(options, outWidth, outHeight);
				}
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			} else {
				if (outWidth>0 || outHeight>0) {
					// the bounds pass reads through its own buffer, so that buf goes back to its mark
					buf.mark(Integer.MAX_VALUE);
					options.inJustDecodeBounds=true;
					BitmapFactory.decodeStream(new BufferedInputStream(new SkippingInputStream(buf)),null,options);
					options.inJustDecodeBounds=false;
					options.inSampleSize=sampleSize(options, outWidth, outHeight);
					// The mark limit of Integer.MAX_VALUE keeps every byte the bounds pass
					// consumed buffered, so reset rewinds to the first byte however far that pass
					// read.
					buf.reset();
				}
				// Both passes wrap the stream in SkippingInputStream, so a skip inside the image
				// data stops short only at end of stream.
				bitmap = BitmapFactory.decodeStream(new SkippingInputStream(buf),null,options);
			}

        } catch (IOException ioe) {
			throw new HttpException(1);
        } catch ( OutOfMemoryError err ) {
        	// A large image can exhaust memory while decoding; that is reported as the same error
        	// 1 as an I/O failure.
        	throw new HttpException(1);
        } finally {
        	try {
	        	if( buf != null )
	        		buf.close();
	        	if( in != null )
	        		in.close();
        	} catch( IOException ex ) {
        		
        	}
        }
		return bitmap;
		}
	
	/**
	 * GETs url with the given request headers and reads the response body as JSON.
	 */
	@Override
	public JSONObject requestJson(String url, Map<String,String> headers) throws HttpException, JSONException {
		// Swaps in the given headers for one GET and restores the previous map afterwards, even
		// when the request or parsing throws. setHeaders ignores null, so a null map sends
		// whatever headers are already set. No policy is passed, so the stored policy applies, and
		// any status but 200 fails with error 5 before parsing.
		Map<String,String> previousHeaders=this.headers;
		setHeaders(headers);
		try {
			// readAll returns an empty string on a read error, which the JSONObject constructor
			// rejects with a JSONException.
			return new JSONObject(postText(url, null, null, "UTF-8", null));
		} finally {
			this.headers=previousHeaders;
		}
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * @hide
	 */
	public void setHeaders(Map<String,String> headers) {
		// A null map is ignored rather than clearing the headers. The map is stored as given, not
		// copied, so later changes to it affect later requests.
		if (headers != null)
			this.headers = headers;
	}
	
}
