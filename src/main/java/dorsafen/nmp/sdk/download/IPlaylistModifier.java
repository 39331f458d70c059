package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

/**
 * Rewrites a playlist read from the source for local playback.
 */
public interface IPlaylistModifier {

    StringBuffer modifyPlayListContent(BufferedReader sourceReader, Map<String, String> modifyParam) throws IOException;
}
