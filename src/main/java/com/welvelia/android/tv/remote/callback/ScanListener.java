/*
 * Callback that receives an ApplicationSession paired with a DecoderType.
 */
package com.welvelia.android.tv.remote.callback;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.session.ApplicationSession;

public interface ScanListener {
	void onMessage(ApplicationSession session, DecoderType type);
}
