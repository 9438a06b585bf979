/*
 * An Application subclass holding two blocks, each between the no-op injection markers, for
 * injection after the super call into the app's Application class. The @Inject APPLICATION target
 * selects that class. Android calls attachBaseContext before onCreate, so MultiDex is installed
 * before Enhance.onStartApplication runs.
 */
package com.sysafen.enhance.injection;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.injection.tools.Inject;
import com.sysafen.enhance.injection.tools.InjectionMethod;
import com.sysafen.enhance.injection.tools.InjectionUtils;
import com.sysafen.enhance.injection.tools.InsertionLocation;
import com.sysafen.enhance.injection.tools.TargetClass;

/**
 * A utility class that allows injecting specific code into specific methods of a class via the <code>@Inject</code> annotation.
 */
public class ApplicationInjectionTemplate extends Application {
    
    @Override
    @Inject(targetClass=TargetClass.APPLICATION, insertion=InsertionLocation.AFTER_SUPER, method=InjectionMethod.INSERT_OR_APPEND)
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		InjectionUtils.START_INJECTION();
		// This must follow super.attachBaseContext, because MultiDex.install needs the base
		// context that super attaches.
		MultiDex.install(this);
		InjectionUtils.END_INJECTION();
	}
    
	@Override
    @Inject(targetClass=TargetClass.APPLICATION, insertion=InsertionLocation.AFTER_SUPER, method=InjectionMethod.INSERT_OR_APPEND)
	public void onCreate() {
		super.onCreate();
		InjectionUtils.START_INJECTION();
		Enhance.onStartApplication(this);
		InjectionUtils.END_INJECTION();
	}
}
