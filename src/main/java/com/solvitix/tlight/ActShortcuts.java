/*
 * Turns a launcher shortcut intent into an action and shows no screen of its own. The
 * "tlight.shortcutsflash" action toggles the SrvMain service, stores the new torch flag through
 * SettingsStore and broadcasts "tlight.srvmain". The "tlight.shortcutsscreen" action opens
 * ActTorchScreen. onCreate calls finish() after either branch, and after any exception, so the
 * activity only passes the request on.
 */
package com.solvitix.tlight;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActShortcuts extends Activity {
	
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
	 * Asks ActivityManager for every running service (limit Integer.MAX_VALUE) and compares each
	 * one's class name with the fully qualified name of classService. It returns false when
	 * nothing matches or when any call throws.
	 */
	private boolean isServiceRunning(Context context, Class<?> classService) {
		try {
			ActivityManager _manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo _service : _manager.getRunningServices(Integer.MAX_VALUE)) {
				if (classService.getName().equals(_service.service.getClassName())) {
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
			Intent _intent = getIntent();
			String _action = _intent.getAction();
			
			// When the service is running, it is stopped and 0 is stored. Otherwise 1 is stored
			// before startService is called.
			if (_action.equals("tlight.shortcutsflash")) {
				Intent _intService = new Intent(getBaseContext(), SrvMain.class);
				if (isServiceRunning(getBaseContext(), SrvMain.class)) {
					stopService(_intService);
					_storeSettings.setTorchEnable(getBaseContext(), 0);
				} else {
					_storeSettings.setTorchEnable(getBaseContext(), 1);
					startService(_intService);
				}
				// Sent after both toggle directions, so receivers of "tlight.srvmain" hear about
				// every change.
				sendSrvMainBroadcast();
			} else 
			if (_action.equals("tlight.shortcutsscreen")) {
				Intent _intScreen = new Intent(getBaseContext(), ActTorchScreen.class);
				// ActTorchScreen is started in a new task, and this activity finishes right after.
				_intScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(_intScreen);
			}
		} catch (Exception _exception) { }
		finish();
		
	}
	
}
