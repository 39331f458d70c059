/*
 * Holds the attributes of one variant stream entry and converts it both ways: parseStreamInf reads
 * an #EXT-X-STREAM-INF line, and toPlaylistEntry writes that line followed by the URI line.
 * toString and parseAttributes form a separate, shorter round trip that carries only bandwidth and
 * path.
 */
package com.welvelia.android.hls.playlist;

public class StreamVariant {
	
	/*ATTRIBUTES*/
	public int programId;
	public int bandwidth;
	public String resolution;
	public String codecs;
	public String subtitles;
	public String audio;
	/*PATHS*/
	public String path;
	public String uri;

	
	@Override
	public Object clone(){
		StreamVariant output = new StreamVariant();
		
		output.programId = programId;
		output.bandwidth = bandwidth;
		output.resolution = resolution;
		output.codecs = codecs;
		output.subtitles = subtitles;
		output.audio = audio;
		output.path = path;
		output.uri = uri;
		
		return output;
	}

	@Override
	public String toString(){
		String desc = String.format("%s%c%d", 
				"bandWidth",
				'=',
				bandwidth) + ",";
				
		desc +=  String.format("%s%c%s",  "path", '=', path);
		
		return desc;
	}
	
	/**
	 * parse the attributes written by toString()
	 *
	 * @param channelsAttributes: list of attributes
	 * @return StreamVariant holding the parsed bandwidth and path
	 */
	public static StreamVariant parseAttributes(String channelsAttributes){
		StreamVariant tmpStremVariant = new StreamVariant();
		// The path must not contain a comma, since pairs are split on commas first. Splitting each
		// pair on its first '=' only keeps any '=' inside the path.
		String[] attributes = channelsAttributes.split(",");
		for(String attribute:attributes){
			String[] keyValue = attribute.split("=", 2);
			if(keyValue[0].compareTo("bandWidth") == 0){
				tmpStremVariant.bandwidth = Integer.valueOf(keyValue[1]);
			}
			if(keyValue[0].compareTo("path") == 0){
				tmpStremVariant.path = new String(keyValue[1]);
			}
		}	
		return tmpStremVariant;
	}
	

	
	public String toPlaylistEntry() {
		String retval = "";
		retval += "#EXT-X-STREAM-INF:" + String.format("PROGRAM-ID=%d", programId);
		retval += String.format(",BANDWIDTH=%d", bandwidth);
		// Blank optional attributes are omitted. Codecs, subtitles and audio are re-quoted;
		// resolution is not.
		if(!TextUtils2.isBlank(resolution))
			retval += String.format(",RESOLUTION=%s", resolution);
		if(!TextUtils2.isBlank(codecs))
			retval += String.format(",CODECS=\"%s\"", codecs);
		if(!TextUtils2.isBlank(subtitles)) {
			retval += String.format(",SUBTITLES=\"%s\"", subtitles);
		}
		if(!TextUtils2.isBlank(audio))
			retval += String.format(",AUDIO=\"%s\"", audio);
		retval += "\n";
		retval += uri + "\n";
		return retval;
	}
	
	public static StreamVariant parseStreamInf(String line) {
		if(line.startsWith("#EXT-X-STREAM-INF:")) {
			String current = line.substring("#EXT-X-STREAM-INF:".length());
			
			StreamVariant retval = new StreamVariant();

			int next = 1;
			do {
				String item = null;
				String value = null;
				
				int equalsPos = current.indexOf('=');
				item = current.substring(0, equalsPos).trim();
				// A quoted value ends just after its closing quote, so commas inside quotes are
				// kept, e.g. CODECS="avc1,mp4a". An unquoted value ends at the next comma or at
				// the line end.
				int endPos = (current.charAt(equalsPos + 1) == '"') ? (current.indexOf('"', equalsPos + 2) + 1) : (current.indexOf(','));
				if(endPos == -1) endPos = current.length();
				value = current.substring(equalsPos + 1, endPos).trim();
				
				retval = applyAttribute(item, value, retval);
				try {
					// Skips the comma after the value. When endPos is the line length, the index
					// one past it throws, and the loop, whose next flag never changes, ends there.
					current = current.substring(endPos + 1).trim();
				} catch(IndexOutOfBoundsException ex) {
					break;
				}
				
			} while(next == 1);
			
			return retval;
		}
		
		return null;		
	}

	/**
	 * Works on a copy and returns it. Unknown keys leave the copy unchanged, and quoted values
	 * lose their first and last characters. A non-numeric PROGRAM-ID or BANDWIDTH throws
	 * NumberFormatException.
	 */
	private static StreamVariant applyAttribute(String key, String value, StreamVariant inVar) {		
		StreamVariant retval = (StreamVariant) inVar.clone();

		if(key.equals("PROGRAM-ID")){
			retval.programId = Integer.valueOf(value);
		}
		if(key.equals("BANDWIDTH")){
			retval.bandwidth = Integer.valueOf(value);
		}
		if(key.equals("RESOLUTION")){
			retval.resolution = value;
		}
		if(key.equals("CODECS")){
			retval.codecs = value.substring(1, value.length()-1);
		}
		if(key.equals("SUBTITLES")){
			retval.subtitles = value.substring(1, value.length()-1);
		}
		if(key.equals("AUDIO")){
			retval.audio = value.substring(1, value.length()-1);
		}
		return retval;
	}
}
