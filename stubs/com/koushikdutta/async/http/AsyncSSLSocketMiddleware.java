// Stand-in for AndroidAsync's AsyncSSLSocketMiddleware (not served here): the TLS settings of a client's secure
// connections.
package com.koushikdutta.async.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class AsyncSSLSocketMiddleware {

    private SSLContext sslContext;
    private TrustManager[] trustManagers;
    private HostnameVerifier hostnameVerifier;

    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /** The context given, else one that trusts the trust managers given, else the platform's. */
    SSLContext sslContext() throws GeneralSecurityException {
        if (sslContext != null) {
            return sslContext;
        }
        if (trustManagers != null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            return context;
        }
        return SSLContext.getDefault();
    }

    HostnameVerifier hostnameVerifier() {
        return hostnameVerifier;
    }
}
