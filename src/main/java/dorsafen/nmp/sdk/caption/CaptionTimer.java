/*
 * Runs a Runnable once, after a delay that can be paused and resumed, on the Handler of the thread
 * that created the timer. pause() cancels the post and subtracts the elapsed time, and start()
 * reposts whatever remains.
 */
package dorsafen.nmp.sdk.caption;

import android.os.Handler;

public class CaptionTimer {
	private static final String TAG = "CaptionTimer";
	private Handler mHandler = new Handler();
	private Runnable mRunnable;
	private long mStartTime = 0;
	private long mTimeRemaining = 0;

	public CaptionTimer(Runnable runnable) {
		mRunnable = runnable;
	}

	public void setDuration(long duration, boolean run) {
		mTimeRemaining = duration;
		if (run == true) {
			cancel();
			start();
		}
	}

	public void start() {
		mHandler.postDelayed(mRunnable, mTimeRemaining);
		mStartTime =  System.currentTimeMillis();
	}

	public void pause() {
		cancel();
		// Example: with a duration of 5000, a pause 2000 ms after start leaves 3000 ms for the
		// next start().
		mTimeRemaining = mTimeRemaining - (System.currentTimeMillis() - mStartTime);
	}

	public void cancel() {
		mHandler.removeCallbacks(mRunnable);
	}
}
