/*
 * Closes the flash in one shot. If SrvMain is running it is stopped and the torch flag is stored
 * as 0, then "tlight.srvmain" is broadcast and the activity finishes. It shows no screen of its
 * own.
 */
package com.solvitix.tlight;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActStopService extends Activity {
	
	/* * * * * * * * * * * * * * * * *
	 * 
	 * Common
	 * 
	 * * * * * * * * * * * * * * * */
	private void sendSrvMainBroadcast() {
		try {
			Intent _broadcastIntent = new Intent();
			_broadcastIntent.setAction("tlight.srvmain");
			sendBroadcast(_broadcastIntent);
		} catch (Exception _exception) { }
	}
	
	/**
	 * Works the same way as the lookup in ActShortcuts, but uses this activity's own context.
	 */
	private boolean isServiceRunning(Class<?> classService) {
		try {
			ActivityManager _manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : _manager.getRunningServices(Integer.MAX_VALUE)) {
				if (classService.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception _exception) { }
		return false;
	}
	
	/* * * * * * * * * * * * * * * * *
	 * 
	 * Override methods
	 * 
	 * * * * * * * * * * * * * * * */
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		try {
			SettingsStore _storeSettings = new SettingsStore();
			
			Intent _intService = new Intent(getBaseContext(), SrvMain.class);
			if (isServiceRunning(SrvMain.class)) {
				stopService(_intService);
				_storeSettings.setTorchEnable(getBaseContext(), 0);
			}
			// Sent even when the service was not running, so receivers always get a refresh.
			sendSrvMainBroadcast();
		} catch (Exception _exception) { }
		finish();
	}
	
}
