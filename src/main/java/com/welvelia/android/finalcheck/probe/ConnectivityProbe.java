package com.welvelia.android.finalcheck.probe;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.util.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Connectivity checking helpers.
 */
public class ConnectivityProbe {

	/** Logger */
	private static final Logger LOG = LoggerFactory.getLogger( ConnectivityProbe.class);

	/**
	 * Test net connectivity.
	 *
	 * @param client HTTP client to use.
	 * @return true if Internet access is properly configured, false otherwise.
	 */
	public static boolean isInternetReachable(final HttpClient client)
	{
		// Probes short-circuit in order: the search-page fallback runs only when both marker
		// probes fail. It follows up to 3 redirects and tests at most 10 lines.
		return ( true == matchesMarker( client, "http://probe1.isp.example/4o.zzz")
                || true == matchesMarker( client, "http://probe2.isp.example/4o.zzz")
				|| true == matchesAfterRedirects( client, "http://www.google.fr",
                         											".*(?i)<title>\\s*google.*", 3, 10));
	}

	/**
	 * Check that the given URL returns the expected marker.
	 *
	 * @param client HTTP client to use.
	 * @param url What to open
	 * @return true if conditions match, false otherwise.
	 */
    private static boolean matchesMarker(final HttpClient client, final String url)
    {
        // A non-200 status, a missing stream, a body mismatch or any exception all give false.
        boolean match = false;
		HttpURLConnection conn = null;
		try
		{
			conn = client.openConnection( url);
			if( ( conn != null)
                && ( conn.getResponseCode() == HttpURLConnection.HTTP_OK))
            {
                InputStream is = conn.getInputStream();
                if( is != null)
                {
					// The Content-Encoding header is used as the charset name, with UTF-8 when
					// absent; an unknown name throws and the probe returns false.
					String charset = conn.getContentEncoding();
					if( charset == null)
					{
						charset = "UTF-8";
					}
					final InputStreamReader reader = new InputStreamReader( is, charset);
					final String data = HttpClient.readAll( reader, charset);
					if( data != null)
					{
						// Stripping CR, LF and spaces lets a body with padding or a trailing
						// newline still match; case is ignored.
						final String slimData =
								data.replaceAll( "\r", "").replaceAll( "\n", "").replaceAll( " ", "").trim();
						match = slimData.equalsIgnoreCase( "ABCd");
                    }
                }

            }
        }
		catch( Exception ex) //NOSONAR -- SonarQube exception
        {
		}
		finally
		{
			if( conn != null)
			{
				conn.disconnect();
			}
		}
        return( match);
    }

