/*
 * An Activity subclass whose lifecycle and intent-sending overrides each wrap one call into
 * Enhance between the no-op START_INJECTION and END_INJECTION markers. The markers delimit the
 * block to inject into the matching method, and each @Inject says where it goes. AFTER_SUPER
 * applies to onCreate, onStart, onStop and onResume, so the framework call runs first.
 * START_OF_METHOD applies to the other six overrides, so Enhance sees the event before super.
 * Every annotation uses INSERT_OR_APPEND. At run time the markers do nothing, so the template also
 * behaves as an ordinary Activity that forwards these events to Enhance.
 */
package com.sysafen.enhance.injection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.injection.tools.Inject;
import com.sysafen.enhance.injection.tools.InjectionMethod;
import com.sysafen.enhance.injection.tools.InjectionUtils;
import com.sysafen.enhance.injection.tools.InsertionLocation;

/**
 * A utility class that allows injecting specific code into specific methods of a class via the <code>@Inject</code> annotation.
 */
public class ActivityInjectionTemplate extends Activity {
	
    @Override
    @Inject(insertion=InsertionLocation.AFTER_SUPER, method=InjectionMethod.INSERT_OR_APPEND)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InjectionUtils.START_INJECTION();
		// savedInstanceState is forwarded unchanged, so it is null on a fresh launch and holds the
		// saved state when the activity is recreated.
		Enhance.onActivityCreate(this, savedInstanceState);
		InjectionUtils.END_INJECTION();
	}
    
    @Override
    @Inject(insertion=InsertionLocation.AFTER_SUPER, method=InjectionMethod.INSERT_OR_APPEND)
	protected void onStart() {
		super.onStart();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStart(this);
		InjectionUtils.END_INJECTION();
	}
    
    @Override
    @Inject(insertion=InsertionLocation.AFTER_SUPER, method=InjectionMethod.INSERT_OR_APPEND)
	protected void onStop() {
		super.onStop();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStop(this);
		InjectionUtils.END_INJECTION();
	}
    
    @Override
    @Inject(insertion=InsertionLocation.START_OF_METHOD, method=InjectionMethod.INSERT_OR_APPEND)
	protected void onPause() {
    	InjectionUtils.START_INJECTION();
		Enhance.onActivityPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
    }

    @Override
    @Inject(insertion=InsertionLocation.AFTER_SUPER, method=InjectionMethod.INSERT_OR_APPEND)
	protected void onResume() {
		super.onResume();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResume(this);
		InjectionUtils.END_INJECTION();
	}
    
    @Override
    @Inject(insertion=InsertionLocation.START_OF_METHOD, method=InjectionMethod.INSERT_OR_APPEND)
	protected void onDestroy() {
    	InjectionUtils.START_INJECTION();
		// Enhance is notified while the activity is still intact, before super.onDestroy runs.
		Enhance.onActivityDestroy(this);
		InjectionUtils.END_INJECTION();
		super.onDestroy();
	}
   
    @Override
    @Inject(insertion=InsertionLocation.START_OF_METHOD, method=InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
    	InjectionUtils.START_INJECTION();
		// This runs ahead of super.onBackPressed, which by default finishes the activity, so
		// Enhance sees the press first.
		Enhance.onActivityBackPressed(this);
		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}
   
    @Override
    @Inject(insertion=InsertionLocation.START_OF_METHOD, method=InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	InjectionUtils.START_INJECTION();
		// The request code, result code and data intent are passed to Enhance unchanged before the
		// framework handles the result.
		Enhance.onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);
	}
   
    @Override
    @Inject(insertion=InsertionLocation.START_OF_METHOD, method=InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent) {
    	InjectionUtils.START_INJECTION();
		// A matching action is handled by Enhance and never reaches super, so it is not sent
		// system-wide.
		if ("com.sysafen.INVOKE".equals(intent.getAction())) {
			Enhance.emulateBroadcastReceive(this, intent);
			return;
		}
    	InjectionUtils.END_INJECTION();
		super.sendBroadcast(intent);
	}

    @Override
    @Inject(insertion=InsertionLocation.START_OF_METHOD, method=InjectionMethod.INSERT_OR_APPEND)
	public void startActivity(Intent intent) {
    	InjectionUtils.START_INJECTION();
		// A true result means Enhance consumed the intent, and the method returns without calling
		// super, so nothing is launched. A false result falls through to the normal launch.
		if (Enhance.interceptIntent(this, intent))
				return;
    	InjectionUtils.END_INJECTION();
		super.startActivity(intent);
	}
}
