/*
 * Fetches HTTP resources on one background worker thread, one task at a time in queue order.
 * start() checks its arguments, wraps them in a DownloadTask, appends it to mDownloadQueue while
 * holding the worker's monitor, and then notifies. The worker waits while the queue is empty,
 * takes the head task and releases the lock. It then runs either a HEAD size query or a GET with
 * an optional byte Range, and reports to the task's listener from a finally block. stop()
 * interrupts the worker and clears pending tasks, after which start() returns false.
 */
package dorsafen.nmp.sdk.download;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

import dorsafen.nmp.sdk.NMPLog;

public class Downloader 
{
	
	/**
	 * Callbacks run on the download thread, not on the thread that called start().
	 */
	public interface OnDownLoadCompleteListener 
	{
		/*
		 * @param responseCode
		 * 				the HTTP response code, or RESPONSE_ENETUNREACH / RESPONSE_TOO_MANY_DIRECTION
		 * 				for network errors and too many redirects
		 * 
		 * @param data  
		 * 				the bytes downloaded from the server, NULL for a size query
		 * 
		 * @param size 
		 * 				the number of bytes downloaded, or the content length for a size query
		 * 
		 * @param url	the URL actually used, which differs from the given one if it was redirected
		 * 
		 * @param userData 
		 * 				this contains the exact value given to the start function
		 * 
		 */
		public void onDownLoadComplete(int responseCode, byte[] data, int size, 
				String url, Object userData);
	}
	
	/**
	 * One queued request plus its outcome: the worker overwrites mUrl with the redirected URL and
	 * mResponseCode with the HTTP or mapped error code.
	 */
	private class DownloadTask
	{
		String mUrl = null;
		OnDownLoadCompleteListener mListener = null;
		Object mUserData = null;
		/**
		 * Stays 0 when a request fails before any code is read and the exception is not mapped, as
		 * with a malformed URL, so listeners can receive 0.
		 */
		int mResponseCode = 0;
		long mOffset = 0;
		long mLength = 0;
		boolean mMP4Query = false;
		
		DownloadTask(String url, OnDownLoadCompleteListener listener, Object userData, long offset, long length) 
		{
			mUrl = url;
			mListener = listener;
			mUserData = userData;
			mOffset = offset;
			mLength = length;

			// Chooses HEAD over GET: start(url, l, data) on a URL that Parser.isMp4Url accepts
			// becomes a size query, while the same call with length 50, or on any other URL,
			// becomes a GET.
			if ((mLength == 0) && (Parser.isMp4Url(mUrl))) 
			{
				/*
				 * No length given for an MP4 URL: only query its size with a HEAD request.
				 */
				mMP4Query = true;
			}
		}
	}
	private class DownloadThread extends Thread 
	{
	    private static final int CONNECT_TIMEOUT = 5000;		// 5 seconds
		private static final int READ_TIMEOUT = 60000;		// 60 seconds
		
		private DownloadTask mCurTask = null;		
		
		public void run()
		{
			while (true) 
			{
				// The queue is guarded by this thread's monitor, which start() and stop() also
				// lock. The lock is released before a task downloads, so start() and stop() do not
				// wait for the current task.
				mCurTask = null;
				synchronized (this) 
				{
					try
					{
						// Testing emptiness under the lock before wait() means a task added before
						// the worker reached this point is not missed.
						if( mDownloadQueue.isEmpty())
							{
							NMPLog.d(TAG, "DownloadThread wait task here");
								this.wait();
								NMPLog.d(TAG, "DownloadThread notified");
							}
							else
								NMPLog.d(TAG , "mDownloadQueue has task, download directly.");

						// The queue can be empty after waking: stop() notifies and clears it while
						// holding this lock, so mCurTask stays null and the loop repeats; the
						// interrupt flag stop() set then makes the next wait() throw.
						if( mDownloadQueue != null)
						{
							if( !mDownloadQueue.isEmpty())
							{
									mCurTask = mDownloadQueue.remove();
							}
						}
					}
					catch(InterruptedException  e)
					{
						// An interrupt, as sent by stop(), ends the thread; tasks still queued get
						// no callback.
						NMPLog.e(TAG, "download error:" + e.getMessage());
						return;
					}
				}
				if( mCurTask != null)
				{
					if (mCurTask.mMP4Query) 
					{
						doGetSizeAndNotify();
					}
					else 
					{
						doDownloadingAndNotify();
					}
				}
			}
		}
		
