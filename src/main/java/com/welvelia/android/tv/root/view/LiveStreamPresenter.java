/*
 * Loads live channel streams in two ways on top of StreamPlayer. loadStream stops the live
 * analytics session and cancels the previous pending task. After a one-second delay it resolves
 * device streams on the background executor and opens the chosen one, sending failures to the
 * listener. loadEpgStream runs an Rx chain that looks up the current EPG program, resolves media
 * URLs and picks a stream by the configured profile order. It then tracks a live restart report
 * and passes the stream and program to a StreamCallback. streamTask links successive loadStream
 * calls; loadEpgStream's only handle is the Refreshable it returns.
 */
package com.welvelia.android.tv.root.view;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.Pair2;
import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.report.PlaybackAnalytics;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.surcouf.SurcoufParams;
import com.welvelia.android.util.executor.Executors2;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscription;

/**
 * Resolves the device stream of a channel for playback, or the restart stream
 * together with the current program.
 */
public class LiveStreamPresenter extends StreamPlayer implements ChannelStreamLoader {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LiveStreamPresenter.class);

    /**
     * Holds the latest loadStream task, so each new call cancels the previous one before starting
     * its own.
     */
    private AsyncTask<Void, Void, SFRStream> streamTask = null;

    public LiveStreamPresenter(ConfigProvider host) {
        super(host);
    }

    @Override
    public AsyncTask loadStream(final SFRChannel channel) {
        // The live analytics session is stopped before any new load starts, even if that load
        // later fails.
        PlaybackAnalytics.stopSession(
                services.getServiceProvider().getAppContext().getApplication(),
                services.getServiceProvider().getEventDispatcher(), SFRStream.ContentType.LIVE, channel.getTitle());

        if (streamTask!=null) {
            streamTask.cancel(true);
        }
        streamTask = new AsyncTask<Void, Void, SFRStream>() {

            // Cleared in onCancelled, and checked before resolving, after resolving and before
            // opening.
            private boolean active = true;
            Exception error;

            @Override
            protected SFRStream doInBackground(Void... args) {
                // Because of the one-second sleep, a quick series of channel changes cancels
                // earlier tasks while they still sleep. cancel(true) interrupts the sleep, and the
                // task ends with the InterruptedException as its error.
                try {
                    // Short delay before resolving the stream
                    Thread.currentThread().sleep(1000l);
                } catch (InterruptedException e) {
                    error = e;
                    return null;
                }

                SFRStream stream = null;
                try {
                    if (active) {
                        StreamGroup group = services.getServiceProvider().getChannelService()
                                .resolveStream(SFRStream.SourceType.DEVICE, channel);
                        // The preference is the reverse of DeviceStreamPresenter: the last stream
                        // wins, except that an HLS stream never replaces an SS one already chosen.
                        // Example: [HLS, SS, HLS] takes HLS, then SS, then skips the final HLS, so
                        // SS is returned.
                        for (SFRStream aStream : group.getStreams()) {
                            if (stream != null
                                    && aStream.getProtocol()== SFRStream.Protocol.HLS
                                    && stream.getProtocol()== SFRStream.Protocol.SS) {
                                // Keep an SS stream over a following HLS one
                                continue;
                            }
                            stream = aStream;
                        }
                    }
                } catch (ServiceException se) {
                    error = se;
                    return null;
                }

                // If active was already false at the resolve step, stream stays null and this
                // branch reports getStreamError. The getStreamCancelled error only arises when the
                // flag changes after a stream was found.
                if (stream==null) {
                    // No stream
                    stream = null;
                    error = new ServiceException(ServiceException.getStreamError, "No stream available");
                } else {
                    if (!active) {
                        stream = null;
                        error = new ServiceException(ServiceException.getStreamCancelled, "get stream cancelled");
                    }
                }
                return stream;
            }

            @Override
            protected void onCancelled(SFRStream stream) {
                // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                // so a cancelled task reports no error to the listener.
                active = false;
            }

            @Override
            protected void onPostExecute(SFRStream stream) {
                if (error!=null) {
                    if (listener!=null) {
                        if (listener instanceof StreamCallback) {
                            ((StreamCallback) listener).onStreamError(channel, error);
                        } else {
                            listener.onError(null, error);
                        }
                    }
                } else if (active) {
                    // Opens the stream at -1, as DeviceStreamPresenter does; no success callback
                    // goes to the listener.
                    open(stream, -1l);
                }
            }
        };
        return streamTask.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public Refreshable loadEpgStream(final SFRChannel channel) {

        // The lookup runs on the background executor and results are delivered on the main thread;
        // the returned Refreshable holds the subscription.
        final Subscription subscription = Observable.just(channel)
                .flatMap(new Func1<SFRChannel, Observable<Pair2<SFRStream, SFREpgProgram>>>() {
                    @Override
                    public Observable<Pair2<SFRStream, SFREpgProgram>> call(SFRChannel channel) {
                        try {
                            // The current program is fetched first because resolveMediaUrl takes
                            // it, and it is later paired with the chosen stream for
                            // onStreamLoaded.
                            final SFREpgProgram program = services.getServiceProvider().getEpgService()
                                    .findCurrentProgram(SFRChannel.ChannelKey.CHANNEL_ID, channel.getId());

                            final StreamGroup group = services.getServiceProvider().getMediaService()
                                    .resolveMediaUrl(channel, program);
                            if (group.hasExtras()) {
                            }
                            // The profile order from SurcoufParams.getUrls decides the stream.
                            // Each profile maps to the first stream whose PROFILE extra equals it,
                            // unmatched profiles map to null and are filtered out, and first()
                            // keeps the earliest match. Example: profiles [A, B] with streams
                            // tagged B then A give the A stream, even though it comes later in the
                            // group.
                            Observable<SFRStream> sOldStream =
                                    Observable.from(services.getServiceProvider().getAppContext()
                                            .getService(SurcoufParams.class)
                                            .getUrls())
                                            .map(new Func1<String, SFRStream>() {
                                                @Override
                                                public SFRStream call(String profile) {
                                                    for (SFRStream stream : group.getStreams()) {
                                                        String aProfile = stream.getExtra("PROFILE");
                                                        if (profile.equals(aProfile)) {
                                                            return stream;
                                                        }
                                                    }
                                                    return null;
                                                }
                                            })
                                            .filter(new Func1<SFRStream, Boolean>() {
                                                @Override
                                                public Boolean call(SFRStream stream) {
                                                    return stream != null;
                                                }
                                            })
                                            .first();
                            // onErrorResumeNext sits after first(), so the failure first() raises
                            // when no profile matches, and any other error in this inner chain,
                            // both become the same getStreamError ServiceException.
                            Observable<Pair2<SFRStream, SFREpgProgram>> output =
                                    sOldStream.map(new Func1<SFRStream, Pair2<SFRStream, SFREpgProgram>>() {
                                        @Override
                                        public Pair2<SFRStream, SFREpgProgram> call(SFRStream stream) {
                                            return new Pair2<>(stream, program);
                                        }
                                    })
                                            .onErrorResumeNext(Observable.<Pair2<SFRStream, SFREpgProgram>>error(
                                                    new ServiceException(ServiceException.getStreamError, "No stream available")));
                            return output;
                        } catch (Exception e) {
                            // Failures from the program or media lookups become an error
                            // Observable, which ends in the subscriber's error action.
                            return Observable.error(e);
                        }
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair2<SFRStream, SFREpgProgram>>() {
                    @Override
                    public void call(Pair2<SFRStream, SFREpgProgram> result) {
                        if (listener!=null) {
                            if (listener instanceof StreamCallback) {
                                // A USER_ACTION_LIVE_RESTART report with the channel title is
                                // tracked before the callback, and only when the listener is a
                                // StreamCallback.
                                services.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                                        .setType(Report.ReportType.USER_ACTION)
                                        .setKey(Report.ReportKey.USER_ACTION_LIVE_RESTART)
                                        .setMessage(channel.getTitle())
                                        .build());

                                ((StreamCallback) listener).onStreamLoaded(channel,
                                        result.getSecond(), result.getFirst());
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        if (listener!=null) {
                            if (listener instanceof StreamCallback) {
                                // Any throwable that is not a ServiceException is wrapped with the
                                // unknown code, so both paths hand the listener a
                                // ServiceException.
                                ServiceException error = (t instanceof ServiceException)
                                        ? (ServiceException) t
                                        : new ServiceException(ServiceException.unknown, t);
                                ((StreamCallback) listener).onEpgError(channel, error);
                            } else {
                                ServiceException error = (t instanceof ServiceException)
                                        ? (ServiceException) t
                                        : new ServiceException(ServiceException.unknown, t);
                                listener.onError(null, error);
                            }
                        }
                    }
                });
        return new Refreshable() {
            @Override
            public void refresh() {
                // Unsubscribing stops delivery of a pending result or error; it does not undo a
                // report that was already tracked.
                subscription.unsubscribe();
            }
        };
    }
}
