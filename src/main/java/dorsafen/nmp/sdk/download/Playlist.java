/*
 * Parses an HLS playlist from a local file or a stream. A master playlist yields variant bitrates
 * and URIs from #EXT-X-STREAM-INF and renditions from #EXT-X-MEDIA; a media playlist yields
 * segments with durations and byte ranges. Key, sequence and end-of-list details are read as well,
 * and relative URIs are resolved against the URL given at construction. The type is set by the
 * last #EXT-X-STREAM-INF or #EXTINF seen, and the getters and both modify methods act on it, so
 * parsing must come first. The parsed lists are never cleared, so a second parse adds to the
 * first, and the modify methods rewrite the local file in place through the two modifier classes.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;

/**
 * M3u8 for HLS playlist parser
 */
public class Playlist {

    private final static String TAG = "Playlist";
    /**
     * Variants that carried a BANDWIDTH value, in file order; getVideoInfs may append a bitrate-0
     * entry for a media playlist.
     */
    private ArrayList<VideoInf> mMediaVideos = new ArrayList<VideoInf>();
    /**
     * Renditions from #EXT-X-MEDIA lines that have a URI. getStreamInfs adds video tracks straight
     * into this list, so those additions persist across calls.
     */
    private ArrayList<MediaTrack> mMediaStreams = new ArrayList<MediaTrack>();
    /**
     * A segment is added only when its URI line is reached, not when its #EXTINF or
     * #EXT-X-BYTERANGE is read.
     */
    private ArrayList<Segment> mMediaSegments = new ArrayList<Segment>();
    /**
     * Base for resolving relative URIs. It stays null when the URL is malformed; resolving a
     * relative URI against a null base then throws MalformedURLException, which ends the parse
     * through the IOException handler.
     */
    private URL mUrl = null;
    private String mLocalPath = null;
    /**
     * Stays PLAYLIST_INVALID until a #EXT-X-STREAM-INF or #EXTINF line is parsed; a later tag of
     * the other kind switches it.
     */
    private Type mType = Type.PLAYLIST_INVALID;
    /**
     * Set by a #EXTM3U line.
     */
    private boolean mIsValid = false;
    private boolean mIsScrambled = false;
    /**
     * True until #EXT-X-ENDLIST is seen, so a master playlist or a playlist not yet parsed also
     * reports live.
     */
    private boolean mIsLive = true;
    private int mFirstSequenceNum = 0;
    /**
     * Counts Segment objects as they are created in the #EXTINF or #EXT-X-BYTERANGE branch, not
     * the segments added to mMediaSegments.
     */
    private int mSegmentNum = 0;
    /**
     * Sum of the whole-second parts of #EXTINF durations, so "#EXTINF:9.8," adds 9.
     */
    private int mMediaDuration = 0;
    /**
     * Overwritten by each #EXT-X-KEY line, and set to null when that line has no contentID or key
     * value; mPrmSyntax behaves the same way.
     */
    private String mContentID = "";
    private String mPrmSyntax = "";

    public enum Type {
        PLAYLIST_MASTER,
        PLAYLIST_MEDIA,
        PLAYLIST_INVALID,
    }

    /**
     * One variant stream: the BANDWIDTH value and the resolved URI from the line that follows it.
     */
    class VideoInf {
        int mBitrate = 0;
        String mAbsoluteURI = null;

        VideoInf(int bitrate) {
            mBitrate = bitrate;
        }
    }

    /**
     * For renditions, mName is "groupId_position"; for video tracks built in getStreamInfs, it is
     * the bitrate as text.
     */
    public class MediaTrack {

        String mType = "";
        String mName = "";
        String mAbsoluteURI = null;

        MediaTrack(String type, String name) {
            mType = type;
            mName = name;
        }

        MediaTrack(String type, String name, String absoluteURI) {
            mType = type;
            mName = name;
            mAbsoluteURI = absoluteURI;
        }
    }

    /**
     * Has no local path, so use this with parsePlaylist(InputStream) rather than the no-argument
     * parse or the modify methods.
     */
    public Playlist(String strUrl) {
        try {
            mUrl = new URL(strUrl);
        } catch (MalformedURLException ex) {
            NMPLog.e(TAG, "Playlist Exception :" + ex.getMessage());
        }
    }

