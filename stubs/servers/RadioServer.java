// Stand-in for the radio back-ends: the station list (Radios.plist) and its artwork under the app's radio
// configuration address (data/radios, served by the part of the path after /conf/radios/), and the stream of each
// station of that list (the one MP3 file given to it; a station the list does not name gets 404).
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RadioServer implements StandInServer.Handler {

    private final File radios;
    private final File stream;

    public RadioServer(File radios, File stream) {
        this.radios = radios;
        this.stream = stream;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        int conf = path.indexOf("/conf/radios/");
        File file = null;
        if (conf >= 0) {
            file = new File(radios, path.substring(conf + "/conf/radios/".length()));
        } else if (path.startsWith("/streams/")) {
            String list = new String(Files.readAllBytes(new File(radios, "Radios.plist").toPath()), StandardCharsets.UTF_8);
            if (list.contains(path + "<")) {
                file = stream;
            }
        }
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(radios.getParentFile().getCanonicalPath())) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            String name = file.getName();
            StandInServer.send(exchange, 200, name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".plist") ? "application/xml" : StandInServer.contentType(name),
                    "HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : Files.readAllBytes(file.toPath()));
        }
    }
}
