/*
 * Supplies an RxJava transformer whose retryWhen handler pairs each upstream error with an attempt
 * number and decides per pair. Emitting an item makes retryWhen resubscribe to the source, while
 * emitting an error ends the stream. Token refresh goes through the account service passed in. The
 * class holds no state besides its logger.
 */
package com.welvelia.android.tv.epg.cache.parser;

import com.welvelia.android.tv.model.common.Pair2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ChannelService2;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import java.util.List;

public class TokenRetryTransformer {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TokenRetryTransformer.class);

    /**
     * Retries once after the account tokens were refreshed when the stream request failed
     * with the "036" or "044" error code.
     */
    public static <T> Observable.Transformer<T, T> tokenRetry(final AccountService2 accountService) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> tObservable2) {
                return tObservable2.retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> attempts) {
                        return attempts
                                .zipWith(Observable.range(1, 2), new Func2<Throwable, Integer, Pair2<Integer, Throwable>>() {
                                    @Override
                                    public Pair2<Integer, Throwable> call(Throwable throwable, Integer attempt) {
                                        return new Pair2<>(attempt, throwable);
                                    }
                                })
                                .flatMap(new Func1<Pair2<Integer, Throwable>, Observable<?>>() {
                                    @Override
                                    public Observable<?> call(Pair2<Integer, Throwable> attempt) {
                                        // Any other throwable, error type or requestUrl falls
                                        // through to the final error, ending the stream with the
                                        // original exception.
                                        if (attempt.getSecond() instanceof StreamRequestException) {
                                            StreamRequestException streamException = (StreamRequestException) attempt.getSecond();
                                            if (streamException.getErrorType() == ChannelService2.ChannelException.ChannelErrorCode.USE_CASE) {
                                                switch (streamException.requestUrl) {
                                                    case "036":
                                                    case "044":
                                                        // A second matching error is passed on unchanged, so
                                                        // the source is subscribed at most twice.
                                                        if (attempt.getFirst() > 1) {
                                                            return Observable.error(attempt.getSecond());
                                                        } else {
                                                            try {
                                                                // "036" refreshes every listed subscription, while
                                                                // "044" refreshes only MOBILE ones. With one fixe
                                                                // and one mobile account, 036 fetches two tokens and
                                                                // 044 fetches one.
                                                                List<Subscription> subscriptions = accountService.listAccounts();
                                                                // A null list refreshes nothing but still leads to a
                                                                // retry.
                                                                if (subscriptions != null) {
                                                                    for (Subscription subscription : subscriptions) {
                                                                        if ("036".equals(streamException.requestUrl) ||
                                                                                ("044".equals(streamException.requestUrl)
                                                                                        && subscription.getType() == ServiceInfo2.Kind.MOBILE)) {
                                                                            accountService.fetchAccountInfo(subscription);
                                                                        }
                                                                    }
                                                                }
                                                                // Emitting any item, even null, tells retryWhen to
                                                                // resubscribe to the source.
                                                                return Observable.just((Object) null);
                                                            } catch (AccountService2.AccountException e) {
                                                                // A refresh failure replaces the stream error, so
                                                                // subscribers receive the AccountException instead.
                                                                return Observable.error(e);
                                                            }
                                                        }
                                                }
                                            }
                                        }
                                        return Observable.error(attempt.getSecond());
                                    }
                                });
                    }
                });
            }
        };
    }

}
