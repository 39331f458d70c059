package dorsafen.nmp.sdk.statistics;

/**
 * Class to provide playback dropped frames statistics.
 * 
 */   
public class RenderingStatistics
{
	/**The instance of Rendering Inner Listener.*/
	private static IRenderingInnerListener mInnerListener; 
	
	/**
	 * @return the display framerate when invoking this method.
	 */	
	public static int getFramesPerSecondNominal()
	{
		// All four getters return 0 until setRenderingInnerListener() is given a non-null
		// listener; passing null restores that.
		if(mInnerListener == null)
		{
			return 0;
		}
		else
		{
			return mInnerListener.getFramesPerSecondNominal();
		}
	}
	
	/**
	 * @return the current number of frames per second received.
	 */	
	public static int getFramesPerSecond()
	{
		if(mInnerListener == null)
		{
			return 0;
		}
		else
		{
			return mInnerListener.getFramesPerSecond();
		}
	}
	
	/**
	 * @return the number of frames dropped.
	 */	
	public static int getFrameDrops()
	{
		if(mInnerListener == null)
		{
			return 0;
		}
		else
		{
			return mInnerListener.getFrameDrops();
		}
	}
	
	/**
	 * @return the current number of frames per second being dropped.
	 */	
	public static int getFrameDropsPerSecond()
	{
		if(mInnerListener == null)
		{
			return 0;
		}
		else
		{
			return mInnerListener.getFrameDropsPerSecond();
		}
	}
	
	/**
	 * Set Rendering Inner Statistics listener.
	 * @param innerListener : set the statistics inner listener  
	 */	
	public static void setRenderingInnerListener(IRenderingInnerListener innerListener) 
	{		
		mInnerListener = innerListener;
	}	
}