    /**
     * The local path is read by parsePlaylist() and rewritten by modifyMasterPlaylist and
     * modifyMediaPlaylist.
     */
    public Playlist(String strUrl, String localPath) {
        try {
            // The assignment precedes the call that can throw, so mLocalPath is kept for a
            // malformed URL.
            mLocalPath = localPath;
            mUrl = new URL(strUrl);
        } catch (MalformedURLException ex) {
            NMPLog.e(TAG, "Playlist Exception :" + ex.getMessage());
        }
    }

    /**
     * API: use local path to parse local m3u8 file
     *
     * @return enum Type
     */
    public Type parsePlaylist() {
        try {
            // If the file cannot be opened, the error is logged and the current type is returned
            // unchanged.
            BufferedReader playListReader = new BufferedReader(new FileReader(mLocalPath));
            return parsePlaylist(playListReader);
        } catch (FileNotFoundException ex) {
            NMPLog.e(TAG, "parsePlaylist Exception :" + ex.getMessage());
        }
        return mType;
    }
    /**
     * API: use IO stream to parse playlist
     *
     * @param stream playlist content
     * @return enum Type
     */
    public Type parsePlaylist(InputStream stream) {
        // Uses the platform default charset. The private overload closes this reader, which also
        // closes the stream.
        BufferedReader playListReader = new BufferedReader(new InputStreamReader(stream));
        return parsePlaylist(playListReader);
    }
    /**
     * Parse m3u8, Type: PLAYLIST_MASTER/PLAYLIST_MEDIA
     *
     * @param playListReader
     * @return enum Type
     */
    private Type parsePlaylist(BufferedReader playListReader) {
        // Peeks one character with mark and reset, so empty input returns before the loop and is
        // still closed in the finally block.
        try {
            // Empty input: the current type is returned (the reader is closed below).
            playListReader.mark(1);
            if (playListReader.read() == -1) {
                return mType;
            }
            playListReader.reset();

            // flagInf means the next URI-like line belongs to the last #EXT-X-STREAM-INF or
            // #EXTINF; flagBandwidth means mediaVideo is waiting for that URI.
            boolean flagInf = false;
            boolean flagBandwidth = false;
            // Same previous-URI naming state as MediaPlaylistModifierImpl, so the file names
            // stored here match the names written into the rewritten playlist.
            String beforeSegmentUrl = "";
            int segmentUrlIndex = 0;
            // Counts every #EXT-X-MEDIA line, including those without a URI.
            int mediaIndex = 0;
            VideoInf mediaVideo = null;
            // Built up across #EXTINF and #EXT-X-BYTERANGE, in either order, until its URI line
            // adds it.
            Segment mediaSegment = null;
            while (true) {
                String playListLine = playListReader.readLine();
                if (playListLine == null) break;
                playListLine = Parser.trim(playListLine);
                if (playListLine.isEmpty()) continue;//ignore "" line
                // Parser.tagType matches prefixes in table order, and "#EXT-X-MEDIA-SEQUENCE"
                // comes before "#EXT-X-MEDIA". A sequence line therefore lands in T_SEQUENCE, not
                // T_MEDIA. Untagged lines give -1 and go to default.
                switch (Parser.tagType(playListLine)) {
                    case Parser.T_M3U:
                        mIsValid = true;
                        break;
                    case Parser.T_STREAMINF:
                        mType = Type.PLAYLIST_MASTER;
                        Map<String, String> parsedValues = Parser.parseStreamInf(playListLine);
                        String keyValue = parsedValues.get("BANDWIDTH");
                        // Without BANDWIDTH no variant is created, but flagInf is still set, so
                        // the following URI is resolved and then dropped.
                        if (keyValue != null) {
                            NMPLog.d(TAG, "bandwidth: " + keyValue);
                            flagBandwidth = true;
                            mediaVideo = new VideoInf(Integer.parseInt(keyValue));
                        }
                        flagInf = true;
                        break;
                    case Parser.T_KEY:
                        // Any #EXT-X-KEY line marks the playlist scrambled, whatever its
                        // attributes.
                        mIsScrambled = true;
                        Map<String, String> keyValues = Parser.parseKEY(playListLine);
                        mContentID = keyValues.get("contentID");
                        mPrmSyntax = keyValues.get("prmSyntax");
                        break;
                    case Parser.T_INF:
                        mType = Type.PLAYLIST_MEDIA;
                        // parseINF reads only the leading digits and gives 0 when there are none.
                        int duration = Parser.parseINF(playListLine);
                        mMediaDuration += duration;
                        // When a #EXT-X-BYTERANGE came first, the segment already exists, so only
                        // its duration is set and it is not counted again.
                        if (mediaSegment == null){
                        	mediaSegment = new Segment(duration);
                        	mSegmentNum++;
                        }
                        else {
                            mediaSegment.mDuration = duration;
                        }
                        flagInf = true;
                        break;
                    case Parser.T_MEDIA:
                    	 Map<String, String> media = Parser.parseMEDIA(playListLine);
                    	 String sType = media.get("TYPE");
                    	 String sGroupId = media.get("GROUP-ID");
                    	 String sName = media.get("NAME");
                    	 String sURI = media.get("URI");
                    	 NMPLog.d(TAG, "TYPE: " + sType);
                    	 NMPLog.d(TAG, "GROUP-ID: " + sGroupId);
                    	 NMPLog.d(TAG, "NAME: " + sName);
                    	 NMPLog.d(TAG, "URI: " + sURI);
                    	 
                    	// A rendition without URI, such as in-band closed captions, has no playlist
                    	// to fetch and gets no track, but it still takes its position.
                    	if (sURI == null) {
                    		mediaIndex++;
                    		break;
                    	}
                    	if(!Parser.isAbsolutePath(sURI)){
	                   		URL subAbsolutePath = new URL(mUrl, sURI);
	                   		NMPLog.i(TAG,"absloute url: " + subAbsolutePath.toString());
	                   		sURI = subAbsolutePath.toString();
	                   	}
                    	 // The position suffix keeps renditions of one group distinct, e.g.
                    	 // "aac_0", "aac_1", and counts every EXT-X-MEDIA line, as
                    	 // MasterPlaylistModifierImpl does. A missing GROUP-ID gives "null_0".
                    	 MediaTrack audioTrack = new MediaTrack(sType, sGroupId + "_" + mediaIndex++, sURI);
                    	 mMediaStreams.add(audioTrack);
                    	 break;

                    case Parser.T_BYTERANGE:
                        // "#EXT-X-BYTERANGE:500@1000" gives n "500" and o "1000";
                        // "#EXT-X-BYTERANGE:500" gives o as an empty string.
                        Map<String, String> byteRange = Parser.parseBYTERANGE(playListLine);
                        String nValue = byteRange.get("n");
                        String oValue = byteRange.get("o");
                        // A byte range before #EXTINF creates the segment here, and a later
                        // #EXTINF only fills in the duration.
                        if (mediaSegment == null) {
                            mediaSegment = new Segment();
                            mSegmentNum++;
                        }
                        mediaSegment.mLength = Long.parseLong(nValue);
                        if (!oValue.isEmpty()) {//if there is offset
                            mediaSegment.mOffset = Long.parseLong(oValue);
                        }
                        // A missing offset continues from the previous segment's end. Previous
                        // offset 1000 and length 500 give 1500.
                        if (oValue.isEmpty() && mMediaSegments.size() > 0) {
                            Segment previousSegment = mMediaSegments.get(mMediaSegments.size() - 1);
                            mediaSegment.mOffset = previousSegment.mOffset + previousSegment.mLength;
                            NMPLog.w(TAG, "No Offset, calculate with previous segments and get Offset:" + mediaSegment.mOffset);
                        }
                        // Set last so the segment is marked as byte-ranged after its length and
                        // offset are filled.
                        mediaSegment.mIsByterange = true;
                        break;
                        
                    case Parser.T_TARGETDURATION:
                        break;
                    case Parser.T_SEQUENCE:
                    	// Stores the digits after "#EXT-X-MEDIA-SEQUENCE:" as the number of the
                    	// first segment.
                    	mFirstSequenceNum = Integer.parseInt(Parser.getFirstSequenceNumber(playListLine));
                    	NMPLog.d(TAG, "FirstSequenceNum: " + mFirstSequenceNum);
                        break;
                    case Parser.T_PROGRAM_DATE_TIME:
                        break;
                    case Parser.T_ALLOWCACHE:
                        break;
                    case Parser.T_PLAYLISTTYPE:
                        break;
                    case Parser.T_DISCONTINUITY:
                        break;
                    case Parser.T_ENDLIST:
                    	mIsLive = false;
                        break;

                    default:
                        // Only a line reached after #EXT-X-STREAM-INF or #EXTINF is handled as a
                        // URI; other untagged lines and tags without a case are ignored.
                        if (!flagInf) {
                            break;
                        }
                        // The current type decides whether the line is a variant URI or a segment
                        // URI.
                        switch (mType) {
                            case PLAYLIST_MASTER:
                                if(!Parser.isAbsolutePath(playListLine)){
	                                URL subAbsolutePath = new URL(mUrl, playListLine);
	                                NMPLog.i(TAG,"absloute url: " + subAbsolutePath.toString());
	                                playListLine = subAbsolutePath.toString();
                                }
                                // The variant is recorded only when its #EXT-X-STREAM-INF had a
                                // bandwidth; flags and mediaVideo are reset so the next variant
                                // starts fresh.
                                if (flagBandwidth) {
                                	mediaVideo.mAbsoluteURI = playListLine;
                                	mMediaVideos.add(mediaVideo);
                                    flagBandwidth = false;
                                    mediaVideo = null;
                                }
                                flagInf = false;
                                break;
                            case PLAYLIST_MEDIA:
                                // A line without a dot is skipped and flagInf stays set, so the
                                // next line is tried as this segment's URI.
                                if(Parser.isSegmentUrl(playListLine)){
                                	// The stored URI is absolute, but the file name below is taken
                                	// from the line as written.
                                	mediaSegment.mAbsoluteURI = !Parser.isAbsolutePath(playListLine)? new URL(mUrl,playListLine).toString() : playListLine;
                                	String segmentPlaceName = playListLine;
                                    int lastIndex = segmentPlaceName.lastIndexOf("/");
                                    String urlFileName;
                                    // For example, "v/seg3.ts?tok=1" gives "seg3.ts"; a line
                                    // without a slash is used whole, query included.
                                    if (lastIndex != -1) {
                                        urlFileName = segmentPlaceName.substring(lastIndex+1);
                                        int mChar = urlFileName.indexOf("?");//remove the char after '?'
                                        urlFileName = mChar != -1 ? urlFileName.substring(0, mChar) : urlFileName;
                                    } else {
                                        urlFileName = segmentPlaceName;//use full url as file name if file name not exist in url
                                    }
                                    if(beforeSegmentUrl.isEmpty()){
                                    	 beforeSegmentUrl = playListLine;
                                    }
                                    // A repeated URI keeps the index, so byte ranges of one file
                                    // share a name: "x.ts", "x.ts", "y.ts" give "0_x.ts",
                                    // "0_x.ts", "1_y.ts".
                                    if (!playListLine.equals(beforeSegmentUrl)) {
                                        segmentUrlIndex++;
                                        beforeSegmentUrl = playListLine;
                                    }
                                    mediaSegment.mFileName = segmentUrlIndex + "_" + urlFileName;
                                	mMediaSegments.add(mediaSegment);
                                	// Cleared so the next #EXTINF or #EXT-X-BYTERANGE starts a new
                                	// segment.
                                	mediaSegment = null;
                                	flagInf = false;
                                }
                                break;
                            default:
                                NMPLog.e(TAG, "Wild happen, check...");
                                break;
                        }
                        break;
                }
            }
        } catch (FileNotFoundException e) {
            NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
        } catch (IOException e1) {
            NMPLog.e(TAG, "IOException :" + e1.getMessage());
        } finally {
            // Runs for every exit, including the early return on empty input.
            try {
                playListReader.close();
            } catch (IOException e2) {
                NMPLog.e(TAG, "IOException :" + e2.getMessage());
            }
        }
        return mType;
    }

