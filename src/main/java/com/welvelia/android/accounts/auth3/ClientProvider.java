/*
 * Hands out three lazily created, process-wide clients, each built on first request under the
 * class lock and reused afterwards. The Context is used only when the primary or secondary
 * HttpClient is first built; getHttpClient ignores it.
 */
package com.welvelia.android.accounts.auth3;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.net.api.JsonRequester;

public class ClientProvider {

    private static JsonRequester primaryClient;

    private static JsonRequester secondaryClient;

    private static OkHttpClient httpClient;

    public static OkHttpClient getHttpClient(Context context) {
        synchronized (ClientProvider.class) {
            if (httpClient == null) {
                httpClient = new OkHttpClient();
            }
        }
        return httpClient;
    }

    public static JsonRequester getPrimaryClient(Context context) {
        synchronized (ClientProvider.class) {
            if (primaryClient == null) {
                primaryClient = new HttpClient(context);
            }
        }
        return primaryClient;
    }

    /**
     * A separate instance from the primary one, used by TokenClient while CasAuthenticator uses
     * the primary.
     */
    public static JsonRequester getSecondaryClient(Context context) {
        synchronized (ClientProvider.class) {
            if (secondaryClient == null) {
                secondaryClient = new HttpClient(context);
            }
        }
        return secondaryClient;
    }
}
