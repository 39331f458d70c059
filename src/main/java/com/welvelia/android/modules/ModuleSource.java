/*
 * Supplies the modules for an application manager, and also carries the Credentials contract it
 * extends.
 */
package com.welvelia.android.modules;

import java.util.List;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.sea.credentials.Credentials;

public interface ModuleSource extends Credentials {

    List<Module> getModules(ApplicationManager application);

}
