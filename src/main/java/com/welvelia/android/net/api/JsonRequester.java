package com.welvelia.android.net.api;

import com.welvelia.android.connection.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Fetches a JSON document from a URL with the given request headers.
 */
public interface JsonRequester {

    JSONObject requestJson(String url, Map<String, String> headers) throws HttpException, IOException, JSONException;
}
