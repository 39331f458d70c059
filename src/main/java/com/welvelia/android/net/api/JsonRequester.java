package com.welvelia.android.net.api;

import com.welvelia.android.connection.HttpException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON document from a URL, sending the given request headers.
 */
public interface JsonRequester {

    JSONObject requestJson(String url, Map<String, String> headers) throws HttpException, IOException, JSONException;
}
