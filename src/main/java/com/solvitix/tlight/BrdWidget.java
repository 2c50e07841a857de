/*
 * Turns widget taps into actions: "tlight.widgetflash" toggles SrvMain, stopping it if found
 * running and starting it otherwise, and "tlight.widgetscreen" launches ActTorchScreen. Any other
 * action is ignored.
 */
package com.solvitix.tlight;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BrdWidget extends BroadcastReceiver {

    /**
     * Scans the system's running-service list for an entry whose class name matches; an exception
     * counts as not running.
     */
    private boolean isServiceRunning(Context context,Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }
        catch(Exception e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("tlight.widgetflash")) {
                Intent intentService=new Intent(context,SrvMain.class);
                if(isServiceRunning(context,SrvMain.class)) {
                    context.stopService(intentService);
                }
                else {
                    context.startService(intentService);
                }
            }
            else if (intent.getAction().equals("tlight.widgetscreen")) {
                Intent intentActivity=new Intent(context,ActTorchScreen.class);
                // NEW_TASK is required because a receiver's context has no activity task to start
                // into.
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentActivity);
            }

        }
        catch (Exception e) {
        }
    }
}
