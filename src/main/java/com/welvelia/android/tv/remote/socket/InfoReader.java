/*
 * Reads a second socket channel on its own thread and never writes to it. Bytes are split on NUL,
 * and each finished reply goes to the listener as one line; the bytes of an unfinished reply build
 * up in a pending stream across reads. At end of stream any leftover is delivered as a final line.
 * close() marks the reader closed and closes the channel, so the read failure that follows goes
 * unreported.
 */
package com.welvelia.android.tv.remote.socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class InfoReader extends Thread {

	private static final Logger LOG = LoggerFactory.getLogger(InfoReader.class);

	private static final int SOCKET_TIMEOUT = 60000;

	private final SocketChannel channel;

	private final CommandListener listener;

	private boolean closed = false;

	public InfoReader(final SocketChannel channel, final CommandListener socketListener) {
		super(InfoReader.class.getSimpleName() + "_" + System.currentTimeMillis());

		this.channel = channel;

		this.listener = socketListener;
	}

	@Override
	public void run() {

		final ByteBuffer bb = ByteBuffer.allocate(1024);

		final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		byte[] bytes;
		int count = 0;
		String[] lines;
		String str;

		if (!closed) {

			try {

				while (!closed) {

					count = channel.read(bb);

					if (count == -1) {

						if (pending.size() > 0) {
							listener.onLine(pending.toString(), InfoReader.SOCKET_TIMEOUT);
						}
						break;
					}

					bytes = bb.array();

					// Clearing only resets position; the loop below reads the count bytes just
					// placed at index 0 before the next read overwrites them.
					bb.clear();

					for (int i = 0; i < count; i++) {

						// Example: bytes "a\0b" deliver "a" and leave "b" pending; two NULs in a
						// row deliver an empty line.
						if (bytes[i] == 0) {
							listener.onLine(pending.toString(), InfoReader.SOCKET_TIMEOUT);
							pending.reset();
						} else {
							pending.write(bytes[i]);
						}
					}

				}
			} catch (IOException e) {
				if (!closed) {

					listener.onError(SOCKET_TIMEOUT, CommandListener.ErrorCode.INFO_READ_ERROR, e.getMessage());
				}

			}
		}

	}

	public void close() {

		closed = true;

		try {
			channel.close();
		} catch (IOException e) {		
		}
	}

}
