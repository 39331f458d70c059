/*
 * Callbacks for an operation's progress, completion and cancellation.
 */
package com.welvelia.android.tv.remote.callback;

public interface ProgressListener {
	void onComplete();
	void onProgress(int percentage);
	void onCancel();
}