	/**
	 * Connect and follow redirections if needed, then search for a text matching a regular expression within
	 * first lines of response.
	 *
	 * @param client HTTP client to use.
	 * @param url URL to connect
	 * @param regexp Regular expression to match against the first lines of response
	 * @param redirs Number of redirections to follow before giving up
	 * @param lines Number of lines to read before giving up
	 * @return true if any text match, false otherwise.
	 */
	private static boolean matchesAfterRedirects( final HttpClient client, final String url, final String regexp, final int redirs, final int lines)
	{
		boolean match = false;
		HttpURLConnection conn = null;
		try
		{
			conn = client.openConnection( url);
			if( conn != null)
			{
				final int httpResponse = conn.getResponseCode();
				switch( httpResponse)
				{
					case HttpURLConnection.HTTP_OK:
					{
						final InputStream is = conn.getInputStream();
						if( is != null)
						{
							String charset = conn.getContentEncoding();
							if( charset == null)
							{
								charset = "UTF-8";
							}
							BufferedReader reader = null;
							try
							{
								reader = new BufferedReader( new InputStreamReader( is, charset));
								String line;
								int loop = lines;
								// The line is read before the counter is tested, so with lines =
								// 10 at most 10 lines are matched, though an 11th may be read.
								while( ( ( line = reader.readLine()) != null) && ( loop-- > 0))
								{
									// String.matches must cover the whole line, which is why the
									// caller's pattern starts and ends with ".*".
									if( line.matches( regexp))
									{
										match = true;
										break;
									}
								}
							}
							catch( final Exception exe)
							{
								// nothing
							}
							finally
							{
								if( reader != null)
								{
									// An IOException from close reaches the outer catch, and the
									// value already in match is returned.
									reader.close();
								}
							}
						}
						break;
					}
					case HttpURLConnection.HTTP_MULT_CHOICE:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_SEE_OTHER:
					// HttpURLConnection has no named constant for 307.
					case 307:
					{
						// Each hop spends one redirect; with redirs = 3, at most four requests are
						// made.
						if( redirs > 0)
						{
							final String newUrl = conn.getHeaderField( "Location");
							if( ( newUrl != null) && ( !newUrl.isEmpty()))
							{
								match = matchesAfterRedirects( client, newUrl, regexp, redirs - 1, lines);
							}
							else
							{
								AppLogger.info( LOG, "checkBackup(...) - Bad Location header");
							}
						}
						else
						{
							AppLogger.info( LOG, "checkBackup(...) - Not allowed to follow redirect " + httpResponse);
						}
					} break;
					default:
					{
						// Rien à faire
					} break;
				}
			}
		}
		catch( final Exception ex) //NOSONAR -- SonarQube exception
        {
			// nothing
		}
		finally
		{
			if( conn != null)
			{
				conn.disconnect();
			}
		}
		return( match);
	}
    
    /**
     * Recharge accessibility checking.
     * 
     * @param rechargeUrl What to try
     * @return true if accessible, false otherwise.
     */
    public static boolean checkRechargeAccess( final String rechargeUrl)
    {
    	// A null argument falls back to a default URL. Success needs a 302 whose Location starts
    	// with the top-up address.
    	final String initialUrl = ( rechargeUrl == null ? "http://google.fr" : rechargeUrl);
    	final String targetUrl = "http://topup.isp.example";
    	return( checkRedirectPrefix( initialUrl, targetUrl));
    }
    
