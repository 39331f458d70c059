/*
 * Drives a DSL set-top box through UPnP SOAP calls made by RemoteControlClient2. start stores the
 * listeners and runs handleState, which fetches the box's device description from the host held in
 * id. It then adopts the embedded device offering urn:RemoteControl and reports CONNECTED or
 * CONNECTION_ERROR_STB to the controller. Until that succeeds upnpDevice stays null, and every
 * key, volume and service call is skipped. Key commands are mapped through KEY_NAMES, and
 * navigation keys first check the power state and send POWER when the box is off.
 */
package com.welvelia.android.tv.remote.connection;

import android.os.Bundle;
import android.text.TextUtils;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcCommand.RcKeyCode;
import com.welvelia.android.tv.model.remote.RcCommand.RcPressType;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.remote.soap.RemoteControlClient2;
import com.welvelia.android.tv.remote.session.ApplicationSession;
import com.welvelia.android.tv.remote.session.SessionBase;
import com.welvelia.android.tv.remote.connection2.NetworkUtils;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.upnp.DeviceDescriptionLoader;
import com.welvelia.android.upnp.ExecutorPool;
import com.welvelia.android.upnp.FetchTask;
import com.welvelia.android.upnp.ResultCallback2;
import com.welvelia.android.upnp.SoapException;
import com.welvelia.android.model.Device;
import com.welvelia.android.model.DeviceRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;

public class UpnpDslRemote extends SessionBase {
    private static final Logger LOG = LoggerFactory.getLogger(UpnpDslRemote.class);

    /**
     * Maps remote keys to the names passed to keyPress and keyRelease; a key with no entry makes
     * keyName return null and is never sent. It is built as an anonymous HashMap subclass with an
     * instance initializer, hence its own serialVersionUID.
     */
    private static final HashMap<RcKeyCode, String> KEY_NAMES = new HashMap<RcKeyCode, String>() {
        private static final long serialVersionUID = 4207049321486126278L;
        {
            put(RcKeyCode.POWER, "STANDBY");
            put(RcKeyCode.HOME, "HOME");
            put(RcKeyCode.GO_UP, "UP");
            put(RcKeyCode.GO_LEFT, "LEFT");
            put(RcKeyCode.OK, "OK");
            put(RcKeyCode.GO_RIGHT, "RIGHT");
            put(RcKeyCode.GO_DOWN, "DOWN");
            put(RcKeyCode.BACK, "BACK");
            put(RcKeyCode.BACKWARD, "BACKWARD");
            put(RcKeyCode.PLAY_PAUSE, "PLAY");
            put(RcKeyCode.FORWARD, "FORWARD");
            put(RcKeyCode.VOLUME_LESS, "VOLUME_DOWN");
            put(RcKeyCode.RECORD, "REC");
            put(RcKeyCode.VOLUME_MORE, "VOLUME_UP");
            put(RcKeyCode.VOLUME_CHANGE, "");
            put(RcKeyCode.KEYBOARD_1, "NUM_1");
            put(RcKeyCode.KEYBOARD_2, "NUM_2");
            put(RcKeyCode.KEYBOARD_3, "NUM_3");
            put(RcKeyCode.KEYBOARD_4, "NUM_4");
            put(RcKeyCode.KEYBOARD_5, "NUM_5");
            put(RcKeyCode.KEYBOARD_6, "NUM_6");
            put(RcKeyCode.KEYBOARD_7, "NUM_7");
            put(RcKeyCode.KEYBOARD_8, "NUM_8");
            put(RcKeyCode.KEYBOARD_9, "NUM_9");
            put(RcKeyCode.KEYBOARD_0, "NUM_0");
            put(RcKeyCode.SPACE, "SPACE");
        }
    };

    private UpnpState state6;
    /**
     * Embedded UPnP device offering urn:RemoteControl. It is null until discovery succeeds, and
     * every SOAP helper checks it first, so commands issued earlier are dropped without notice.
     */
    private Device upnpDevice;
    private RcKeyCode lastKey = null;

