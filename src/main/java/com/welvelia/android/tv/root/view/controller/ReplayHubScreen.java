/*
 * Hosts a replay hub screen whose hub view goes to panel 3 and whose category or item view goes to
 * panel 2 of a TabletComposeScreen. showScreen shows the toolbar, creates the compose screen with
 * the overlay gesture enabled on first use, copies and flags the properties and passes the route
 * to ReplayHubNavigator.navigateTo. That method picks the panel and history slot from the
 * controller's type, installs the new view and notifies the controller that previously held the
 * slot. Lifecycle and key events go to the navigator first, and a title change releases the
 * compose screen through clearAll.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.navigation.NavigationController;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.common.screen.ScreenFragment;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.screen.TabletComposeScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReplayHubScreen extends BaseTvScreen {

	private final static Logger log = LoggerFactory.getLogger(ReplayHubScreen.class);
	
	protected final ReplayHubNavigator navigator;
	
	protected final LayoutInflater inflater;
	
	public ReplayHubScreen(final ActivityHost app, final Bundle props) {
		super(app, props);
		navigator = new ReplayHubNavigator();
		
		inflater = app.getActivity().getLayoutInflater();
		// This goes through the overridden register, so any of these three controllers that is a
		// ScreenFragment receives the navigator's router.
		navigator.register(
				new ReplayHubController(app, props),
				new ReplayCategoryFragment(app, props),
				new ReplayItemFragment(app, props, null));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] requiredPermissions() {
		return new String[] { "/replay/hub", };
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ViewProvider inflateScreen(final LayoutInflater inflater, final ViewGroup container, final String route, final Bundle props) {
		return showScreen(inflater, container, route, props);		
	}
	
	/**
	 * Shows the composed screen and navigates to the given route.
	 */
	public TabletComposeScreen showScreen(final LayoutInflater inflater, final ViewGroup container, final String route, final Bundle props) {
		
		// The toolbar is optional; when present it is shown and titled on every call.
		final Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			toolbar.setVisibility(View.VISIBLE);
			toolbar.setTitle(R.string.tv_menu_replay);
		}
		
		// The overlay gesture is set only when the compose screen is created; later calls reuse it
		// until clearAll sets the field back to null.
		if (screen == null) {
			screen = new TabletComposeScreen(inflater, container);
			final TabletComposeScreen ts = (TabletComposeScreen) screen;
			ts.setOverlayGestureEnabled(true);
		}
		
		// The entries are copied into a fresh bundle, so the caller's bundle is not changed; the
		// flag is added only when props is non-null, so a null props navigates with an empty
		// bundle.
		final Bundle p = new Bundle();
		if (props != null) {
			p.putAll(props);
			p.putBoolean("tca_bkgl", true);
		}
		navigator.navigateTo(route, p);
		return (TabletComposeScreen) screen;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigChanged(Configuration newConfig, boolean rotation) {
		super.onConfigChanged(newConfig, rotation);
		navigator.onConfigurationChanged(newConfig);
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onHide() {
		super.onHide();
		navigator.destroyAll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onShow() {
		super.onShow();
		navigator.pauseAll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		navigator.resumeAll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The navigator sees the event first, and the base handler runs only when it returns
		// false.
		return navigator.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return navigator.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return navigator.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return navigator.onKeyMultiple(keyCode, repeatCount, event) || super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTitleChanged(String title) {
		super.onTitleChanged(title);
		// clearAll releases and nulls the compose screen, so the next showScreen builds a new one.
		navigator.clearAll(title);
	}	

	
	/**
	 * Places hub routes into panels of the shared compose screen, keeps the last route per slot
	 * and never handles back navigation itself.
	 */
	public class ReplayHubNavigator extends NavigationController {

		private final NavigationRouter dispatcher;
		
		/**
		 * Slot 0 holds the last hub route and slot 1 the last category or item route.
		 */
		private final String[] history = new String[] { null, null, };

		@Override
		public void register(KeyHandlingScreen... items) {
			super.register(items);
			// Let fragments navigate through this navigator's router
			if (items != null) {
				for (KeyHandlingScreen item : items) {
					if(item instanceof ScreenFragment) {
						ScreenFragment iF = (ScreenFragment) item;
						iF.setRouter(dispatcher);
					}
				}
			}
		}

		public ReplayHubNavigator() {
			super();
			// These casts require the host to be an SFRTvApplication and the activity a MainView,
			// or construction throws ClassCastException; the router shares the application's back
			// stack.
			dispatcher = new NavigationRouter(app, ((SFRTvApplication) app).getAppName());
			dispatcher.setStack(((SFRTvApplication) app).getBackStack());
			dispatcher.register(this);
			dispatcher.register(((MainView) activity).getThemeHelper());
		}
		
		@Override
		public boolean needsCustomStack(Intent restoreIntent) {
			return true;
		}
		
		@Override
		public void navigateTo(final String route, final Bundle properties) {			
			
			// Nothing happens until showScreen has created the compose screen.
			if (screen != null) {
				// An unregistered route yields null, which matches no branch and leads to the
				// early return.
				final KeyHandlingScreen controller = screens.get(route);
				int position;
				// The initial 1 is overwritten in every branch that continues past the type
				// checks.
				int screenIdx = 1;
				final Bundle cp = new Bundle();
				if (properties != null) {
					cp.putAll(properties);
				}
				
				// Example: a hub route goes to panel position 3 and slot 0, while a category or
				// item route goes to position 2 and slot 1, so opening an item after a category
				// replaces the category entry and the hub entry stays recorded.
				if(controller instanceof ReplayHubController) {
					position = 3;
					screenIdx = 0;

					cp.putBoolean("tca_bkb_dtu", true);
				}
				else if(controller instanceof ReplayCategoryFragment) {
					position = 2;
					screenIdx = 1;
					cp.putBoolean("tca_bkb_eau", false);
					cp.putBoolean("tca_bkb_dtu", true);
				}
				else if(controller instanceof ReplayItemFragment) {
					position = 2;
					screenIdx = 1;
									
					cp.putBoolean("tca_bkb_eau", false);
					cp.putBoolean("tca_bkb_dtu", true);
				}
				else {
					return;
				}
				
				// Install on container
				final TabletComposeScreen ts = (TabletComposeScreen) screen;
				final ViewGroup container = ts.getContainer(position);
				
				if (container != null) {
					// The view is built from cp, which carries the added flags, not from the
					// caller's properties.
					final View view = controller.createView(inflater, container, route, cp);
					if (view != null) {
						final boolean added = ts.addView(position, view);
						if (added) {
							// If a view has really been added
							final String oldRoute = history[screenIdx];
							final KeyHandlingScreen oldController = oldRoute != null ? screens.get(oldRoute) : null;
							if (oldController != null && oldRoute != null) {
								// The controller that owned the slot receives its own route
								// string, even when that is the route that was just opened.
								oldController.onTitleChanged(oldRoute);
							}						
						}
						// The slot is updated whenever a view was created, even when addView
						// returned false.
						history[screenIdx] = route;
					}
				}
			}
		}

		@Override
		public List<String> getScreenKeys() {
			// Arrays.asList returns a fixed-size list backed by history, so it shows later
			// navigation and holds null for empty slots.
			return Arrays.asList(history);
		}
		
		@Override
		public boolean navigateBack(boolean forceFullRollback) {
			return false;
		}
		
		/**
		 * Passes the title once to every attached screen, clears the history
		 * and releases the composed screen.
		 * 
		 * @param title title given to every attached screen
		 */
		public void clearAll(final String title) {
			
			final List<KeyHandlingScreen> controllers = new ArrayList<>();
			// screens.values() can hold one controller under several routes; the equals-based
			// contains check gives each distinct controller the title once.
			for (final KeyHandlingScreen controller : screens.values()) {
				if (!controllers.contains(controller)) {
					controllers.add(controller);
					controller.onTitleChanged(title);
				}
			}
			
			for (int i = 0; i < history.length; ++i) {
				history[i] = null;				
			}
			
			// Once the screen is null, navigateTo does nothing until showScreen creates a new one.
			if (screen != null) {
				final TabletComposeScreen ts = (TabletComposeScreen) screen;
				ts.release();
				screen = null;
			}
		}
	}

}
