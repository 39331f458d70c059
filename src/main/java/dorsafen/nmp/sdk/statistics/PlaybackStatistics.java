package dorsafen.nmp.sdk.statistics;

/**
 * Class to provide playback statistics.
 * 
 */

public class PlaybackStatistics
{
	/**The playback Statistics Listener */
	private static IPlaybackStatisticsListener playbackStatisticsListener;
	
	/**The playback Inner Listener */
	private static  IPlaybackInnerListener playbackInnerListener;
	
	/**The current stream bitrate */
	private static int mStreamBitrate = 0;
	
	/**
	 * @return The amount of time of content buffered / remaining to be played.
	 */	
	public static int getBufferedDuration()
	{
		// Returns 0 until a non-null inner listener is set; passing null restores that.
		if(playbackInnerListener == null)
		{
			return 0;
		}
		else
		{
			return playbackInnerListener.getBufferedDuration();
		}
	}
	
	/**
	 * @return current stream bitrate.
	 */	
	public static int getStreamBitrate()
	{
		return mStreamBitrate;
	}
	
	/**
	 * Set Playback Statistics listener.
	 * @param playbackStatisticsListener : set the playback statistics listener
	 */	
	public static void setPlaybackListener(IPlaybackStatisticsListener playbackStatisticsListener) 
	{		
		PlaybackStatistics.playbackStatisticsListener = playbackStatisticsListener;
	}
	
	/**
	 * Set Playback Inner Statistics listener.
	 * @param playbackInnerListener : set the playback inner statistics listener  
	 */	
	public static void setPlaybackInnerListener(IPlaybackInnerListener playbackInnerListener) 
	{		
		PlaybackStatistics.playbackInnerListener = playbackInnerListener;
	}
	
	/**
	 * @param streamBitrate : notify the playback statistics listener when the stream 
	 * bitrate is changed.
	 */	
	public static void streamBitrateChanged( int streamBitrate)
	{
		// The listener fires only on a real change. Because the start value is 0, reporting 0
		// first produces no event.
		if(streamBitrate != mStreamBitrate)
		{
			mStreamBitrate = streamBitrate;
			if(playbackStatisticsListener != null)
			{
				playbackStatisticsListener.streamBitrateChanged(); 
			}
		}	
	}
}
