/*
 * Mutable snapshot of one media playlist: its id, target duration, media sequence and timestamp,
 * and the start and end segment indices. describe gives the short form, e.g. "low [Seq:5 - 5..8]",
 * while toString writes comma-separated name=value pairs.
 */
package com.welvelia.android.hls.playlist;

public class SegmentInfo {

	public String playlistId;
	public int targetDuration;
	public int mediaSequence;
	public long mediaSequenceTs;
	public int startIndex;
	public int endIndex;
	
	@Override
	public String toString(){
		String desc = String.format("%s%c%s", "layerPlaylistId", '=', playlistId) + ",";
		
		desc +=  String.format("%s%c%s",  "xMediaSequence", '=', mediaSequence) + ",";
		desc +=  String.format("%s%c%s",  "xMediaSequenceTs", '=', mediaSequenceTs) + ",";
		desc +=  String.format("%s%c%s",  "xTargetDuration", '=', targetDuration) + ",";
		desc +=  String.format("%s%c%d",  "startIndex", '=', startIndex) + ",";
		desc +=  String.format("%s%c%d",  "endIndex", '=', endIndex);
		return desc;
	}
	
	public String describe() {
		return String.format("%s [Seq:%d - %d..%d]", playlistId, mediaSequence, startIndex, endIndex);
	}
}