    public UpnpDslRemote(ConnectionContext connectionContext, String deviceName) {
        super(connectionContext, deviceName);
    }

    @Override
    public DecoderType getDeviceModel() {
        return DecoderType.DECODEUR_DSL_NETGEM;
    }

    /**
     * Queries the power state rather than the volume. With a callback, the query runs
     * asynchronously, the result goes to the callback, and false is returned. Without one, the
     * call blocks and returns true only when the reported state equals Integer 1. A SoapException,
     * a null upnpDevice or a weak signal all yield false. A weak signal also reports
     * CONNECTION_ERROR_WIFI_SIGNAL_LOW when a controller is set.
     */
    @Override
    public boolean requestVolume(ResultCallback2<Integer> callback) {
        if (null != callback) {
            if (NetworkUtils.isReachableWithSignal(this.device, 1)) {
                if (null != this.upnpDevice) {
                    RemoteControlClient2.getInstance().getPowerState(this.upnpDevice, callback);
                }
            } else if (null != this.controller) {
                this.controller.onStateChanged(ConnectionManager.ConnectionState.CONNECTION_ERROR_WIFI_SIGNAL_LOW);
            }
        } else {
            if (NetworkUtils.isReachableWithSignal(device, 1)) {
                if (null != upnpDevice) {
                    try {
                        return RemoteControlClient2.getInstance().getPowerState(upnpDevice).equals(1);
                    } catch (SoapException e) {
                    }
                }
            } else if (null != controller) {
                controller.onStateChanged(ConnectionManager.ConnectionState.CONNECTION_ERROR_WIFI_SIGNAL_LOW);
            }
        }
        return false;
    }

    /**
     * Listeners must be stored before handleState runs, because the OK and error steps report
     * through controller and stay silent when it is null.
     */
    @Override
    public void start(RemoteListener remoteListener, SettingsListener settingsListener, ScanListener scanListener) {
        controller = remoteListener;
        navigator = settingsListener;
        notifier = scanListener;
        handleState(UpnpState.UPNP_CONNECT);
    }

    @Override
    public void release() {
    }