		/**
		 * Sends a HEAD request and reports Content-Length as the size with null data; the size
		 * stays 0 on failure or on a code other than 200 or 206, and is -1 when the server sends
		 * no length.
		 */
		private void doGetSizeAndNotify()
		{
			NMPLog.d(TAG,"Enter");
			
			int nRead = 0;
			HttpURLConnection connection = null;
			
			try 
			{
				URL url = new URL(mCurTask.mUrl);
					connection = (HttpURLConnection)url.openConnection();
					connection.setConnectTimeout(CONNECT_TIMEOUT);
					connection.setReadTimeout(READ_TIMEOUT);
					connection.setRequestMethod("HEAD");
					NMPLog.i(TAG, "ContentType: " + connection.getContentType());
					
					mCurTask.mResponseCode = connection.getResponseCode();
					NMPLog.d(TAG, "getResponseCode..." + mCurTask.mResponseCode);

					// Only 200 and 206 record the redirected URL and the length; any other code,
					// such as 404, reaches the listener with size 0.
					switch (mCurTask.mResponseCode)
					{
						case HttpURLConnection.HTTP_OK:
						case HttpURLConnection.HTTP_PARTIAL:
							if (!url.equals(connection.getURL())) 
							{
								mCurTask.mUrl = connection.getURL().toString();
							}
							nRead = connection.getContentLength();
							NMPLog.i(TAG, "ContentLength: " + nRead);
							break;
						default:
							break;
					}
			}
			catch (MalformedURLException me) 
			{
				NMPLog.e(TAG,"MalformedURLException: "+ me.getMessage());
			} 
			catch (ProtocolException pe) 
			{
				NMPLog.e(TAG, "getMessage: " +pe.getMessage());
				// Only a message naming too many redirects is mapped; other protocol errors keep
				// whatever code was already set, which is 0 before a response.
				if( pe.getMessage().contains("Too many redirects"))
				{
					mCurTask.mResponseCode = Downloader.RESPONSE_TOO_MANY_DIRECTION; 
				}
			}
			catch (SocketTimeoutException ste) 
			{
				NMPLog.e(TAG, "SocketTimeoutException: "+ ste.getMessage());
				mCurTask.mResponseCode = Downloader.RESPONSE_ENETUNREACH;
			}
			catch (FileNotFoundException fne) 
			{
				NMPLog.e(TAG,"FileNotFoundException: " + fne.getMessage());
			}
			catch (IOException ioe) 
			{
				NMPLog.e(TAG,"IOException: "+ioe.getMessage());
				// An IOException with a null message keeps the previous code, often 0; one with a
				// message is reported as unreachable.
				if( ioe.getMessage() != null)
				{
					mCurTask.mResponseCode = Downloader.RESPONSE_ENETUNREACH;
				}
			}
			finally 
			{
				if (connection != null) 
				{
					connection.disconnect();
				}
				
				mCurTask.mListener.onDownLoadComplete(mCurTask.mResponseCode, null, nRead, mCurTask.mUrl, 
						mCurTask.mUserData);
				NMPLog.d(TAG,"Leave");
			}

		}
		
