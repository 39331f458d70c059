/*
 * Holds process-wide settings for networking, caching, retries and playback as public static
 * fields, plus one shared cookie store created when the class is first initialised. Every field is
 * public and non-final, so any code may change a setting at run time and later readers see the new
 * value.
 */
package com.welvelia.android.config;

import com.welvelia.android.cookie.CookieManager;

public class Config {

    public static int connectTimeout = 3000;
    public static int readTimeout = 7000;
    public static int bufferSize = 64 * 1024;
    public static int maxItems = 200;
    public static int maxAge = 60;
    public static int maxRetries = 2;
    public static int idleTimeout = 12000;
    public static boolean cacheEnabled = true;
    public static boolean prefetchEnabled = true;
    public static boolean adaptiveEnabled = true;
    public static boolean retryEnabled = true;
    public static int requestTimeout = 10000;
    public static boolean keepAlive = true;
    public static boolean followRedirects = true;
    public static boolean verifyHosts = true;
    public static boolean compressionEnabled = true;
    public static long maxCacheSize = 1024000000L;
    public static long pollInterval = 1000L;
    public static int maxConcurrent = 5;
    public static long backoffMillis = 1000L;
    public static int maxFailures = 5;
    public static int skipPeriods = 10;
    public static int chunkPeriods = 10;
    public static long saveIntervalMs = 5000L;
    public static boolean debugMode = false;
    public static boolean strictMode = true;
    public static boolean secureClockEnabled = false;
    public static boolean liveRestart = false;
    public static CookieManager cookieManager = null;
    
    static {
        // Runs once at class initialisation, so cookieManager is non-null from the first use of
        // Config until some code reassigns it.
        cookieManager = new CookieManager();
    }
}
