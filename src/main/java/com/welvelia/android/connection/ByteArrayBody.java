/*
 * Request body backed by a byte array: the content type is kept as the packet name, the length is
 * the array length, and the bytes are written unchanged.
 */
package com.welvelia.android.connection;

import java.io.DataOutputStream;
import java.io.IOException;

public class ByteArrayBody extends Packet {
	byte[] data;
	
	public ByteArrayBody(byte[] d, String contentType) {
		data=d;
		name=contentType;
		}
	
	@Override
	public long getLength() {
		return data.length;
		}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		out.write(data);
	}

}
