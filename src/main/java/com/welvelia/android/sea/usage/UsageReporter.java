package com.welvelia.android.sea.usage;

import android.content.Context;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.sea.credentials.Credentials;
import com.welvelia.android.sea.common.AppConfig;
import com.welvelia.android.sea.common.ObfuscatedStrings;

/**
 * Reports application usage by opening a URL built from a template with the app id and the token.
 */
public class UsageReporter extends AppConfig implements UsageListener
{
    // singleton object
    private static UsageReporter instance;

    private boolean reported = false;

    private static String usageUrlTemplate = ObfuscatedStrings.lookup("USEAPP");

    public UsageReporter(final Context pContext, String username, String password, String token)
    {
        super(pContext, username, password, token, 0);
    }

    /** Get the usage reporter.
     *
     * @param context the application context
     * @param credentials the credentials to associate with the usage reporting
     * @return the reporter instance
     */
    public static UsageListener getInstance(final Context context, Credentials credentials)
    {
        // Creates one shared reporter on first call. Credentials passed on later calls are ignored
        // once the instance exists.
        synchronized (UsageReporter.class)
        {
            if (instance == null)
            {
                instance = new UsageReporter(context, credentials.getUsername(), credentials.getPassword(),
                        credentials.getToken());
            }
            return instance;
        }
    }

    /** Send usage information
     */
    public static void sendUsage(HttpClient httpClient, final String appId, final String token)
    {
        // The template takes appId first, then token. Any exception, from formatting or from the
        // connection, is swallowed, so usage reporting never throws to the caller.
        try
        {
            // Build the usage report URL and call it
            String usageUrl = String.format(usageUrlTemplate, appId, token);
            // configure Http client and open connection
            httpClient.openConnection(usageUrl);
        }
        catch (Exception e)
        {
        }
    }

    /** Report application usage on a background thread
     *
     */
    @Override
    public void report(final HttpClient httpClient, final String appId, final String token)
    {
        // A new thread per report keeps the network call off the caller's thread.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                sendUsage(httpClient, appId, token);
            }
        });
        t.start();
    }
}