    public ArrayList<VideoInf> getVideoInfs() {
        // On a media playlist, appends once to the stored list a bitrate-0 entry holding only the
        // path part of mUrl.
        if (mType == Type.PLAYLIST_MEDIA && mMediaVideos.isEmpty()){
        	VideoInf videoInfs = new VideoInf(0);
        	videoInfs.mAbsoluteURI = mUrl.getPath();
        	mMediaVideos.add(videoInfs);
        }
        return mMediaVideos;
    }
    
    /**
     * API: get streams which have been parsed before
     * @param bandwidthM3u8
     * @return streams/playlists
     */
    public ArrayList<MediaTrack> getStreamInfs(int bandwidthM3u8) {
    	// mWorkingStreams is the same list as mMediaStreams, so every track added below stays for
    	// later calls; duplicates are avoided by comparing URIs.
    	ArrayList<MediaTrack> mWorkingStreams = mMediaStreams;
        switch(mType) {
            case PLAYLIST_MASTER:
                String sBitrate;
                MediaTrack videoTrack = null;
                for(int iterator = 0; iterator < mMediaVideos.size(); iterator++){
                    // With 0, every variant not already present is inserted at the front. Because
                    // each one goes to index 0, variants A then B end up as B, A, followed by the
                    // renditions.
                    if(0 == bandwidthM3u8) {
                    	VideoInf tmpVideoInf = mMediaVideos.get(iterator);
                    	boolean flagExistedVideo = false;
                        for(Iterator<MediaTrack> it =  mWorkingStreams.iterator();it.hasNext();){
                        	MediaTrack existedTrack = it.next();
                        	// A variant whose URI equals an existing track's URI is not added
                        	// again. A track with a null URI never matches.
                        	if (tmpVideoInf.mAbsoluteURI.equals(existedTrack.mAbsoluteURI)) {
                        		NMPLog.w(TAG,"exclude the repeated audio media playlist: (" + tmpVideoInf.mAbsoluteURI
                        				+ ") in streaminf tag of master playlist from contoso streams");
                            	flagExistedVideo = true;
                            	break;
                            }
                        }
                        if (!flagExistedVideo){
                            sBitrate = Integer.toString(tmpVideoInf.mBitrate);
                            videoTrack = new MediaTrack("VIDEO", sBitrate, tmpVideoInf.mAbsoluteURI);
                            NMPLog.i(TAG, iterator + "- bitrate: " + tmpVideoInf.mBitrate);
                            NMPLog.i(TAG, iterator + "- absoluteURI: " + tmpVideoInf.mAbsoluteURI);
                            mWorkingStreams.add(0, videoTrack);//add videoTrack on header
                        }
                    }
                    else if (bandwidthM3u8 == mMediaVideos.get(iterator).mBitrate) {
                    	VideoInf tmpVideoInf = mMediaVideos.get(iterator);
                    	NMPLog.i(TAG,"selected bitrate: " + tmpVideoInf.mBitrate);
                        sBitrate = Integer.toString(tmpVideoInf.mBitrate);
                        NMPLog.i(TAG,"selected videoTrack: " + sBitrate);
                        boolean flagExistedAudio = false;
                        for(Iterator<MediaTrack> it =  mWorkingStreams.iterator();it.hasNext();){
                        	MediaTrack existedTrack = it.next();
                        	if (tmpVideoInf.mAbsoluteURI.equals(existedTrack.mAbsoluteURI)) {
                        		NMPLog.w(TAG,"exclude the repeated audio media playlist in streaminf tag of master playlist from contoso streams");
                            	flagExistedAudio = true;
                            	break;
                            }
                        }
                        if (!flagExistedAudio) {
                        	videoTrack = new MediaTrack("VIDEO", sBitrate, tmpVideoInf.mAbsoluteURI);
                               mWorkingStreams.add(videoTrack);
                        }
                  	    return mWorkingStreams;
                    }
                }
                break;
            case PLAYLIST_MEDIA:
            	// A media playlist gets one video track, named by the requested bandwidth and
            	// pointing at mUrl's path; it is added once per path.
            	MediaTrack tmpVideoTrack = new MediaTrack("VIDEO",Integer.toString(bandwidthM3u8), mUrl.getPath());
            	boolean flagExistedTrack = false;
            	for (MediaTrack existedTrack : mWorkingStreams) {
            	    if ("VIDEO".equals(existedTrack.mType) && tmpVideoTrack.mAbsoluteURI.equals(existedTrack.mAbsoluteURI)) {
            	        flagExistedTrack = true;
            	        break;
            	    }
            	}
            	if (!flagExistedTrack) {
            	    mWorkingStreams.add(tmpVideoTrack);
            	}
            	break;
            default:
                NMPLog.e(TAG, "Error Playlist type, wild happen...");
                // An unparsed or invalid playlist gives null rather than a list.
                mWorkingStreams = null;
                break;
        }
        return mWorkingStreams;
    }

