/*
 * Rewrites a media playlist so that segment URIs point at local files. Each line is stripped of
 * leading whitespace and backslashes, and blank lines are dropped. Every other line is copied with
 * a CRLF ending, except the first line with a dot after each #EXTINF, which becomes
 * folder/index_filename. The index scheme matches the segment file names that Playlist builds
 * while parsing, so the rewritten file refers to those names.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

public class MediaPlaylistModifierImpl implements IPlaylistModifier {

    @Override
    public StringBuffer modifyPlayListContent(BufferedReader inputStream, Map<String, String> data) throws IOException {
        StringBuffer changingContent = new StringBuffer();
        // When ready() reports false, an empty buffer is returned and nothing is read.
        if (!inputStream.ready()) return changingContent;
        String beforeSegmentUrl = "";
        boolean segmentUrlValid = false;
        int segmentUrlIndex = 0;
        while (true) {
            String playListLine = inputStream.readLine();
            if (playListLine == null) break;
            playListLine = Parser.trim(playListLine);
            if (playListLine.isEmpty()) continue;//ignore "" line
            // Only the default branch can rewrite a line. The listed tags, #EXTINF, and lines such
            // as #EXTM3U or #EXT-X-VERSION that reach default without being a segment URI are all
            // copied by the append at the bottom.
            switch (Parser.tagType(playListLine)) {
                //Just return those lines directly
                case Parser.T_TARGETDURATION:
                    break;
                case Parser.T_SEQUENCE:
                    break;
                case Parser.T_PROGRAM_DATE_TIME:
                    break;
                case Parser.T_PLAYLISTTYPE:
                    break;
                case Parser.T_ENDLIST:
                    break;
                case Parser.T_KEY:
                	break;
                case Parser.T_DISCONTINUITY:
                	break;
                	
                case Parser.T_BYTERANGE:
                    //Do nothing
                    break;
                // Arms rewriting for the next URI line; writing that URI disarms it again.
                case Parser.T_INF:
                    segmentUrlValid = true;
                    break;
                default:
                    // Without a MediaFolder entry, every remaining line is copied unchanged.
                    if (data.get("MediaFolder") == null) {
                        break;
                    }
                    String allSegmentPath = data.get("MediaFolder");
                    // A line counts as a URI only if it contains a dot. Lines without one are
                    // copied, and rewriting stays armed for the next line.
                    if (segmentUrlValid && Parser.isSegmentUrl(playListLine)) {
                        String urlPrefix = "";// no / in case of null folder
                        // An empty folder gives bare file names, with no leading slash.
                        if (allSegmentPath != null && !allSegmentPath.isEmpty()) {
                            urlPrefix = allSegmentPath + "/";
                        }
                        //get file name
                        String segmentPlaceName = playListLine;
                        int lastIndex = segmentPlaceName.lastIndexOf("/");
                        String urlFileName;
                        // For example, "a/b/seg1.ts?t=5" gives "seg1.ts". With no slash the whole
                        // line is used, query included.
                        if (lastIndex != -1) {
                            urlFileName = segmentPlaceName.substring(lastIndex + 1);
                            int mChar = urlFileName.indexOf("?");//strip the query part
                            urlFileName = mChar != -1 ? urlFileName.substring(0, mChar) : urlFileName;
                        } else {
                            urlFileName = segmentPlaceName;//use full url as file name if file name not exist in url
                        }
                        //set url prefix as first url
                        if (beforeSegmentUrl.isEmpty()) {
                            beforeSegmentUrl = playListLine;//init
                        }
                        //count url index by previous
                        if (!playListLine.equals(beforeSegmentUrl)) {
                            ++segmentUrlIndex; //not equal, so url index+1
                        } else {
                            playListLine = beforeSegmentUrl;//equal, do not change playListLine
                        }
                        changingContent.append(urlPrefix + segmentUrlIndex + "_" + urlFileName);
                        changingContent.append("\r\n");
                        //ready for next
                        segmentUrlValid = false;
                        beforeSegmentUrl = playListLine;
                        // Skips the unchanged-line copy below, because the rewritten line has
                        // already been appended.
                        continue;
                    }
                    break;
            }
            //attach not changed line to buffer
            changingContent.append(playListLine);
            changingContent.append("\r\n");
        }
        return changingContent;
    }

}
