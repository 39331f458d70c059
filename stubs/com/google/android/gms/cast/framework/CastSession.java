// Stand-in for Google Play services' cast framework CastSession (not served here): connects to the device of the
// selected route, starts the receiver application and then offers its RemoteMediaClient.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import java.io.IOException;

public class CastSession extends Session {

    private final GoogleApiClient apiClient;
    private RemoteMediaClient remoteMediaClient;

    CastSession(Context context, CastDevice device, final String applicationId) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, Cast.CastOptions.builder(device, null).build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Cast.CastApi.launchApplication(apiClient, applicationId).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(Cast.ApplicationConnectionResult result) {
                                // A failed launch only leaves the client null, and nothing reports
                                // it, unlike Play services, whose SessionManager tells its
                                // listeners the session failed to start.
                                if (result.getStatus().isSuccess() && apiClient.isConnected()) {
                                    RemoteMediaPlayer player = new RemoteMediaPlayer();
                                    try {
                                        Cast.CastApi.setMessageReceivedCallbacks(apiClient, player.getNamespace(), player);
                                    } catch (IOException e) {
                                        // the in-process receiver takes its channels without I/O
                                    }
                                    remoteMediaClient = new RemoteMediaClient(apiClient, player);
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .build();
        apiClient.connect();
    }

    void end(boolean stopApplication) {
        if (stopApplication && apiClient.isConnected()) {
            Cast.CastApi.stopApplication(apiClient);
        }
        apiClient.disconnect();
        remoteMediaClient = null;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
