/*
 * Runs one request/response exchange over RCServiceAbs: start registers this object as a
 * RemoteListener, arms a one-shot timer and sends the request text. A reply arriving through
 * onDeviceFound succeeds only when its parsed action equals the request's Action and deviceMatch
 * is set. finish lets through at most one of that success or the timer's onTimeout. A disconnect,
 * a device error or a failed send reports onFailure instead, and each outcome unregisters the
 * listener.
 */
package com.welvelia.android.tv.remote.ncbox;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.connection.ConnectionManager.ConnectionState;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.service.RCServiceAbs;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException.RemoteControlErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NcBoxConnection implements RemoteListener {
    private static final Logger logger = LoggerFactory.getLogger(NcBoxConnection.class);
	private final Long timeoutMs;
	private final String message;
	private final NcBoxListener listener;
    private final String action;
    
    private Timer timer;
    private TimerTask timeoutTask;
    private boolean finished;
    
    private RCServiceAbs service;
    
	public NcBoxConnection(RCServiceAbs service, String request, NcBoxListener listener, Long timeout) {
		this.service = service;
		message = request;
		timeoutMs = timeout;
		action = parseAction(message);
		this.listener = listener;
	}
	
	public void start() {
		RCServiceAbs.addListeners(this, null);
		// A null timeout falls back to 5000 ms. When action is null nothing is sent, but the
		// listener and timer stay armed, so onTimeout fires after the delay.
		scheduleTimeout(timeoutMs != null ? timeoutMs : 5000);
		if(action != null){
			try {
				service.sendText(message);
			} catch (RemoteControlException e) {
				cancelTimeout();
				RCServiceAbs.removeListeners(this, null);
				listener.onFailure(e);
			}
		}
	}

	@Override
	public void onStateChanged(ConnectionState state) {
		// Only DISCONNECTED ends the exchange; the other listed states fall through to nothing and
		// the wait continues.
		switch (state) {
		case DISCONNECTED:
			cancelTimeout();
			RCServiceAbs.removeListeners(NcBoxConnection.this, null);
			listener.onFailure(new RemoteControlException(RemoteControlErrorCode.DISCONNECTED));
			break;
		case CONNECTED:
		case CONNECTION:
		case SEARCH_BLOCKED_MULTIPLE_FOUND:
		case SEARCH_ERROR_NO_RESPONSE:
		case SEARCH_ERROR_ONLY_NETGEM_FOUND:
		case CONNECTION_ERROR_NO_NETWORK:
		case CONNECTION_ERROR_WIFI_SIGNAL_LOW:
		case CONNECTION_ERROR_INVALID_SUBNET:
		case CONNECTION_ERROR_TIMEOUT:
		case CONNECTION_ERROR_INVALID_FIRMWARE_MAX:
		case CONNECTION_ERROR_INVALID_FIRMWARE_MIN:
		case CONNECTION_ERROR_STB:
		}
	}

	@Override
	public void onDeviceFound(String ipAddress, DecoderType decoderType) {
		try {
			// A reply for another action or another device is ignored, as is one that fails to
			// parse, so the timer keeps running.
			RemoteResponse response = RemoteResponse.parse(ipAddress, service);
			if(action.equals(response.action) && response.deviceMatch) {
				// finish returns false once the timer has fired, so a late reply is dropped.
				if(!finish()){ return; }
				RCServiceAbs.removeListeners(NcBoxConnection.this, null);
				listener.onSuccess(response);
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onDeviceLost(String ipAddress, DecoderType decoderType) {
	}

	@Override
	public void onDeviceError(String ipAddress, DecoderType decoderType) {
		cancelTimeout();
		RCServiceAbs.removeListeners(NcBoxConnection.this, null);
		listener.onFailure(new RemoteControlException(RemoteControlErrorCode.DEVICE_ERROR));
	}
	
    private void scheduleTimeout(long timeout){
    	// Each call creates its own Timer, whose background thread runs the task, so onTimeout
    	// arrives on that thread rather than on the caller's.
    	timer = new Timer();
    	TimerTask tt = new TimerTask() {
		   @Override
		   public void run(){
				if(!finish()){ return; }
				RCServiceAbs.removeListeners(NcBoxConnection.this, null);
				listener.onTimeout();
		   }
		};
		timeoutTask = tt;
		timer.schedule(tt, timeout);
    }

    /**
     * Synchronized so the reply path and the timer thread cannot both pass; the first caller sets
     * finished and cancels the timer, and later callers get false.
     */
    private synchronized boolean finish(){
    	if(finished){ return false; }
    	finished = true;
    	cancelTimeout();
    	return true;
    }
    
    /**
     * The fields are cleared after cancelling, so a repeat call does nothing.
     */
    public void cancelTimeout(){
    	if(timeoutTask != null){ timeoutTask.cancel(); }
    	if(timer != null){
		   timer.cancel();
		   timer.purge();
    	}
    	timeoutTask = null;
    	timer = null;
    }	
    
    /**
     * Returns Params.Action, e.g. GetVolume for a buildGetVolume message, or null when the text is
     * not JSON or lacks Params or Action.
     */
    private static String parseAction(String message){
    	String action = null;
		try {
			JSONObject params = new JSONObject(message).getJSONObject("Params");
			if(params != null){
				action= params.getString("Action") ;
			}
		} catch (JSONException e) {}
    	return action;
    }
}
