/*
 * Wraps the record service in RxJava pipelines and hands results to callbacks on the main thread,
 * with each service call subscribed on the serial executor through asyncTransformer.
 * getRecordsAsync fetches and stores the list when no fresh cache is allowed, while createRecord
 * and updateRecord always fetch it again after their call. In each fetch, every record is
 * completed with channel data by resolveChannel, the full list is stored in the static
 * BehaviorSubject shared by all instances, and only then is it filtered for the caller. The static
 * recordsLoaded flag marks whether that subject holds a fetched list, and cancel clears both.
 * setConsumer ties a listener to the subject, so the listener hears about every store and every
 * cancel.
 */
package com.welvelia.android.tv.root.data.account;

import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.pvr.PvrException;
import com.welvelia.android.tv.pvr.impl.labox.model.LaBoxFibreRecord;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.PvrSource;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.RecordService.RecordException;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.util.async.Async;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class PvrRecordRepository implements PvrSource {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PvrRecordRepository.class);

	final RecordService pvrService;
	final AccountService2 accountService;
	final EpgService channelService;
	final ChannelService2 tvChannelService;
	final AppContext ecoService;

	/**
	 * True once updateCache has stored a fetched list and false again after cancel; isCacheFresh
	 * reads it to decide whether getRecordsAsync may skip the service call.
	 */
	private static Boolean recordsLoaded = false;
	/**
	 * Static, so every instance reads and writes the same list; it starts with an empty list, and
	 * as a BehaviorSubject it gives each new subscriber the latest list at once.
	 */
	private static BehaviorSubject<List<SFRRecord>> recordsCache = BehaviorSubject.create(new ArrayList<SFRRecord>());

	/**
	 * Set by setConsumer and cleared by release; the callback below reads the field at each
	 * emission, so after release it no longer notifies even if an emission is already queued.
	 */
	private PvrSourceConsumer listener;
	private Subscription subscription;

	public PvrRecordRepository(SFRTvApplication application) {
		pvrService = application.getServiceProvider().getRecordService();
		accountService = application.getServiceProvider().getAccountService();
		channelService = application.getServiceProvider().getEpgService();
		tvChannelService = application.getServiceProvider().getChannelService();
		ecoService = application.getServiceProvider().getAppContext();
		// The static subject is kept, so listeners of earlier instances keep receiving updates.
	}

	/* ______________________________________ PvrSource ______________________________________ */

	@Override
	public Refreshable getRecordsAsync(final boolean useCache, final RecordsCallback<List<SFRRecord>> callback) {
		// Async loading and transform to SFRRecord
		Subscription subscription = cacheOrFetch(useCache)
		.flatMap(new Func1<Boolean, Observable<List<SFRRecord>>>() {
			@Override
			public Observable<List<SFRRecord>> call(Boolean useCache) {
				Observable<List<SFRRecord>> observable;
				// This useCache is the value from cacheOrFetch, which is true only when the caller
				// allowed the cache and recordsLoaded was set.
				if (useCache) {
					observable = cachedRecords();
				} else {
					try {
						observable = Observable.fromCallable(new Callable<List<SFRRecord>>() {
							@Override
							public List<SFRRecord> call() throws Exception {
								// The fetch, per-record resolution on the background executor and
								// cache store run to completion inside this callable, and
								// toBlocking waits on the thread that subscribed, the serial
								// executor.
								return fetchRecords()
								.compose(resolveRecords(Executors2.backgroundExecutor))
								.compose(storeRecords())
								.toBlocking().first();
							}
						});
					} catch (Exception e) {
						observable = Observable.error(e);
					}
				}
				return observable;
			}
		})
		.compose(applyFilter(callback))
		.compose(asyncTransformer())
		.subscribe(new Action1<List<SFRRecord>>() {
			@Override
			public void call(List<SFRRecord> sfrRecords) {
				if (callback != null) {
					callback.onResult(sfrRecords);
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				if (callback != null) {
					if (throwable == null) {
						callback.onError(new PvrException(throwable, "getRecords(...) - failed"));
					} else {
						// Only the cause is examined here. A RecordException cause is passed on as
						// is, and any other cause, or the throwable itself when it has none, is
						// wrapped in a PvrException.
						callback.onError(throwable.getCause() instanceof RecordException
								? (RecordException) throwable.getCause()
								: new PvrException(throwable.getCause() != null ? throwable.getCause() : throwable, "getRecords(...) - failed"));
					}
				}
			}
		}, new Action0() {
			@Override
			public void call() {
			}
		});

		// The returned Refreshable only unsubscribes, so a pending result is no longer delivered;
		// it does not start a new load.
		final Subscription subscriptionHandle = subscription;
		return new Refreshable() {
			@Override
			public void refresh() {
				if (subscriptionHandle != null) {
					subscriptionHandle.unsubscribe();
				}
			}
		};
	}

	@Override
	public void createRecord(final SFRChannel channel, final long beginTimeKey, final long endTimeKey, final RepeatType repeatType, final RecordsCallback<List<SFRRecord>> callback) {
		Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				try {
					// The record is named after the program airing at the midpoint of the slot,
					// e.g. begin 1000 and end 5000 look up time 3000.
					subscriber.onNext(channelService.findProgramAt(SFRChannel.ChannelKey.CHANNEL_ID, channel.getId(), (beginTimeKey + endTimeKey) / 2).getTitle());
					subscriber.onCompleted();
				} catch (ServiceException e) {
					// When no program is found, the name is built from the channel title, the
					// formatted begin time and the slot length (end minus begin) divided by 1000.
					subscriber.onNext(channel.getTitle() + " " + DateUtils.formatDayMonthTime(beginTimeKey) + " (" + DateUtils.formatDuration((endTimeKey - beginTimeKey) / 1000) + ")");
					subscriber.onCompleted();
				} catch (Exception e) {
					subscriber.onError(e);
				}
			}
		}).flatMap(new Func1<String, Observable<SFRRecord>>() {
			@Override
			public Observable<SFRRecord> call(final String name) {
				return Observable.fromCallable(new Callable<SFRRecord>() {
					@Override
					public SFRRecord call() throws Exception {
						// The created record is completed here, but applyFetch drops it and emits
						// a freshly fetched full list instead.
						return resolveChannel(pvrService.createRecord(channel, name, beginTimeKey, endTimeKey, repeatType));
					}
				});
			}
		})
		.compose(applyFetch(Executors2.serialExecutor))
		.compose(storeRecords())
		.compose(applyFilter(callback))
		.compose(asyncTransformer())
		.subscribe(new Action1<List<SFRRecord>>() {
			@Override
			public void call(List<SFRRecord> sfrRecords) {
				if (callback != null) {
					callback.onResult(sfrRecords);
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				if (callback != null) {
					// A RecordException reaches the callback unchanged; anything else is wrapped
					// in a PvrException.
					callback.onError(throwable instanceof RecordException
							? (RecordException) throwable
							: new PvrException(throwable, "scheduleRecord(...) - failed"));
				}
			}
		}, new Action0() {
			@Override
			public void call() {
			}
		});
	}

	@Override
	public void updateRecord(final SFRRecord record, final RecordsCallback<List<SFRRecord>> callback) {
		// Follows the same path as createRecord: the updated record is discarded, and the full
		// list is fetched again, stored and filtered.
		Observable.fromCallable(new Callable<SFRRecord>() {
			@Override
			public SFRRecord call() throws Exception {
				return pvrService.updateRecord(record);
			}
		})
		.compose(applyFetch(Executors2.serialExecutor))
		.compose(storeRecords())
		.compose(applyFilter(callback))
		.compose(asyncTransformer())
		.subscribe(new Action1<List<SFRRecord>>() {
			@Override
			public void call(List<SFRRecord> sfrRecords) {
				if (callback != null) {
					callback.onResult(sfrRecords);
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				if (callback != null) {
					callback.onError(throwable instanceof RecordException
							? (RecordException) throwable
							: new PvrException(throwable, "deleteRecord(...) - failed"));
				}
			}
		}, new Action0() {
			@Override
			public void call() {
			}
		});
	}

	@Override
	public void getRecordStream(final String recordId, final boolean keepRecord, final ResultCallback2<com.welvelia.android.tv.model.pvr.StreamSession> callback) {
		Observable.fromCallable(new Callable<com.welvelia.android.tv.model.pvr.StreamSession>() {
			@Override
			public com.welvelia.android.tv.model.pvr.StreamSession call() throws Exception {
				// Nothing here is cached or filtered; the session returned by the service goes
				// straight to the callback.
				return pvrService.getRecordStatus(recordId, keepRecord);
			}
		})
		.compose(asyncTransformer())
		.subscribe(new Action1<com.welvelia.android.tv.model.pvr.StreamSession>() {
			@Override
			public void call(com.welvelia.android.tv.model.pvr.StreamSession streamSession) {
				if (callback != null) {
					callback.onResult(streamSession);
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				if (callback != null) {
					callback.onError(throwable instanceof RecordException
							? (RecordException) throwable
							: new PvrException(throwable, "openSession(...) - failed"));
				}
			}
		}, new Action0() {
			@Override
			public void call() {
			}
		});
	}

	@Override
	public void loadRepeatTypes(ResultCallback2<RepeatType[]> callback) {
		// Unlike the other operations, this runs on the caller's thread; only RecordException is
		// caught, so any unchecked exception reaches the caller.
		try {
			RepeatType[] records = pvrService.getStorageStatuses();
			if (callback != null) {
				callback.onResult(records);
			}
		} catch (RecordException e) {
			if (callback != null) {
				callback.onError(e);
			}
		}
	}

	@Override
	public void loadSubscription(ResultCallback2<com.welvelia.android.tv.model.subscription.Subscription> callback) {
		Observable.fromCallable(new Callable<com.welvelia.android.tv.model.subscription.Subscription>() {
			@Override
			public com.welvelia.android.tv.model.subscription.Subscription call() throws Exception {
				com.welvelia.android.tv.model.subscription.Subscription account = accountService.findOffer(ServiceInfo2.Kind.FIXE);
				// A missing offer is reported as an authentication-required ServiceException,
				// which reaches the callback wrapped in a PvrException.
				if (account == null) {
					throw new ServiceException(ServiceException.authenticationRequired, "AUTHENTICATION_REQUIRED");
				} else {
					return account;
				}
			}
		})
		.compose(asyncTransformer())
		.subscribe(new Action1<com.welvelia.android.tv.model.subscription.Subscription>() {
			@Override
			public void call(com.welvelia.android.tv.model.subscription.Subscription subscription) {
				if (callback != null) {
					callback.onResult(subscription);
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				if (callback != null) {
					callback.onError(throwable instanceof RecordException
							? (RecordException) throwable
							: new PvrException(throwable, "getPhoneAccount(...) - failed with exception: " + throwable));
				}
			}
		});
	}

	@Override
	public void cancel() {
		// Locks are taken recordsCache first, then recordsLoaded, the same order as in
		// updateCache.
		synchronized (recordsCache) {
			synchronized (recordsLoaded) {
				recordsLoaded = false;
			}
			// The empty list notifies every consumer attached through setConsumer, and with the
			// flag cleared the next cached getRecordsAsync fetches again.
			recordsCache.onNext(Collections.<SFRRecord>emptyList());
		}
	}

	@Override
	public void setConsumer(PvrSourceConsumer listener) {
		// Drops any earlier listener and subscription first, so each instance has at most one
		// active consumer.
		release();
		if (listener != null) {
			this.listener = listener;
			synchronized (recordsCache) {
				// Because the subject replays its current list, the listener is called once right
				// after registration and then after every store or cancel, always on the main
				// thread.
				this.subscription = recordsCache.compose(this.<List<SFRRecord>>asyncTransformer())
				.subscribe(new Action1<List<SFRRecord>>() {
					@Override
					public void call(List<SFRRecord> sfrRecords) {
						try {
							if (PvrRecordRepository.this.listener != null) {
								// The listener receives the repository, not the list; it must read
								// records back through a call such as getRecordsAsync.
								PvrRecordRepository.this.listener.onSource(PvrRecordRepository.this);
							}
						} catch (Exception | Error e) {
							// Listener failures are ignored
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						// Errors are ignored
					}
				});
			}
		}
	}

	@Override
	public void release() {
		listener = null;
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
	}
	/* ____________________________________ End PvrSource ____________________________________ */

	private Observable<Boolean> cacheOrFetch(final boolean useCache) {
		// Deferred so that freshness is read when the pipeline is subscribed, on the serial
		// executor, not when it is built.
		return Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return useCache && isCacheFresh();
			}
		});
	}

	private Observable<List<SFRRecord>> fetchRecords() {
		return Observable.fromCallable(new Callable<List<SFRRecord>>() {
			@Override
			public List<SFRRecord> call() throws Exception {
				return pvrService.listRecords();
			}
		});
	}

	private Observable<List<SFRRecord>> cachedRecords() {
		return Observable.fromCallable(new Callable<List<SFRRecord>>() {
			@Override
			public List<SFRRecord> call() throws Exception {
				synchronized (recordsCache) {
					return recordsCache.getValue();
				}
			}
		});
	}

	private boolean isCacheFresh() {
		synchronized (recordsLoaded) {
			return recordsLoaded;
		}
	}

	private List<SFRRecord> filterRecords(final RecordFilter filter, List<SFRRecord> records) {
		if (filter != null) {
			// The TreeSet orders records by the filter's comparator and keeps only one of any
			// records it ranks equal.
			Collection<SFRRecord> filteredRecords = new TreeSet<>(filter.getComparator());
			for (SFRRecord record: records) {
				if (record != null) {
					// A null or empty status list keeps every non-null record; otherwise a record
					// is kept only if its status is in the list, e.g. statuses {A} keep a record
					// with status A and drop one with B.
					if (filter.getRecords() == null || filter.getRecords().size() == 0
						|| filter.getRecords().contains(record.getStatus())) {

						filteredRecords.add(record);
					}
				}
			}
			records = new ArrayList<>(filteredRecords);
		}
		// With a null filter the input list is returned unchanged, including any null entries.
		return records;
	}

	private void updateCache(List<SFRRecord> records) {
		synchronized (recordsCache) {
			// The list is emitted before the flag is set, both under the recordsCache lock.
			recordsCache.onNext(records);
			synchronized (recordsLoaded) {
				recordsLoaded = true;
			}
		}
	}

	private <T> Observable.Transformer<T, List<SFRRecord>> applyFetch(final Executor resolveExecutor) {
		return new Observable.Transformer<T, List<SFRRecord>>() {
			@Override
			public Observable<List<SFRRecord>> call(Observable<T> recordListObservable) {
				// The upstream item is used only as a trigger; it is replaced by a fresh list from
				// the service, which is then resolved.
				return recordListObservable.flatMap(new Func1<T, Observable<List<SFRRecord>>>() {
					@Override
					public Observable<List<SFRRecord>> call(T t) {
						return fetchRecords();
					}
				})
				.compose(resolveRecords(resolveExecutor));
			}
		};
	}

	/**
	 * The filter comes from the callback at the time of each emission; a null callback leaves the
	 * list unfiltered.
	 */
	private Observable.Transformer<List<SFRRecord>, List<SFRRecord>> applyFilter(final RecordsCallback callback) {
		return new Observable.Transformer<List<SFRRecord>, List<SFRRecord>>() {
			@Override
			public Observable<List<SFRRecord>> call(Observable<List<SFRRecord>> recordListObservable) {
				return recordListObservable.map(new Func1<List<SFRRecord>, List<SFRRecord>>() {
					@Override
					public List<SFRRecord> call(List<SFRRecord> records) {
						List<SFRRecord> filteredRecords = records;
						if (callback != null) {
							filteredRecords = PvrRecordRepository.this.filterRecords(callback.getFilter(), records);
						}
						return filteredRecords;
					}
				});
			}
		};
	}

	/**
	 * Stores the unfiltered list, so the cache always holds every record and each caller's filter
	 * is applied later in the pipeline.
	 */
	private Observable.Transformer<List<SFRRecord>, List<SFRRecord>> storeRecords() {
		return new Observable.Transformer<List<SFRRecord>, List<SFRRecord>>() {
			@Override
			public Observable<List<SFRRecord>> call(Observable<List<SFRRecord>> recordListObservable) {
				return recordListObservable.map(new Func1<List<SFRRecord>, List<SFRRecord>>() {
					@Override
					public List<SFRRecord> call(List<SFRRecord> sfrRecords) {
						List<SFRRecord> records = sfrRecords;
						updateCache(sfrRecords);
						return records;
					}
				});
			}
		};
	}

	private <T> Observable.Transformer<T, T> asyncTransformer() {
		return new Observable.Transformer<T, T>() {
			@Override
			public Observable<T> call(Observable<T> tObservable) {
				// A serial executor makes the operations run one after another, and every result
				// is delivered on the Android main thread.
				return tObservable.subscribeOn(Schedulers.from(Executors2.serialExecutor))
						.observeOn(AndroidSchedulers.mainThread());
			}
		};
	}

	private Observable.Transformer<List<SFRRecord>, List<SFRRecord>> resolveRecords(final Executor executor) {
		return new Observable.Transformer<List<SFRRecord>, List<SFRRecord>>() {
			@Override
			public Observable<List<SFRRecord>> call(Observable<List<SFRRecord>> listObservable) {
				// Flatten the list, resolve each record on the given executor, then collect them again
				return listObservable.flatMap(new Func1<List<SFRRecord>, Observable<SFRRecord>>() {
					@Override
					public Observable<SFRRecord> call(List<SFRRecord> records) {
						return Observable.from(records);
					}
				})
				.flatMap(Async.toAsync(new Func1<SFRRecord, SFRRecord>() {
					@Override
					public SFRRecord call(SFRRecord record) {
						try {
							return resolveChannel(record);
						} catch (Exception apE) {
							// The checked exception is rethrown inside an Error because Func1
							// cannot throw checked exceptions; the failure ends the whole list,
							// and the getRecordsAsync error handler looks at the Error's cause.
							throw new Error("applyAsyncCompleteRecords(...) - failed with exception: " + apE, apE);
						}
					}
				}, Schedulers.from(executor)))
				.toList();
			}
		};
	}

	/**
	 * Completes the record in place and returns the same object; a null record is returned as is.
	 */
	private SFRRecord resolveChannel(SFRRecord record) throws RecordException {
		if (record != null) {
			try {
				if (record instanceof LaBoxFibreRecord) {
					LaBoxFibreRecord lbfbR = (LaBoxFibreRecord) record;
					if (StringUtils.isNotEmpty(lbfbR.photo)) {
						// A non-empty photo path is prefixed with the service's stream URL.
						lbfbR.photo = ecoService.getServiceUrls().getStreamUrl() + lbfbR.photo;
					}

					if (StringUtils.isEmpty(record.getChannelId())) {
						try {
							// A missing channel id is looked up by the record's logical channel
							// number and taken from the channel's technical id extra.
							record.channelId = tvChannelService.findChannel(SFRChannel.ChannelKey.CHANNEL_NUM_NC, lbfbR.lcn).getExtra(SFRChannel.ExtraKeys.techIdExtra);
						} catch (ServiceException e) {
							if (!StringUtils.isEmpty(record.getChannelName())) {
								// If that lookup fails, the channel name is searched, at most 10
								// results, and the first title matching case-insensitively
								// supplies the id.
								List<SFRChannel> channels = tvChannelService.searchChannels(record.getChannelName(), 10);
								for (SFRChannel channel : channels) {
									if (channel.getTitle().equalsIgnoreCase(record.getChannelName())) {
										record.channelId = channel.getExtra(SFRChannel.ExtraKeys.techIdExtra);
										break;
									}
								}
							}
						}
					}
				}

				if (record != null && StringUtils.isNotEmpty(record.getChannelId())) {
					// The logo and name are filled only when one of them is missing; a failed
					// lookup leaves both fields as they were.
					if (StringUtils.isEmpty(record.channelLogoUrl) || StringUtils.isEmpty(record.channelName)) {
						try {
							SFRChannel channel = tvChannelService.findChannel(SFRChannel.ChannelKey.CHANNEL_TECH_ID, record.getChannelId());
							record.channelLogoUrl = channel.getLogo().getUri();
							record.channelName = channel.getTitle();
						} catch (Exception e) {
							// No channel found
						}
					}
				}
			} catch (Exception e) {
				// Any other failure during completion is reported as a PvrException with
				// COMPLETE_RECORD_FAILED.
				throw new PvrException(PvrException.COMPLETE_RECORD_FAILED, e);
			}
		}
		return record;
	}
}
