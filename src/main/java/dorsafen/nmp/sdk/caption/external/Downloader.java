/*
 * Checks that url and listener are non-null and that java.net.URL accepts the string, then packs
 * them with userData into a map and starts a DownloadThread. It returns true once the thread is
 * started. The download result arrives later through the listener on that thread.
 */
package dorsafen.nmp.sdk.caption.external;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.download.Downloader.OnDownLoadCompleteListener;

public class Downloader {

	public final static String TAG = "Downloader";

	public static boolean start(String url, OnDownLoadCompleteListener listener, Object userData) {
		NMPLog.d(TAG, "Enter with url = " + url);
		boolean startResult = false;

		if ((url == null) || (listener == null)) {

			NMPLog.e(TAG, "url or Listener is null");
		} else {

			try {
				URL urlTest = new URL(url);
				NMPLog.i(TAG, "url fomat is correct " + urlTest.toString());
			} catch (Exception e) {
				NMPLog.e(TAG, "url format illegal");
				return false;
			}

			Map mapInfo = new HashMap();
			mapInfo.put("url", url);
			mapInfo.put("listener", listener);
			mapInfo.put("userData", userData);

			Thread thread = new DownloadThread(mapInfo);
			// The random suffix keeps the names of concurrent download threads distinct.
			thread.setName("SubtitleDownloadThread" + Math.random());
			thread.start();
			NMPLog.d(TAG, "Leave");
			startResult = true;
		}

		return startResult;
	}

}