    /**
     * Runs one connection step. UPNP_CONNECT starts an asynchronous fetch whose callbacks re-enter
     * with UPNP_OK or UPNP_CONNECT_ERROR, and those two steps only forward CONNECTED or
     * CONNECTION_ERROR_STB to the controller.
     */
    private void handleState(UpnpState state) {
        this.state6 = state;
        switch (this.state6) {
            case UPNP_CONNECT:
                // Without an id there is no host to fetch from, so the step fails at once;
                // release() is empty in this class and has no effect here.
                if (null == this.id) {
                    release();
                    handleState(UpnpState.UPNP_CONNECT_ERROR);
                    return;
                }
                // id is used as the host name in the description URL, on port 24576.
                ExecutorPool.getInstance().execute(new FetchTask("http://" + this.id + ":24576/devices/SetTopBox/description.xml", new ResultCallback2<DeviceRecord>() {
                    @Override // com.welvelia.android.upnp.ResultCallback2
                    public void onSuccess(DeviceRecord deviceRecord) {
                        // The loop does not stop at the first match. Each embedded device with a
                        // urn:RemoteControl service overwrites upnpDevice and triggers UPNP_OK
                        // again, so the last match is kept. If none match, no state is reported at
                        // all.
                        for (Device device : deviceRecord.getDevice().getEmbeddedDevices()) {
                            if (device != null && device.findService("urn:RemoteControl") != null) {
                                try {
                                    // A SoapException from loading the service descriptions is
                                    // swallowed, and the device is still adopted.
                                    DeviceDescriptionLoader.getInstance().loadServiceDescriptionsInNamespace(device, "");
                                } catch (SoapException e) {
                                }
                                UpnpDslRemote.this.upnpDevice = device;
                                // restricted gates sendUcParam; it is true when the base device
                                // recognises this decoder model for the box's model number.
                                if (UpnpDslRemote.this.device.isDeviceOfType(UpnpDslRemote.this.getDeviceModel(), UpnpDslRemote.this.upnpDevice.getModelNumber())) {
                                    UpnpDslRemote.this.restricted = true;
                                } else {
                                    UpnpDslRemote.this.restricted = false;
                                }
                                UpnpDslRemote.this.handleState(UpnpState.UPNP_OK);
                            }
                        }
                    }

                    @Override // com.welvelia.android.upnp.ResultCallback2
                    public void onError(Exception exc) {
                        UpnpDslRemote.this.handleState(UpnpState.UPNP_CONNECT_ERROR);
                    }
                }));
                return;
            case UPNP_OK:
                if (null != this.controller) {
                    this.controller.onStateChanged(ConnectionManager.ConnectionState.CONNECTED);
                    return;
                }
                return;
            case UPNP_CONNECT_ERROR:
                if (null != this.controller) {
                    this.controller.onStateChanged(ConnectionManager.ConnectionState.CONNECTION_ERROR_STB);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static String keyName(RcKeyCode keyCode) {
        return KEY_NAMES.get(keyCode);
    }

    @Override
    public void sendCommand(RcCommand rcCommand) {
        // PRESS and LONG_PRESS send only keyPress, while RELEASE sends keyPress then keyRelease,
        // so a HOME release issues a press and a release of "HOME". A key missing from KEY_NAMES
        // still goes through releaseStandby, but nothing is sent for it.
        String keyName = keyName(rcCommand.getKey());
        switch (rcCommand.getPressType()) {
            case PRESS:
            case LONG_PRESS:
                releaseStandby(rcCommand.getKey());
                if (null != keyName) {
                    sendKeyPress(keyName, null);
                    return;
                }
                return;
            case RELEASE:
                releaseStandby(rcCommand.getKey());
                if (null != keyName) {
                    sendKeyPress(keyName, null);
                    queryKeyEnabled(keyName, null);
                    this.lastKey = null;
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void setHomeSection(HomeSection homeSection) {
    }

    @Override
    public void sendRaw(String str) {
    }

    // Navigation keys wake the decoder first when it is not powered on
    private void releaseStandby(RcKeyCode rc) {
        switch (rc) {
            case BACK:
            case GO_UP:
            case GO_DOWN:
            case GO_LEFT:
            case GO_RIGHT:
            case OK:
            case HOME:
                // A null callback makes requestVolume the blocking power check, where true means
                // the box is already on. The POWER release below re-enters sendCommand, but POWER
                // falls to default here, so it does not recurse.
                if (requestVolume((ResultCallback2<Integer>) null)) {
                    return;
                }
                sendCommand(new RcCommand(RcKeyCode.POWER, RcPressType.RELEASE));
                return;
            default:
                return;
        }
    }

    @Override
    public void playContent(PlayTarget playTarget, Bundle bundle, ResultCallback2<Void> resultCallback) throws RemoteControl.RemoteControlException {
        // Only bundles carrying BUNDLE_KEY_DSL_REMOTE_UC_PARAM do anything, and that key's string
        // becomes the buildUrl parameter. A null or other bundle is ignored without calling
        // resultCallback.
        if (bundle != null && bundle.containsKey("BUNDLE_KEY_DSL_REMOTE_UC_PARAM")) {
            sendUcParam(playTarget, bundle.getString("BUNDLE_KEY_DSL_REMOTE_UC_PARAM"), resultCallback);
        }
    }

    private void sendUcParam(PlayTarget playTarget, String str, ResultCallback2<Void> resultCallback) {
        // Needs restricted from discovery and matches from the base class. An empty or null
        // serviceId also sends nothing, and no skipped path calls resultCallback.
        if (this.restricted && matches(playTarget)) {
            String serviceId = playTarget.getServiceId(getDeviceModel());
            String buildUrl = playTarget.buildUrl(getDeviceModel(), str);
            if (!TextUtils.isEmpty(serviceId)) {
                sendKeyAndValue(serviceId, buildUrl, resultCallback);
            }
        }
    }

    @Override
    public boolean checkSubscription(Subscription subscription) throws ServiceException {
        // Always throws, so subscription checks are not supported for this decoder.
        throw new ServiceException(ServiceException.notImplementedException);
    }

    @Override
    public void sendChar(char c) {
        // A space goes through sendSpace. Any other character is sent as its own one-character key
        // name without passing through KEY_NAMES, so 'a' becomes keyPress("a") followed by
        // keyRelease("a").
        if (' ' == c) {
            sendSpace();
            return;
        }
        sendKeyPress(String.valueOf(c), null);
        queryKeyEnabled(String.valueOf(c), null);
    }

    @Override
    public void sendText(String str) {
    }

    @Override
    public void sendSpace() {
        // Each pass is a full KEYBOARD_0 release, so one space sends four NUM_0 press-and-release
        // pairs.
        for (int i = 0; i < 4; i++) {
            sendCommand(new RcCommand(RcKeyCode.KEYBOARD_0, RcPressType.RELEASE));
        }
    }

    @Override
    public void setVolume(final int level) {
        // The level goes to the client's setVolume. The inherited state field changes only on
        // success; errors are ignored and leave it as it was.
        sendChannelNumber(level, new ResultCallback2<Void>() {
            @Override // com.welvelia.android.upnp.ResultCallback2
            public void onSuccess(Void aVoid) {
                UpnpDslRemote.this.state = level;
            }

            @Override // com.welvelia.android.upnp.ResultCallback2
            public void onError(Exception exc) {
            }
        });
    }

    @Override
    public ApplicationSession getRemoteSession() {
        // No application session exists for this decoder, so callers get null.
        return null;
    }

    private void sendKeyAndValue(String key, String value, ResultCallback2<Void> callback) {
        // Uses the same reachability check as requestVolume: with a weak signal nothing is sent
        // and the controller gets CONNECTION_ERROR_WIFI_SIGNAL_LOW. The caller's callback is not
        // forwarded, so setService's result goes to an empty callback.
        if (NetworkUtils.isReachableWithSignal(this.device, 1)) {
            if (null != this.upnpDevice) {
                RemoteControlClient2.getInstance().setService(this.upnpDevice, key, value, new ResultCallback2<Boolean>() {
                    @Override // com.welvelia.android.upnp.ResultCallback2
                    public void onSuccess(Boolean bool) {
                    }

                    @Override // com.welvelia.android.upnp.ResultCallback2
                    public void onError(Exception exc) {
                    }
                });
            }
        } else if (null != this.controller) {
            this.controller.onStateChanged(ConnectionManager.ConnectionState.CONNECTION_ERROR_WIFI_SIGNAL_LOW);
        }
    }

    /**
     * Sends a keyRelease for the key, completing the stroke that sendKeyPress starts.
     */
    private void queryKeyEnabled(String key, ResultCallback2<Boolean> callback) {
        if (null != this.upnpDevice) {
            RemoteControlClient2.getInstance().keyRelease(this.upnpDevice, key, callback);
        }
    }

    private void sendKeyPress(String key, ResultCallback2<Void> callback) {
        if (null != this.upnpDevice) {
            RemoteControlClient2.getInstance().keyPress(this.upnpDevice, key, callback);
        }
    }

    /**
     * Forwards the number to the client's setVolume.
     */
    private void sendChannelNumber(int channelNumber, ResultCallback2<Void> callback) {
        if (null != this.upnpDevice) {
            RemoteControlClient2.getInstance().setVolume(this.upnpDevice, channelNumber, callback);
        }
    }

    /**
     * Connection steps for handleState, where UPNP_CONNECT leads to either UPNP_OK or
     * UPNP_CONNECT_ERROR.
     */
    private enum UpnpState {
        UPNP_CONNECT,
        UPNP_OK,
        UPNP_CONNECT_ERROR
    }
}
