// Stand-in for the theme CDN (apps.cdn.example/ANDROID_FILES/PACKAGE/...): splash.json and the splash images, the
// tutorial.json of an app version and its images, cross.json (the promoted apps) and their icons, from the data
// files under DATA/apps.cdn.example. As the CDN does, a country it has no variant for gets the "default" variant,
// and an image density it does not hold gets the densest one it holds.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ThemeCdnServer implements StandInServer.Handler {

    private static final List<String> DENSITIES = Arrays.asList("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi");

    private final File root;

    /** @param root DATA/apps.cdn.example */
    public ThemeCdnServer(File root) {
        this.root = root;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        String[] segments = path.split("/", -1);
        File dir = root;
        StringBuilder resolved = new StringBuilder();
        for (int i = 1; i < segments.length; i++) {
            String segment = segments[i];
            if (i < segments.length - 1 && !new File(dir, segment).isDirectory()) {
                if (new File(dir, "default").isDirectory() && (segment.isEmpty() || segment.matches("[a-z]{2}"))) {
                    segment = "default";
                } else if (DENSITIES.contains(segment)) {
                    segment = densest(dir, segment);
                }
            }
            dir = new File(dir, segment);
            resolved.append('/').append(segment);
        }
        server.serveFile(root.getName(), resolved.toString(), exchange);
    }

    private static String densest(File dir, String asked) {
        String result = asked;
        for (String density : DENSITIES) {
            if (new File(dir, density).isDirectory()) {
                result = density;
            }
        }
        return result;
    }
}
