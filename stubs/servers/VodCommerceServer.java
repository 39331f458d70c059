// Stand-in for the VOD commerce web service (XML commands under .../servlet/mCOMMAND): answers the catalogue request
// of a store with the catalogue given to it for that store id (data file HOST/catalog/STOREID.xml) and serves the
// products given to it (HOST/products/STOREID.xml: <item> elements in the service's own attributes, each with the
// category it is listed in and its <offers>): a category's e-spots and product list, a product's detail, the products
// whose title holds a search term. It keeps
// the orders, rentals and favourites of each account (by its token); an order's answer details the offer's price,
// rental time and title, and an order's streams its protected stream on the media CDN. Payment is refused
// (UNAVAILABLE_PURCHASE), the refused account's token kept (refused), unless a test's own call allowed it for that
// token (allowPayment); other commands are served as data files.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VodCommerceServer implements StandInServer.Handler {

    private final Set<String> paying = ConcurrentHashMap.newKeySet();
    /** Orders by id: "token|productId". */
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> rentals = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> favourites = new ConcurrentHashMap<>();
    private final AtomicInteger orderIds = new AtomicInteger(1000);
    /** The tokens whose orders were refused, in order. */
    private final java.util.List<String> refused = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Lets the account of that token pay (a test's own call; the stand-in refuses payment otherwise). */
    public void allowPayment(String token) {
        paying.add(token);
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String host = exchange.getRequestURI().getHost();
        String command = path.substring(path.lastIndexOf('/') + 1);
        if (command.equals("mSalesCatalogDisplayView")) {
            server.serveFile(host, "/catalog/" + query.get("storeId") + ".xml", exchange);
            return;
        }
        File products = new File(new File(new File(server.root, host), "products"), query.get("storeId") + ".xml");
        if (!products.isFile()) {
            server.serveFile(host, path, exchange);
            return;
        }
        String token = token(query);
        try {
            Document catalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(products);
            Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            switch (command) {
                case "mESpotDisplay":
                    answer.appendChild(list(answer, catalogue, "espot", query.get("categoryIds"), token, null));
                    break;
                case "mProductListView":
                    answer.appendChild(list(answer, catalogue, "category", query.get("categoryId"), token, null));
                    break;
                case "mInterestDataDisplayView":
                    answer.appendChild(list(answer, catalogue, "category", null, token, set(favourites, token)));
                    break;
                case "mCatalogSearch": {
                    // the products whose title holds the search term, case and accents ignored
                    Set<String> found = ConcurrentHashMap.newKeySet();
                    NodeList items = catalogue.getDocumentElement().getElementsByTagName("item");
                    for (int i = 0; i < items.getLength(); i++) {
                        if (fold(text((Element) items.item(i), "title")).contains(fold(String.valueOf(query.get("searchTerm"))))) {
                            found.add(((Element) items.item(i)).getAttribute("id"));
                        }
                    }
                    answer.appendChild(list(answer, catalogue, "category", null, token, found));
                    break;
                }
                case "mMesLocations":
                    answer.appendChild(list(answer, catalogue, "category", null, token, set(rentals, token)));
                    break;
                case "mProductDataDisplayView": {
                    Element item = product(catalogue, query.get("productId"));
                    if (item == null) {
                        error(answer, command, "WC0101", "Unknown product");
                    } else {
                        Element products2 = answer.createElement("products");
                        products2.appendChild(copy(answer, item, token, true));
                        answer.appendChild(products2);
                    }
                    break;
                }
                case "mCustomInterestItemAdd":
                case "mCustomInterestItemDelete": {
                    String id = query.get("catEntryId");
                    if (token == null) {
                        error(answer, command, "_ERR_USER_AUTHORITY", "Not signed in");
                    } else if (product(catalogue, id) == null) {
                        error(answer, command, "WC0101", "Unknown product");
                    } else if (command.endsWith("Add") && !set(favourites, token).add(id)) {
                        error(answer, command, "WCS_FAV_EXIST", "Already a favourite");
                    } else {
                        if (command.endsWith("Delete")) {
                            set(favourites, token).remove(id);
                        }
                        answer.appendChild(answer.createElement("response"));
                    }
                    break;
                }
                case "mCustomOrderItemAdd": {
                    Element item = productOfOffer(catalogue, query.get("offerId"));
                    if (token == null) {
                        error(answer, command, "_ERR_USER_AUTHORITY", "Not signed in");
                    } else if (item == null) {
                        error(answer, command, "WC0102", "Unknown offer");
                    } else if (!paying.contains(token)) {
                        refused.add(token);
                        error(answer, command, "UNAVAILABLE_PURCHASE", "No means of payment for this account");
                    } else {
                        String orderId = String.valueOf(orderIds.incrementAndGet());
                        orders.put(orderId, token + "|" + item.getAttribute("id"));
                        set(rentals, token).add(item.getAttribute("id"));
                        Element order = answer.createElement("order");
                        order.setAttribute("id", orderId);
                        order.setAttribute("status", "M");
                        order.setAttribute("success", "true");
                        order.setAttribute("transactionId", "T" + orderId);
                        // the offer's price, rental time in minutes and title, as the service details an order
                        Element offer = offer(catalogue, query.get("offerId"));
                        String[][] details = {
                            {"price", text(offer, "current_price").replace(',', '.')},
                            {"duration", "2880"},
                            {"title", text(offer, "title")}};
                        for (String[] detail : details) {
                            Element child = answer.createElement(detail[0]);
                            child.setTextContent(detail[1]);
                            order.appendChild(child);
                        }
                        answer.appendChild(order);
                    }
                    break;
                }
                case "mGetStreamingUrl": {
                    // an order of this account: its transaction and the rented item's protected Smooth Streaming stream
                    String order = orders.get(query.get("orderId"));
                    if (token == null || order == null || !order.startsWith(token + "|")) {
                        error(answer, command, "_ERR_ORDER", "Unknown order");
                    } else {
                        Element streams = answer.createElement("order");
                        streams.setAttribute("transactionId", "T" + query.get("orderId"));
                        Element stream = answer.createElement("item");
                        stream.setAttribute("protocol", "hss");
                        stream.setAttribute("canal_diffusion", "mobile");
                        stream.setTextContent("http://cdn.media.test/ss/film.ism");
                        streams.appendChild(stream);
                        answer.appendChild(streams);
                    }
                    break;
                }
                default:
                    server.serveFile(host, path, exchange);
                    return;
            }
            StandInServer.send(exchange, 200, "text/xml; charset=utf-8", serialize(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The tokens of the accounts whose orders were refused for want of payment, in order. */
    public java.util.List<String> refused() {
        return Collections.unmodifiableList(refused);
    }

    /** The favourites kept, per token. */
    public Map<String, Set<String>> favourites() {
        return Collections.unmodifiableMap(favourites);
    }

    /** The orders taken so far, by order id, as "token|productId". */
    public Map<String, String> orders() {
        return Collections.unmodifiableMap(orders);
    }

    private static Set<String> set(Map<String, Set<String>> sets, String token) {
        return sets.computeIfAbsent(token == null ? "" : token, k -> ConcurrentHashMap.newKeySet());
    }

    /** The items of a category (or those whose id is in only), without their offers and detail texts. */
    private Element list(Document answer, Document catalogue, String tag, String category, String token, Set<String> only) {
        Element root = answer.createElement("categories");
        Element group = answer.createElement(tag);
        if (category != null) {
            group.setAttribute("categoryId", category);
        }
        root.appendChild(group);
        NodeList items = catalogue.getDocumentElement().getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            if ((category != null && category.equals(item.getAttribute("category")))
                    || (only != null && only.contains(item.getAttribute("id")))) {
                group.appendChild(copy(answer, item, token, false));
            }
        }
        return root;
    }

    /** A product as the service sends it: the account's rental and favourite state set on it. */
    private Element copy(Document answer, Element item, String token, boolean detail) {
        Element copy = (Element) answer.importNode(item, true);
        copy.removeAttribute("category");
        copy.setAttribute("inRent", String.valueOf(set(rentals, token).contains(item.getAttribute("id"))));
        copy.setAttribute("favoris", String.valueOf(set(favourites, token).contains(item.getAttribute("id"))));
        if (!detail) {
            for (String child : new String[] {"offers", "long_description"}) {
                NodeList nodes = copy.getElementsByTagName(child);
                while (nodes.getLength() > 0) {
                    nodes.item(0).getParentNode().removeChild(nodes.item(0));
                }
            }
        }
        return copy;
    }

    private static Element product(Document catalogue, String id) {
        NodeList items = catalogue.getDocumentElement().getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            if (((Element) items.item(i)).getAttribute("id").equals(id)) {
                return (Element) items.item(i);
            }
        }
        return null;
    }

    private static Element offer(Document catalogue, String offerId) {
        NodeList offers = catalogue.getDocumentElement().getElementsByTagName("offer");
        for (int i = 0; i < offers.getLength(); i++) {
            if (((Element) offers.item(i)).getAttribute("id").equals(offerId)) {
                return (Element) offers.item(i);
            }
        }
        return null;
    }

    private static String fold(String text) {
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static Element productOfOffer(Document catalogue, String offerId) {
        NodeList offers = catalogue.getDocumentElement().getElementsByTagName("offer");
        for (int i = 0; i < offers.getLength(); i++) {
            if (((Element) offers.item(i)).getAttribute("id").equals(offerId)) {
                return (Element) offers.item(i).getParentNode().getParentNode();
            }
        }
        return null;
    }

    private static void error(Document answer, String command, String key, String text) {
        Element response = answer.createElement("response");
        response.setAttribute("error", "true");
        Element error = answer.createElement("error");
        response.appendChild(error);
        String[][] fields = {{"originatingCommand", command}, {"messageKey", key}, {"message", text}};
        for (String[] field : fields) {
            Element element = answer.createElement(field[0]);
            element.setTextContent(field[1]);
            error.appendChild(element);
        }
        answer.appendChild(response);
    }

    private static String token(Map<String, String> query) {
        for (String name : new String[] {"token", "tokenNC", "tokenMobile"}) {
            if (query.get(name) != null && !query.get(name).isEmpty()) {
                return query.get(name);
            }
        }
        return null;
    }

    private static String serialize(Document document) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }
}
