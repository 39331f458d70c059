/*
 * Declares remote control of a decoder: connecting and preparing a link, sending structured or raw
 * commands, key presses, characters and text, querying values by command id with a timeout, and
 * starting playback of channels, recordings or VOD items. Most operations throw
 * RemoteControlException, whose codes are RemoteControlErrorCode constants; isSubscribed throws
 * the broader ServiceException instead. RemoteControlListener is the callback for decoder-type
 * changes, registered through addListener.
 */
package com.welvelia.android.tv.service;

import android.os.Bundle;

import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.model.remote.RemoteBase;
import com.welvelia.android.tv.model.esg.SFRChannel;

public interface RemoteControl {
	
	/**
	 * ServiceException subtype whose single constructor accepts only RemoteControlErrorCode
	 * values.
	 */
	static class RemoteControlException extends ServiceException {
		
		/**
		 * Error codes are shared constant instances. Compare against these constants rather than
		 * building new codes from the same string.
		 */
		public static class RemoteControlErrorCode extends ErrorType {

			public RemoteControlErrorCode(String code) {
				super(code);
			}

			public static final RemoteControlErrorCode MAX_SOCKET_CONNECT_REACHED = new RemoteControlErrorCode("MAX_SOCKET_CONNECT_REACHED");
			public static final RemoteControlErrorCode RC_SERVICE_NOT_BOUND = new RemoteControlErrorCode("RC_SERVICE_NOT_BOUND");
			public static final RemoteControlErrorCode LABOX_CMD_WEBSOCKET_NOT_CONNECTED = new RemoteControlErrorCode("LABOX_CMD_WEBSOCKET_NOT_CONNECTED");
			public static final RemoteControlErrorCode RC_NOT_AVAILABLE = new RemoteControlErrorCode("RC_NOT_AVAILABLE");
			public static final RemoteControlErrorCode STB_NOT_RESPONDING = new RemoteControlErrorCode("STB_NOT_RESPONDING");
			public static final RemoteControlErrorCode STB_IN_ERROR_STATE = new RemoteControlErrorCode("STB_IN_ERROR_STATE");
			public static final RemoteControlErrorCode STB_TIMEOUT = new RemoteControlErrorCode("STB_TIMEOUT");
			public static final RemoteControlErrorCode REMOTE_UC_NOT_SUPPORTED = new RemoteControlErrorCode("REMOTE_UC_NOT_SUPPORTED");
			public static final RemoteControlErrorCode UNKNOWN_BOX_INFOS = new RemoteControlErrorCode("UNKNOWN_BOX_INFOS");

			public static final RemoteControlErrorCode NOT_SUPPORTED = new RemoteControlErrorCode("NOT_SUPPORTED");
			public static final RemoteControlErrorCode DSL_DECODER_NOT_SUPPORTED = new RemoteControlErrorCode("DSL_DECODER_NOT_SUPPORTED");
			public static final RemoteControlErrorCode NO_RESPONSE = new RemoteControlErrorCode("NO_RESPONSE");
			public static final RemoteControlErrorCode NOT_CONNECTED = new RemoteControlErrorCode("NOT_CONNECTED");
			public static final RemoteControlErrorCode ACTION_NOT_ALLOWED = new RemoteControlErrorCode("ACTION_NOT_ALLOWED");
			public static final RemoteControlErrorCode PROFILE_NOT_FOUND = new RemoteControlErrorCode("PROFILE_NOT_FOUND");
			public static final RemoteControlErrorCode DISCONNECTED = new RemoteControlErrorCode("DISCONNECTED");
			public static final RemoteControlErrorCode DEVICE_ERROR = new RemoteControlErrorCode("DEVICE_ERROR");
			public static final RemoteControlErrorCode CONNECTION_ERROR = new RemoteControlErrorCode("CONNECTION_ERROR");
			public static final RemoteControlErrorCode PLAY_FAILED = new RemoteControlErrorCode("PLAY_FAILED");
			
		}
		
		public RemoteControlException(RemoteControlErrorCode code) {
			super(code);
		}
		
		/**
		 * Overridden so that callers reading the generic error type get the narrowed code type.
		 * The cast in getErrorCode holds because the constructor accepts only
		 * RemoteControlErrorCode, as long as errorType keeps the value it was given.
		 */
		@Override
		public ErrorType getErrorType() {
			return getErrorCode();
		}
		
		public RemoteControlErrorCode getErrorCode() {
			return (RemoteControlErrorCode) errorType;
		}
		
	}

	interface RemoteControlListener {
		void onDecoderChanged(DecoderType value);
	}
	
	boolean isReady();

	void addListener(RemoteControlListener pl);
	
	void connect() throws RemoteControlException;
	void reset() throws RemoteControlException;

	String getRemoteValueOrNull(String commandId, Long timeoutInMillis) throws RemoteControlException;
	
	String getRemoteValue(String commandId, Long timeoutInMillis) throws RemoteControlException;

	boolean isConnected();

	DecoderType getDecoderType();

	RemoteBase getRemoteBase() throws RemoteControlException;

	int getState();

	RcKey getRcKey();

	void disconnect() throws RemoteControlException;

	/**
	 * Two overloads: one takes a structured RcCommand, the other a raw command string.
	 */
	void sendCommand(RcCommand command) throws RemoteControlException;

	void sendCommand(String command) throws RemoteControlException;

	void prepare() throws RemoteControlException;

	void playVod(String id, String start, String end, String index, int mf) throws RemoteControlException;

	void playPvr(String id, String epgId, int mf) throws RemoteControlException;

	void pressKey(final int keyCode) throws RemoteControlException;

    void pressChar(char input) throws RemoteControlException;

	void openSection(HomeSection home) throws RemoteControlException;

	void play(PlayTarget target, Bundle bundle) throws RemoteControlException;

	void tune(SFRChannel channel) throws RemoteControlException;

	void bind(Class<?> serviceClass);

	void sendText(String text) throws RemoteControlException;

	/**
	 * The only call here that throws ServiceException rather than RemoteControlException; it takes
	 * the account to check.
	 */
	boolean isSubscribed(Subscription activeAccount) throws ServiceException;

}