    public boolean isScrambled(){
        return mIsScrambled;
    }
    public String getContentID() {
    	return mContentID;
    }
    public String getPrmSyntax() {
    	return mPrmSyntax;
    }
    public int getSegmentsNum() {
    	return mSegmentNum;
    }
    /**
     * Whole seconds only, as summed in the #EXTINF branch.
     */
    public int getMediaDuration() {
    	return mMediaDuration;
    }

    /**
     * API: modify video m3u8 to local
     *
     * @param selectedBandwidth
     */
    public void modifyMasterPlaylist(int selectedBandwidth) {
        // Requires a parsed master playlist and a local path.
        if(mType != Type.PLAYLIST_MASTER){
            NMPLog.e(TAG, "Current playlist is not master, please check...");
            return;
        }
        StringBuffer changingContent = new StringBuffer();
        File mPlayFile = new File(mLocalPath);
        Map<String, String> paraMap = new HashMap<>();
        // Passed to MasterPlaylistModifierImpl to pick which variant to keep in the local file.
        paraMap.put("Bitrate", Integer.toString(selectedBandwidth));
        try {
            BufferedReader playListReader = new BufferedReader(new FileReader(mPlayFile));
            IPlaylistModifier mIPlaylistModifier = new MasterPlaylistModifierImpl();
            try {
                changingContent = mIPlaylistModifier.modifyPlayListContent(playListReader, paraMap);
            } finally {
                if (null != playListReader) {
                    playListReader.close();
                }
            }

            // The output stream opens only after the whole file has been read and the reader
            // closed. Opening it truncates the file, so reversing the order would rewrite from
            // empty content.
            FileOutputStream fileOutputStream = new FileOutputStream(mPlayFile);
            try {
                // Written in the platform default charset.
                fileOutputStream.write(changingContent.toString().getBytes());
            } finally {
                fileOutputStream.close();
            }
        } catch (FileNotFoundException ex) {
            NMPLog.e(TAG, "FileNotFoundException :" + ex.getMessage());
        } catch (IOException ex) {
            NMPLog.e(TAG, "IOException :" + ex.getMessage());
        }
    }

