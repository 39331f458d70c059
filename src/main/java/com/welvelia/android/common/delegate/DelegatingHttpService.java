/*
 * Forwards module-list and credential queries to one target and state, error and ready callbacks
 * to another, both set through setDelegates. While a target is null, queries answer with an empty
 * list or empty strings and callbacks are dropped, so the object can be wired up before its
 * targets exist.
 */
package com.welvelia.android.common.delegate;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleListener;
import com.welvelia.android.modules.ModuleSource;

import java.util.ArrayList;
import java.util.List;

public class DelegatingHttpService implements ModuleSource,ModuleListener {
	public ModuleListener callback=null;
	public ModuleSource	delegate=null;
	
	/**
	 * Replaces both targets on every call; passing null for one switches that side back to the
	 * empty answers.
	 */
	public void setDelegates( ModuleListener cb, ModuleSource d ) {
		callback=cb;
		delegate=d;
	}

	@Override
	public List<Module> getModules(ApplicationManager manager) {
		if( delegate!=null )
			return delegate.getModules(manager);
		else
			return new ArrayList<Module>();
		}

	@Override
	public void onStateChanged(boolean active) {
		if( callback!=null )
			callback.onStateChanged(active);
		}

	@Override
	public void onModuleError(int errorCode, Module.ModuleType module,
			String service) {
		if( callback!=null )
			callback.onModuleError(errorCode, module, service);
	}

	@Override
	public void onReady() {
		if( callback!=null )
			callback.onReady();
		}

	@Override
	public String getUsername() {
		if( delegate!=null )
			return delegate.getUsername();
		else
			return "";
		}

	@Override
	public String getPassword() {
		if( delegate!=null )
			return delegate.getPassword();
		else
			return "";
		}

	@Override
	public String getToken() {
		if( delegate!=null )
			return delegate.getToken();
		else
			return "";
		}
	}
