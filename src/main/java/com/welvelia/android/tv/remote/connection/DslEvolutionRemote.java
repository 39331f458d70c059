/*
 * Drives a remote-control session with one decoder model over two TCP sockets to port 60000. One
 * socket carries key commands queued through a CommandConnection, and the other feeds status lines
 * through an InfoReader. start() runs the private transitionTo state machine, which recurses
 * synchronously through connecting both sockets, waiting up to six seconds for a first status line
 * and validating the reported session name, then reaches CONNECTED or a CONNECTION_ERROR reason
 * passed to controller.onStateChanged. Both reader threads share one CommandListener: its error
 * callback demotes the link, and its line callback turns status lines into the session name, share
 * flag, home section and current channel, waking the connecting thread through infoLock. Key,
 * text, volume and playback calls funnel into sendCommands, which checks the Wi-Fi signal,
 * enqueues strings and rearms an eight-second keep-alive, while release() stops the readers and
 * closes the sockets.
 */
package com.welvelia.android.tv.remote.connection;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcCommand.RcKeyCode;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.remote.callback.ProgressListener;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.remote.connection2.NetworkUtils;
import com.welvelia.android.tv.remote.connection2.RemoteEnums.RemoteEvent;
import com.welvelia.android.tv.remote.connection2.RemoteEnums.StatusCode;
import com.welvelia.android.tv.remote.ncbox.data.model.live.ProgramInfo;
import com.welvelia.android.tv.remote.session.LiveSession;
import com.welvelia.android.tv.remote.session.ApplicationSession;
import com.welvelia.android.tv.remote.session.SessionBase;
import com.welvelia.android.tv.remote.socket.CommandConnection;
import com.welvelia.android.tv.remote.socket.CommandListener;
import com.welvelia.android.tv.remote.socket.InfoReader;
import com.welvelia.android.tv.remote.socket.SocketConnector;
import com.welvelia.android.tv.remote.socket.StatusLine;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.upnp.ResultCallback2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

/**
 *  Remote control session with the DSL Evolution decoder,
 *  using a command socket and an information socket.
 */
public class DslEvolutionRemote extends SessionBase
{
    private static final Logger logger = LoggerFactory.getLogger(DslEvolutionRemote.class);

    // Codes sent to the decoder for each remote key
    private static final HashMap<RcCommand.RcKeyCode, Integer> keyCodes = new HashMap<RcCommand.RcKeyCode, Integer>() {
        private static final long serialVersionUID = 4207049321486126278L;

        {
            put(RcCommand.RcKeyCode.POWER,       0x05);
            put(RcCommand.RcKeyCode.HOME,        0x06);
            put(RcCommand.RcKeyCode.GO_UP,       0x07);
            put(RcCommand.RcKeyCode.GO_LEFT,     0x08);
            put(RcCommand.RcKeyCode.OK,          0x09);
            put(RcCommand.RcKeyCode.GO_RIGHT,    0x0a);
            put(RcCommand.RcKeyCode.GO_DOWN,     0x0b);
            put(RcCommand.RcKeyCode.BACK,        0x0c);
            put(RcCommand.RcKeyCode.BACKWARD,    0x0d);
            put(RcCommand.RcKeyCode.PLAY_PAUSE,  0x0e);
            put(RcCommand.RcKeyCode.FORWARD,     0x0f);
            put(RcCommand.RcKeyCode.VOLUME_LESS, 0x10);
            put(RcCommand.RcKeyCode.RECORD,      0x11);
            put(RcCommand.RcKeyCode.VOLUME_MORE, 0x12);
            put(RcCommand.RcKeyCode.VOLUME_CHANGE, 0x86);
            put(RcCommand.RcKeyCode.KEYBOARD_1,  0x13);
            put(RcCommand.RcKeyCode.KEYBOARD_2,  0x14);
            put(RcCommand.RcKeyCode.KEYBOARD_3,  0x15);
            put(RcCommand.RcKeyCode.KEYBOARD_4,  0x16);
            put(RcCommand.RcKeyCode.KEYBOARD_5,  0x17);
            put(RcCommand.RcKeyCode.KEYBOARD_6,  0x18);
            put(RcCommand.RcKeyCode.KEYBOARD_7,  0x19);
            put(RcCommand.RcKeyCode.KEYBOARD_8,  0x1a);
            put(RcCommand.RcKeyCode.KEYBOARD_9,  0x1b);
            put(RcCommand.RcKeyCode.KEYBOARD_0,  0x1c);
            put(RcCommand.RcKeyCode.SPACE,       0x7b);
        }
    };

