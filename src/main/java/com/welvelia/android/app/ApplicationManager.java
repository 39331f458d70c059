/*
 * Runs the modules it was given one after another on its own thread, reports percentage progress
 * to an optional listener, and signals the listener when the sequence ends. Modules come from a
 * ModuleSource at construction and are kept in a copy-on-write list, so getModule and
 * postModuleEvent can iterate it without taking the lock that run holds. Between modules the
 * thread can block on pauseLock until disablePausing wakes it. After shutdown the list is empty
 * and lookups and events are refused. The remaining flags and status are state exposed through
 * getters and setters.
 */
package com.welvelia.android.app;

import android.content.Context;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleException;
import com.welvelia.android.modules.ModuleKey;
import com.welvelia.android.modules.ModuleListener;
import com.welvelia.android.modules.ModuleSource;
import com.welvelia.android.appmanager.init.AppManagerState;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.sea.init.InitApp;
import com.welvelia.android.sea.session.SessionTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationManager extends Thread
 {
	 private static final Logger LOG = LoggerFactory.getLogger(ApplicationManager.class);
		 private final List<Module> modules;

	 /**
	  * Monitor used only by awaitResume and wakeWaiters; the pausing flag itself is written
	  * outside it.
	  */
	 private final Object pauseLock = new Object();

	 private final Context context;

	 private final ModuleSource moduleProvider;

	 private final HttpClient httpClient;
	 private final InitApp seaConfig;
	 private final SessionTracker seaNetwork;

	 private ModuleListener listener = null;
	 private AppManagerState currentStatus = null;

	 /**
	  * Class whose canonical name ends a skip in run; it is read only while pendingSkip is true.
	  */
	 private Class<? extends Module> initialModule;

	 private boolean launchAfterRun = false;
	 private boolean locked = false;
	 private boolean wifiDisconnected = false;
	 private boolean loginRequired = false;
	 private boolean mounted = false;
	 /**
	  * Stays -1 until run starts, then holds the wall-clock start time in milliseconds.
	  */
	 private long startTime = -1;

	 private boolean destroyed = false;

	 /**
	  * Value that enablePausing copies into pausing; because it is static, every instance shares
	  * it.
	  */
	 private static boolean pauseByDefault = true;

	 private boolean pausing = false;

	 /**
	  * While true, run skips modules until it reaches the one whose class matches initialModule;
	  * that module runs and the flag is cleared.
	  */
	 private boolean pendingSkip = false;

	 public ApplicationManager(final Context context, final ModuleSource manager, final HttpClient httpClient, final SessionTracker seaNetwork, final InitApp configuration) {
	 	this.setName("ApplicationManager_" + System.currentTimeMillis());
	 	this.context = context;
	 	this.seaConfig = configuration;
	 	this.moduleProvider = manager;
	 	this.httpClient = httpClient;
	 	this.seaNetwork = seaNetwork;
	 	this.modules = new CopyOnWriteArrayList<Module>();
	 	// The provider receives this manager and may return null, which leaves the list empty;
	 	// each module goes through registerModule so it gets the back-reference and duplicates are
	 	// dropped.
	 	List<Module> mdls = this.moduleProvider.getModules(this);
	 	if (mdls != null) {
	 		for (Module m : mdls) {
	 			registerModule(m);
			}
		}
	 }

	 public void setListener(final ModuleListener l) {
	 	this.listener = l;
	 }

	 /**
	  * setApplication runs before the duplicate check, so a module already in the list is still
	  * re-bound to this manager; contains compares with equals.
	  */
	 private void registerModule(Module module) {
	 	module.setApplication(this);
	 	synchronized (this.modules) {
	 		if (!this.modules.contains(module)) {
	 			this.modules.add(module);
			}
		}
	 }
	 /**
	  * Matches by exact canonical class name rather than by Class identity, so a subclass of clazz
	  * does not match; when nothing matches, NoClassDefFoundError is thrown, not ModuleException.
	  */
	 public Module getModule(final Class<? extends Module> clazz) throws NoClassDefFoundError, ModuleException {
	 	if(this.destroyed)
			throw new ModuleException("ApplicationManager isDestroyed="+destroyed);

	 	for (final Module p : this.modules) {

	 		final String name = p.getClass().getCanonicalName();
	 		if (!name.equals(clazz.getCanonicalName()))
	 			continue;
	 		return p;
		}
	 	throw new NoClassDefFoundError("No module named : " + clazz.getCanonicalName());
	 }

	 public void postModuleEvent(final ModuleKey key, final Object... args)
	 {
	 	if(this.destroyed )
	 		return;
	 	// Each event gets its own Timer thread; the task cancels the timer first so that thread
	 	// ends after this single run.
	 	final Timer timer = new Timer("OuterModuleEvent_" + key.getName());
	 	TimerTask tt = new TimerTask()
		{
			@Override
			public void run() {
	 			timer.cancel();
	 			for (final Module module : modules) {
		 			// getFields also returns inherited public fields; f.get(null) reads a static
		 			// value, and an access or argument failure just skips that field.
		 			for(Field f: module.getClass().getFields()) {
		 				if(f.getType() == ModuleKey.class) {
		 					try {
								if (f.get(null).equals(key)) {
									// only the first module declaring the key receives the event
									module.onEvent(key, args);
									return;
								}
							}
							catch (IllegalArgumentException e) {}
							catch (IllegalAccessException e) {}
		 				}
		 			}
		 		}
	 		}
		};
		// Delivery happens about 5 ms later on the timer thread, so the caller returns before any
		// module sees the event.
		timer.schedule(tt, 5);
	 }

	 @Override
	 public void run()
	 {
	 	this.startTime = System.currentTimeMillis();
	 	// The list's lock is held for the whole sequence, pauses included, so any other code
	 	// synchronizing on it waits until every module has run.
	 	synchronized (this.modules) {
	 		final Module[] launch = this.modules.toArray(new Module[this.modules.size()]);
			// The progress scale is 2 plus the sum of priorities; with priorities 3 and 5, max is
			// 10 and the reports go 0, 4 (40%), 9 (90%), then 10 (100%).
			int max = 2;
			for (final Module module : launch) {
				max = module.getPriority() + max;
			}
			this.reportProgress(0, max, Module.ModuleType.APP_MANAGER_INITIAL_CHECK_MODULE, "Initialisation ...");
			int progress = 1;

	 		boolean willRun;
			for (final Module module : launch) {
				willRun = true;
				if(pendingSkip) {
					if(module.getClass().getCanonicalName().equals(initialModule.getCanonicalName())) {
						pendingSkip = false;
					}
					else {
						willRun = false;
					}
				}
				if(willRun) {
					progress += module.getPriority();
					this.reportProgress(progress, max, module.getType(), module.getName());
					module.run();
					if(this.pausing)	// Block Thread while pausing is enabled
						this.awaitResume();
				}
			}
			this.reportProgress(max, max, Module.ModuleType.APP_MANAGER_FINAL_CHECK_MODULE, "...");
		}

		if(pendingSkip) {
		}

	 	// This point is reached after the last module returns; the exit status is always reported
	 	// as END_OK, and the SIM info is saved only when launchAfterRun was set.
	 	this.seaNetwork.trackEvent("app_mgr", "app_mgr_exit_status", "END_OK");
	 	if(this.isLaunchAfterRun()) {
			AppManagerSettings.saveSimCardInfo(this.context, this.getCurrentStatus());
	 	}
	 	this.notifyEnd();
	 }

	 private void awaitResume(){
		 synchronized(pauseLock) {
		   	try{
		   		// Rechecks pausing under the lock, because disablePausing may have cleared it
		   		// after run's unlocked check; an interrupt ends the wait and run continues with
		   		// the next module.
		   		if(this.pausing)
		   			pauseLock.wait(); // blocks until disablePausing() wakes it
		   	} catch(InterruptedException ie){
		   	}
		 }
	 }

	 private void wakeWaiters() {
		 synchronized(pauseLock){
		        pauseLock.notifyAll();
		 }
	 }

	 /**
	  * Afterwards getModule throws ModuleException and postModuleEvent returns at once; a run
	  * already in progress keeps iterating its own array copy of the modules.
	  */
	 public void shutdown()
	 {
		this.modules.clear();
		this.destroyed = true;
	 }

	 /**
	  * (Re-) Active la mise en pause
	  */
	 public void enablePausing(){
		 // Sets pausing to pauseByDefault, so the next module boundary in run blocks until
		 // disablePausing is called.
		 this.pausing = ApplicationManager.pauseByDefault;
	 }
	 /**
	  * Desactive la mise en pause
	  */
	 public void disablePausing() {
		 this.pausing = false;
		 // Clears the flag first so later module boundaries in run pass without blocking, then
		 // wakes any thread waiting in awaitResume.
		 this.wakeWaiters();
	 }

	@Override
	 protected void finalize()
		throws Throwable
	 {
		super.finalize();
	 }

	 @Override
	 public String toString()
	 {
		 return "";
	 }

	 public long getStartTime() {
		return startTime;
	 }

	 public HttpClient getHttpClient() {
		 return httpClient;
	 }
	 public InitApp getSeaConfig() {
		 return seaConfig;
	 }
	 public SessionTracker getSeaNetwork() {
		 return seaNetwork;
	 }
	 public Context getContext() {
		 return context;
	 }
	 /**
	  * Notifies the listener of the new mounted state, if a listener is set.
	  */
	 public void setMounted(boolean mounted) {
		 this.mounted = mounted;
		 if (listener != null)
			 listener.onStateChanged(mounted);
	}
	 public void notifyEnd() {
		 if (listener != null){
		 	listener.onReady();
		 }
	 }
	 public void reportProgress(final int current, final int max, Module.ModuleType type, String name) {
		 // Integer division happens before Math.round, so the percentage is truncated: 3 of 8
		 // gives 300/8 = 37. The value goes to the listener's onModuleError callback.
		 int pourc = Math.round(current * 100 / max);
		 if(listener != null){
			 listener.onModuleError(pourc, type, name);
		 }
	 }
	 public void setCurrentStatus(AppManagerState currentStatus) {
		 this.currentStatus = currentStatus;
	 }
	 public AppManagerState getCurrentStatus(){
		 return this.currentStatus;
	 }
	 public void setLaunchAfterRun(boolean launchAfterRun) {
		 this.launchAfterRun = launchAfterRun;
	 }
	 public boolean isLaunchAfterRun() {
		 return this.launchAfterRun;
	 }
	 public boolean isMounted() {
		 return mounted;
	 }
	 public void setLocked(boolean locked) {
		 this.locked = locked;
	 }
	 public boolean isLocked() {
		 return locked;
	 }
	 /**
	  * True until AppManagerSettings records a launch for this context.
	  */
	 public boolean isFirstLaunch() {
		 return !AppManagerSettings.hasBeenLaunched(context);
	 }
	 /** Only ModuleFlags can be enabled. */
	 public boolean isEnabled() {
		 return false;
	 }
	 public void setWifiDisconnected(boolean wifiDisconnected) {
		 this.wifiDisconnected = wifiDisconnected;
	 }
	 public boolean isWifiDisconnected() {
		 return wifiDisconnected;
	 }
	 public void setLoginRequired(boolean loginRequired) {
		 this.loginRequired = loginRequired;
	 }
	 public boolean isLoginRequired() {
		 return loginRequired;
	 }
 }
