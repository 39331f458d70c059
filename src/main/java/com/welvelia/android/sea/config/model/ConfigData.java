/*
 * Holds everything read from a config response: the check action, the app list, key-value params,
 * messages, polls and two identity lists. ConfigXmlHandler fills these public fields while
 * parsing; the lists start empty and non-null so it can add to them directly.
 */
package com.welvelia.android.sea.config.model;

import android.graphics.drawable.Drawable;

import com.welvelia.android.sea.common.ParsedResponse;
import com.welvelia.android.sea.profile.model.Identity;

import java.util.ArrayList;
import java.util.List;

public class ConfigData extends ParsedResponse {

	public ActionInfo action = new ActionInfo();
	public List<AppInfo> apps = new ArrayList<>();	
	public List<Param> params = new ArrayList<>();
	public List<MessageInfo> messages = new ArrayList<>();
	public List<PollInfo> polls = new ArrayList<>();
	/**
	 * Copy of the value of the param whose key is "message", set by the handler when that param
	 * arrives.
	 */
	public String message;
	
	public ArrayList<Identity> networkIdentities = new ArrayList<>();
	public ArrayList<Identity> appIdentities = new ArrayList<>();
	
	@Override
	public String toString() {
		return "";
	}
	
	/**
	 * Non-static, so each instance needs an enclosing ConfigData, as in config.new MessageInfo();
	 * PollInfo, AppInfo and ActionInfo work the same way, while Param is static.
	 */
	public class MessageInfo {
		public String title;
		public String description;
		public String downloadUrl;
		public String iconUrl;
		public String downloadName;
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	public class PollInfo {
		public PollType type = null;
		public int count = 0;
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	public enum PollType {
		NPS
	}
	
	public static class Param {
		public String key = null;
		public String value = null;
		
		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	public class AppInfo {
		public String appUrl = null;
		public String backupUrl = null;
		public String installMode = null;
		public String icon = null;
		public Drawable iconDrawable = null;
		public String scheme = null;
		public String description = null;
		public String name = null;
		public String appId = null;
		public String version = null;
		/**
		 * Position of the app in the response, counted from 0 by the handler.
		 */
		public int order = 0;
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	public class ActionInfo {
		/**
		 * Stays "OK" when the response has no action element inside check.
		 */
		public String action = "OK";
		public String message = null;
		public String url = null;
		public String countInteraction = null;
		
		@Override
		public String toString() {
			return "";
		}
	}
}
