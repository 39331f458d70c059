/*
 * Shows the user's notification channels and keeps their subscriptions in step with the update
 * service. inflateScreen first shows the channels held in the preferences store, and a background
 * ChannelInitTask then refreshes them from the service. Each toggle on the screen calls onChange,
 * which waits 3000 ms after the last change before ChannelCheckTask decides whether anything
 * differs; if something does, ChannelSubmitTask sends the list and redraws the screen with the
 * service's answer. The channels field is shared by the screen, the timer thread and the
 * scheduler's tasks, and each task replaces it with the list the service returns.
 */
package com.welvelia.android.theme.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.sea.update.UpdateApi;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.fragment.ThemeScreenController;
import com.welvelia.android.theme.common.view.screen.NotificationScreen;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.widget.ThemeToast;
import com.welvelia.android.util.cache.ProgressiveTask;
import com.welvelia.android.util.cache.TaskExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the screen's ChangeListener in inflateScreen, so onChange fires for each user edit
 * of a channel.
 */
public class AlertPrefsFragment extends ThemeScreenController implements NotificationScreen.ChangeListener {

	// --------------------------------------------------------------------------------------------
	// Static
	// --------------------------------------------------------------------------------------------

	private static final Logger log = LoggerFactory.getLogger(AlertPrefsFragment.class);

	/** Stores preferences helper */
	private final PreferencesStore storePrefs = StaticStoreFactory.getInstance().getStorePreferencesHelper();

	// --------------------------------------------------------------------------------------------
	// Data
	// --------------------------------------------------------------------------------------------

	/** Channels available to subscription */
	protected List<Channel> channels = new ArrayList<>();

	/** Channel synchronization timer */
	protected Timer timer = null;

	/** Channel synchronization activity indicator */
	protected ChannelStatusListener statusListener = null;

	// --------------------------------------------------------------------------------------------
	// Services
	// --------------------------------------------------------------------------------------------

	/** Task scheduler */
	protected final TaskExecutor scheduler = app.getTaskExecutor();

	/** Update service */
	protected UpdateApi channelService = app.getUpdateApi();

	// --------------------------------------------------------------------------------------------
	// Life cycle
	// --------------------------------------------------------------------------------------------

	/**
	 * Create a new controller for notification preferences
	 *
	 * @param context Activity host
	 * @param argument Navigation arguments
	 */
	public AlertPrefsFragment(ActivityHost context, Bundle argument) {
		// Field initialisers such as app.getTaskExecutor() run after this call returns, so they
		// see the app that the base constructor leaves.
		super(context, argument);
	}

	/**
	 * (Re)initialize the view
	 *
	 * @param inflater Layout inflater
	 * @param container Layout container
	 * @param href Link to content
	 * @param argument Argument bundle
	 * @return the notification screen
	 */
	public NotificationScreen inflateScreen(LayoutInflater inflater, ViewGroup container, String href, Bundle argument) {
		super.inflateScreen(inflater, container, href, argument);

		// Get presenter
		BaseToolbarManager presenter = getPresenter(href, argument);

		// Init view
		if (screen == null) {
			// The screen is built only once, and the listener is attached only then; later
			// inflations reuse it until onTitleChanged releases it.
			screen = new NotificationScreen(activity, inflater, container, presenter);
			((NotificationScreen) screen).setListener(this);
		}

		presenter.setTitle(app.getText(R.string.theme_help_home_prefs));

		// Read channels from flash store
		channels = storePrefs.getChannels(app);
		((NotificationScreen) screen).setChannels(channels);

		// The stored list is shown at once, so the screen has content while this task asks the
		// service for the current channels.
		ChannelInitTask initTask = new ChannelInitTask("ChannelInitGuiTask");

		if (statusListener != null) {
			statusListener.onStatusChanged(true);
		}

		// The task runs on the scheduler's thread; its onFinish or onError turns the loading
		// indicator back off.
		scheduler.execute(initTask, 95, 1);

		return (NotificationScreen) screen;
	}

	// ---------------------------------------------------------------------------------------------
	// ThemeScreenController implementation
	// ---------------------------------------------------------------------------------------------

	@Override
	public String[] requiredPermissions() {
		return new String[]{"/theme/alert"};
	}