    /**
     * Redirection checking.
     * 
     * @param url What to try
     * @param expectedPrefix An url prefix that should match for redirection to expected target.
     * @return true si redirection effectué correctement.
     */
    public static boolean checkRedirectPrefix( final String url, final String expectedPrefix)
    {
        boolean match = false;
    	if( ( url != null)
            && ( expectedPrefix != null))
        {
        	HttpURLConnection conn = null;
        	try
			{
        		conn = openConnection( url);
        		if( conn != null)
        		{
        			// Only 302 counts: 301, 303 and 307 give false even with a matching Location.
        			// The prefix test is case-sensitive.
        			if( conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
        			{
        				final String hf = conn.getHeaderField( "Location");
        				if( hf != null)
        				{
        					if( hf.startsWith( expectedPrefix))
        					{
        						match = true;
        					}
        				}
        			}
        			else if( conn.getResponseCode() != HttpURLConnection.HTTP_OK)
        			{
        			}
        		}
			}
        	catch( final Exception ex) //NOSONAR -- SonarQube exception
			{
        		// fail
			}
        	finally
        	{
        		if( conn != null)
        		{
        			try
        			{
        				// The body stream is closed before disconnecting; for an error status
        				// getInputStream throws IOException, which is ignored.
        				final InputStream is = conn.getInputStream();
            			if( is != null)
            			{
            				is.close();
            			}
        			}
        			catch( final IOException ioe)
        			{
        				// Rien à faire
        			}
        			conn.disconnect();
        		}
        	}
        }
        return( match);
    }
    
    
    /**
     * Open an url properly
     * 
     * @param preUrl What to open
     * @return An HttpURLConnection
     * @throws IOException if the last attempt fails
     */
	private static HttpURLConnection openConnection( final String preUrl) throws IOException
    {
        // Returns null when the URL is null or does not start with "http", so callers must test
        // for null.
        HttpURLConnection result = null;
		if( ( preUrl != null)
            && ( preUrl.startsWith( "http")))
        {
			int retries = 3;
			// Only spaces are encoded; other characters reach URL unchanged.
			final String urlStr = preUrl.replace( " ", "%20");
			final URL url = new URL( urlStr);
			// Up to 3 attempts, each with a 1 s connect and 5 s read timeout and a 1 s pause
			// between: about 3 × (1 + 5) + 2 × 1 = 20 s at worst, name lookup aside.
			while( retries-- > 0)
            {
				UnknownHostException uhe = null;
				SocketException se = null;
				IOException ioe = null;
				try
				{
					if( result != null)
					{
						result.disconnect();
					}
					result = (HttpURLConnection)url.openConnection();
					result.setConnectTimeout( 1000);
					result.setReadTimeout( 5000);
					// Redirects stay visible to the caller; checkRedirectPrefix needs the 302 and
					// its Location itself.
					result.setInstanceFollowRedirects( false); // Redirects are not followed
					result.setRequestMethod( "GET");
					result.setUseCaches( false);
					result.setDoInput( true);
					result.setDoOutput( false);
					result.connect();
					final int responseCode = result.getResponseCode();
					// -1 means no valid status line and is retried; after the last attempt the
					// connection is returned even if it still reports -1.
					if( ( responseCode != -1) || ( retries <= 0))
					{
						break;
					}
					// Give it another chance
					try
					{
						Thread.sleep( 1000);
					}
					catch( final InterruptedException ie )
					{
						// Rien à faire
					}
				}
				catch( final UnknownHostException ex)
				{
					uhe = ex;
				}
				catch( final SocketException ex)
				{
					se = ex;
				}
				catch( final IOException ex)
				{
					ioe = ex;
				}
				// A failure on any attempt but the last pauses and retries; on the last it is
				// rethrown.
				if( ( ( uhe != null) || ( se != null) || ( ioe != null))
					&& ( retries > 0))
				{
					try
					{
						Thread.sleep( 1000);
					}
					catch( final InterruptedException ie)
					{
						// Rescue last exception
						if( uhe != null)
						{
							throw uhe;
						}
						if( se != null)
						{
							throw se;
						}
						if( ioe != null)
						{
							throw ioe;
						}
					}
				}
				else
				{
					if( uhe != null)
					{
						throw uhe;
					}
					if( se != null)
					{
						throw se;
					}
					if( ioe != null)
					{
						throw ioe;
					}
				}
			}
        }
		return( result);
    }


	/**
	 * @param client HttpClient to use.
	 * @param serverUrl destination url
	 * @param serviceId service ID
	 * @param credentials - should be String[2] *{login, password} when request succeeded, otherwise empty
	 * @param result - should be String[2] {faultCode, faultString} when request failed, otherwise contains {0, null}
	 * @return -1 [0 if OK | error]
	 */
    public static int callServiceInit( final HttpClient client,
                                       final String serverUrl,
                                       final String serviceId,
                                       final String[] credentials,
                                       final String[] result)
    {
        return( callXmlRpc( client, serverUrl, "initialization", serviceId, null, null, credentials, result));
    }

	/**
	 * Call the XML-RPC server.
	 *
	 * @param client HttpClient to use.
	 * @param serverUrl destination url
	 * @param methodName XML-RPC method name
	 * @param serviceId service ID
	 * @param login login
	 * @param pass password
	 * @param credentials - should be String[2] *{login, password} when request succeeded, otherwise empty
	 * @param result - should be String[2] {faultCode, faultString} when request failed, otherwise contains {0, null}
	 * @return -1 [0 if OK | error]
	 */
    public static int callXmlRpc( final HttpClient client,
                                  final String serverUrl,
			 					  final String methodName,
                                  final String serviceId,
                                  final String login,
                                  final String pass,
                                  final String[] credentials,
                                  final String[] result)
    {
        // Returns -1 without touching either array unless credentials has exactly two slots.
        // result must also hold at least two slots.
        int resultCode = -1;
        if( ( credentials != null)
            && ( credentials.length == 2))
        {
        	HttpURLConnection conn = null;
        	InputStream is = null;
			try
			{
				final HashMap<String, String> headers = new HashMap<String,String>();

				final StringBuffer sb = new StringBuffer();
				sb.append( "<methodCall>");
				sb.append( "<methodName>").append( methodName).append( "</methodName>");
				sb.append( "<params>");
				sb.append( "<param>");
				sb.append( "<value>");
				sb.append( "<struct>");
				sb.append( "<member>");
				sb.append( "<name>service_id</name>");
				sb.append( "<value>");
				sb.append( "<string>" + escapeXml( serviceId) + "</string>");
    			sb.append( "</value>");
				sb.append( "</member>");            
				
				// Login and password are sent only when login is non-null; a null pass is then
				// sent as the text "null".
				if( login != null)
				{
					sb.append( "<member>");
					sb.append( "<name>login</name>");
					sb.append( "<value>");
					sb.append( "<string>" + escapeXml( login) + "</string>");
	    			sb.append( "</value>");
					sb.append( "</member>");            

					sb.append( "<member>");
					sb.append( "<name>password</name>");
					sb.append( "<value>");
					sb.append( "<string>" + escapeXml( pass) + "</string>");
	    			sb.append( "</value>");
					sb.append( "</member>");
				}
				
				sb.append( "</struct>");
				sb.append( "</value>");
				sb.append( "</param>");
				sb.append( "</params>");
				sb.append( "</methodCall>");

				final String bodyString = sb.toString();
				// The UTF-8 byte length, not the string length, is passed, so non-ASCII values are
				// counted correctly.
				final byte[] body = bodyString.getBytes( "UTF-8");
				client.setHeaders( headers);
                
                
                conn =
                		client.openConnection( serverUrl, "text/xml", body, body.length, "UTF-8");

	            // A null connection throws here and ends in the catch with an "Exception:"
	            // message.
	            if( conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
	                is = conn.getInputStream();
					if( is != null)
	                {
						String charset = conn.getContentEncoding();
						if( charset == null)
						{
							charset = "UTF-8";
						}
						final InputStreamReader reader = new InputStreamReader( is, charset);
						final String data = HttpClient.readAll( reader, charset);
						// Whitespace between tags is removed, so the markers below, written
						// without spaces, still match; spaces inside values are kept.
						String slimData = data.replaceAll( "\r", "");
						slimData = slimData.replaceAll( "\n", "");
						slimData = slimData.replaceAll( ">\\s+<", "><");
						// A fault takes precedence over credentials. Matching is plain text, so
						// each member must appear exactly in this name, value, type order.
						final String faultCode = extractBetween( slimData,
                                                                 "<member><name>faultCode</name><value><int>",
                                                                 "</int></value></member>");
						final String faultString = extractBetween( slimData,
                                                                   "<member><name>faultString</name><value><string>",
                                                                   "</string></value></member>");
		                if( faultCode == null)
		                {
							final String cred1 = extractBetween( slimData,
                                                                 "<member><name>login</name><value><string>",
                                                                 "</string></value></member>");
							final String cred2 = extractBetween( slimData,
                                                                 "<member><name>password</name><value><string>",
                                                                 "</string></value></member>");
							// Both slots are written even when one value is null; success needs
							// both.
							credentials[0] = unescapeXml( cred1);
							credentials[1] = unescapeXml( cred2);
							if( ( cred1 != null)
								&& ( cred2 != null))
							{
								resultCode = 0;
							}
							else
							{
		                        result[0] = "-1";
		                        result[1] = "null value";
							}
                        }
                        else
                        {
                            result[0] = faultCode;
                            result[1] = faultString;
                            // A fault code that is not an integer throws, and the catch then
                            // overwrites result with the exception message and returns -1.
                            resultCode = Integer.parseInt( faultCode);
                        }
                    }
                    else
                    {
                        result[0] = "-1";
                        result[1] = "Bad inputstream";
                    }
                }
                else // Http returns error
                {
                	result[0] = "-1";
                    result[1] = "Bad HTTP response code: " + conn.getResponseCode();
                }
            }
            catch( final Exception ex) //NOSONAR -- SonarQube exception
            {
            	result[0] = "-1";
                result[1] = "Exception: " + ex.getMessage();
            }
            finally
            {
            	if( is != null)
            	{
                	try
                	{
                		is.close();
                	}
                	catch( final IOException ioe)
                	{
                		// Rien à faire
                	}
            	}
            	if( conn != null)
	            {
            		conn.disconnect();
                }
            }
        }
        return( resultCode);
    }

    /**
     * Escape XML special characters of a value put in the request body.
     */
    private static String escapeXml( final String value)
    {
        // Only &, < and > are escaped; String.valueOf turns null into "null".
        return( String.valueOf( value).replace( "&", "&amp;").replace( "<", "&lt;").replace( ">", "&gt;"));
    }

    private static String unescapeXml( final String value)
    {
        if( value == null)
        {
            return( null);
        }
        return( value.replace( "&lt;", "<").replace( "&gt;", ">").replace( "&quot;", "\"")
                     .replace( "&apos;", "'").replace( "&amp;", "&"));
    }

    private static String extractBetween( final String doc, final String left, final String right)
    {
        String result = null;
        // Only the first occurrence of left is used. Null is returned when a marker is missing or
        // nothing lies between: "<a>x</a>" gives "x", "<a></a>" gives null.
        final int spos = doc.indexOf( left);
        if( spos >= 0)
        {
            final int epos2 = spos + left.length();
            final int epos = doc.indexOf( right, epos2);
            if( ( epos >= 0)
                && ( epos2 < epos))
            {
                result = doc.substring( epos2, epos);
            }
        }
        return( result);
    }
    
	/**
	 * Launch the account application, or its web page if the application is unavailable.
	 */
	public static void launchMyAccountApp( final Context context)
	{
		try
		{
			// A null intent means the package cannot be launched; throwing sends that case to the
			// same web fallback as a failed start.
			final Intent intent = context.getPackageManager().getLaunchIntentForPackage( "com.welvelia.android.moncompte");
			if( intent == null)
			{
				throw new ActivityNotFoundException();
			}
			// NEW_TASK is required when context is not an Activity.
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity( intent);
		}
		catch( final android.content.ActivityNotFoundException anfe)
		{
			try
			{
				final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://topup.isp.example"));
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity( intent);
			}
			catch( final android.content.ActivityNotFoundException anfe2)
			{
				// Rien à faire
			}
		}
	}

	/**
	 * Open wireless settings
	 */
	public static void openWirelessSettings( final Context context)
	{
		try
		{
			final Intent intent = new Intent( Settings.ACTION_WIRELESS_SETTINGS);
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity( intent);
		}
		catch( final android.content.ActivityNotFoundException anfe)
		{
			// Rien à faire
		}
	}

	/**
	 * Check for any interface online.
	 *
	 * @return true if any connection detected, false otherwise.
	 */
	public static boolean hasAnyConnection( final Context context)
	{
		boolean result = false;
		try
		{
			// Checks stop at the first connected interface; any exception from NetworkUtils gives
			// false.
			if( NetworkUtils.isEthernetConnected( context)
				|| NetworkUtils.isWifiConnected( context)
				|| NetworkUtils.isMobileConnected( context, false))
			{
				result = true;
			}
		}
		catch( final Exception ex) //NOSONAR -- SonarQube exception
		{
		}
		return( result);
	}
}
