package com.welvelia.android.hls.playlist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class LineReader {
	private static Logger LOG = LoggerFactory.getLogger(LineReader.class);
	
	/**
	 * read the stream until a CRLF is encountered
	 *
	 * @param inStream: stream to read from
	 * @return line being read or NULL if an error occurs
	 */
	public static final String readLine(InputStream inStream) {
		String line = null;
		
		StringBuilder ssb = new StringBuilder(CHUNK_SIZE);
		byte[] buff = new byte[2];
		int state = CHAR;
		try {
			while(state != EOL && inStream.read(buff, 0, 1) > 0) {
				switch(state) {
				case CHAR:
					if(buff[0] == '\r') {
						state = R;
					} else {
						ssb.append((char)buff[0]);
					}
					break;
				case R:
					if(buff[0] == '\n') {
						state = EOL;
					} else {
						ssb.append((char)buff[0]);
						state = CHAR;
					}
					break;
				}
			}
			line = ssb.toString();
		} catch(IOException ex) {
		}
		return line;
	}
	
	private static final int CHAR = 0;
	private static final int R = 1;
	private static final int EOL = 2;
	private static final int CHUNK_SIZE = 8192;
}
