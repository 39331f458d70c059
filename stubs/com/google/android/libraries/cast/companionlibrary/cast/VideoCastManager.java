// Stand-in for the cast companion library's VideoCastManager (not served here): finds the cast routes of the
// configured receiver application, connects to the device whose route is selected, launches the application,
// loads and controls media through its RemoteMediaPlayer, sends data messages on the configured channel, and
// tells every event to its consumers on the main thread.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {

    private static VideoCastManager instance;

    private final Context context;
    private final CastConfiguration configuration;
    private final MediaRouter router;
    private final MediaRouteSelector selector;
    private final List<VideoCastConsumer> consumers = new ArrayList<>();
    private GoogleApiClient apiClient;
    private CastDevice device;
    private RemoteMediaPlayer remoteMediaPlayer;
    private boolean stopOnDisconnect = true;
    private int uiCounter;

    private VideoCastManager(Context context, CastConfiguration configuration) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        router = MediaRouter.getInstance(context);
        selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaRouter.CATEGORY_CAST + "/" + configuration.getApplicationId()).build();
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo route) {
                for (VideoCastConsumer consumer : consumers()) {
                    consumer.onCastDeviceDetected(route);
                    consumer.onCastAvailabilityChanged(true);
                }
            }

            @Override
            public void onRouteSelected(MediaRouter r, MediaRouter.RouteInfo route) {
                onDeviceSelected(CastDevice.getFromBundle(route.getExtras()), route);
            }

            @Override
            public void onRouteUnselected(MediaRouter r, MediaRouter.RouteInfo route) {
                onDeviceSelected(null, route);
            }
        }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    /** One manager per application process: a new application object (a new run of the app) gets a new one. */
    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new VideoCastManager(context, configuration);
        }
        return instance;
    }

    public static VideoCastManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return instance;
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        if (consumer != null && !consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.remove(consumer);
    }

    private List<VideoCastConsumer> consumers() {
        return new ArrayList<>(consumers);
    }

    public MediaRouteButton addMediaRouterButton(MediaRouteButton button) {
        button.setRouteSelector(selector);
        return button;
    }

    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null && item.getActionView() instanceof MediaRouteButton) {
            ((MediaRouteButton) item.getActionView()).setRouteSelector(selector);
        }
        return item;
    }

    public boolean isAnyRouteAvailable() {
        return router.isRouteAvailable(selector, 0);
    }

    public void incrementUiCounter() {
        if (uiCounter++ == 0) {
            for (VideoCastConsumer consumer : consumers()) {
                consumer.onUiVisibilityChanged(true);
            }
        }
    }

    public void decrementUiCounter() {
        if (uiCounter > 0 && --uiCounter == 0) {
            for (VideoCastConsumer consumer : consumers()) {
                consumer.onUiVisibilityChanged(false);
            }
        }
    }

    /** The stand-in keeps no media session of its own, so there is none to clear. */
    public void clearMediaSession() {
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
        this.stopOnDisconnect = stopOnDisconnect;
    }

    /** Connects to the device of a selected route, or disconnects when the device is null. */
    public void onDeviceSelected(CastDevice castDevice, MediaRouter.RouteInfo routeInfo) {
        for (VideoCastConsumer consumer : consumers()) {
            consumer.onDeviceSelected(castDevice, routeInfo);
        }
        if (castDevice == null) {
            disconnect();
            return;
        }
        if (castDevice.equals(device) && apiClient != null) {
            return;
        }
        disconnect();
        device = castDevice;
        final Cast.Listener castListener = new Cast.Listener() {
            @Override
            public void onApplicationStatusChanged() {
                String status = Cast.CastApi.getApplicationStatus(apiClient);
                for (VideoCastConsumer consumer : consumers()) {
                    consumer.onApplicationStatusChanged(status);
                }
            }

            @Override
            public void onApplicationDisconnected(int statusCode) {
                for (VideoCastConsumer consumer : consumers()) {
                    consumer.onApplicationDisconnected(statusCode);
                }
                router.getDefaultRoute().select();
            }

            @Override
            public void onVolumeChanged() {
                for (VideoCastConsumer consumer : consumers()) {
                    consumer.onVolumeChanged(Cast.CastApi.getVolume(apiClient), Cast.CastApi.isMute(apiClient));
                }
            }
        };
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, Cast.CastOptions.builder(castDevice, castListener).build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        for (VideoCastConsumer consumer : consumers()) {
                            consumer.onConnected();
                        }
                        launchApplication();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        for (VideoCastConsumer consumer : consumers()) {
                            consumer.onConnectionSuspended(cause);
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        for (VideoCastConsumer consumer : consumers()) {
                            consumer.onConnectionFailed(result);
                        }
                    }
                })
                .build();
        apiClient.connect();
    }

    private void launchApplication() {
        final GoogleApiClient client = apiClient;
        Cast.CastApi.launchApplication(client, configuration.getApplicationId())
                .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                    @Override
                    public void onResult(Cast.ApplicationConnectionResult result) {
                        if (client != apiClient) {
                            return;
                        }
                        if (!result.getStatus().isSuccess()) {
                            for (VideoCastConsumer consumer : consumers()) {
                                consumer.onApplicationConnectionFailed(result.getStatus().getStatusCode());
                            }
                            return;
                        }
                        attachChannels();
                        for (VideoCastConsumer consumer : consumers()) {
                            consumer.onApplicationConnected(result.getApplicationMetadata(), result.getSessionId(), result.getWasLaunched());
                        }
                    }
                });
    }

    private void attachChannels() {
        remoteMediaPlayer = new RemoteMediaPlayer();
        remoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                for (VideoCastConsumer consumer : consumers()) {
                    consumer.onRemoteMediaPlayerStatusUpdated();
                }
            }
        });
        remoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                for (VideoCastConsumer consumer : consumers()) {
                    consumer.onRemoteMediaPlayerMetadataUpdated();
                }
            }
        });
        try {
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
            for (String namespace : configuration.getNamespaces()) {
                Cast.CastApi.setMessageReceivedCallbacks(apiClient, namespace, new Cast.MessageReceivedCallback() {
                    @Override
                    public void onMessageReceived(CastDevice castDevice, String ns, String message) {
                        for (VideoCastConsumer consumer : consumers()) {
                            consumer.onDataMessageReceived(message);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // the in-process receiver takes its channels without I/O
        }
    }

    private void disconnect() {
        if (apiClient == null) {
            return;
        }
        if (stopOnDisconnect && apiClient.isConnected()) {
            Cast.CastApi.stopApplication(apiClient);
        }
        apiClient.disconnect();
        apiClient = null;
        device = null;
        remoteMediaPlayer = null;
        for (VideoCastConsumer consumer : consumers()) {
            consumer.onDisconnected();
        }
    }

    public boolean isConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    public boolean isConnecting() {
        return apiClient != null && apiClient.isConnecting();
    }

    public String getDeviceName() {
        return device != null ? device.getFriendlyName() : null;
    }

    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        // This stub only throws NoConnectionException, whereas the library's manager throws
        // TransientNetworkDisconnectionException instead while a suspended connection is still
        // being restored; callers catching only the transient case will not see it here.
        if (!isConnected() || remoteMediaPlayer == null) {
            throw new NoConnectionException();
        }
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.load(apiClient, media, autoPlay, position).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                for (VideoCastConsumer consumer : consumers()) {
                    consumer.onMediaLoadResult(result.getStatus().getStatusCode());
                }
            }
        });
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.play(apiClient);
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.pause(apiClient);
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.seek(apiClient, position);
    }

    public MediaStatus getMediaStatus() {
        return remoteMediaPlayer != null ? remoteMediaPlayer.getMediaStatus() : null;
    }

    public int getPlaybackStatus() {
        MediaStatus status = getMediaStatus();
        return status != null ? status.getPlayerState() : MediaStatus.PLAYER_STATE_IDLE;
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remoteMediaPlayer.getStreamDuration();
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remoteMediaPlayer.getApproximateStreamPosition();
    }

    public double getVolume() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return Cast.CastApi.getVolume(apiClient);
    }

    public void setVolume(double volume) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        try {
            Cast.CastApi.setVolume(apiClient, volume);
        } catch (IOException e) {
            throw new CastException(e.getMessage());
        }
    }

    /** Sends a message on the first data channel of the configuration. */
    public void sendDataMessage(String message) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        Cast.CastApi.sendMessage(apiClient, configuration.getNamespaces().get(0), message)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (!status.isSuccess()) {
                            for (VideoCastConsumer consumer : consumers()) {
                                consumer.onDataMessageSendFailed(status.getStatusCode());
                            }
                        }
                    }
                });
    }
}
