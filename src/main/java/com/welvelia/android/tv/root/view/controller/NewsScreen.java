/*
 * Hosts a composed news screen whose panels are filled by six registered controllers through the
 * inner NewsNavigator. showScreen shows the toolbar and creates a TabletComposeScreen in the
 * shared screen field on first use. It then copies and flags the properties and passes the route
 * to navigateTo, which picks a panel position and a history slot from the controller's type and
 * installs the new view there. Lifecycle and key events go to the navigator, and key events reach
 * the base class only when the navigator does not consume them. A title change runs clearAll,
 * which sets the screen back to null, so the next showScreen builds a fresh one.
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

public class NewsScreen extends BaseTvScreen {

	private final static Logger log = LoggerFactory.getLogger(NewsScreen.class);
	
	protected final NewsNavigator navigator;
	
	protected final LayoutInflater inflater;
	
	public NewsScreen(final ActivityHost app, final Bundle props) {
		super(app, props);
		
		// The navigator is created before inflater is assigned; its constructor does not read
		// inflater, and the registration below runs only once both fields are set.
		navigator = new NewsNavigator();
		
		inflater = app.getActivity().getLayoutInflater();
		// This goes through the overridden register, so any of these controllers that is a
		// ScreenFragment receives the navigator's router; all six share the same props bundle.
		navigator.register(
			new NewsFragment(app, props),
			new ProgramDetailController(app, props),
			new ReplayCategoryFragment(app, props),
			new ReplayItemFragment(app, props, null),
			new VodNcItemPresenter(app, props),
			new VodDetailPresenter(app, props));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void applyDefaultBackground() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] requiredPermissions() {
		return new String[] { "/news", };
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ViewProvider inflateScreen(LayoutInflater inflater,ViewGroup container, String route, Bundle props) {
		return showScreen(inflater, container, route, props);
	}
	
	/**
	 * Shows the composed screen and navigates to the given route.
	 */
	public TabletComposeScreen showScreen(LayoutInflater inflater,ViewGroup container, String route, Bundle props) {
		
		// The toolbar is optional; when present it is shown and titled on every call, not only
		// when the screen is first created.
		final Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			toolbar.setVisibility(View.VISIBLE);
			toolbar.setTitle(R.string.tv_menu_news);
		}
		
		// The compose screen is built once and reused until clearAll releases it and sets the
		// field back to null.
		if (screen == null) {
			screen = new TabletComposeScreen(inflater, container);
			final TabletComposeScreen ts = (TabletComposeScreen) screen;
			ts.setOverlayGestureEnabled(true);
		}
		
		// The entries are copied into a fresh bundle, so adding the flag leaves the caller's
		// bundle untouched; the flag is added only when props is non-null, so a null props
		// navigates with an empty bundle.
		final Bundle p = new Bundle();
		if (props != null) {
			p.putAll(props);
			p.putBoolean("tca_bkgl", true);
		}
		navigator.navigateTo(route, p);
		// The screen is returned even when navigateTo returned early for an unknown route, in
		// which case no new view was installed.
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
		// The navigator sees the event first, and because || short-circuits, the base handler runs
		// only when the navigator returns false.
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
		// clearAll releases and nulls the compose screen, so the next showScreen rebuilds it from
		// scratch.
		navigator.clearAll(title);
	}
	
	/**
	 * Maps routes to panels of the shared compose screen and records only the last route per slot;
	 * it never handles back navigation itself.
	 */
	public class NewsNavigator extends NavigationController {

		private final NavigationRouter dispatcher;
		
		/**
		 * navigateTo writes only slot 1, for NewsFragment, and slot 2, for the detail controllers;
		 * getScreenKeys exposes this array.
		 */
		private final String[] history = new String[] { null, null, null, };

		@Override
		public void register(KeyHandlingScreen... items) {
			super.register(items);
			// Let fragments navigate through this navigator's router
			if (items != null) {
				// Only ScreenFragment items get the router; the other controllers are registered
				// without one.
				for (KeyHandlingScreen item : items) {
					if(item instanceof ScreenFragment) {
						ScreenFragment iF = (ScreenFragment) item;
						iF.setRouter(dispatcher);
					}
				}
			}
		}

		public NewsNavigator() {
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
		public void navigateTo(String route, Bundle properties) {			
			
			// Nothing happens until showScreen has created the compose screen.
			if (screen != null) {
				// An unregistered route yields null, which fails every instanceof test below and
				// leads to the early return.
				final KeyHandlingScreen controller = screens.get(route);
				int position;
				int screenIdx;
				final Bundle cp = new Bundle();
				if (properties != null) {
					cp.putAll(properties);
				}
				// Example: a NewsFragment route goes to panel position 3 and history slot 1, while
				// any of the five detail types goes to position 2 and slot 2, so a new detail
				// replaces the previous detail entry and the news entry in slot 1 stays recorded.
				if(controller instanceof NewsFragment) {
					position = 3;
					screenIdx = 1;

					cp.putBoolean("tca_bkb_dtu", true);
					
				}
				else if(controller instanceof ProgramDetailController
						|| controller instanceof ReplayCategoryFragment
						|| controller instanceof ReplayItemFragment
						|| controller instanceof VodNcItemPresenter
						|| controller instanceof VodDetailPresenter) {
					position = 2;
					screenIdx = 2;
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
					// The view is built from cp, the copy carrying the added flags, not from the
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
								// string; if the same route is opened twice, the controller that
								// just built the view receives this call too.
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
