// Stand-in for the VOD commerce web service (XML): answers the catalogue request of a store with the catalogue
// given to it for that store id (data file HOST/catalog/STOREID.xml); other commands are served as data files.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VodCommerceServer implements StandInServer.Handler {

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String host = exchange.getRequestURI().getHost();
        if (path.endsWith("mSalesCatalogDisplayView")) {
            server.serveFile(host, "/catalog/" + query.get("storeId") + ".xml", exchange);
        } else {
            server.serveFile(host, path, exchange);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                result.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return result;
    }
}
