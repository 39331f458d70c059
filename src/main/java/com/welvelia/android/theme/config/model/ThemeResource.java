package com.welvelia.android.theme.config.model;

/**
 * Immutable descriptor that ties a splash configuration to a remote URL, a local path and a hash.
 */
public class ThemeResource {

	/** Splash configuration */
	public final SplashConfig type;

	/** Resource URL */
	public final String url;

	/** Resource local path */
	public final String localPath;

	/** Resource hash */
	public final String hash;

	/**
	 * Create a new resource descriptor
	 *
	 * @param type Splash configuration
	 * @param url Resource url
	 * @param localPath Local path
	 * @param hash Resource hash
	 */
	public ThemeResource(SplashConfig type, String url, String localPath, String hash) {
		this.type = type;
		this.url = url;
		this.localPath = localPath;
		this.hash = hash;
	}
}
