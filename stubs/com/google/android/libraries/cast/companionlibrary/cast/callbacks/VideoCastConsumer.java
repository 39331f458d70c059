// Stand-in for the cast companion library's VideoCastConsumer (not served here): the events a VideoCastManager
// tells its consumers.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.Locale;

public interface VideoCastConsumer {

    void onConnected();

    void onDisconnected();

    void onDisconnectionReason(int reason);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onConnectionFailed(ConnectionResult result);

    void onReconnectionStatusChanged(int status);

    void onUiVisibilityChanged(boolean visible);

    void onCastAvailabilityChanged(boolean castPresent);

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onDeviceSelected(CastDevice device, MediaRouter.RouteInfo routeInfo);

    void onFailed(int resourceId, int statusCode);

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onApplicationConnectionFailed(int errorCode);

    void onApplicationDisconnected(int errorCode);

    void onApplicationStopFailed(int errorCode);

    void onApplicationStatusChanged(String appStatus);

    void onVolumeChanged(double value, boolean isMute);

    void onRemoteMediaPlayerStatusUpdated();

    void onRemoteMediaPlayerMetadataUpdated();

    void onMediaLoadResult(int statusCode);

    void onDataMessageReceived(String message);

    void onDataMessageSendFailed(int errorCode);

    void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode, boolean shuffle);

    void onMediaQueueOperationResult(int operationId, int statusCode);

    void onRemoteMediaPreloadStatusUpdated(MediaQueueItem item);

    void onUpcomingPlayClicked(View view, MediaQueueItem upcomingItem);

    void onUpcomingStopClicked(View view, MediaQueueItem upcomingItem);

    void onTextTrackStyleChanged(TextTrackStyle style);

    void onTextTrackEnabledChanged(boolean isEnabled);

    void onTextTrackLocaleChanged(Locale locale);
}
