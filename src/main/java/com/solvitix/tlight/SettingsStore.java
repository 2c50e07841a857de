/*
 * Reads and writes integer settings in the private SharedPreferences file "Settings", with one
 * getter and setter pair for each of torchtype, torchenable, flashmode, screenbrightness and
 * enableonstart. Every call reopens the file into the preferences field first, so the object needs
 * no setup and the caller's context decides which file is used. Getters return 0 for a key never
 * written. Exceptions while opening or writing are shown as a toast through ErrorToaster instead
 * of being thrown.
 */
package com.solvitix.tlight;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    /**
     * Set by openSettings on each call and holds the file opened last.
     */
    SharedPreferences    preferences;
    ErrorToaster         errorNotifier;

    private void openSettings(Context context) {
        try {
            // MODE_PRIVATE restricts the file to this app.
            preferences = context.getSharedPreferences("Settings",Context.MODE_PRIVATE);
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","open_settings",e.getMessage());
        }
    }

    public int getTorchType(Context context) {
        try {
            openSettings(context);
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","get_torchtype",e.getMessage());
        }
        // SrvMain writes 1 here when it finds no camera flash, so that is the value read back
        // after a failed start.
        return preferences.getInt("torchtype",0);
    }

    public void setTorchType(Context context, int value) {
        try {
            openSettings(context);
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("torchtype",value);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a getter called right after already sees the new value.
            prefEditor.apply();
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","set_torchtype",e.getMessage());
        }
    }


    public int getTorchEnable(Context context) {
        try {
            openSettings(context);
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","get_torchenable",e.getMessage());
        }
        // SrvMain sets this to 1 when it turns the torch on and to 0 in onDestroy, and its flash
        // widget shows the on icon only when it reads 1.
        return preferences.getInt("torchenable",0);
    }

    public void setTorchEnable(Context context, int value) {
        try {
            openSettings(context);
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("torchenable",value);
            prefEditor.apply();
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","set_torchenable",e.getMessage());
        }
    }


    public int getFlashMode(Context context) {
        try {
            openSettings(context);
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","get_flashmode",e.getMessage());
        }
        // SrvMain reads this before every flash step: 0 is steady light, 1 is a nine-flash
        // short-long-short sequence, and 2 to 4 blink. For example, 3 gives 1000 ms on, then 750
        // ms off. Any other value acts as steady light.
        return preferences.getInt("flashmode",0);
    }

    public void setFlashMode(Context context, int value) {
        try {
            openSettings(context);
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("flashmode",value);
            prefEditor.apply();
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","set_flashmode",e.getMessage());
        }
    }


    public int getScreenBrightness(Context context) {
        try {
            openSettings(context);
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","get_screenbrightness",e.getMessage());
        }
        // Stored and returned as a plain int with no range check here.
        return preferences.getInt("screenbrightness",0);
    }

    public void setScreenBrightness(Context context, int value) {
        try {
            openSettings(context);
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("screenbrightness",value);
            prefEditor.apply();
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","set_screenbrightness",e.getMessage());
        }
    }

    public int getEnableOnStart(Context context) {
        try {
            openSettings(context);
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","get_enableonstart",e.getMessage());
        }
        return preferences.getInt("enableonstart",0);
    }

    public void setEnableOnStart(Context context, int value) {
        try {
            openSettings(context);
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("enableonstart",value);
            prefEditor.apply();
        }
        catch(Exception e) {
            errorNotifier =new ErrorToaster();
            errorNotifier.showError(context,"ER","ClsSettings","set_enableonstart",e.getMessage());
        }
    }
}
