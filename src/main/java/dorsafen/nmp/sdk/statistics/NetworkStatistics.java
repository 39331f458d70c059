package dorsafen.nmp.sdk.statistics;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Class to provide network statistics and to notify the network statistics listener
 * about network events.
 * 
 */
public class NetworkStatistics
{
	/**
     * The HTTP status code.
     */	
	private static int mHttpCode = 0;
	
	/**
     * The string for the HTTP message.
     */	
	private static String mHttpMessage = "";
	
	/**
     * The error value.
     */	
	private static int mError = 0;
	
	/**
	 * The network Statistics Listener.
	 */
	private static  INetworkStatisticsListener netWorkStatisticsListener;
	
	/**
	 * The NetworkInnerListener.
	 */
	private static  INetworkInnerListener networkInnerListener;
	
	/**
	 * Get AdaptiveStreaming Statistics.
	 * @return An instance of AdaptiveStreaming class.
	 */
	public static AdaptiveStreaming getAdaptiveStreaming()
	{
		// The three nested singletons are created when their classes load. Every call returns the
		// same instance.
		return AdaptiveStreaming.getInstance();
	}

	/**
	 * Get ContentServer Statistics.
	 * @return An instance of ContentServer class.
	 */
	public static ContentServer getContentServer()
	{
		return ContentServer.getInstance();
	}
	
	/**
	 * Get NetworkUsage Statistics.
	 * @return An instance of NetworkUsage class.
	 */
	public static NetworkUsage getUsage()
	{
		return NetworkUsage.getInstance();
	}

	/**
	 * Network Statistics listener setter.
	 * @param netWorkStatisticsListener : set the network statistics listener
	 */	
	public static void setNetworkListener(INetworkStatisticsListener netWorkStatisticsListener) 
	{		
		// Only one listener is kept; a new call replaces the previous one, and null stops
		// notifications.
		NetworkStatistics.netWorkStatisticsListener = netWorkStatisticsListener;
	}
	
	/**
	 * Network Inner Statistics listener setter.
	 * @param networkInnerListener : set the network statistics inner listener  
	 */	
	public static void setINetworkInnerListener(INetworkInnerListener networkInnerListener) 
	{		
		NetworkStatistics.networkInnerListener = networkInnerListener;
	}
	
	/**
	 * @param availableBitrates : notify the network statistics listener when available 
	 * bitrates are changed.
	 */	
	public static void availableBitratesChanged(int[] availableBitrates) 
	{
		// The array reference is stored before the listener fires, so a listener reading
		// getAvailableBitrates() sees the new value.
		AdaptiveStreaming.mAvailableBitrates = availableBitrates;
		
		if(netWorkStatisticsListener != null)
		{
			netWorkStatisticsListener.availableBitratesChanged();
		}
	}
	
	/**
	 * @param curBitrate : notify the network statistics listener when the selected 
	 * bitrate is changed.
	 */	
	public static void selectedBitrateChanged(int curBitrate) 
	{
		// The value is stored before notifying, and the listener fires even when the bitrate is
		// unchanged.
		AdaptiveStreaming.mCurBitrate = curBitrate;
		
		if(netWorkStatisticsListener != null)
		{
			netWorkStatisticsListener.selectedBitrateChanged();
		}
	}
	
	/**
	 * Notify the network statistics listener when url changed.
	 */	
	public static void urlChanged( String url) 
	{
		// Only the event is forwarded; ContentServer.getUrl() reads the URL from the inner
		// listener.
		if(netWorkStatisticsListener != null)
		{
			netWorkStatisticsListener.urlChanged();
		}
	}
	
	/**
	 * Notify the network statistics listener when error changed.
	 */	
	public static void errorChanged() 
	{
		// Listeners read the values through getError(), getHttpError() and getHttpMessage(), which
		// return whatever setHttpStatus() last stored.
		if(netWorkStatisticsListener != null)
		{
			netWorkStatisticsListener.errorChanged();
		}
	}
		
	/**
	 * Configures the HTTP status.
	 *
	 * @param error -> the error value
	 * @param httpCode -> the HTTP status code
	 * @param httpMessage -> the message of the HTTP status.
	 */
	public static void setHttpStatus(int error,int httpCode, String httpMessage)
	{		  
		// No notification happens here; callers signal it with errorChanged().
		mError       = error;
		mHttpCode 	 = httpCode;
		mHttpMessage = httpMessage;		
	}
	
	/**
	 * Reset the network error codes
	 */
	public static void resetHttpError()
	{
		NMPLog.i("NetworkStatistics", "resetHttpError()");
		
		// Restores the initial state: codes 0 and an empty message.
		mHttpCode    = 0;		
		mError       = 0;
		mHttpMessage = "";
	}
	