    /**
     * API: modify media m3u8 to local
     *
     * @param path folder prefixed to the segment file names
     */
    public void modifyMediaPlaylist(String path){
        // Requires a parsed media playlist and a local path.
        if(mType != Type.PLAYLIST_MEDIA){
            NMPLog.e(TAG, "Current playlist is not media, please check...");
            return;
        }
        File mPlayFile = new File(mLocalPath);
        Map<String, String> paraMap = new HashMap<>();
        // A null path makes MediaPlaylistModifierImpl copy every line unchanged; an empty path
        // gives file names without a folder.
        paraMap.put("MediaFolder", path);
        try {
            BufferedReader playListReader = new BufferedReader(new FileReader(mPlayFile));
            IPlaylistModifier mIPlaylistModifier = new MediaPlaylistModifierImpl();
            StringBuffer changingContent;
            try {
                changingContent = mIPlaylistModifier.modifyPlayListContent(playListReader, paraMap);
            } finally {
                if (null != playListReader)
                    playListReader.close();
            }
            // As in the master case, the file is truncated only after its contents are in
            // changingContent.
            FileOutputStream fileOutputStream = new FileOutputStream(mPlayFile);
            try {
                fileOutputStream.write(changingContent.toString().getBytes());
            } finally {
                fileOutputStream.close();
            }
        } catch (FileNotFoundException ex) {
            NMPLog.e(TAG, "FileNotFoundException :" + ex.getMessage());
        } catch (IOException ex) {
            NMPLog.e(TAG, "IOException :" + ex.getMessage());
        }
    }

    
    public Segment[] getTrackSegments(){
    	// Returns a new array, so changes to it do not alter the list; the Segment objects
    	// themselves are shared.
    	return mMediaSegments.toArray(new Segment[mMediaSegments.size()]);
    }
    
    /**
     * True whenever no #EXT-X-ENDLIST was parsed.
     */
    public boolean isLive() {
    	return mIsLive;
    }
    
    
}
