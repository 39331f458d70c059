/*
 * Downloads a device description document on the calling thread and hands it to DeviceParser,
 * which reports the result through the callback. The connection uses 10-second connect and read
 * timeouts, and a timeout while opening the stream is retried once. An Application-URL response
 * header, if present, is passed to the parser before parsing starts.
 */
package com.welvelia.android.upnp;

import com.welvelia.android.model.DeviceRecord;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FetchTask implements Runnable
{
  private static final String TAG = FetchTask.class.getSimpleName();

  private final String url;
  private final ResultCallback2<DeviceRecord> callback;

  public FetchTask(String url, ResultCallback2<DeviceRecord> callback)
  {
    this.url = url;
    this.callback = callback;
  }

  /**
   * Any IOException, including a timeout on the retry, goes to callback.onError instead of being
   * thrown.
   */
  public void run()
  {
    try
    {
      URL targetUrl = new URL(this.url);
      URLConnection connection = targetUrl.openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      InputStream inputStream;
      try
      {
        inputStream = connection.getInputStream();
      }
      catch (SocketTimeoutException timeout)
      {
        // retry once with a fresh connection
        connection = targetUrl.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        inputStream = connection.getInputStream();
      }
      DeviceParser parser = new DeviceParser();
      Map headers = connection.getHeaderFields();
      Iterator iterator = headers.keySet().iterator();
      while (true)
      {
        if (!iterator.hasNext())
        {
          // Runs once every header has been scanned; the parser gets the URL without its query.
          parser.parse(inputStream, withoutQuery(targetUrl), this.callback);
          return;
        }
        String key = (String)iterator.next();
        List values = (List)headers.get(key);
        // Header names match case-insensitively, and a null key, which HttpURLConnection uses for
        // the status line, is skipped. Only the header's first value is kept.
        if ((key == null) || (!key.equalsIgnoreCase("Application-URL")) || (values.get(0) == null))
          continue;
        parser.addHeader("Application-URL", (String)values.get(0));
      }
    }
    catch (IOException e)
    {
      this.callback.onError(e);
    }
  }

  private static String withoutQuery(URL url)
  {
    StringBuilder builder = new StringBuilder();
    builder.append(url.getProtocol());
    builder.append("://");
    builder.append(url.getAuthority());
    builder.append(url.getPath());
    return builder.toString();
  }
}
