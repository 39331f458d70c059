// Stand-in for AndroidAsync's AsyncHttpGet (not served here): a GET request to an address.
package com.koushikdutta.async.http;

import android.net.Uri;

public class AsyncHttpGet extends AsyncHttpRequest {

    public AsyncHttpGet(String uri) {
        super(Uri.parse(uri), "GET");
    }
}
