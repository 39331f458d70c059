package com.welvelia.android.player;

import datasource.DataSourceFactory;

/**
 * Implementations decide whether calls share one factory or create new ones.
 */
public interface DataSourceProvider {
	public DataSourceFactory getDataSourceFactory ();
}
