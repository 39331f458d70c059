// Starts the back-end stand-ins that the app reaches, for the start command (host.Start): one StandInServer set
// as the JVM's HTTP proxy, serving the data files under stubs/data/HOST/PATH, with each job's handler registered
// for the hosts it answers.
package servers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

public final class StandIns {

    private StandIns() {
    }

    public static StandInServer start(File data) throws IOException {
        StandInServer server = new StandInServer(data).asHttpProxy();
        new SetTopBox(SetTopBox.Model.FIBRE, InetAddress.getByName("websocket.decoder.example"), "settopbox.lan")
                .register(server, new URL(com.welvelia.android.tv.remote.discovery.HostsListRequest.baseUrl).getHost());
        new MediaServer(new File(data, "media"), "mediaserver.lan", "Home media", 1800).register(server);
        server.handle("licence.media.test", new LicenceServer("licence.media.test"));
        return server;
    }
}
