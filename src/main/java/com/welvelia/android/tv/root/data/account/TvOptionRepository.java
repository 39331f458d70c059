/*
 * Loads TV options, per-channel options and channels by category, and changes option
 * subscriptions, all through the channel service. Each call starts its own AsyncTask on
 * Executors2.defaultExecutor, with no caching. The task stores any ServiceException in a field
 * during doInBackground, and deliver checks that field on the main thread before looking at the
 * result. A null result with no exception is turned into a ServiceException carrying NO_TV_OPTIONS
 * or NO_CHANNELS, and the listener or callback is called at most once per call.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EsgDataSource;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.ArrayList;
import java.util.List;

public class TvOptionRepository implements EsgDataSource {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TvOptionRepository.class);

	/**
	 * Only used to reach the service provider when each task runs.
	 */
	private SFRTvApplication application;

	public TvOptionRepository(SFRTvApplication application) {
		this.application = application;
	}

	@Override
	public void subscribe(final EsgListener listener) {
		// Despite the method name, this is a single fetch, so the listener hears once and is not
		// kept for later updates.
		AsyncTask<Void, Void, List<SFRTvOption>> fetchTask = new AsyncTask<Void, Void, List<SFRTvOption>>() {

			private ServiceException exception;

			@Override
			protected List<SFRTvOption> doInBackground(Void... params) {
				List<SFRTvOption> options = null;
				try {
					options = application.getServiceProvider().getChannelService().listTvOptions(ServiceInfo2.Kind.FIXE);
				} catch (ServiceException e) {
					exception = e;
				}
				return options;
			}

			@Override
			protected void onPostExecute(List<SFRTvOption> sfrChannels) {
				deliver(sfrChannels);
			}

			protected void deliver(List<SFRTvOption> options) {
				// The stored exception is checked before the cancel state, so a failure is
				// reported even when the task has been cancelled.
				if (exception != null) {
					if (listener != null) {
						listener.onError(exception);
					}
				} else if (!this.isCancelled()) {
					if (options != null) {
						if (listener != null) {
							listener.onOptionsLoaded(options);
						}
					} else {
						if (listener != null) {
							listener.onError(new ServiceException(ChannelService2.ChannelException.ChannelErrorCode.NO_TV_OPTIONS));
						}
					}
				}
			}
		};
		fetchTask.executeOnExecutor(Executors2.defaultExecutor);
	}

	@Override
	public void loadChannelInfo(SFRChannel channel, final EsgCallback callback) {
		AsyncTask<Void, Void, List<SFRTvOption>> loadOptionsTask = new AsyncTask<Void, Void, List<SFRTvOption>>() {
			private ServiceException exception;

			@Override
			protected List<SFRTvOption> doInBackground(Void... params) {
				List<SFRTvOption> options = null;
				try {
					// Asks only for the options that apply to the given channel.
					options = application.getServiceProvider().getChannelService().getTvOptions(channel, ServiceInfo2.Kind.FIXE);
				} catch (ServiceException e) {
					exception = e;
				}
				return options;
			}

			@Override
			protected void onPostExecute(List<SFRTvOption> sfrTvOptions) {
				deliver(sfrTvOptions);
			}


			protected void deliver(List<SFRTvOption> options) {
				if (exception != null) {
					if (callback != null) {
						callback.onError(exception);
					}
				} else if (!this.isCancelled()) {
					if (options != null) {
						if (callback != null) {
							callback.onOptionsLoaded(options);
						}
					} else {
						if (callback != null) {
							callback.onError(new ServiceException(ChannelService2.ChannelException.ChannelErrorCode.NO_TV_OPTIONS));
						}
					}
				}
			}
		};
		loadOptionsTask.executeOnExecutor(Executors2.defaultExecutor);
	}

	@Override
	public void loadEsgEntries(final List<Category> categories, final EsgCallback callback) {
		AsyncTask<Void, Void, List<SFRChannel>> fetchTask = new AsyncTask<Void, Void, List<SFRChannel>>() {

			private ServiceException exception;

			@Override
			protected List<SFRChannel> doInBackground(Void... params) {
				List<SFRChannel> sfrChannels = null;
				try {
					sfrChannels = new ArrayList<>();
					// Null or empty categories give an empty list, which is delivered through
					// onChannelsLoaded rather than as an error.
					if (categories != null && categories.size() > 0) {
						for (Category category: categories) {
							sfrChannels.addAll(application.getServiceProvider().getChannelService().listChannelsByGroup(category));
						}
					}
				} catch (ServiceException e) {
					exception = e;
					// A failure in any category discards the channels already gathered from
					// earlier categories, so only the error is delivered.
					sfrChannels = null;
				}
				return sfrChannels;
			}

			@Override
			protected void onPostExecute(List<SFRChannel> sfrChannels) {
				deliverChannels(sfrChannels);
			}

			protected void deliverChannels(List<SFRChannel> channels) {
				if (exception != null) {
					if (callback != null) {
						callback.onError(exception);
					}
				} else if (!this.isCancelled()) {
					if (channels != null) {
						if (callback != null) {
							callback.onChannelsLoaded(channels);
						}
					} else {
						if (callback != null) {
							callback.onError(new ServiceException(ChannelService2.ChannelException.ChannelErrorCode.NO_CHANNELS));
						}
					}
				}
			}
		};
		fetchTask.executeOnExecutor(Executors2.defaultExecutor);
	}

	@Override
	public void loadProgramOptions(final ChannelService2.SubscriptionAction action, SFRTvOption selectedOption, final EsgCallback callback) {
		AsyncTask<SFRTvOption, Void, Boolean> fetchTask = new AsyncTask<SFRTvOption, Void, Boolean>() {

			private ServiceException error;

			private SFRTvOption option;

			@Override
			protected Boolean doInBackground(SFRTvOption... params) {
				// The option is kept in a field so that both callbacks receive the option that was
				// acted on.
				option = params[0];
				boolean result;
				try {
					application.getServiceProvider().getChannelService().updateSubscription(action, option);
					result = true;
				} catch (ServiceException e) {
					error = e;
					result = false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean contents) {
				deliver(contents);
			}

			protected void deliver(Boolean result) {
				// Notify listener if required
				if (error != null) {
					if (callback != null) {
						callback.onTvOptionsFailed(action, option, error);
					}
				} else if (!this.isCancelled()) {
					if (callback != null) {
						callback.onTvOptionsLoaded(action, option);
					}
				}
			}
		};
		fetchTask.executeOnExecutor(Executors2.defaultExecutor, selectedOption);
	}
}
