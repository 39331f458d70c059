/*
 * Resolves playable streams for a channel on a background executor and hands the results back on
 * the main thread, on top of NativePlayer with its proxy on. loadStream asks the channel service
 * for device streams and opens the chosen one directly. loadEpgStream looks up the channel's
 * current EPG program and resolves media URLs for it, then reports the stream and program to a
 * StreamCallback without opening anything. Both use the same selection loop and send failures to
 * the listener.
 */
package com.welvelia.android.tv.root.view;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

/**
 * Resolves channel streams on the device, with the proxy enabled.
 */
public class DeviceStreamPresenter extends NativePlayer implements ChannelStreamLoader {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DeviceStreamPresenter.class);

    public DeviceStreamPresenter(ConfigProvider host) {
        super(host);

        // The proxy flag is set in the constructor, so it is already on before either load can
        // reach open.
        setProxyEnabled(true);
    }

    @Override
    public AsyncTask loadStream(final SFRChannel channel) {
        AsyncTask task = new AsyncTask<Void, Void, SFRStream>() {

            // Set on the worker thread and read in onPostExecute; a non-null value means failure,
            // whatever stream was returned.
            Exception error;
            @Override
            protected SFRStream doInBackground(Void... args) {
                try {
                    SFRStream stream = null;
                    StreamGroup group = host.getServiceProvider().getChannelService()
                            .resolveStream(SFRStream.SourceType.DEVICE, channel);
                    // The last stream wins, except that an SS stream never replaces an HLS one
                    // already chosen. Example: [SS, HLS, SS] takes SS, then HLS, then skips the
                    // final SS, so HLS is returned. A stream of any other protocol still replaces
                    // the current choice.
                    for (SFRStream aStream : group.getStreams()) {
                        if (stream != null
                                && aStream.getProtocol()== SFRStream.Protocol.SS
                                && stream.getProtocol()== SFRStream.Protocol.HLS) {
                            // Keep an HLS stream over a following SS one
                            continue;
                        }
                        stream = aStream;
                    }
                    if (stream!=null) {
                        return stream;
                    } else {
                        // An empty group ends here with a getStreamError ServiceException, so a
                        // null stream never reaches open.
                        error = new ServiceException(ServiceException.getStreamError, "No stream available");
                        return null;
                    }
                } catch (ServiceException se) {
                    error = se;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(SFRStream stream) {
                if (error!=null) {
                    if (listener!=null) {
                        // A StreamCallback gets the channel together with the error; a plain
                        // PlayerListener only gets onError with a null first argument.
                        if (listener instanceof StreamCallback) {
                            ((StreamCallback) listener).onStreamError(channel, error);
                        } else {
                            listener.onError(null, error);
                        }
                    }
                } else {
                    // On success the stream is opened at once with -1 as the second argument; this
                    // method makes no success callback to the listener.
                    open(stream, -1l);
                }
            }
        };
        return task.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public Refreshable loadEpgStream(final SFRChannel channel) {
        final AsyncTask task = new AsyncTask<Void, Void, SFRStream>() {

            Exception error;
            SFREpgProgram program;

            @Override
            protected SFRStream doInBackground(Void... args) {
                try {
                    // The program is kept in a field so onPostExecute can pass it to
                    // onStreamLoaded alongside the stream.
                    program = host.getServiceProvider().getEpgService()
                            .findCurrentProgram(SFRChannel.ChannelKey.CHANNEL_ID, channel.getId());
                    StreamGroup group = host.getServiceProvider().getMediaService()
                            .resolveMediaUrl(channel, program);
                    if (group.hasExtras()) {
                    }

                    SFRStream stream = null;
                    // This is the same pick as in loadStream: the last stream wins, but an SS
                    // stream never replaces an HLS one already chosen.
                    for (SFRStream aStream : group.getStreams()) {
                        if (stream != null
                                && aStream.getProtocol()== SFRStream.Protocol.SS
                                && stream.getProtocol()== SFRStream.Protocol.HLS) {
                            // Keep an HLS stream over a following SS one
                            continue;
                        }
                        stream = aStream;
                    }
                    if (stream!=null) {
                        return stream;
                    } else {
                        error = new ServiceException(ServiceException.getStreamError, "No stream available");
                        return null;
                    }
                } catch (ServiceException se) {
                    error = se;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(SFRStream stream) {
                if (error!=null) {
                    if (listener!=null) {
                        if (listener instanceof StreamCallback) {
                            ((StreamCallback) listener).onEpgError(channel, error);
                        } else {
                            listener.onError(null, error);
                        }
                    }
                } else {
                    // Success is reported only to a StreamCallback; any other listener gets
                    // nothing.
                    if (listener!=null) {
                        if (listener instanceof StreamCallback) {
                            ((StreamCallback) listener)
                                    .onStreamLoaded(channel, program, stream);
                        }
                    }
                }
            }
        };
        task.executeOnExecutor(Executors2.defaultExecutor);
        return new Refreshable() {
            @Override
            public void refresh() {
                // refresh cancels the task with interruption, and a cancelled AsyncTask skips
                // onPostExecute. So a cancel before completion suppresses both the error and the
                // success callbacks.
                task.cancel(true);
            }
        };
    }
}
