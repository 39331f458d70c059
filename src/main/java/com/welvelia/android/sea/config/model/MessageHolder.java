/*
 * Copies a list of messages, in iteration order, into a LinkedList subclass; given null, the list
 * stays null and getList returns null.
 */
package com.welvelia.android.sea.config.model;

import java.util.LinkedList;
import java.util.List;

public class MessageHolder {
	
	private MessageList list;
	
	public MessageList getList() {
		return list;
	}

	public static class MessageList extends LinkedList<ConfigData.MessageInfo> {
		private static final long serialVersionUID = 1L;
		
		
	}
	
	public MessageHolder(List<ConfigData.MessageInfo> messages) {
		if (messages != null) {
			this.list = new MessageList();
			for(ConfigData.MessageInfo info:messages) {
				this.list.add(info);
			}
		}
	}
}
