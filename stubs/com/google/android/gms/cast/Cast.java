// Stand-in for Google Play services' Cast API (not served here). The receivers are in-process: each cast device
// runs at most one receiver application, with a session id, a status text, a volume and the message channels
// that senders register; what a sender changes is told to the Cast.Listener of every client connected to it.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Cast {

    /** Status code of a join when the receiver runs no such application (the real CastStatusCodes value). */
    static final int APPLICATION_NOT_RUNNING = 2005;
    /** Status code of a call made before the client connected. */
    static final int NOT_CONNECTED = 7;

    public static final Api<CastOptions> API = new Api<>("Cast.API");

    public static final CastApi CastApi = new CastApi.Impl();

    private Cast() {
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        final Listener castListener;

        CastOptions(Builder builder) {
            castDevice = builder.castDevice;
            castListener = builder.castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            final CastDevice castDevice;
            final Listener castListener;

            Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            /**
             * Ignores its argument and only returns the builder in this stub, whereas Google Play
             * services turns the Cast client's verbose logging on or off.
             */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public interface CastApi {

        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

        PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId, String sessionId);

        PendingResult<Status> stopApplication(GoogleApiClient client);

        String getApplicationStatus(GoogleApiClient client);

        double getVolume(GoogleApiClient client);

        void setVolume(GoogleApiClient client, double volume) throws IOException;

        void setMute(GoogleApiClient client, boolean mute) throws IOException;

        boolean isMute(GoogleApiClient client);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        final class Impl implements CastApi {

            @Override
            public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
                Receiver receiver = Receiver.of(client);
                if (receiver == null) {
                    return new PendingResult<ApplicationConnectionResult>(new ConnectionResult(new Status(NOT_CONNECTED), null, false));
                }
                boolean launched = !applicationId.equals(receiver.applicationId);
                if (launched) {
                    receiver.applicationId = applicationId;
                    receiver.sessionId = UUID.randomUUID().toString();
                    receiver.notifyListeners(false, -1);
                }
                return new PendingResult<ApplicationConnectionResult>(new ConnectionResult(Status.RESULT_SUCCESS, receiver, launched));
            }

            @Override
            public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId, String sessionId) {
                Receiver receiver = Receiver.of(client);
                if (receiver == null) {
                    return new PendingResult<ApplicationConnectionResult>(new ConnectionResult(new Status(NOT_CONNECTED), null, false));
                }
                if (receiver.applicationId == null || !receiver.applicationId.equals(applicationId)
                        || (sessionId != null && !sessionId.equals(receiver.sessionId))) {
                    return new PendingResult<ApplicationConnectionResult>(new ConnectionResult(new Status(APPLICATION_NOT_RUNNING), null, false));
                }
                return new PendingResult<ApplicationConnectionResult>(new ConnectionResult(Status.RESULT_SUCCESS, receiver, false));
            }

            @Override
            public PendingResult<Status> stopApplication(GoogleApiClient client) {
                Receiver receiver = Receiver.of(client);
                if (receiver == null) {
                    return new PendingResult<>(new Status(NOT_CONNECTED));
                }
                receiver.applicationId = null;
                receiver.sessionId = null;
                receiver.applicationStatus = null;
                receiver.callbacks.clear();
                receiver.notifyListeners(false, 0);
                return new PendingResult<>(Status.RESULT_SUCCESS);
            }

            @Override
            public String getApplicationStatus(GoogleApiClient client) {
                Receiver receiver = Receiver.of(client);
                return receiver != null ? receiver.applicationStatus : null;
            }

            @Override
            public double getVolume(GoogleApiClient client) {
                return Receiver.connected(client).volume;
            }

            @Override
            public void setVolume(GoogleApiClient client, double volume) {
                Receiver receiver = Receiver.connected(client);
                // Out-of-range volumes are clipped to 0..1, as in Google Play services. A NaN
                // volume, though, passes through the clamp and is stored here, where the library
                // throws IllegalArgumentException for an infinite or NaN volume.
                receiver.volume = Math.max(0, Math.min(1, volume));
                receiver.notifyListeners(true, -1);
            }

            @Override
            public void setMute(GoogleApiClient client, boolean mute) {
                Receiver receiver = Receiver.connected(client);
                receiver.muted = mute;
                receiver.notifyListeners(true, -1);
            }

            @Override
            public boolean isMute(GoogleApiClient client) {
                return Receiver.connected(client).muted;
            }

            @Override
            public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) {
                // A null or empty namespace is stored as any other key in this stub, where Google
                // Play services throws IllegalArgumentException for it.
                Receiver.connected(client).callbacks.put(namespace, callbacks);
            }

            @Override
            public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) {
                Receiver.connected(client).callbacks.remove(namespace);
            }

            @Override
            public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
                // Nothing is delivered in this stub: the message reaches no receiver and no
                // registered callback. Google Play services sends it over the namespace's channel
                // to the running receiver application.
                Receiver receiver = Receiver.of(client);
                if (receiver == null || receiver.applicationId == null) {
                    return new PendingResult<>(new Status(receiver == null ? NOT_CONNECTED : APPLICATION_NOT_RUNNING));
                }
                return new PendingResult<>(Status.RESULT_SUCCESS);
            }
        }
    }

    private static final class ConnectionResult implements ApplicationConnectionResult {
        private final Status status;
        private final Receiver receiver;
        private final boolean launched;

        ConnectionResult(Status status, Receiver receiver, boolean launched) {
            this.status = status;
            this.receiver = receiver;
            this.launched = launched;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return receiver != null ? new ApplicationMetadata(receiver.applicationId) : null;
        }

        @Override
        public String getApplicationStatus() {
            return receiver != null ? receiver.applicationStatus : null;
        }

        @Override
        public String getSessionId() {
            return receiver != null ? receiver.sessionId : null;
        }

        @Override
        public boolean getWasLaunched() {
            return launched;
        }
    }

    /** The receiver side of one cast device, shared by every client connected to it. */
    static final class Receiver {
        private static final Map<String, Receiver> RECEIVERS = new HashMap<>();
        private static final Handler MAIN = new Handler(Looper.getMainLooper());

        final CastDevice device;
        final Map<String, MessageReceivedCallback> callbacks = new HashMap<>();
        final List<GoogleApiClient> clients = new ArrayList<>();
        String applicationId;
        String sessionId;
        String applicationStatus;
        double volume = 1.0;
        boolean muted;

        private Receiver(CastDevice device) {
            this.device = device;
        }

        /** The receiver a connected client talks to, or null before it connected. */
        static synchronized Receiver of(GoogleApiClient client) {
            Object options = client != null && client.isConnected() ? client.getApiOptions(API) : null;
            if (!(options instanceof CastOptions)) {
                return null;
            }
            CastOptions castOptions = (CastOptions) options;
            Receiver receiver = RECEIVERS.get(castOptions.castDevice.getDeviceId());
            if (receiver == null) {
                receiver = new Receiver(castOptions.castDevice);
                RECEIVERS.put(castOptions.castDevice.getDeviceId(), receiver);
            }
            if (!receiver.clients.contains(client)) {
                receiver.clients.add(client);
            }
            return receiver;
        }

        static Receiver connected(GoogleApiClient client) {
            Receiver receiver = of(client);
            if (receiver == null) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return receiver;
        }

        /**
         * Tells the listener of each client still connected of a volume change, an application status change or
         * (disconnectCode >= 0) the end of the application.
         */
        void notifyListeners(final boolean volumeChanged, final int disconnectCode) {
            for (GoogleApiClient client : new ArrayList<>(clients)) {
                final Listener listener = ((CastOptions) client.getApiOptions(API)).castListener;
                if (!client.isConnected()) {
                    clients.remove(client);
                    continue;
                }
                if (listener == null) {
                    continue;
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (volumeChanged) {
                            listener.onVolumeChanged();
                        } else if (disconnectCode >= 0) {
                            listener.onApplicationDisconnected(disconnectCode);
                        } else {
                            listener.onApplicationStatusChanged();
                        }
                    }
                });
            }
        }
    }
}