	@Override
	public void onTitleChanged(String href) {
		super.onTitleChanged(href);
		// Releasing and clearing the screen makes the next inflateScreen build a fresh
		// NotificationScreen and attach the listener again; tasks still running then see screen as
		// null and skip their screen updates.
		if (screen != null) {
			((NotificationScreen) screen).release();
			screen = null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// NotificationScreen.ChangeListener implementation
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onChange() {
		// Cancelling the previous timer drops its pending check, so a burst of toggles less than
		// 3000 ms apart leads to a single check after the last one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		final Timer current = new Timer();
		timer = current;
		// Runs on the Timer's own thread, 3000 ms after the latest change, then ends that thread.
		timer.schedule(new ChannelCheckTask() {
			@Override
			public void run() {
				try {
					super.run();
				} finally {
					// Uses the local current instead of the timer field, because by the time this
					// runs the field may already point at a newer timer.
					current.cancel();
				}
			}
		}, new Date(System.currentTimeMillis() + 3000));
	}

	@Override
	public PanelPosition resolvePanel(String href, Bundle argument) {
		return PanelPosition.OUTER;
	}

	// ---------------------------------------------------------------------------------------------
	// Indicator interface
	// ---------------------------------------------------------------------------------------------

	public interface ChannelStatusListener {
		/**
		 * Called with true when a sync task is submitted and with false when that task finishes or
		 * fails.
		 */
		void onStatusChanged(boolean loading);
	}

	// ---------------------------------------------------------------------------------------------
	// Synchronization tasks
	// ---------------------------------------------------------------------------------------------

	public class ChannelCheckTask extends TimerTask {

		private final Logger log = LoggerFactory.getLogger(ChannelCheckTask.class);

		@Override
		public void run() {
			// Scheduled task will only submit other tasks
			if (channels != null) {
				// Example: with three channels where only one was toggled, that channel's
				// subscribed differs from initiallySubscribed and one submit task is queued;
				// toggling it twice returns it to its initial value, and nothing is sent.
				boolean pending = false;
				for (Channel channel : channels) {
					if (channel.initiallySubscribed != channel.subscribed) {
						pending = true;
						break;
					}
				}

				if (pending) {
					// Submit task to server
					ChannelSubmitTask channelSubmit = new ChannelSubmitTask(ChannelSubmitTask.class.getSimpleName());
					if (statusListener != null) {
						statusListener.onStatusChanged(true);
					}
					scheduler.execute(channelSubmit, 95, 0);
				}
			}
		}
	}

	public class ChannelInitTask extends ProgressiveTask {

		private final Logger log = LoggerFactory.getLogger(ChannelInitTask.class);

		public ChannelInitTask(String name) {
			super(name);
		}

		@Override
		public boolean execute() throws Exception {
			// Do the work here
			boolean result = false;
			// Without an update service the task reports false, and the channels stay as read from
			// the store.
			if (channelService == null) {
				result = false;
			} else {
				result = channelService.updateChannels(channels);
				if (result) {
					// On success the list is replaced by the service's result, which onFinish then
					// hands to the screen.
					channels = channelService.getUpdateResult().channels;
				}
			}
			return result;
		}

		@Override
		public void onError(Throwable e) {
			if (statusListener != null) {
				statusListener.onStatusChanged(false);
			}
		}

		@Override
		public void onFinish() {
			// screen is null once onTitleChanged has released it; in that case only the indicator
			// is reset.
			if (screen != null) {
				((NotificationScreen) screen).setChannels(channels);
			}
			if (statusListener != null) {
				statusListener.onStatusChanged(false);
			}
		}
	}

	public class ChannelSubmitTask extends ProgressiveTask {

		private final Logger log = LoggerFactory.getLogger(ChannelSubmitTask.class);

		public ChannelSubmitTask(String name) {
			super(name);
		}

		@Override
		public boolean execute() throws Exception {
			// Do the work here
			boolean result = false;
			if (channelService == null) {
				result = false;
			} else {
				// Sends the whole list, including unchanged channels; on success the service's
				// channels replace the local list and onFinish shows them.
				result = channelService.updateChannels(channels);
				if (result) {
					channels = channelService.getUpdateResult().channels;
				}
			}
			return result;
		}

		@Override
		public void onError(Throwable e) {
			if (statusListener != null) {
				statusListener.onStatusChanged(false);
			}

			// On failure the indicator is reset, the screen is asked to syncChecks, and the submit
			// error string is logged through the activity host.
			if (screen != null) {
				((NotificationScreen) screen).syncChecks();
			}

			((ActivityHost)activity).logEvent(0, null, activity.getString(R.string.theme_notification_channels_submit_error));
		}

		@Override
		public void onFinish() {
			if (screen != null) {
				((NotificationScreen) screen).setChannels(channels);
			}
			if (statusListener != null) {
				statusListener.onStatusChanged(false);
			}
			// The success toast is shown even when the screen has been released.
			ThemeToast.create(app, activity.getString(R.string.theme_notification_channels_submit_success), Toast.LENGTH_SHORT).show();
		}
	}
}