    /**
     * Current step of the link. transitionTo writes it first, and the reader and Wi-Fi callbacks
     * read it, acting only while it is CONNECTED.
     */
    private LinkState state;
    private final Handler handler;

    // -------------------------------------------------------
    // Command socket
    // -------------------------------------------------------
    private SocketChannel commandSocket;
    /**
     * Reader thread for the command socket. It is created only after the first status line has
     * been accepted, so sendCommands drops everything while it is null.
     */
    private CommandConnection commandReader;
    /**
     * Shared by both reader threads: onError reacts to failures, and onLine parses lines tagged
     * with port 60000.
     */
    private final CommandListener socketListener = new CommandListener()
    {
        @Override
        public void onError(int port, ErrorCode errorCode, String reason)
        {
            // Errors arriving in any other state are ignored. Otherwise COMMAND_FAILURE would
            // force the state to CONNECTED before the connect sequence had finished.
            if (state != LinkState.CONNECTED)
                return;

            if (errorCode == ErrorCode.ECHO_TIMEOUT_ERROR) {
                echoTimeouts += 1;
            }

            if (errorCode == ErrorCode.ECHO_TIMEOUT_ERROR ||
                    errorCode == ErrorCode.COMMAND_READ_IO_ERROR) {
                try {
                    // Blocks the reporting reader thread for three seconds before the state
                    // change; an interrupt only ends the pause early.
                    Thread.sleep(3000);
                }
                catch (InterruptedException e) {
                }
            }

            // The second echo timeout reports CONNECTION_ERROR_TIMEOUT. A first timeout or a read
            // error moves to COMMAND_FAILURE, which keeps the link connected.
            if (echoTimeouts > 1) {
                callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_TIMEOUT;
                transitionTo(LinkState.CONNECTION_ERROR);
            } else {
                transitionTo(LinkState.COMMAND_FAILURE);
            }
        }

        @Override
        public void onLine(String line, int port)
        {
            // Only lines tagged with port 60000, the port both sockets connect to, are handled;
            // any other port is ignored.
            switch (port) {
            case 60000:
                if (controller != null) {
                    controller.onDeviceLost(line, DecoderType.DECODEUR_DSL_EVOLUTION);
                }
                // Empty lines stop here, after the controller has already been called.
                if (TextUtils.isEmpty(line))
                    break;

                // Lines that do not parse as status lines go to handleIncoming and do not wake the
                // connecting thread.
                StatusLine status = StatusLine.parse(line);
                if (status == null) {
                    handleIncoming(line);
                    break;
                }

                stbInfo = status;

                // A non-null sessionName is what awaitStbInfo checks, so a status line is what
                // lets the connect sequence continue.
                sessionName = stbInfo.getText();
                shared = stbInfo.isCodeZero();

                if (navigator != null) {
                    navigator.onConnectedChanged(shared);
                }

                stbNumber = stbInfo.getNumber();

                String detail = stbInfo.getDetail();
                // The detail string picks the home section. The sub-detail is read as
                // "<number>-...": "42-..." sets channel 42 in a new ApplicationSession, which
                // replaces session and goes to the notifier. No hyphen, a hyphen at index 0 or a
                // non-numeric prefix leaves session unchanged.
                if (detail.equalsIgnoreCase("SFR Evolution")) {
                    homeSection = HomeSection.HOME;

                    // The value before the first hyphen is the program number
                    String programInfo = stbInfo.getSubDetail();
                    int hyphen = programInfo.indexOf("-");
                    if (hyphen > 0) {
                        String k = programInfo.substring(0, hyphen);
                        try {
                            int offset = Integer.parseInt(k);
                            LiveSession liveSession = new LiveSession();
                            ProgramInfo programInfo1 = new ProgramInfo();
                            programInfo1.setChannelId(offset);
                            liveSession.setProgramInfo(programInfo1);
                            ApplicationSession session = new ApplicationSession();
                            session.setLiveSession(liveSession);
                            DslEvolutionRemote.this.session = session;
                            if (notifier != null) {
                                notifier.onMessage(session, DecoderType.DECODEUR_DSL_EVOLUTION);
                            }
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
                else if (detail.equalsIgnoreCase("Television")) {
                    // Same channel extraction as the previous branch; only the section differs.
                    homeSection = HomeSection.LIVE;

                    String programInfo = stbInfo.getSubDetail();
                    int hyphen = programInfo.indexOf("-");
                    if (hyphen > 0) {
                        String k = programInfo.substring(0, hyphen);
                        try {
                            int offset = Integer.parseInt(k);
                            LiveSession liveSession = new LiveSession();
                            ProgramInfo programInfo1 = new ProgramInfo();
                            programInfo1.setChannelId(offset);
                            liveSession.setProgramInfo(programInfo1);
                            ApplicationSession session = new ApplicationSession();
                            session.setLiveSession(liveSession);
                            DslEvolutionRemote.this.session = session;
                            if (notifier != null) {
                                notifier.onMessage(session, DecoderType.DECODEUR_DSL_EVOLUTION);
                            }
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
                else {
                    homeSection = HomeSection.UNKNOWN;
                }

                // Wakes the thread blocked in awaitStbInfo. Every parsed status line notifies,
                // including one with an unknown section.
                synchronized (infoLock) {
                    infoLock.notify();
                }
                break;

            default:
                break;
            }
        }
    };

    // -------------------------------------------------------
    // Information socket
    // -------------------------------------------------------
    private SocketChannel infoSocket;
    private InfoReader infoReader;
    /**
     * Last parsed status line, replaced by each new one.
     */
    private StatusLine stbInfo;
    /**
     * Monitor that pairs the info reader's notify with the six-second wait in awaitStbInfo.
     */
    private final Object infoLock = new Object();

    // -------------------------------------------------------
    // Wifi signal
    // -------------------------------------------------------
    private final ProgressListener wifiListener = new ProgressListener()
    {
        @Override
        public void onComplete()
        {
        }

        @Override
        public void onProgress(final int pressure)
        {
            // The progress value is ignored. Each call rechecks the signal while connected, and a
            // failed check ends the link with the Wi-Fi error reason.
            if (state != LinkState.CONNECTED)
                return;

            if (!NetworkUtils.isReachableWithSignal(device, 1)) {
                callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_WIFI_SIGNAL_LOW;
                transitionTo(LinkState.CONNECTION_ERROR);
            }
        }

        @Override
        public void onCancel()
        {
        }
    };

    // -------------------------------------------------------
    // Connection state
    // -------------------------------------------------------
    private int connectAttempts = -1;
    /**
     * Counts echo timeouts reported by the command reader; once it exceeds one, onError fails the
     * link.
     */
    private int echoTimeouts = 0;
    /**
     * Key held by the latest LONG_PRESS, cleared when a mapped key is released.
     */
    private RcCommand.RcKeyCode pressedKey = null;

    // Sends a keep-alive command 8 seconds after the last command while connected
    private final KeepAliveTimer keepAlive;

    /**
     * Only stores its arguments; nothing connects until start(). The state reported before
     * connecting is CONNECTION.
     */
    public DslEvolutionRemote(final ConnectionContext device, final String ip, final Handler handler)
    {
        super(device, ip);
        this.handler = handler;
        this.keepAlive = new KeepAliveTimer();
        this.callback = ConnectionManager.ConnectionState.CONNECTION;
    }

    @Override
    public DecoderType getDeviceModel()
    {
        return DecoderType.DECODEUR_DSL_EVOLUTION;
    }

    @Override
    public boolean requestVolume(final ResultCallback2<Integer> success)
    {
        // Returns the share flag from the last status or STP line at once and ignores the
        // callback. onNavigationKey uses this result to decide whether to send POWER first.
        return shared;
    }

    // -----------------------------------------------------------
    // Initiate a session
    // -----------------------------------------------------------
    @Override
    public void start(final RemoteListener controller,
                      final SettingsListener navigator,
                      final ScanListener notifier)
    {
        // Listeners are stored before the first transition because the connect sequence runs
        // synchronously on the calling thread and reports through them.
        this.controller = controller;
        this.navigator = navigator;
        this.notifier = notifier;

        transitionTo(LinkState.CONNECT_SOCKET_COMMAND);
    }

    @Override
    public void release()
    {
        // Tear-down order: first stop the Wi-Fi checks and the keep-alive so neither starts new
        // sends or state changes, then stop each reader with up to four seconds to finish, then
        // close the sockets. Each reference is nulled, so a second call skips those steps.
        device.removeListener(wifiListener);
        sessionName = null;

        // resume() cancels any pending keep-alive and blocks further scheduling until the next
        // pause().
        keepAlive.resume();

        try {
            if (commandReader != null) {
                commandReader.sendStop();
                try {
                    commandReader.join(4000);
                } catch (InterruptedException ie) {
                }
                commandReader = null;
            }
        } catch (NullPointerException npe) {
        }

        try {
            if (infoReader != null) {
                infoReader.close();
                try {
                    infoReader.join(4000);
                } catch (InterruptedException ie) {
                }
                infoReader = null;
            }
        } catch (NullPointerException npe) {
        }

        try {
            if (commandSocket != null) {
                try {
                    commandSocket.close();
                } catch (IOException ioe) {
                }
                commandSocket = null;
            }
        } catch (NullPointerException npe) {
        }

        try {
            if (infoSocket != null) {
                try {
                    infoSocket.close();
                } catch (IOException ioe) {
                }
                infoSocket = null;
            }
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Sets state first, then runs the step for it. Most steps call transitionTo recursively, so
     * one start() call runs the whole connect sequence on the caller's thread, including its
     * sleeps and the six-second wait. If a connect returns null without throwing, the sequence
     * stops in the current state.
     */
    private void transitionTo(final LinkState newState) {
        state = newState;

        switch (state) {

        case CONNECT_SOCKET_COMMAND:
            // First attempt. TRAME_WAITING can retry once through CONNECT_SOCKET_COMMAND_RETRY,
            // which raises this to 2.
            connectAttempts = 1;
            try {
                commandSocket = SocketConnector.connect(id, 60000, 10000);
                if (commandSocket != null) {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                    }
                    transitionTo(LinkState.CONNECT_SOCKET_INFORMATION);
                }
            }
            catch (RemoteControlException rce) {
                release();
                transitionTo(LinkState.CONNECT_SOCKET_ERROR);
            }
            break;

        case CONNECT_SOCKET_COMMAND_RETRY:
            // Reopens only the command socket; the information socket and its reader stay open.
            // The retry therefore goes straight to CONNECT_SOCKET_OK and a new wait for a status
            // line.
            connectAttempts += 1;
            try {
                if (commandSocket != null) {
                    try {
                        commandSocket.close();
                    }
                    catch (IOException e) {
                    }
                }
                commandSocket = SocketConnector.connect(id, 60000, 10000);
                if (commandSocket != null) {
                    transitionTo(LinkState.CONNECT_SOCKET_OK);
                }
            }
            catch (RemoteControlException rce) {
                release();
                transitionTo(LinkState.CONNECT_SOCKET_ERROR);
            }
            break;

        case CONNECT_SOCKET_INFORMATION:
            try {
                // The info reader starts at once, so status lines can arrive during the one-second
                // pause and the wait that follows.
                infoSocket = SocketConnector.connect(id, 60000, 10000);
                infoReader = new InfoReader(infoSocket, socketListener);
                infoReader.start();

                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                }
                transitionTo(LinkState.CONNECT_SOCKET_OK);
            }
            catch (RemoteControlException rce) {
                release();
                transitionTo(LinkState.CONNECT_SOCKET_ERROR);
            }
            break;

        case CONNECT_SOCKET_ERROR:
            // Could not connect socket to address/port.
            // ----------------------------------------------------
            device.logEvent(RemoteEvent.remote_connexion, StatusCode.nok);

            // Both outcomes end in CONNECTION_ERROR; only the reported reason depends on whether
            // isCachedHost accepts the device's subnet.
            if (NetworkUtils.isCachedHost(device.getSubnet())) {
                callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_STB;
                transitionTo(LinkState.CONNECTION_ERROR);
            }
            else {
                callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_INVALID_SUBNET;
                transitionTo(LinkState.CONNECTION_ERROR);
            }
            break;

        case CONNECT_SOCKET_OK:
            // ----------------------------------------------------
            device.logMessage(id);
            transitionTo(LinkState.TRAME_WAITING);
            break;

        case TRAME_WAITING:
            // ----------------------------------------------------
            boolean gotFirst = awaitStbInfo();
            // Proceeds only if no other thread changed state during the wait.
            if (state == LinkState.TRAME_WAITING) {
                if (gotFirst) {
                    device.logEvent(RemoteEvent.remote_connexion, StatusCode.ok);

                    // The session name is checked twice against the device: a rejection by
                    // isValidIp reports the FIRMWARE_MIN reason, and one by isValidSubnet the
                    // FIRMWARE_MAX reason. Either stops the sequence before the command reader
                    // starts.
                    if (!device.isValidIp(getSessionName())) {
                        callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_INVALID_FIRMWARE_MIN;
                        transitionTo(LinkState.CONNECTION_ERROR);
                        return;
                    }

                    if (!device.isValidSubnet(getSessionName())) {
                        callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_INVALID_FIRMWARE_MAX;
                        transitionTo(LinkState.CONNECTION_ERROR);
                        return;
                    }

                    // Starting the reader only after validation means keys are queued only on a
                    // link whose status line was accepted.
                    commandReader = new CommandConnection(commandSocket, socketListener);
                    commandReader.start();

                    // restricted gates sendUcCommand: playback commands go out only when the
                    // device matches this model and session name.
                    if (device.isDeviceOfType(getDeviceModel(), getSessionName())) {
                        this.restricted = true;
                    } else {
                        this.restricted = false;
                    }

                    transitionTo(LinkState.CONNECTED);
                }
                else if (connectAttempts > 1) {
                    // Trace: with no status line within six seconds on attempt 1, the code goes to
                    // the retry, which sets attempts to 2 and returns here. A second silent wait
                    // lands in this branch and reports the decoder as busy.
                    device.logEvent(RemoteEvent.remote_connexion, StatusCode.busy);
                    callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_STB;
                    transitionTo(LinkState.CONNECTION_ERROR);
                }
                else {
                    transitionTo(LinkState.CONNECT_SOCKET_COMMAND_RETRY);
                }
            }
            break;

        case CONNECTED:
            // ----------------------------------------------------
            // we are connected
            // ----------------------------------------------------
            device.addListener(wifiListener);
            // Runs the signal check once right away. If it fails, state is already
            // CONNECTION_ERROR and the CONNECTED report below is skipped.
            wifiListener.onProgress(-1);
            if (state != LinkState.CONNECTED) {
                break;
            }
            // pause() enables keep-alive scheduling and posts the first one eight seconds from
            // now.
            keepAlive.pause();

            callback = ConnectionManager.ConnectionState.CONNECTED;
            if (controller != null) {
                controller.onStateChanged(callback);
            }
            break;

        case CONNECTION_ERROR:
            // ----------------------------------------------------
            if (controller != null) {
                controller.onStateChanged(callback);
            }
            break;

        case COMMAND_FAILURE:
            // The failed command is dropped but the link stays up, so that later errors are still
            // handled.
            state = LinkState.CONNECTED;
            break;

        default:
            break;
        }
    }

    /**
     * Returns null for keys not in keyCodes.
     */
    private static final Integer keyCode(final RcCommand.RcKeyCode rcKey)
    {
        return keyCodes.get(rcKey);
    }

    @Override
    public void sendCommand(final RcCommand command)
    {
        // code is null for unmapped keys; the navigation check still runs for them.
        final Integer code = keyCode(command.getKey());

        switch (command.getPressType()) {
            case LONG_PRESS:
                // A long press sends "<code>  2" (two spaces) once without replacing queued
                // commands; for example, OK gives "9  2".
                onNavigationKey(command.getKey());
                if (code != null) {
                    sendCommands(new String[] {code + "  2"}, false);
                }
                pressedKey = command.getKey();
                break;

            case RELEASE:
                onNavigationKey(command.getKey());
                if (code != null) {
                    // A release sends the "1" then "0" pair with overwrite set; for example,
                    // GO_RIGHT gives "10  1" and "10  0".
                    sendCommands(new String[] {code + "  1", code + "  0"}, true);
                    pressedKey = null;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void setHomeSection(HomeSection section)
    {
    }

    @Override
    public void sendRaw(String rawCommand)
    {
    }

    /**
     * For the listed navigation keys, sends POWER first when the share flag is false. POWER is not
     * in the list, so the sendCommand call inside power() does not recurse here.
     */
    private void onNavigationKey(RcKeyCode code)
    {
        switch (code) {
        case GO_UP:
        case GO_DOWN:
        case GO_LEFT:
        case GO_RIGHT:
        case OK:
        case BACK:
        case HOME:
            if (!requestVolume((ResultCallback2) null)) {
                power(true, null);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void playContent(final PlayTarget target,
                            final Bundle args,
                            final ResultCallback2<Void> callback) throws RemoteControlException
    {
        // Without the bundle entry nothing is sent and no error is raised; callback is not used
        // either way.
        if (args != null && args.containsKey("BUNDLE_KEY_DSL_REMOTE_UC_PARAM")) {
            sendUcCommand(target, args.getString("BUNDLE_KEY_DSL_REMOTE_UC_PARAM"));
        }
    }

    private void sendUcCommand(final PlayTarget target,
                               final String arguments)
    {
        // Returns silently unless the link was marked restricted and matches(target) accepts the
        // target.
        if (!restricted || !matches(target)) {
            return;
        }

        // Builds "137 <serviceId> <url>" with single spaces; the target derives both parts for
        // this model.
        final String command = "137"
                + " " + target.getServiceId(getDeviceModel())
                + " " + target.buildUrl(getDeviceModel(), arguments);

        if (!TextUtils.isEmpty(command)) {
            sendCommands(new String[] { command }, false);
        }
    }

    @Override
    public boolean checkSubscription(final Subscription subscription) throws ServiceException
    {
        // Not supported for this decoder; every call throws.
        throw new ServiceException(ServiceException.notImplementedException);
    }

    @Override
    public void sendChar(final char text)
    {
        // Other characters are sent as their UTF-16 value without overwrite; for example, 'a'
        // becomes "97  1" then "97  0".
        if (text == ' ') {
            sendSpace();
        }
        else {
            sendCommands(new String[] { (int) text + "  1", (int) text + "  0" }, false);
        }
    }

    @Override
    public void sendText(final String text)
    {
        // Null or empty text sends nothing.
        if (text == null || text.isEmpty()) {
            return;
        }

        try {
            // Parsing only filters the input: text that is not a valid int, such as "12a" or a
            // value beyond int range, sends nothing. NumberFormatException is an
            // IllegalArgumentException, so the single catch covers it.
            @SuppressWarnings("unused")
            int ignored = Integer.parseInt(text);

            // Each digit becomes a KEYBOARD_<digit> release, 50 ms apart; for example, "12" sends
            // KEYBOARD_1 then KEYBOARD_2. A leading '-' passes parseInt but has no KEYBOARD_
            // constant, so valueOf throws before anything is sent.
            for (final char key : text.toCharArray()) {
                try {
                    Thread.sleep(50);
                }
                catch (Exception ignored2) {
                }
                sendCommand(new RcCommand(RcKeyCode.valueOf("KEYBOARD_" + key), RcCommand.RcPressType.RELEASE));
            }
        }
        catch (IllegalArgumentException nfe) {
        }
    }

    @Override
    public void sendSpace()
    {
        // Sends the KEYBOARD_0 press-and-release pair, "28  1" then "28  0", four times without
        // overwrite.
        final Integer space = keyCode(RcKeyCode.KEYBOARD_0);

        for (int i = 0; i < 4; i++) {
            sendCommands(new String[]{space + "  1", space + "  0"}, false);
        }
    }

    @Override
    public void setVolume(int volume)
    {
        // Sends the VOLUME_CHANGE code and the level after one space, replacing queued commands;
        // for example, 50 gives "134 50".
        sendCommands(new String[] {keyCode(RcKeyCode.VOLUME_CHANGE) + " " + volume}, true);
    }

    // Toggles power; the requested state is not used
    public void power(boolean enable, ResultCallback2<Void> callback)
    {
        // Goes through sendCommand, so this sends the RELEASE pair "5  1" and "5  0".
        sendCommand(new RcCommand(RcKeyCode.POWER, RcCommand.RcPressType.RELEASE));
    }

    @Override
    public ApplicationSession getRemoteSession()
    {
        // Returns the session most recently built from a status line or an STC line.
        return session;
    }

    // -----------------------------------------
    // Commands
    // -----------------------------------------

    private void sendCommands(String[] commands, boolean overwrite)
    {
        // Any pending keep-alive is cancelled first and rescheduled only after a successful
        // enqueue, so it fires eight seconds after the last accepted command. With no command
        // reader, before connecting or after release, the commands are dropped.
        keepAlive.cancel();
        if (commandReader != null) {
            // When the remote is enabled and the signal check fails, nothing is queued and the
            // link ends with the Wi-Fi error reason.
            if (device.isRemoteEnabled() && !NetworkUtils.isReachableWithSignal(device, 1)) {
                callback = ConnectionManager.ConnectionState.CONNECTION_ERROR_WIFI_SIGNAL_LOW;
                transitionTo(LinkState.CONNECTION_ERROR);
            } else {
                final boolean okay = commandReader.enqueue(commands, overwrite);
                if (okay) {
                    keepAlive.schedule();
                } else if (controller != null) {
                    // A rejected enqueue reports a device error instead of rescheduling the
                    // keep-alive.
                    controller.onDeviceError(null, DecoderType.DECODEUR_DSL_EVOLUTION);
                }
            }
        }
    }

    /**
     * Posts keepAliveTask on the handler. Scheduling works only after pause() has cleared enabled,
     * and resume() blocks it again. With a null handler no keep-alive is ever sent.
     */
    private class KeepAliveTimer {

        private final String simpleName = KeepAliveTimer.class.getSimpleName();
        private boolean enabled = true;

        private final Runnable keepAliveTask = new Runnable() {
            @Override
            public void run() {
                // Sends "0 0" through sendCommands, which reschedules on success, so keep-alives
                // repeat every eight seconds while no other command is sent.
                sendCommands(new String[] { "0 0" }, true);
            }
        };

        public void pause()
        {
            enabled = false;
            schedule();
        }

        public void resume()
        {
            cancel();
            enabled = true;
        }

        public synchronized void cancel()
        {
            if (handler != null) {
                handler.removeCallbacks(keepAliveTask);
            }
        }

        public synchronized void schedule()
        {
            if (!enabled && handler != null) {
                handler.postDelayed(keepAliveTask, 8000);
            }
        }
    }

    /**
     * Waits at most six seconds for onLine to set sessionName and notify, and skips the wait if a
     * name is already set. Returns false on timeout, on interrupt, or when a wake-up came without
     * a name.
     */
    private boolean awaitStbInfo() {
        if (sessionName == null) {
            synchronized (infoLock) {
                try {
                    infoLock.wait(6000);
                } catch (InterruptedException ie) {
                }
            }
        }

        return (sessionName != null);
    }

    /**
     * Handles non-status lines by their text: "RC" and "KB" report mute false and true, "RB"
     * releases the whole session, and the prefixed forms carry volume, position, share flag or
     * channel.
     */
    private void handleIncoming(final String line) {
        if (line.equals("RC")) {
            if (navigator != null)
                navigator.onMuteChanged(false);
        }
        else if (line.equals("KB")) {
            if (navigator != null)
                navigator.onMuteChanged(true);
        }
        else if (line.equals("RB")) {
            release();
        }
        else if (line.startsWith("STVRC")) {
            int current = -1;
            try {
                // The value is parsed as a float and truncated, so "STVRC12.7" gives 12; an
                // unparsable value is ignored.
                current = (int) Float.parseFloat(line.substring("STVRC".length()));
                if (navigator != null)
                    navigator.onVolumeChanged(current);
            }
            catch (NumberFormatException nfe) {
            }
        }
        else if (line.startsWith("STVSP")) {
            int current = -1;
            try {
                current = (int) Float.parseFloat(line.substring("STVSP".length()));
                if (navigator != null)
                    navigator.onPositionChanged(current);
            }
            catch (NumberFormatException nfe) {
            }
        }
        else if (line.startsWith("STP")) {
            String temp = line.substring("STP".length());
            // STP1 clears the share flag and STP0 sets it. Any other value keeps the flag, but the
            // navigator is still notified.
            if ("1".equals(temp))
                shared = false;
            else if ("0".equals(temp))
                shared = true;

            if (navigator != null)
                navigator.onConnectedChanged(shared);
        }
        else if (line.startsWith("STC")) {
            // The value between "STC" and the first hyphen is the program number
            int hyphen = line.indexOf("-");
            // hyphen is at least 3 here because the line starts with "STC". "STC42-..." gives
            // channel 42, while "STC-..." yields an empty number and is ignored.
            if (hyphen > 0) {
                String k = line.substring("STC".length(), hyphen);
                try {
                    int offset = Integer.parseInt(k);
                    LiveSession liveSession = new LiveSession();
                    ProgramInfo programInfo = new ProgramInfo();
                    programInfo.setChannelId(offset);
                    liveSession.setProgramInfo(programInfo);
                    ApplicationSession session = new ApplicationSession();
                    session.setLiveSession(liveSession);
                    DslEvolutionRemote.this.session = session;
                    if (notifier != null) {
                        notifier.onMessage(session, DecoderType.DECODEUR_DSL_EVOLUTION);
                    }
                }
                catch (NumberFormatException nfe) {
                }
            }
        }
    }

    /**
     * Connect path: COMMAND, INFORMATION, OK, TRAME_WAITING, then CONNECTED or CONNECTION_ERROR.
     * COMMAND_RETRY and COMMAND_FAILURE are side paths.
     */
    private enum LinkState
    {
        CONNECT_SOCKET_COMMAND,
        CONNECT_SOCKET_COMMAND_RETRY,
        CONNECT_SOCKET_INFORMATION,
        CONNECT_SOCKET_ERROR,
        CONNECT_SOCKET_OK,
        TRAME_WAITING,
        CONNECTED,
        CONNECTION_ERROR,
        COMMAND_FAILURE
    }
}
