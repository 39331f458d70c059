/*
 * Holds pending command strings in arrival order; the connection's writer takes them from index 0.
 */
package com.welvelia.android.tv.remote.socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

/**
 * Command Queue
 */
public class CommandQueue {

	private static final Logger LOG = LoggerFactory.getLogger(CommandQueue.class);

	private final ArrayList<String> items = new ArrayList<String>();

	public void clear() {

		items.clear();
	}

	public boolean isEmpty() {

		return items.isEmpty();
	}

	public String removeAt(final int index) {

		return items.remove(index);
	}

	public int size() {

		return items.size();
	}

	/**
	 * Adds every item and returns true, unless the batch is non-priority and more than five
	 * commands already wait: with 6 queued, a non-priority batch is refused whole, while a
	 * priority one is still appended.
	 */
	public boolean addAll(final String items[], final boolean isNonPriorityCommand) {

		boolean success = true;

		if (isNonPriorityCommand && (size() > 5)) {

			// too many commands already waiting: the non priority command is dropped
			for (String item : items) {
			}
			success = false;

		} else {

			for (String item : items) {

				this.items.add(item);
			}
		}

		return success;
	}

}