		/**
		 * GETs the whole resource or a byte range into memory and passes the collected bytes to
		 * the listener.
		 */
		private void doDownloadingAndNotify()
		{
			InputStream in = null;
			int nRead = 0;
			HttpURLConnection connection = null;

			NMPLog.d(TAG,"Enter");

			ByteArrayOutputStream byteData = new ByteArrayOutputStream();
			
			try 
			{
				URL url = new URL(mCurTask.mUrl);
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);

				if( mCurTask.mLength > 0 )
				{
					long startPos = mCurTask.mOffset;
					// A length of 0 skips this block and fetches everything, ignoring the offset;
					// otherwise the end is inclusive, so offset 100 and length 50 give
					// "bytes=100-149".
					long endPos = startPos + mCurTask.mLength - 1;
					String rangeProp = "bytes=" + startPos + "-" + endPos;					
					connection.setRequestProperty("Range", rangeProp);
				}

				mCurTask.mResponseCode = connection.getResponseCode();
				NMPLog.d(TAG, "getResponseCode..." + mCurTask.mResponseCode);

				switch (mCurTask.mResponseCode)
				{
					case HttpURLConnection.HTTP_OK:
					case HttpURLConnection.HTTP_PARTIAL:
						if (!url.equals(connection.getURL())) 
						{
							mCurTask.mUrl = connection.getURL().toString();
						}
						
						in = connection.getInputStream();
						
						byte[] buffer = new byte[1024];
						do 
						{
							nRead = in.read(buffer, 0, buffer.length);
							if (nRead <= 0) 
							{
								break;
							}
							byteData.write(buffer, 0, nRead);
						} 
						while (true);
						break;
					default:
						break;
				}
			}
			catch (MalformedURLException me) 
			{
				NMPLog.e(TAG,"MalformedURLException: "+ me.getMessage());
			} 
			catch (ProtocolException pe) 
			{
				NMPLog.e(TAG, "getMessage: " +pe.getMessage());
				if( pe.getMessage().contains("Too many redirects"))
				{
					mCurTask.mResponseCode = Downloader.RESPONSE_TOO_MANY_DIRECTION; 
				}
			}
			catch (SocketTimeoutException ste) 
			{
				NMPLog.e(TAG, "SocketTimeoutException: "+ ste.getMessage());
				mCurTask.mResponseCode = Downloader.RESPONSE_ENETUNREACH;
			}
			catch (FileNotFoundException fne) 
			{
				NMPLog.e(TAG,"FileNotFoundException: " + fne.getMessage());
			}
			catch (IOException ioe) 
			{
				NMPLog.e(TAG,"IOException: "+ioe.getMessage());
				if( ioe.getMessage() != null)
				{
					mCurTask.mResponseCode = Downloader.RESPONSE_ENETUNREACH;
				}
			}
			finally 
			{
				if (in != null) 
				{
					try 
					{
						in.close();
					} 
					catch (IOException e) 
					{
						NMPLog.e(TAG, "IOException :"+e.getMessage());
					}
				}
				
				if (connection != null) 
				{
					connection.disconnect();
				}
								
				// The size comes from what was buffered, so a transfer cut off mid-read delivers
				// partial bytes with the error code, and a reply other than 200 or 206 delivers an
				// empty array of size 0.
				nRead = byteData.size();
				
				mCurTask.mListener.onDownLoadComplete(mCurTask.mResponseCode, byteData.toByteArray(), nRead, mCurTask.mUrl,
						mCurTask.mUserData);
				NMPLog.i(TAG, "size: " + nRead);
				NMPLog.d(TAG,"Leave");
			}
		}
	}
	
    public static final String TAG = "Downloader";
	
	public static final int RESPONSE_ENETUNREACH = 6;
	
	public static final int RESPONSE_TOO_MANY_DIRECTION = 5;


	private Queue<DownloadTask> mDownloadQueue = new LinkedList<DownloadTask>();
	private DownloadThread mDownloadThread = null;

	
	public Downloader()
	{
		mDownloadThread = new DownloadThread();
		mDownloadThread.start();
	}
	
	public boolean start(String url, OnDownLoadCompleteListener listener, Object userData)
	{
		return start(url, listener,  userData,  0, 0);
	}
	
	/**
	 * Returns true only when the task was queued; on false the listener is never called.
	 */
	public boolean start(String url, OnDownLoadCompleteListener listener, Object userData, long offset, long length)
	{
		boolean bRet = false;
		// Kept in a local so the lock below is taken on the same object even if stop() nulls the
		// field meanwhile.
		DownloadThread thread = mDownloadThread;
		
		NMPLog.d(TAG, "Enter with offset = " + offset + " and length = " + length);
		
		if( (url == null) || (listener == null))
		{
			NMPLog.e(TAG, "xUrl or XListener is null");
		}
		else if( (offset < 0) || (length < 0) )
		{
			NMPLog.e(TAG, "offset or length is invalid");
		}
		else if( thread == null )
		{
			// stopped: there is no thread left to synchronize on
			NMPLog.e(TAG, "Download thread is not alive now");
		}
		else
		{
			synchronized (thread) 
			{
				if( (mDownloadThread == null) || !mDownloadThread.isAlive())
				{
					NMPLog.e(TAG, "Download thread is not alive now");
					return false;
				}
				else
				{
					DownloadTask task = new DownloadTask(url, listener, userData, offset, length);
					mDownloadQueue.add(task);
					mDownloadThread.notify();
					NMPLog.i(TAG,"DownloadThread notify");
					bRet = true;
				}
			}
			
			NMPLog.d(TAG,"Leave");
		}
		
		return bRet;
	}
	/**
	 * Under the worker's lock, wakes and interrupts the worker, nulls the field and drops pending
	 * tasks without calling their listeners. A task already taken off the queue is not touched by
	 * clear() and still reports. Returns false when already stopped.
	 */
	public boolean stop()
	{
		boolean bRet = false;
		if( (mDownloadThread != null) && mDownloadThread.isAlive())
		{
			synchronized (mDownloadThread) 
			{
				mDownloadThread.notify();
				mDownloadThread.interrupt();
				mDownloadThread = null;
				mDownloadQueue.clear();
				bRet = true;
			}
		}
		return bRet;
	}
}