	/**
	 * API to get the http error.
	 * @return The http error.
	 */
	public static int getHttpError()
	{
		return mHttpCode;
	}
	
	/**
	 * API to get the http error message.
	 * @return The http error message.
	 */
	public static String getHttpMessage()
	{
		return mHttpMessage;
	}
	
	/**
	 * API to get the error value.
	 * @return The error value.
	 */
	public static int getError()
	{
		return mError;
	}
	
	/**
	 * Every getter returns 0 until a non-null inner listener is set.
	 */
	public static class NetworkUsage 
	{	
		/**
		 * The single instance of NetworkUsage.
		 */	
		private static NetworkUsage instance = new NetworkUsage();
		
		/**
		 * Creates a NetworkUsage instance. 
		 * Class is not accessible directly.
		 */
		private NetworkUsage() {}
		
		/**
		 * Returns a single instance of NetworkUsage
		 * @return instance an instance of NetworkUsage
		 */
		private static NetworkUsage getInstance() 
		{
			return instance;
		}
		
		/**
		 * Returns the number of bytes downloaded.
		 * @return Number of bytes downloaded.
		 */
		public int getBytesDownloaded() 
		{
			if(networkInnerListener != null)
			{
				return networkInnerListener.getBytesDownloaded();
			}
			return 0;
		}
		
		/**
		 * Returns the current download bitrate.
		 * @return current download bitrate.
		 */
		public int getDownloadBitrate() 
		{
			if(networkInnerListener != null)
			{
				return networkInnerListener.getDownloadBitrate();
			}			
			return 0;
		}
		
		/**
		 * Returns the average download bitrate.
		 * @return average download bitrate.
		 */
		public int getDownloadBitrateAverage() 
		{
			if(networkInnerListener != null)
			{
				return networkInnerListener.getDownloadBitrateAverage();
			}			
			return 0;
		}
	}
	
	/**
	 * Every getter returns "" until a non-null inner listener is set.
	 */
	public static class ContentServer 
	{	
		/**
		 * The single instance of ContentServer.
		 */	
		private static ContentServer instance = new ContentServer();
		
		/**
		 * Creates a ContentServer instance. 
		 * Class is not accessible directly.
		 */
		private ContentServer() {}
		
		/**
		 * Returns a single instance of ContentServer
		 * @return instance an instance of ContentServer
		 */
		private static ContentServer getInstance() 
		{
			return instance;
		}
		
		/**
		 * Returns the URL being downloaded.
		 * @return URL downloaded.
		 */
		public String getUrl()
		{
			if(networkInnerListener != null)
			{
				return networkInnerListener.getContentUrl();
			}			
			return "";
		}
		
		/**
		 * Returns the final URL of the content.
		 * @return final content URL.
		 */
		public String getFinalUrl()
		{
			if(networkInnerListener != null)
			{
				return networkInnerListener.getFinalUrl();
			}			
			return "";
		}
		
		/**
		 * Returns the final IP address of the content.
		 * @return final IP address of the content.
		 */
		public String getFinalIPAddress()
		{
			if(networkInnerListener != null)
			{
				return networkInnerListener.getFinalIPAddress();
			}			
			return "";
		}
	}
	
	/**
	 * Its fields are package-private statics written by NetworkStatistics. mAvailableBitrates
	 * stays null until the first availableBitratesChanged() call.
	 */
	public static class AdaptiveStreaming 
	{	
		/**
		 * The single instance of AdaptiveStreaming.
		 */	
		private static AdaptiveStreaming instance = new AdaptiveStreaming();
		
		/**
		 * current bitrate selected.
		 */		
		static int mCurBitrate = 0;
		
		/**
		 * All available bitrates.
		 */		
		static int [] mAvailableBitrates = null;
		
		/**
		 * Creates a AdaptiveStreaming instance. 
		 * Class is not accessible directly.
		 */
		private AdaptiveStreaming() {}
		
		/**
		 * Returns a single instance of AdaptiveStreaming
		 * @return instance an instance of AdaptiveStreaming
		 */
		private static AdaptiveStreaming getInstance() 
		{
			return instance;
		}
		
		/**
		 * @return currently selected playlist bitrate. 
		 */		
		public int getSelectedBitrate() 
		{
			return mCurBitrate;
		}
		
		/**
		 * @return available bitrates. 
		 */		
		public int[] getAvailableBitrates() 
		{
			return mAvailableBitrates;
		}
		
		/**
		 * @return the average bitrate of all playlists in the current Adaptive streaming session. 
		 */	
		public int getAveragePlaylistBitrate()
		{
			return 0;		
		}
	}
}
