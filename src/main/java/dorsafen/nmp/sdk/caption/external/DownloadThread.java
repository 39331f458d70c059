/*
 * Fetches one URL with HTTP GET on its own thread and hands the whole body to a listener. It reads
 * "url", "listener" and "userData" from the map built by Downloader, and writes the final URL back
 * under "url" when the request was redirected. Only a 200 or 206 response with a non-empty body
 * reaches the listener, which then runs on this thread. Other status codes and exceptions are only
 * logged, so the caller gets no callback.
 */
package dorsafen.nmp.sdk.caption.external;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import dorsafen.nmp.sdk.download.Downloader.OnDownLoadCompleteListener;

import dorsafen.nmp.sdk.NMPLog;

public class DownloadThread extends Thread {

	/**
	 * Raw map shared with Downloader, whose values are cast on use.
	 */
	private Map infoMap = null;

	public DownloadThread(Map infoMap) {
		this.infoMap = infoMap;
	}

	@Override
	public void run() {
		doDownloadingAndNotify();
	}

	public final static String TAG = "DownloadThread";

	private static final int READ_TIMEOUT = 60 * 1000;// 60 seconds
	private static final int CONNECT_TIMEOUT = 5 * 1000;// 5 seconds
	private static final int RESPONSE_TOO_MANY_DIRECTIONS = 5;
	private static final int RESPONSE_ENETUNREACH = 6;

	private void doDownloadingAndNotify() {
		NMPLog.d(TAG, "Enter");

		URL url = null;
		HttpURLConnection urlConn = null;
		int responseCode = HttpURLConnection.HTTP_OK;
		InputStream inStream = null;

		ByteArrayOutputStream outMem = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		int length = 0;

		try {
			String strUrl = (String) infoMap.get("url");
			url = new URL(strUrl);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.setConnectTimeout(CONNECT_TIMEOUT);
			urlConn.setReadTimeout(READ_TIMEOUT);
			responseCode = urlConn.getResponseCode();
			NMPLog.d(TAG, "getResponseCode..." + responseCode);
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_PARTIAL:
				// check redirect case,for http return 301 and 302
				if (!url.equals(urlConn.getURL())) {
					infoMap.put("url", urlConn.getURL().toString());
				}

				inStream = urlConn.getInputStream();
				// Reads 1024-byte chunks until read returns -1, holding the whole body in memory.
				while ((len = inStream.read(buffer, 0, 1024)) > 0) {
					outMem.write(buffer, 0, len);
				}

				length = outMem.size();

				if (outMem != null && length > 0) {
					OnDownLoadCompleteListener listener = (OnDownLoadCompleteListener) infoMap.get("listener");
					// The path passed is from the URL as first requested, not the redirected one.
					listener.onDownLoadComplete(responseCode, outMem.toByteArray(), length, url.getPath(),
							                    infoMap.get("userData"));
					NMPLog.i(TAG, "size: " + length);
				}

				break;
			}
		} catch (MalformedURLException e) {
			NMPLog.e(TAG, "MalformedURLException: " + e.getMessage());
		} catch (ProtocolException e) {
			NMPLog.e(TAG, "getMessage: " + e.getMessage());
			e.getMessage().contains("Too many redirects");
		} catch (SocketTimeoutException e) {
			NMPLog.e(TAG, "SocketTimeoutException: " + e.getMessage());
		} catch (FileNotFoundException e) {
			NMPLog.e(TAG, "FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			NMPLog.e(TAG, "IOException: " + e.getMessage());
			e.getMessage();
		} finally {
			// Runs on every path, so streams are closed and the connection is dropped even after
			// an exception.
			try {
				if (inStream != null)
					inStream.close();

				if (outMem != null) {
					outMem.close();
				}
			} catch (IOException ee) {
				NMPLog.e(TAG, "IOException: " + ee.getMessage());
			}
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		NMPLog.d(TAG, "Leave");
	}

}
