/*
 * Runs one command session over a socket channel on three threads: this thread reads replies, a
 * writer thread sends queued commands as newline-ended lines, and a HandlerThread fires echo
 * timeouts. The writer sends a command only when lastCommand is empty, which happens once the
 * previous command is echoed back or its three-second timeout fires. Callers add work with enqueue
 * or sendStop; start() runs the session until the stop command is written or the stream ends.
 */
package com.welvelia.android.tv.remote.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandConnection extends Thread {

	private static final Logger LOG = LoggerFactory.getLogger(CommandConnection.class);

	/**
	 * Not a socket setting: it is passed as the timeout argument to each listener callback in this
	 * class.
	 */
	private static final int SOCKET_TIMEOUT = 60000;

	private static final long WAIT_TO_FINISH_THREAD_TIMEOUT = 4000L;

	private final SocketChannel channel;

	private final CommandQueue queue = new CommandQueue();

	private final CommandListener listener;

	private final Object queueLock = new Object();

	private final Object echoLock = new Object();

	private volatile String lastCommand = "";

	private boolean closed = false;

	private Handler handler;

	private HandlerThread handlerThread;

	/**
	 * Posted 3000 ms after each non-stop command is written and cancelled when its echo arrives;
	 * it drops all queued commands and wakes the writer so the session continues.
	 */
	private final Runnable echoTimeoutTask = new Runnable() {

		@Override
		public void run() {

			final String msg = String.format("Echo not received for command '%s'", lastCommand);

			queue.clear();

			clearEcho();

			listener.onError(SOCKET_TIMEOUT, CommandListener.ErrorCode.ECHO_TIMEOUT_ERROR, msg);
		}
	};

	public CommandConnection(final SocketChannel channel, final CommandListener socketListener) {
		super(CommandConnection.class.getSimpleName() + "_" + System.currentTimeMillis());

		this.channel = channel;

		this.listener = socketListener;

	}

	@Override
	public void run() {

		handlerThread = new HandlerThread(CommandConnection.class.getSimpleName() + " HandlerThread");
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper());

		Thread writeLoopThread = new Thread(CommandConnection.class.getSimpleName() + "_WRITER_" + System.currentTimeMillis()) {

			@Override
			public void run() {

				writeLoop();
			}
		};

		writeLoopThread.start();

		// The writer may already have sent the stop command and set closed, in which case no
		// reading happens.
		if (!closed) {
			readLoop();
		}

		try {

			// Reading ends on end of stream, an IOException, or the channel closing after the stop
			// command; the writer then gets up to four seconds before it is interrupted.
			writeLoopThread.join(WAIT_TO_FINISH_THREAD_TIMEOUT);

		} catch (InterruptedException e) {
		}
		writeLoopThread.interrupt();

		quitHandlerThread();
	}

	private void quitHandlerThread() {

		if (handlerThread != null) {

			Looper looper = handlerThread.getLooper();
			if (looper != null) {

				looper.quit();
			}

			try {

				handlerThread.join(WAIT_TO_FINISH_THREAD_TIMEOUT);

			} catch (InterruptedException e) {
			}
			handlerThread.interrupt();
		}

	}

	private void readLoop() {

		final ByteBuffer bb = ByteBuffer.allocate(1024);

		byte[] bytes;
		int count = 0;
		String[] lines;
		String str;
		try {

			while (!closed) {

				count = channel.read(bb);

				if (count == -1) {

					break;
				}

				if (closed) {

					break;
				}

				bytes = bb.array();

				// Only complete replies, up to the last NUL, are decoded. The bytes after it are
				// kept at the start of the buffer for the next read. A full buffer is decoded whole.
				int end = bb.position();
				if (bb.hasRemaining()) {
					// Example: after reading "ok\0par", position is 6, end steps back to 3, "ok\0"
					// is decoded, and compact moves "par" to index 0 for the next read to extend.
					while (end > 0 && bytes[end - 1] != 0) {
						end--;
					}
				}
				str = new String(bytes, 0, end);

				bb.flip();
				bb.position(end);
				bb.compact();

				// No NUL yet, so the partial reply stays buffered and nothing is delivered.
				if (end == 0) {
					continue;
				}

				lines = str.split("\0");

				for (String line : lines) {

					if (!line.matches("^\\s+$")) {

						onLineReceived(line);
					}
				}

			}

			if (!closed) {

				// Only end of stream while the session is still open is reported; closing after
				// the stop command ends silently.
				if (count == -1) {

					listener.onError(SOCKET_TIMEOUT, CommandListener.ErrorCode.COMMAND_READ_ERROR_MINUS_1, "readLoop: End of loop because end of stream was reached (read method returned -1)");
				}
			}

		} catch (IOException e) {
			// the read failed or the channel was closed: the loop ends in both cases
		}

	}

	private void writeLoop() {

		String command;
		ByteBuffer buffer;

		try {

			while (true) {

				synchronized (queueLock) {

					// enqueue notifies queueLock after adding, which ends this wait.
					if (queue.isEmpty()) {
						try {

							queueLock.wait();

						} catch (InterruptedException e) {

							listener.onError(SOCKET_TIMEOUT, CommandListener.ErrorCode.COMMAND_WRITE_NEW_COMMAND_INTERRUPTED, e.getMessage());

							break;
						}

					}

				}

				synchronized (echoLock) {

					// Blocks while a sent command still awaits its echo; clearEcho notifies
					// echoLock when the echo arrives or the timeout fires.
					if (!isEchoIdle()) {

						try {

							echoLock.wait();

						} catch (InterruptedException e) {

							listener.onError(SOCKET_TIMEOUT, CommandListener.ErrorCode.COMMAND_WRITE_ECHO_LOCK_INTERRUPTED, e.getMessage());

							break;
						}
					}
				}

				try {
					Thread.sleep(20l);
				} catch (InterruptedException e) {
				}

				// The queue can be emptied between the waits by sendStop or the echo timeout, so
				// it is checked again before removing.
				if (queue.isEmpty()) {

					continue;
				}

				command = queue.removeAt(0);

				// "4 1" is the stop command that ends the connection
				final boolean isClosingConnection = "4 1".equals(command);

				// Set before writing so a fast echo still matches; it stays set until clearEcho,
				// which holds back the next command.
				lastCommand = command;

				// The command plus its newline must fit in these 128 bytes.
				buffer = ByteBuffer.allocate(128);
				buffer.clear();
				buffer.put((command + "\n").getBytes());

				buffer.flip();

				if (!isClosingConnection) {
					handler.postDelayed(echoTimeoutTask, 3000);
				}

				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}

				if (isClosingConnection) {
					break;
				}
			}

			// Reached after the stop command or an interrupted wait; closing the channel below
			// also ends the reader's blocking read.
			closed = true;

		} catch (IOException e) {

			listener.onError(SOCKET_TIMEOUT, CommandListener.ErrorCode.COMMAND_WRITE_IO_ERROR, e.getMessage());

			return;
		}

		try {
			channel.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns false when the queue refuses a non-priority batch; the writer is woken only when
	 * something was added.
	 */
	public boolean enqueue(final String items[], final boolean isNonPriorityCommand) {

		boolean success;

		if (queue.addAll(items, isNonPriorityCommand)) {

			synchronized (queueLock) {

				queueLock.notify();
			}

			success = true;
		} else {

			success = false;
		}

		return success;
	}

	private synchronized Boolean isEchoIdle() {

		return TextUtils.isEmpty(lastCommand);
	}

	private void clearEcho() {

		synchronized (this) {

			lastCommand = "";
		}

		synchronized (echoLock) {

			echoLock.notifyAll();
		}

	}

	private void onLineReceived(final String line) {

		// A line equal to the last sent command, ignoring case, is its echo; every line, echo or
		// not, still reaches the listener.
		if (line != null && line.equalsIgnoreCase(lastCommand)) {

			handler.removeCallbacks(echoTimeoutTask);
			clearEcho();

		}

		listener.onLine(line, SOCKET_TIMEOUT);

	}

	public void sendStop() {

		queue.clear();
		// Pending commands are discarded so "4 1" is the next command sent, and it is queued as
		// priority so the size limit cannot refuse it.
		enqueue(new String[] { "4 1" }, false);
	}

}
