/*
 * Implements the app's remote control interface on top of a bound RCServiceAbs. bind starts an
 * Android service binding, and the connection callback stores the service and calls connect on it.
 * Most methods forward through getService, which throws RC_SERVICE_NOT_BOUND until binding
 * completes. Query methods catch that and return a fallback instead (false, NONE, -1 or null).
 * Session commands are built as text by NcBoxCommands and sent as text. fetchInfo makes a blocking
 * request and reply for the fiber box type by waiting on a latch that its callback releases.
 */
package com.welvelia.android.tv.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlListener;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException.RemoteControlErrorCode;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.model.remote.RemoteBase;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.remote.connection.ConnectionManager.ConnectionState;
import com.welvelia.android.tv.remote.connection2.RemoteConnector;
import com.welvelia.android.tv.remote.ncbox.NcBoxCommands;
import com.welvelia.android.tv.remote.ncbox.NcBoxConnection;
import com.welvelia.android.tv.remote.ncbox.NcBoxListener;
import com.welvelia.android.tv.remote.ncbox.RemoteResponse;
import com.welvelia.android.tv.remote.ncbox.data.model.labox.LaBoxAction;
import com.welvelia.android.tv.remote.service.RCServiceAbs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteControl implements com.welvelia.android.tv.service.RemoteControl {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteControl.class);
    /** Bound remote control service. */
    private RCServiceAbs service;

    /** Reference to app context for service. */
    private Context context;

    /** Nc box command builder. */
    private NcBoxCommands ncBox;

    /** Intent action. */
    private String action = null;

    /** Flag service binded or not */
    private boolean bound = false;

    /**
     * Ctor from the application context holder.
     * @param hCtx application context holder
     */
    public RemoteControl(final AppContext hCtx) {
        // Uses the Application context so the binding is not tied to one screen. The bind action
        // must be set here before bind runs.
        this(hCtx.getApplication());
        action = hCtx.getParentalInfo().bindAction;
    }

    /** Ctor. */
    private RemoteControl(final Context ctx) {
        // Save reference
        context = ctx;
        ncBox = new NcBoxCommands(ctx);
    }

    @Override
    public void bind(final Class<?> cl) {

        // Bind service intent
        Intent intent = new Intent(context, cl);
        intent.setAction(action);

        // Binding is asynchronous. service stays null until onServiceConnected fires, so calls
        // made right after bind throw RC_SERVICE_NOT_BOUND. BIND_AUTO_CREATE starts the service if
        // it is not running.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /** Connection to service. */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // A binder of any other type is ignored, leaving service null.
            if (binder instanceof RCServiceAbs.LocalBinder) {

                RCServiceAbs.LocalBinder localBinder = (RCServiceAbs.LocalBinder) binder;
                service = localBinder.getService();

                bound = true;
                if (service != null) {
                    service.connect();
                }

            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Tells the service to disconnect before the reference is dropped.
            if (service != null) {
                service.disconnect();
            }
            service = null;
            bound = false;
        }
    };

    @Override
    public void connect() throws RemoteControlException {
        getService().connect();
    }

    @Override
    public void disconnect() throws RemoteControlException {
        getService().disconnect();
    }

    /**
     * The single gate for every forwarding call. Callers get a typed error instead of a
     * NullPointerException while unbound.
     */
    public RCServiceAbs getService() throws RemoteControlException {
        if (service == null) {
            throw new RemoteControlException(RemoteControlErrorCode.RC_SERVICE_NOT_BOUND);
        }
        return service;
    }

    @Override
    public boolean isConnected() {
        try {
            return getService().getConnectionState() == ConnectionState.CONNECTED;
        } catch (RemoteControlException e) {
            return false;
        }
    }

    @Override
    public DecoderType getDecoderType() {
        try {
            return getService().getDecoderType();
        } catch (RemoteControlException e) {
            return DecoderType.NONE;
        }
    }

    @Override
    public void addListener(final RemoteControlListener listener) {
        // The listener is passed to RemoteConnector together with this instance and is not stored
        // here.
        RemoteConnector.connect(context, this, listener);
    }

    @Override
    public void tune(final SFRChannel chan) throws RemoteControlException {
        getService().playChannel(chan);
    }

    @Override
    public void openSection(final HomeSection section) throws RemoteControlException {
        getService().sendConfiguration(section);
    }

    @Override
    public void sendCommand(final String cmd) throws RemoteControlException {
        // A raw command string goes to the service's sendText. User text in sendText below goes to
        // sendSearch instead.
        getService().sendText(cmd);
    }

    @Override
    public void sendText(final String text) throws RemoteControlException {
        getService().sendSearch(text);
    }

    @Override
    public void playPvr(final String id, final String epgId, final int mf) throws RemoteControlException {
        // The instance builder is needed because NcBoxCommands was created with the context. The
        // static one in prepare is not.
        sendCommand(ncBox.buildSessionPvrCastStart(id, epgId, mf));
    }

    @Override
    public void playVod(final String id, final String sta, final String endt, final String correctIndex,
            final int mf) throws RemoteControlException {
        sendCommand(ncBox.buildSessionVodCastStart(id, sta, endt, correctIndex, mf));
    }

    @Override
    public void prepare() throws RemoteControlException {
        sendCommand(NcBoxCommands.buildGetSessionsStatus());
    }

    @Override
    public boolean isReady() {
        try {
            // Readiness is the boolean result of a volume request with no callback, and false
            // while unbound.
            return getService().requestVolume(null);
        } catch (RemoteControlException e) {
            return false;
        }
    }

    @Override
    public void play(final PlayTarget target, final Bundle bundle) throws RemoteControlException {
        getService().playContent(target, bundle, null);
    }

    @Override
    public void sendCommand(final RcCommand cmd) throws RemoteControlException {
        getService().sendCommand(cmd);
    }

    @Override
    public RemoteBase getRemoteBase() throws RemoteControlException {
        return getService().getCurrentDetails();
    }

    @Override
    public void pressChar(final char key) throws RemoteControlException {
        getService().sendKey(key);
    }

    @Override
    public void reset() throws RemoteControlException {
        getService().stopPlayback();
    }

    @Override
    public int getState() {
        try {
            return getService().getCurrentPosition();
        } catch (RemoteControlException e) {
            return -1;
        }
    }

    @Override
    public void pressKey(final int level) throws RemoteControlException {
        getService().sendDigit(level);
    }

    @Override
    public String getRemoteValueOrNull(String key, final Long timeout) throws RemoteControlException {
        String value = null;
        // When unbound, getDecoderType returns NONE, so this switch falls to the default case and
        // throws NOT_SUPPORTED rather than RC_SERVICE_NOT_BOUND.
        switch (getDecoderType()) {
        case DECODEUR_FIBRE_ONE_BOX:
            RemoteResponse response = fetchInfo(ncBox.buildGetToken(key), timeout);
            // Reads "Token" only when the reply's action is GetToken. A different action, missing
            // data or a missing "Token" key (JSONException) all leave the value null.
            if (response != null && LaBoxAction.GetToken.name().equals(response.action)) {
                JSONObject data = response.data;
                if (data != null) {
                    try {
                        value = data.getString("Token");
                    } catch (JSONException e) { }
                }
            }
            break;
        case DECODEUR_DSL_EVOLUTION:
        case DECODEUR_DSL_NETGEM:
            throw new RemoteControlException(RemoteControlErrorCode.DSL_DECODER_NOT_SUPPORTED);
        default:
            throw new RemoteControlException(RemoteControlErrorCode.NOT_SUPPORTED);
        }
        return value;
    }

    @Override
    public String getRemoteValue(final String command, final Long timeout) throws RemoteControlException {
        // A null reply becomes NO_RESPONSE. Otherwise the reply's own toString is returned.
        RemoteResponse info = fetchInfo(command, timeout);
        String result = null;
        if (info != null) {
            result = info.toString();
        } else {
            throw new RemoteControlException(RemoteControlErrorCode.NO_RESPONSE);
        }
        return result;
    }

    private RemoteResponse fetchInfo(final String command, final Long timeout) throws RemoteControlException {
        RemoteResponse result = null;
        switch (getDecoderType()) {
        case DECODEUR_FIBRE_ONE_BOX:
            // Count 1: whichever of the three callbacks fires first releases the waiting thread.
            CountDownLatch latch = new CountDownLatch(1);
            ResultCallback2 cb = new ResultCallback2(latch);
            // The timeout is handled by NcBoxConnection. await has no timeout of its own, so this
            // thread blocks until a callback fires or the thread is interrupted.
            new NcBoxConnection(getService(), command, cb, timeout).start();
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Keep the interrupt status for the caller and report that no answer came.
                Thread.currentThread().interrupt();
                throw new RemoteControlException(RemoteControlErrorCode.NO_RESPONSE);
            }
            // Rethrows any error the callback recorded, such as a timeout reported as NO_RESPONSE.
            result = cb.getResult();
            break;
        case DECODEUR_DSL_EVOLUTION:
        case DECODEUR_DSL_NETGEM:
            throw new RemoteControlException(RemoteControlErrorCode.DSL_DECODER_NOT_SUPPORTED);
        default:
            throw new RemoteControlException(RemoteControlErrorCode.NOT_SUPPORTED);
        }
        return result;
    }

    @Override
    public boolean isSubscribed(final Subscription subscription) throws ServiceException {
        return getService().execute(subscription);
    }

    @Override
    public RcKey getRcKey() {
        // Returns null when the service is not bound.
        RcKey key = null;
        try {
            key = getService().getCurrentInfo();
        } catch (RemoteControlException e) { }
        return key;
    }

    /**
     * Holds a single outcome from the connection thread. Writes made before countDown
     * happen-before reads made after await returns, so getResult sees them without extra locking.
     */
    private class ResultCallback2 implements NcBoxListener {
        private CountDownLatch latch;
        private RemoteResponse result;
        private RemoteControlException error;

        public ResultCallback2(final CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onSuccess(final RemoteResponse response) {
            result = response;
            latch.countDown();
        }

        @Override
        public void onTimeout() {
            // A timeout is recorded as NO_RESPONSE and surfaces from getResult.
            error = new RemoteControlException(RemoteControlErrorCode.NO_RESPONSE);
            latch.countDown();
        }

        @Override
        public void onFailure(final RemoteControlException e) {
            error = e;
            latch.countDown();
        }

        public RemoteResponse getResult() throws RemoteControlException {

            // A recorded error takes precedence over any result. A success delivered with a null
            // response returns null, which getRemoteValue then turns into NO_RESPONSE.
            if (error != null) {
                throw error;
            }

            return result;
        }
    }

}
