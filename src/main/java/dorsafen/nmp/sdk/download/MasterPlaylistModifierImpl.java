/*
 * Rewrites an HLS master playlist to keep only the variant whose BANDWIDTH equals the "Bitrate"
 * entry of modifyParam, and gives media entries local URI names. Lines are read, trimmed,
 * classified with Parser.tagType and copied to a StringBuffer with CRLF endings unless a branch
 * drops or rewrites them. hasUrl and hasBandwidth carry state from a tag line to the URL line
 * after it.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;

public class MasterPlaylistModifierImpl implements IPlaylistModifier 
{
    private static final String TAG = "MasterPlaylistModifierImpl";
	public MasterPlaylistModifierImpl()
	{
	}
	
	@Override
	public StringBuffer modifyPlayListContent(BufferedReader sourceReader,
			Map<String, String> modifyParam) throws IOException 
	{
		String bitrateStr = null;
		bitrateStr = modifyParam.get("Bitrate");
		if( bitrateStr == null)
		{
			// A missing "Bitrate" fails at once; a non-numeric one throws NumberFormatException
			// from parseInt.
			throw new IOException();
		}
		
		String sLine = null;
		int bandwidth = 0;
		int selectedBandwidth = Integer.parseInt(bitrateStr);

		StringBuffer sb = new StringBuffer();
		boolean hasBandwidth  = false;
		boolean hasUrl = false;
		
		if (sourceReader.ready()) 
		{
			int cnt = 0;
			
			Map<String, String> keyValues = null; 
			String urlPath = null;
			String type = null, groupId = null, name = null, uriValue = null;
			Map<String, String> xmediaList = new HashMap<String, String>();
			String modifyName = null;
			
			while ( null != (sLine = sourceReader.readLine())) 
			{
				sLine = Parser.trim(sLine);
				if (!sLine.isEmpty()) 
				{
					/*
					 * Keep track of the Bandwidth of each EXT-X-STREAM-INF and
					 * replace the URL immediately following it; only the
					 * variant with the selected Bandwidth is kept.
					 */
					switch (Parser.tagType(sLine))
					{
					case 1:
						hasUrl = true;
						break;
					case 2:
					case 3:
					case 4:
					case 6:
					case 8:
					case 9:
					case 12:
						break;
					case 10:
						keyValues = Parser.parseMEDIA(sLine);
						type = keyValues.get("TYPE");
						groupId = keyValues.get("GROUP-ID");
						name = keyValues.get("NAME");
						uriValue = keyValues.get("URI");
						
						// If parseMEDIA returns AUDIO, g1 and name English with counter 0, the URI
						// becomes AUDIO_g1_0.m3u8 and the name English0; the old-to-new URI map is
						// reused for the selected variant's URL line.
						urlPath = type + "_" + groupId + "_" + cnt + ".m3u8";
						//save this mapping for later look-up
						xmediaList.put(uriValue,urlPath);

						 modifyName = name  + cnt;
						cnt ++;
						//modifiy the line with new urlPath
						sLine = sLine.replaceAll("NAME=\"[^\"]+\"", "NAME=\""+ modifyName +"\"");
						sLine = sLine.replaceAll("URI=\"[^\"]+\"", "URI=\""+urlPath+"\"");
						NMPLog.d(TAG, "modify EXT-X-MEDIA line: "+ sLine);
						break;
						
					case 11:
						keyValues = Parser.parseStreamInf(sLine);
						
						// Without BANDWIDTH the previous value is kept, since bandwidth is reset
						// only after a selected URL line is written.
						String sBand = keyValues.get("BANDWIDTH");
						if (null != sBand) 
						{
							bandwidth = Integer.parseInt(sBand);
							NMPLog.d(TAG, "bandwidth: "+ bandwidth);
							hasBandwidth = true;
							
								}
						// The tag line is written only for the selected bandwidth; continue skips
						// the general append below.
						hasUrl = true;
						/* If this the selected EXT-X-STREAM-INF then save it */
						if (bandwidth == selectedBandwidth) 
						{
							NMPLog.i(TAG, "Save selected stream: "+ bandwidth);
							sb.append(sLine);
							sb.append("\r\n");
						}
						continue;
					case 14:
						// dropped from the output
						continue;
					default:
							// A line after a type 1 or 11 line is consumed here, rewritten for the
							// selected variant and dropped otherwise. With Bitrate 800000,
							// BANDWIDTH=400000 then low.m3u8, BANDWIDTH=800000 then mid.m3u8
							// yields only the second tag line and VIDEO_800000.m3u8.
							if (hasUrl) 
					{
								if (hasBandwidth && (bandwidth == selectedBandwidth)) 
						{
									 urlPath = xmediaList.get(sLine);
									if(urlPath == null)
										urlPath = "VIDEO_" + bandwidth + ".m3u8";

									NMPLog.i(TAG, "urlPath: " + urlPath);
									/*
									 * If this is the selected
									 * EXT-X-STREAM-INF then append it to the
									 * list of NEW variants
									 */
									sb.append(urlPath);
							sb.append("\r\n");

									hasBandwidth = false;
							bandwidth = 0;
						}
								hasUrl = false;
								continue;
							}
						break;
					}
					
					sb.append(sLine);
					sb.append("\r\n");
					}
					}
				}
		
		return sb;
	}
}
