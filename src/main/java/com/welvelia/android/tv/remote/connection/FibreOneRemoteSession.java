/*
 * Runs a remote-control session to a set-top box over two channels, one for commands and one for
 * notifications. start() creates both channels and starts a state machine in transitionTo. That
 * machine opens the command channel first and the notification channel second. On reaching
 * CONNECTED it sends a versions query, a status query and a volume query, and any failure ends in
 * CONNECTION_ERROR, which is reported to the controller. Replies on the command channel update the
 * device info, power status, application session and volume. Notifications trigger a delayed
 * status refresh or update volume and mute. Every outgoing request goes through the private
 * sendCommand(String), which can count unanswered requests and arm a timer that reports the box as
 * not responding. The timer, the listener and the counter are static, so all instances share them.
 */
package com.welvelia.android.tv.remote.connection;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcCommand.RcKeyCode;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.remote.session.ApplicationSession;
import com.welvelia.android.tv.remote.session.SessionBase;
import com.welvelia.android.tv.remote.callback.ProgressListener;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.remote.callback.StringCallback;
import com.welvelia.android.tv.remote.connection2.NetworkUtils;
import com.welvelia.android.tv.remote.connection2.RemoteConstants;
import com.welvelia.android.tv.remote.ncbox.NcBoxCommands;
import com.welvelia.android.tv.remote.ncbox.NcBoxInfos;
import com.welvelia.android.tv.remote.ncbox.RemoteResponse;
import com.welvelia.android.tv.remote.transport.BaseChannel;
import com.welvelia.android.tv.remote.transport.ChannelListener;
import com.welvelia.android.tv.remote.transport.LwsChannel;
import com.welvelia.android.tv.remote.transport.RemoteChannel.ChannelType;
import com.welvelia.android.tv.remote.transport.WsChannel;
import com.welvelia.android.tv.service.DeviceDiscovery;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.upnp.ResultCallback2;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FibreOneRemoteSession extends SessionBase {

  /**
   * States of the session's state machine. Most intermediate states (COMMAND_WS_CONNECTED,
   * NOTIFICATION_WS_CONNECTED, the two CNX_FAILED states) immediately chain to the next state
   * inside transitionTo. COMMAND_FAILURE takes no action.
   */
  private enum ConnectionState {
    COMMAND_WS_CONNECTION,
    COMMAND_WS_CONNECTED,
    COMMAND_WS_CNX_FAILED,
    NOTIFICATION_WS_CONNECTION,
    NOTIFICATION_WS_CONNECTED,
    NOTIFICATION_WS_CNX_FAILED,
    CONNECTED,
    CONNECTION_ERROR,
    COMMAND_FAILURE,
    SESSION_STATUS_NOT_RESPONDING,
    STB_IS_NOT_RESPONDING
  };

  private static final org.slf4j.Logger LOG16 = org.slf4j.LoggerFactory.getLogger(FibreOneRemoteSession.class);
  /**
   * Shared by every instance: each constructor and each FORCE_REFRESH send replaces it, and
   * release() cancels whichever timer is current.
   */
  private static Timer refreshTimer;
  private static StringCallback sessionListener;
  /**
   * Number of sent commands still waiting for a reply. It is read and written only under the class
   * lock, because timer threads and socket callbacks touch it too.
   */
  private static int pendingKeyCount = 0;
  
  /**
   * Maps remote keys to the numeric codes passed to buildSingleButtonEvent. A key missing from
   * this map yields null, and sendCommand(RcCommand) then sends no button event.
   */
  private static final HashMap<RcKeyCode, Integer>  KEY_CODES = new HashMap<RcKeyCode, Integer>() {
    private static final long serialVersionUID = 1L;

    //Volume MORE (Touche Volume haut)
    {
      put(RcKeyCode.VOLUME_MORE, 63234);
      put(RcKeyCode.VOLUME_LESS, 63235);
      put(RcKeyCode.CHANNEL_UP, 63237);
      put(RcKeyCode.CHANNEL_DOWN, 63236);
      put(RcKeyCode.HOME, 63270);
      put(RcKeyCode.BACK, 63271);
      put(RcKeyCode.POWER, 63232);
      put(RcKeyCode.FORWARD, 63244);
      put(RcKeyCode.BACKWARD, 63243);
      put(RcKeyCode.PLAY_PAUSE, 63241);
      put(RcKeyCode.STOP, 63238);
      put(RcKeyCode.OPTION, 63273);
      put(RcKeyCode.RECORD, 63242);
      put(RcKeyCode.VOLUME_MUTE, 63233);
      
      put(RcKeyCode.GO_UP, 38);
      put(RcKeyCode.GO_LEFT, 37);
      put(RcKeyCode.GO_RIGHT, 39);
      put(RcKeyCode.GO_DOWN, 40);

      put(RcKeyCode.OK, 13);

      // chiffres
      put(RcKeyCode.KEYBOARD_0, 48);
      put(RcKeyCode.KEYBOARD_1, 49);
      put(RcKeyCode.KEYBOARD_2, 50);
      put(RcKeyCode.KEYBOARD_3, 51);
      put(RcKeyCode.KEYBOARD_4, 52);
      put(RcKeyCode.KEYBOARD_5, 53);
      put(RcKeyCode.KEYBOARD_6, 54);
      put(RcKeyCode.KEYBOARD_7, 55);
      put(RcKeyCode.KEYBOARD_8, 56);
      put(RcKeyCode.KEYBOARD_9, 57);
      put(RcKeyCode.DELETE, 8); // delete char

    }
  };

  /**
   * Set to the current time when a StatusUpdate notification schedules a delayed status query.
   */
  private long lastStatusUpdateTime;

  private DeviceDiscovery.DiscoveryMethod discoveryMethod;

  /**
   * Set true once a status query is sent and cleared when the GetSessionsStatus reply arrives, so
   * it marks an outstanding status query.
   */
  private boolean sessionStatusReceived = false;
  private boolean sessionsPending = false;
  /**
   * Guards against stacking refreshes: while true, further StatusUpdate notifications schedule
   * nothing.
   */
  private boolean statusUpdatePending = false;

  /**
   * Contrôleur de messages web
   */
  private NcBoxCommands ncBoxRequests;

  /**
   * Socket connection
   */
  private BaseChannel notificationSocket;
  private BaseChannel commandSocket;

  /**
   * Written first by transitionTo, so nested transitions triggered from inside a case overwrite it
   * before the outer case continues.
   */
  private ConnectionState connectionState;

  /**
   * onProgress only acts while CONNECTED. If the device fails the reachability check, it records
   * the low-signal cause and moves to CONNECTION_ERROR, which keeps that cause instead of the
   * generic box error.
   */
  private final ProgressListener sessionCallback = new ProgressListener() {

    @Override
    public void onProgress(int progress) {

      if (connectionState == ConnectionState.CONNECTED) {

        boolean reachable = NetworkUtils.isReachableWithSignal(device, 1);
        if (!reachable) {
          callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_WIFI_SIGNAL_LOW;
          transitionTo(ConnectionState.CONNECTION_ERROR);
        }
      }
    }

    @Override
    public void onComplete() {}

    @Override
    public void onCancel() {}
  };
  private final Handler handler;


  /**
   * Builds the request factory from the device's application and starts with empty box info and
   * the CONNECTION state. It also replaces the shared refresh timer.
   */
  public FibreOneRemoteSession(ConnectionContext context, String id, DeviceDiscovery.DiscoveryMethod method,
      Handler handler) {
    super(context, id);
    this.discoveryMethod = method;
    this.handler = handler;
    this.ncBoxRequests = new NcBoxCommands(this.device.getApplication());
    this.info = new NcBoxInfos();
    this.callback = ConnectionManager.ConnectionState.CONNECTION;
    
    refreshTimer = new Timer();

  }

  @Override
  public DecoderType getDeviceModel() {
    return DecoderType.DECODEUR_FIBRE_ONE_BOX;
  }

  /**
   * Passed as the last constructor argument to both channels in start().
   */
  public boolean isAvailable() {
    return true;
  }

  /**
   * Returns the shared flag, which the GetSessionsStatus handler sets false when the box reports
   * POWER_OFF and true for any other application.
   */
  @Override
  public boolean requestVolume(ResultCallback2<Integer> listener) {

    return shared;
  }

  /**
   * Stores the three listeners before connecting, because the state machine and the message
   * handlers call them. The channel implementation is chosen from RemoteConstants.DEFAULT_MODE.
   */
  @Override
  public void start(RemoteListener remoteListener, SettingsListener settingsListener,
      ScanListener scanListener) {

    this.controller = remoteListener;
    this.navigator = settingsListener;
    this.notifier = scanListener;

    switch (RemoteConstants.DEFAULT_MODE) {
      case ASYNC:
        commandSocket =
            new LwsChannel(ChannelType.COMMAND, this.id, isAvailable());
        notificationSocket =
            new LwsChannel(ChannelType.NOTIFICATION, this.id, isAvailable());
        break;
      case AUTOBAHN:
        commandSocket =
            new WsChannel(ChannelType.COMMAND, this.id, isAvailable());
        notificationSocket =
            new WsChannel(ChannelType.NOTIFICATION, this.id, isAvailable());
        break;
    }

    // Connection proceeds asynchronously from here: channel callbacks drive the later transitions.
    transitionTo(ConnectionState.COMMAND_WS_CONNECTION);
  }


  /**
   * Sets the new state, then performs its action, which often calls transitionTo again
   * recursively. Command channel failure and notification channel failure both end in
   * CONNECTION_ERROR. The CONNECTED path reaches the box queries only when both channels are up.
   */
  private void transitionTo(ConnectionState newState) {

    this.connectionState = newState;

    switch (this.connectionState) {
      case COMMAND_FAILURE:
        break;
      case COMMAND_WS_CONNECTION:
        // An already-open command channel is reused, and the machine moves straight on without
        // reconnecting.
        if (!commandSocket.isConnected()) {
          commandSocket.connect(new ChannelListener() {

            @Override
            public void onMessage(ChannelType channel, String message) {
              FibreOneRemoteSession.this.onCommandMessage(message);
            }

            @Override
            public void onError(ChannelType type) {
              // CONDITION : Command socket unavailable.
              transitionTo(ConnectionState.COMMAND_WS_CNX_FAILED);
            }

            @Override
            public void onDisconnected(ChannelType type) {}

            @Override
            public void onConnected(ChannelType type) {
              // CONDITION : Command socket ready.
              transitionTo(ConnectionState.COMMAND_WS_CONNECTED);
            }
          });
        } else {
          // CONDITION : Command socket already opened.
          transitionTo(ConnectionState.COMMAND_WS_CONNECTED);
        }
        break;
      case COMMAND_WS_CONNECTED:
        // CONDITION : start notification channel
        transitionTo(ConnectionState.NOTIFICATION_WS_CONNECTION);
        break;
      case COMMAND_WS_CNX_FAILED:
        // Even with notification available, this STB is useless
        transitionTo(ConnectionState.CONNECTION_ERROR);
        break;
      case NOTIFICATION_WS_CONNECTION:
        // A missing notification channel counts as a connection failure.
        if (notificationSocket != null) {
          if (!notificationSocket.isConnected()) {
            notificationSocket.connect(new ChannelListener() {

              @Override
              public void onConnected(ChannelType type) {
                // CONDITION : notification socket ready.
                transitionTo(ConnectionState.NOTIFICATION_WS_CONNECTED);
              }

              @Override
              public void onDisconnected(ChannelType type) {}

              @Override
              public void onError(ChannelType type) {
                transitionTo(ConnectionState.NOTIFICATION_WS_CNX_FAILED);
              }

              @Override
              public void onMessage(ChannelType type, String message) {
                FibreOneRemoteSession.this.onNotificationMessage(message);
              }
            });
          } else {
            // CONDITION : notification socket already opened.
            transitionTo(ConnectionState.NOTIFICATION_WS_CONNECTED);
          }
        } else {
          // CONDITION : notification socket unavailable.
          transitionTo(ConnectionState.NOTIFICATION_WS_CNX_FAILED);
        }
        break;
      case NOTIFICATION_WS_CONNECTED:
        // restricted records whether the device matches this decoder type and session name;
        // playContent refuses every target while it is false.
        if ((device.isDeviceOfType(getDeviceModel(), getSessionName()))) {
          restricted = true;
        } else {
          restricted = false;
        }

        transitionTo(ConnectionState.CONNECTED);
        break;
      case NOTIFICATION_WS_CNX_FAILED:
        transitionTo(ConnectionState.CONNECTION_ERROR);
        break;
      case CONNECTED:
        // Runs the reachability check synchronously with a progress of -1. If the signal is low,
        // the nested transition sets the state to CONNECTION_ERROR, and the following check stops
        // this case before any query is sent.
        sessionCallback.onProgress(-1);
        if (this.connectionState != ConnectionState.CONNECTED) {
          break;
        }

        this.callback = ConnectionManager.ConnectionState.CONNECTED;

        if (controller != null) {
          controller.onStateChanged(callback);
        }

        try {

          // Start session
          sendStartSession();
          // Status query
          sendStatusQuery();
          // Settings query
          sendSettingsQuery();


        } catch (RemoteControlException e) {
          transitionTo(ConnectionState.CONNECTION_ERROR);
        }


        break;
      case CONNECTION_ERROR:

        // A low Wi-Fi signal cause set by sessionCallback is preserved; any other error is
        // reported as a box error.
        if (this.callback != ConnectionManager.ConnectionState.CONNECTION_ERROR_WIFI_SIGNAL_LOW) {
          this.callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_STB;
        }

        if (controller != null) {
          controller.onStateChanged(callback);
        }
        break;
      case STB_IS_NOT_RESPONDING:

        callback = ConnectionManager.ConnectionState.STB_NOT_RESPONDING;

        if (controller != null) {
          controller.onStateChanged(callback);
        }

        break;
      case SESSION_STATUS_NOT_RESPONDING:

        callback = ConnectionManager.ConnectionState.STB_NOT_RESPONDING;

        if (controller != null) {
          controller.onStateChanged(callback);
        }

        break;
    }
  }

  /**
   * Handles a message received on the command socket.
   * 
   * @param message
   */
  private void onCommandMessage(String message) {

    // Replies that are not valid JSON are dropped without notifying anyone.
    RemoteResponse response = null;

    try {
      response =
          RemoteResponse.parse(message, device.getApplication().getApplicationContext());
    } catch (JSONException j) {
      return;
    }

    // An EXCEPTION response is reported as a device error, but processing continues below.
    if(response.responseCode.equals("EXCEPTION")) {
    	if(controller != null) {
    		controller.onDeviceError(message, DecoderType.DECODEUR_FIBRE_ONE_BOX);
    	}
    }
    
    // Replies are processed only when they match this device, unless AUTO_RECONNECT accepts them
    // all.
    if (response.deviceMatch || RemoteConstants.AUTO_RECONNECT) {

      if (RemoteConstants.FORCE_REFRESH) {
        synchronized (FibreOneRemoteSession.class) {
          // Each accepted reply cancels one pending command, never dropping the count below zero.
          // For example, after three sends and two replies the count is 1, so the watchdog still
          // fires.
          if (pendingKeyCount > 0) {
            pendingKeyCount--;
          }
        }
      }

      if (controller != null) {
        controller.onDeviceFound(message, DecoderType.DECODEUR_FIBRE_ONE_BOX);
      }

      if (response.responseCode.equals("OK")) {
        String action = response.action;

        if (action.equals("GetVersions")) {
          info = RemoteResponse.extractVersions(response);

          // The box counts as ready when the versions reply carries a non-empty smart card id.
          boolean isCardReady = !TextUtils.isEmpty(((NcBoxInfos) info).smartCardId);
          navigator.onReadyChanged(isCardReady);

        } else if (action.equals("GetSessionsStatus")) {
          // Clearing both flags ends the status query that sendStatusQuery started.
          sessionsPending = false;
          sessionStatusReceived = false;

          HomeSection appId = RemoteResponse.currentApplication(response);

          // Connection changes are reported only on edges. With a previous status of UNKNOWN and a
          // reply naming a running application, onConnectedChanged(true) fires. If the previous
          // status was already a running application, nothing fires. The status is updated only
          // when the reply names an application.
          if (appId != null) {
            if (appId.equals(HomeSection.POWER_OFF)) {
              shared = false;

              if (!status.equals(HomeSection.POWER_OFF)) {
                navigator.onConnectedChanged(false);
              }
            } else {
              shared = true;

              // previous status is UNKNOWN when not yet known
              if (status.equals(HomeSection.POWER_OFF) || status.equals(HomeSection.UNKNOWN)) {
                navigator.onConnectedChanged(true);
              }
            }

            status = appId;
          }

          // The parsed session is stored and pushed to the notifier on every status reply, even
          // when no application was found.
          session = ApplicationSession.parse(response.data);
          notifier.onMessage(session, DecoderType.DECODEUR_FIBRE_ONE_BOX);

        } else if (action.equals("GetVolume")) {
          // Stored on the box's own volume scale; getState converts it to percent.
          volume = RemoteResponse.currentLevel(response);
        }
      }
    }
  }

  /**
   * Handles a message received on the notification socket.
   * 
   * @param message 
   */
  private void onNotificationMessage(String message) {

    // Each notification message, whatever its content, is first passed to onDeviceLost.
    if (controller != null) {
      controller.onDeviceLost(message, DecoderType.DECODEUR_FIBRE_ONE_BOX);
    }

    try {

      JSONObject json = new JSONObject(message);

      String notification = json.optString("Notification");

      if (notification.equals("StatusUpdate")) {
        // Several StatusUpdate notifications arriving within 2.5 s trigger only one status query,
        // sent 2.5 s after the first. The flag is cleared in finally, so a failed query does not
        // block later refreshes.
        if (!statusUpdatePending) {
          statusUpdatePending = true;
          lastStatusUpdateTime = System.currentTimeMillis();

          // A separate Timer is created per refresh, independent of the shared refreshTimer.
          new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
              try {
                sendStatusQuery();

              } catch (RemoteControlException e) {
                transitionTo(ConnectionState.CONNECTION_ERROR);
              } finally {
                statusUpdatePending = false;
              }
            }
          }, 2500);
        }
      } else if (notification.equals("Play")) {

        JSONObject params = json.getJSONObject("Params");
        params.optInt("Position");
      } else if (notification.equals("Pause")) {
        JSONObject params = json.getJSONObject("Params");
        params.optInt("Position");
      } else if (notification.equals("Ffw") || notification.equals("Frw")) {
        // fast forward / rewind notifications are ignored
      } else if (notification.equals("VolumeChanged")) {
        // getJSONObject throws when Params is absent, and the catch below then drops the whole
        // notification.
        volume = json.getJSONObject("Params").optInt("Level");
        // The listener receives the level converted to percent by getState, not the raw box level.
        navigator.onVolumeChanged(getState());
      } else if (notification.equals("Mute")) {
        // The mute notification's State value is stored in active and reported through
        // onPlayingChanged.
        active = json.getJSONObject("Params").optBoolean("State");
        navigator.onPlayingChanged(active);
      }

    } catch (JSONException je) {
    }
  }


  /**
   * Stops monitoring and the shared watchdog timer, then closes and nulls both channels. Any later
   * send therefore throws NOT_CONNECTED.
   */
  @Override
  public void release() {

    device.removeListener(sessionCallback);
    // This cancels the static timer, which may belong to another instance; a later FORCE_REFRESH
    // send creates a new one.
    refreshTimer.cancel();

    this.sessionName = null;

    try {
      // The NullPointerException from disconnect is swallowed, so each channel is closed
      // independently of the other.
      if (this.commandSocket != null) {
        this.commandSocket.disconnect();
        this.commandSocket = null;
      }
    } catch (NullPointerException n) {

    }


    try {
      if (this.notificationSocket != null) {
        this.notificationSocket.disconnect();
        this.notificationSocket = null;
      }
    } catch (NullPointerException n) {

    }
  }

  /**
   * Versions query on command socket
   * 
   * @throws RemoteControlException 
   */
  private void sendStartSession() throws RemoteControlException {
    // Sends the GetVersions request, whose reply fills info and the smart-card readiness.
    sendCommand(ncBoxRequests.buildGetVersions());
  }

  /**
   * Get Status on command socket
   * 
   * @throws RemoteControlException 
   */
  private void sendStatusQuery() throws RemoteControlException {
    sendCommand(ncBoxRequests.buildGetSessionsStatus());

    // Set only after the send succeeds; if the send throws, the flag keeps its previous value.
    sessionStatusReceived = true;
  }

  private void sendSettingsQuery() throws RemoteControlException {
    sendCommand(ncBoxRequests.buildGetVolume());
  }



  /**
   * Returns null for keys absent from KEY_CODES.
   */
  private static final Integer keyCode(RcKeyCode remoteKey) {

    return KEY_CODES.get(remoteKey);
  }


  /**
   * Send a key command to the STB
   * 
   * @param command 
   * @throws RemoteControlException 
   */
  @Override
  public void sendCommand(RcCommand command) throws RemoteControlException {

    // Only LONG_PRESS and RELEASE send anything; other press types are ignored. handleKeyAction
    // runs even for unmapped keys.
    final Integer keyCode = keyCode(command.getKey());

    switch (command.getPressType()) {
      case LONG_PRESS:
      case RELEASE:

        handleKeyAction(command.getKey());

        if (keyCode != null) {
          sendCommand(ncBoxRequests.buildSingleButtonEvent(keyCode.intValue()));
        }
        break;
    }


  }

  @Override
  public void setHomeSection(HomeSection app) throws RemoteControlException {

    // A null section does nothing. SEARCH is sent as a space keystroke, and any other section
    // becomes a goto-app request built from its label. A null or empty request is skipped
    // silently.
    if (app != null) {

      switch (app) {
        case SEARCH:
          sendSpace();
          break;
        default:
          String cmd = ncBoxRequests.buildGotoApp(app.getLabel());

          if (cmd != null && !cmd.equals("")) {
            sendCommand(cmd);

          }
          break;
      }
    }


  }

  @Override
  public void sendRaw(String cmd) throws RemoteControlException {
    sendCommand(cmd);
  }


  /**
   * For navigation keys, HOME, BACK and OK, it calls requestVolume(null), which here only returns
   * the shared flag.
   */
  private void handleKeyAction(RcKeyCode commandKey) {

    switch (commandKey) {

      case HOME:
      case GO_DOWN:
      case GO_LEFT:
      case GO_RIGHT:
      case GO_UP:
      case BACK:
      case OK:

        if (!requestVolume(null)) {
        }

        break;
    }
  }

  @Override
  public void playContent(PlayTarget target, Bundle data, ResultCallback2<Void> listener)
      throws RemoteControlException {



    // Playback requires both the restricted flag set on connection and a target accepted by
    // matches; otherwise ACTION_NOT_ALLOWED is thrown. With null data, nothing is sent and no
    // exception is raised.
    if (restricted) {
      if (matches(target)) {

        String cmd = null;
        if (data != null) {

          switch (target) {
            case PLAY_TV:

              cmd = ncBoxRequests.buildGotoLive(data.getString("BUNDLE_KEY_FTTB_PLAY_TV"));

              break;

            // Catch-up falls through to the VOD request and uses the same bundle keys. Targets not
            // listed leave cmd null, so nothing is sent.
            case PLAY_CATCHUP:

            case PLAY_VOD:

              cmd =
                  ncBoxRequests.buildSessionVodStart(
                      data.getString("BUNDLE_KEY_FTTB_VOD_CONTENT_ID"),
                      data.getString("BUNDLE_KEY_FTTB_VOD_FILE_NAME"),
                      data.getString("BUNDLE_KEY_FTTB_VOD_NAME"),
                      data.getString("BUNDLE_KEY_FTTB_VOD_DEFINITION"),
                      data.getInt("BUNDLE_KEY_FTTB_VOD_DURATION_S"),
                      data.getInt("BUNDLE_KEY_FTTB_VOD_POSITION_S"));

              break;


            case PLAY_PVR:

              cmd =
                  ncBoxRequests.buildSessionPvrStart(data
                      .getString("BUNDLE_KEY_FTTB_PLAY_PVR"));

              break;

          }

          if (cmd != null) {
            sendCommand(cmd);
          }

        }
      } else {
        throw new RemoteControlException(RemoteControlException.RemoteControlErrorCode.ACTION_NOT_ALLOWED);
      }
    } else {
      throw new RemoteControlException(RemoteControlException.RemoteControlErrorCode.ACTION_NOT_ALLOWED);
    }
  }


  @Override
  public boolean checkSubscription(Subscription subscription) throws ServiceException {
    // This local variable shadows the device field. It holds the box info, whose stbToken is
    // compared case-insensitively with the best profile's id.
    RcKey device = getInfo();

    boolean res = false;

    // A null subscription yields false. A subscription without a usable best profile throws
    // PROFILE_NOT_FOUND instead.
    if (subscription != null) {
      ProfileUserData profileUd =
          (ProfileUserData) subscription.getBundle().findByClass(ProfileUserData.class);

      if (profileUd != null && profileUd.findBestProfile() != null
          && !TextUtils.isEmpty(profileUd.findBestProfile().getId())) {

        String profileId = profileUd.findBestProfile().getId();
        res =
            !TextUtils.isEmpty(profileId)
                && profileId.equalsIgnoreCase(((NcBoxInfos) device).stbToken);
      } else {
        throw new RemoteControlException(
            RemoteControlException.RemoteControlErrorCode.PROFILE_NOT_FOUND);
      }
    }

    return res;
  }

  @Override
  public void sendChar(char c) throws RemoteControlException {

    if (c == ' ') {
      sendSpace();
    } else {
      sendCommand(ncBoxRequests.buildKeyboardEvent(c));
    }
  }

  @Override
  public void sendText(String text) throws RemoteControlException {
    // Before each character it sleeps 50 ms on the calling thread, so a ten-character text blocks
    // for about 500 ms. Interruptions are swallowed, and spaces go through sendSpace.
    if(text != null && !text.isEmpty()) {
      char[] charArray = text.toCharArray();
      for (char c : charArray) {
        try {
          Thread.sleep(50);
        } catch (Exception e) {
        }
        sendChar(c);
      }
    }
  }

  @Override
  public void sendSpace() throws RemoteControlException {
    sendCommand(ncBoxRequests.buildKeyboardEvent(32));
  }

  @Override
  public void setVolume(int volume) throws RemoteControlException {
    // Converts a percentage to the box scale of 0 to 16 with integer division. For example, 50
    // becomes 800/100 = 8, and 33 becomes 528/100 = 5.
    int stbLevel = (volume * 16) / 100;

    sendCommand(ncBoxRequests.buildSetVolume(stbLevel, false));
  }

  @Override
  public ApplicationSession getRemoteSession() {

    return session;
  }

  private void sendCommand(final String command) throws RemoteControlException {

    // Throws NOT_CONNECTED before notifying the listener or touching the counter, so a failed send
    // leaves no trace.
    if (commandSocket != null && commandSocket.isConnected()) {
      commandSocket.send(command);
    } else {
      throw new RemoteControlException(
          RemoteControlException.RemoteControlErrorCode.NOT_CONNECTED);
    }

    // The static listener sees every request that was actually sent, from any instance.
    if (sessionListener != null) {
      sessionListener.accept(command);
    }

    // Each send adds one pending command and restarts a 2 s deadline, so the timer measures 2 s
    // after the latest send. If replies have not brought the count to zero by then, the count is
    // reset and STB_IS_NOT_RESPONDING is reported.
    if (RemoteConstants.FORCE_REFRESH) {
      synchronized (FibreOneRemoteSession.class) {
        pendingKeyCount++;
      }
      refreshTimer.cancel();
      refreshTimer = new Timer();
      // reports the STB as not responding when sent commands stay unanswered
      refreshTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          synchronized (FibreOneRemoteSession.class) {
            if (pendingKeyCount > 0) {
              pendingKeyCount = 0;
              transitionTo(ConnectionState.STB_IS_NOT_RESPONDING);
            }
          }
        }
      }, 2000);
    }
  }

  @Override
  public int getState() {
    // Inverse of setVolume with truncation: a box level of 8 gives 800/16 = 50, while 5 gives
    // 500/16 = 31, so 33 percent set comes back as 31.
    return (volume * 100) / 16;
  }
}
