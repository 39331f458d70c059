// Stand-in for a UPnP/DLNA media server on the home network: it shares a folder of this machine. Over SSDP (the
// group reached through LoopbackUdp) it answers searches, says it is alive when it starts and says goodbye when it
// closes; over HTTP (a StandInServer.Handler for its host name) it serves its device description, its
// ContentDirectory service description and Browse action (the folder's subfolders as containers, its files as
// items, in DIDL-Lite), and the files themselves.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaServer implements StandInServer.Handler, Closeable {

    private static final String GROUP = "239.255.255.250";
    private static final String CD_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private final File folder;
    private final String host;
    private final String name;
    private final String udn;
    private final MulticastSocket socket;
    private final int maxAge;

    /**
     * Shares folder as the server name, reached at http://host:49152/; it says it is alive for maxAge seconds at a
     * time.
     */
    public MediaServer(File folder, String host, String name, int maxAge) throws IOException {
        LoopbackUdp.install();
        this.folder = folder;
        this.host = host;
        this.name = name;
        this.maxAge = maxAge;
        this.udn = "uuid:" + java.util.UUID.nameUUIDFromBytes((host + name).getBytes(StandardCharsets.UTF_8));
        socket = new MulticastSocket(1900);
        socket.joinGroup(InetAddress.getByName(GROUP));
        Thread answers = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        if (message.startsWith("M-SEARCH") && searches(message)) {
                            byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + MediaServer.this.maxAge + "\r\nEXT:\r\nLOCATION: "
                                    + location() + "\r\nSERVER: Stand-in/1.0 UPnP/1.0\r\nST: upnp:rootdevice\r\nUSN: " + udn
                                    + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                            socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "media server ssdp");
        answers.setDaemon(true);
        answers.start();
    }

    public MediaServer register(StandInServer server) {
        server.handle(host, this);
        return this;
    }

    /** Says the server is there (ssdp:alive) to the group. */
    public void alive() throws IOException {
        notifyGroup("ssdp:alive", "CACHE-CONTROL: max-age=" + maxAge + "\r\nLOCATION: " + location() + "\r\n");
    }

    /** Says goodbye (ssdp:byebye) and stops answering. */
    @Override
    public void close() {
        try {
            notifyGroup("ssdp:byebye", "");
        } catch (IOException ignored) {
        }
        socket.close();
    }

    /** Stops answering without a goodbye, as a server switched off does: it is gone once its announcement expires. */
    public void vanish() {
        socket.close();
    }

    public String getUdn() {
        return udn;
    }

    private void notifyGroup(String nts, String headers) throws IOException {
        byte[] message = ("NOTIFY * HTTP/1.1\r\nHOST: " + GROUP + ":1900\r\n" + headers + "NT: " + udn + "\r\nNTS: " + nts
                + "\r\nUSN: " + udn + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(GROUP), 1900));
    }

    private static boolean searches(String message) {
        Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(message);
        return st.find() && (st.group(1).equals("ssdp:all") || st.group(1).equals("upnp:rootdevice"));
    }

    private String location() {
        return "http://" + host + ":49152/description.xml";
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        if (path.equals("/description.xml")) {
            StandInServer.send(exchange, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ContentDirectory/scpd.xml")) {
            StandInServer.send(exchange, 200, "text/xml", SCPD.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ContentDirectory/control") && "POST".equals(exchange.getRequestMethod())) {
            browse(exchange);
        } else if (path.startsWith("/files/")) {
            File file = file(URLDecoder.decode(path.substring("/files/".length()), "UTF-8"));
            if (file == null || !file.isFile()) {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                StandInServer.send(exchange, 200, StandInServer.contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        } else {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The ContentDirectory Browse action: the children of the object (a folder path, "0" the shared folder). */
    private void browse(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String id = argument(body, "ObjectID");
        File dir = file("0".equals(id) ? "" : id);
        if (dir == null || !dir.isDirectory()) {
            StandInServer.send(exchange, 500, "text/xml", fault(701, "No such object").getBytes(StandardCharsets.UTF_8));
            return;
        }
        int start = Integer.parseInt(argument(body, "StartingIndex"));
        int count = Integer.parseInt(argument(body, "RequestedCount"));
        File[] children = dir.listFiles();
        Arrays.sort(children);
        List<File> page = new ArrayList<>();
        for (int i = start; i < children.length && (count == 0 || page.size() < count); i++) {
            page.add(children[i]);
        }
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (File child : page) {
            String childId = path(child);
            String title = escape(child.getName().replaceFirst("\\.[^.]+$", ""));
            if (child.isDirectory()) {
                didl.append("<container id=\"").append(escape(childId)).append("\" parentID=\"").append(escape(id))
                        .append("\" restricted=\"1\" childCount=\"").append(child.list().length).append("\"><dc:title>")
                        .append(title).append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
            } else {
                String mime = StandInServer.contentType(child.getName());
                String url = "http://" + host + ":49152/files/" + childId.replace(" ", "%20");
                didl.append("<item id=\"").append(escape(childId)).append("\" parentID=\"").append(escape(id))
                        .append("\" restricted=\"1\"><dc:title>").append(title).append("</dc:title><upnp:class>")
                        .append(mime.startsWith("image/") ? "object.item.imageItem.photo" : "object.item")
                        .append("</upnp:class><res protocolInfo=\"http-get:*:").append(mime).append(":*\" size=\"")
                        .append(child.length()).append("\">").append(escape(url)).append("</res></item>");
            }
        }
        didl.append("</DIDL-Lite>");
        String response = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:BrowseResponse xmlns:u=\"" + CD_TYPE + "\"><Result>" + escape(didl.toString()) + "</Result><NumberReturned>"
                + page.size() + "</NumberReturned><TotalMatches>" + children.length + "</TotalMatches><UpdateID>1</UpdateID>"
                + "</u:BrowseResponse></s:Body></s:Envelope>";
        StandInServer.send(exchange, 200, "text/xml", response.getBytes(StandardCharsets.UTF_8));
    }

    /** The file at path under the shared folder, or null for a path leading out of it. */
    private File file(String path) throws IOException {
        File file = new File(folder, path);
        String root = folder.getCanonicalPath();
        String canonical = file.getCanonicalPath();
        return canonical.equals(root) || canonical.startsWith(root + File.separator) ? file : null;
    }

    private String path(File file) throws IOException {
        return file.getCanonicalPath().substring(folder.getCanonicalPath().length() + 1).replace(File.separatorChar, '/');
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><URLBase>http://" + host + ":49152/</URLBase><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1"
                + "</deviceType><friendlyName>" + escape(name) + "</friendlyName><manufacturer>Home</manufacturer><modelName>Media server"
                + "</modelName><modelNumber>1</modelNumber><UDN>" + udn + "</UDN><iconList><icon><mimetype>image/png</mimetype>"
                + "<width>48</width><height>48</height><depth>24</depth><url>/files/icon.png</url></icon></iconList><serviceList>"
                + "<service><serviceType>" + CD_TYPE + "</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
                + "<SCPDURL>/ContentDirectory/scpd.xml</SCPDURL><controlURL>/ContentDirectory/control</controlURL>"
                + "<eventSubURL>/ContentDirectory/events</eventSubURL></service></serviceList></device></root>";
    }

    private static final String SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1"
            + "</major><minor>0</minor></specVersion><actionList><action><name>Browse</name><argumentList>"
            + argument("ObjectID", "in", "A_ARG_TYPE_ObjectID") + argument("BrowseFlag", "in", "A_ARG_TYPE_BrowseFlag")
            + argument("Filter", "in", "A_ARG_TYPE_Filter") + argument("StartingIndex", "in", "A_ARG_TYPE_Index")
            + argument("RequestedCount", "in", "A_ARG_TYPE_Count") + argument("SortCriteria", "in", "A_ARG_TYPE_SortCriteria")
            + argument("Result", "out", "A_ARG_TYPE_Result") + argument("NumberReturned", "out", "A_ARG_TYPE_Count")
            + argument("TotalMatches", "out", "A_ARG_TYPE_Count") + argument("UpdateID", "out", "A_ARG_TYPE_UpdateID")
            + "</argumentList></action></actionList><serviceStateTable>" + variable("A_ARG_TYPE_ObjectID", "string")
            + variable("A_ARG_TYPE_BrowseFlag", "string") + variable("A_ARG_TYPE_Filter", "string") + variable("A_ARG_TYPE_Index", "ui4")
            + variable("A_ARG_TYPE_Count", "ui4") + variable("A_ARG_TYPE_SortCriteria", "string") + variable("A_ARG_TYPE_Result", "string")
            + variable("A_ARG_TYPE_UpdateID", "ui4") + "</serviceStateTable></scpd>";

    private static String argument(String name, String direction, String variable) {
        return "<argument><name>" + name + "</name><direction>" + direction + "</direction><relatedStateVariable>" + variable
                + "</relatedStateVariable></argument>";
    }

    private static String variable(String name, String type) {
        return "<stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type + "</dataType></stateVariable>";
    }

    private static String fault(int code, String description) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail>"
                + "</s:Fault></s:Body></s:Envelope>";
    }

    /** The text of the argument element name in a SOAP body ("" when empty, as <name/>). */
    private static String argument(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&") : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
