package dorsafen.nmp.sdk.download;

/**
 * Per-item download figures. Sizes are held as long, and each int getter has a long counterpart.
 */
public class MediaInfo 
{
	protected int mBitrate = 0;
	protected long mTotalSizeInBytesEstimate = 0;
	protected long mTotalSizeInBytesDownloaded = 0;
	protected int mNumberOfSegmentsDownloaded = 0;
	protected boolean mSelected = false;
	protected String mURI = null;

	protected MediaInfo(int bitrate, String uri) 
	{	
		mBitrate = bitrate;
		mURI = uri;
	}
	
	/**
	 * Copies every field, so later changes to the copy leave the source as it was.
	 */
	protected MediaInfo(MediaInfo mi) 
	{
		mBitrate = mi.mBitrate;
		mTotalSizeInBytesEstimate = mi.mTotalSizeInBytesEstimate;
		mTotalSizeInBytesDownloaded = mi.mTotalSizeInBytesDownloaded;
		mNumberOfSegmentsDownloaded = mi.mNumberOfSegmentsDownloaded;
		mSelected = mi.mSelected;
		mURI = mi.mURI;
	}
	
	/**
	 * @return the bitrate of the item
	 */
	public final int getBitrate() 
	{
		return mBitrate;
	}

	/**
	 * @return the estimated total size in bytes of the whole item, 
	 * -1 if the estimate is negative or does not fit in an int;
	 * @see MediaInfo#getTotalSizeEstimateWithLong
	 */
	public final int getTotalSizeEstimate() 
	{
		// An estimate of 3,000,000,000 bytes exceeds Integer.MAX_VALUE (2,147,483,647) and gives
		// -1. getTotalSizeEstimateWithLong returns such a value intact.
		if(mTotalSizeInBytesEstimate < 0 || mTotalSizeInBytesEstimate > Integer.MAX_VALUE )
		{
			return -1;
		}
		return (int)mTotalSizeInBytesEstimate;
	}
	
 
	/**
	 * @return the estimated total size in bytes of the whole item
	 */
	public final long getTotalSizeEstimateWithLong() 
	{
		return mTotalSizeInBytesEstimate;
	}
	
	/**
	 * @return the total number of bytes downloaded from the item,
	 * -1 if the value is negative or does not fit in an int;
	 * @see MediaInfo#getTotalSizeDownloadWithLong
	 */
	public final int getTotalSizeDownload() 
	{
		if(mTotalSizeInBytesDownloaded < 0 || mTotalSizeInBytesDownloaded > Integer.MAX_VALUE )
		{
			return -1;
		}
		return (int)mTotalSizeInBytesDownloaded;
	}
	
	/**
	 * @return the total number of bytes downloaded from the item
	 */
	public final long getTotalSizeDownloadWithLong() 
	{
		return mTotalSizeInBytesDownloaded;
	}
	
 
	/**
	 * @return the number of segments downloaded from the item.
	 */
	public final int getNumberOfSegmentsDownloaded() 
	{
		return mNumberOfSegmentsDownloaded;
	}
	
	/**
	 * mURI is not part of this text.
	 */
	@Override
	public final String toString() 
	{
		StringBuffer _tmp = new StringBuffer();
		_tmp.append("MediaInfo birate: ").append(mBitrate).append("\n");
		_tmp.append("selected: ").append(mSelected).append("\n");
		_tmp.append("totalSizeInBytesEstimate: ").append(mTotalSizeInBytesEstimate).append("\n");
		_tmp.append("totalSizeInBytesDownloaded: ").append(mTotalSizeInBytesDownloaded).append("\n");
		_tmp.append("numberOfSegmentsDownloaded: ").append(mNumberOfSegmentsDownloaded);

		return _tmp.toString();
	}
	
	protected void setUri(String uri) 
	{
		this.mURI = uri;
	}
	
	/**
	 * There is no range check here. A negative value is stored as given and makes
	 * getTotalSizeEstimate return -1.
	 */
	protected void setTotalSizeInBytesEstimate(long totalSizeInBytesEstimate) 
	{
		this.mTotalSizeInBytesEstimate = totalSizeInBytesEstimate;
	}
	
	protected void setSelected(boolean selected) 
	{
		this.mSelected = selected;
	}

	protected void setNumberOfSegmentsDownloaded(int numberOfSegmentsDownloaded) 
	{
		this.mNumberOfSegmentsDownloaded = numberOfSegmentsDownloaded;
	}
}
