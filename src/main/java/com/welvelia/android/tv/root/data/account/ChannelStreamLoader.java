/*
 * Resolves a castable stream for a channel on a background executor, then looks up that channel's
 * current EPG program and starts casting with the stream, a cast query and the program.
 * loadStreamAsync first cancels any stream or program task still held from an earlier call, then
 * runs the stream task. Its onPostExecute either reports the error to the listener or launches the
 * nested program task. That task calls engine.startCast from onProgressUpdate on the UI thread
 * and, when EPG loading was asked for, calls updateChannel when it finishes.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.cast.CastTokenBuilder;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.Iterator;

public class ChannelStreamLoader extends StreamPlayerController implements com.welvelia.android.tv.root.view.ChannelStreamLoader {

    // Logger
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ChannelStreamLoader.class);

    // Stream service
    private final ChannelService2 streamRepository;

    // Loading channel stream task
    private AsyncTask<Void, Void, SFRStream> streamTask;

    // Loading current program task of the resolved stream
    private AsyncTask<SFRChannel, Object, SFREpgProgram> programTask;

    public ChannelStreamLoader(final SFRTvApplication application) {
        super(application);
        // Taken once from the application's service provider; the stream task uses it to resolve
        // GOOGLECAST streams.
        this.streamRepository = application.getServiceProvider().getChannelService();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AsyncTask loadStream(final SFRChannel channel) {
        // Always asks for the channel's EPG data to be refreshed once the program is found.
        return loadStreamAsync(channel, true);
    }

    @Override
    public Refreshable loadEpgStream(SFRChannel target) {
        return null;
    }

    public AsyncTask loadStreamAsync(final SFRChannel target, final boolean loadEpg) {

        // Placeholder and cast-device views are shown only when switching away from a different
        // current channel; a first load or a reload of the same channel keeps the current view.
        if ((this.currentChannel != null) && (!this.currentChannel.equals(target))) {
            showPlaceholder();
            showCastDevice();
        }

        // Cancelling both held tasks keeps a slow earlier request from starting a cast after a
        // newer one has begun.
        if (streamTask != null) {
            streamTask.cancel(true);
        }
        if (programTask != null) {
            programTask.cancel(true);
        }
        streamTask = new AsyncTask<Void, Void, SFRStream>() {

            // Set on the background thread and read in onPostExecute; when it is non-null the
            // result passed along is null.
            Exception error;

            @Override
            protected SFRStream doInBackground(final Void... params) {
                try {
                    Iterator<SFRStream> iterator = streamRepository.resolveStream(SFRStream.SourceType.GOOGLECAST, target).getStreams().iterator();
                    // The loop returns the last stream in the list, except that a kept SS stream
                    // is not replaced by an HLS one that follows it. For example, [SS, HLS] gives
                    // SS, [HLS, SS] gives SS and [HLS, HLS] gives the second HLS.
                    SFRStream first = null;
                    while (iterator.hasNext()) {
                        SFRStream current = iterator.next();
                        // An SS stream is kept over a following HLS one
                        if ((first != null) && (current.getProtocol() == SFRStream.Protocol.HLS) && (first.getProtocol() == SFRStream.Protocol.SS)) {
                            current = first;
                        }
                        first = current;
                    }
                    // An empty stream list falls through to the "No stream available" error below.
                    if (first != null) {
                        return first;
                    }
                } catch (ServiceException se) {
                    error = se;
                    return null;
                }
                error = new ServiceException(ServiceException.getStreamError, "No stream available");
                return null;
            }

            @Override
            protected void onPostExecute(SFRStream result) {
                deliverStream(result);
            }

            // Runs on the UI thread. Listeners that implement StreamCallback get the channel along
            // with the error; any other listener gets onError with a null first argument.
            protected void deliverStream(SFRStream result) {
                if (error != null) {
                    if (listener != null) {
                        if (listener instanceof com.welvelia.android.tv.root.view.ChannelStreamLoader.StreamCallback) {
                            ((com.welvelia.android.tv.root.view.ChannelStreamLoader.StreamCallback)listener).onStreamError(target, error);
                        } else {
                            listener.onError(null, error);
                        }
                    }
                } else {

                    // Stored in programTask so that a later loadStreamAsync call can cancel it.
                    programTask = new AsyncTask<SFRChannel, Object, SFREpgProgram>() {

                        @Override
                        protected SFREpgProgram doInBackground(SFRChannel... params) {
                            String query = null;
                            SFRChannel currentChannel = params[0];
                            SFREpgProgram program = null;

                            try {
                                // An EPG failure is ignored, so the program stays null and casting
                                // still goes ahead without program details.
                                program = application.getServiceProvider().getEpgService().findCurrentProgram(SFRChannel.ChannelKey.CHANNEL_ID, currentChannel.getId());
                            } catch (ServiceException se) {
                            }

                            // A cast starts only when the engine is not already on this channel.
                            // If building the query fails, a null query is still published.
                            if (!target.equals(engine.getChannel())) {
                                try {
                                    query = CastTokenBuilder.buildCastQuery(application, result, false);
                                } catch (ServiceException se) {
                                }
                                // The engine call is routed through onProgressUpdate so that it
                                // runs on the UI thread. Values go in the order query, channel,
                                // program, matching indexes 0 to 2 below.
                                publishProgress(query, target, program);
                            }

                            return program;
                        }

                        @Override
                        protected void onPostExecute(SFREpgProgram program) {
                            deliverProgram(program);
                        }

                        @Override
                        protected void onProgressUpdate(Object... values) {
                            String query = (values != null) && (values[0] != null) ? (String) values[0] : null;
                            SFRChannel channel = (values != null) && (values[1] != null) ? (SFRChannel)values[1] : null;
                            SFREpgProgram program = (values != null) && (values[2] != null) ? (SFREpgProgram)values[2] : null;

                            engine.startCast(result, query, channel, program);
                        }

                        protected void deliverProgram(SFREpgProgram program) {
                            // When loadEpg is false, the program is still fetched for the cast but
                            // the channel is not updated.
                            if (loadEpg) {
                                updateChannel(target, program);
                            }
                        }
                    }.executeOnExecutor(Executors2.defaultExecutor, target);
                }
            }
        };

        // The shared defaultExecutor is used instead of AsyncTask's serial default. The task is
        // returned so callers can hold or cancel it.
        return streamTask.executeOnExecutor(Executors2.defaultExecutor);
    }
}
