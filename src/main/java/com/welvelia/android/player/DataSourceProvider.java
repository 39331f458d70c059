/*
 * Supplies the OkHttp client through one method.
 */
package com.welvelia.android.player;

import okhttp3.OkHttpClient;

public interface DataSourceProvider {
	public OkHttpClient getDataSourceFactory ();
}
