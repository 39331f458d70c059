/*
 * Loads a URL into the web view and sends the given extra HTTP headers with the request.
 */
package com.welvelia.android.compat;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import java.util.Map;

public class WebViewCompat
{

	@SuppressLint("NewApi")
	public static void loadUrl(WebView view, String url, Map<String, String> additionalsHttpHeaders)
	{
		view.loadUrl(url, additionalsHttpHeaders);
	}
}
