// Starts the back-end stand-ins that the app reaches, for the start command (host.Start): one StandInServer set
// as the JVM's HTTP proxy, serving the data files under stubs/data/HOST/PATH, with each job's handler registered
// for the hosts it answers.
package servers;

import java.io.File;
import java.io.IOException;

public final class StandIns {

    private StandIns() {
    }

    public static StandInServer start(File data) throws IOException {
        StandInServer server = new StandInServer(data).asHttpProxy();
        server.handle("licence.media.test", new LicenceServer("licence.media.test"));
        return server;
    }
}
