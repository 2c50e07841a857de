/*
 * Checks the shortcut activity. The flash action toggles SrvMain: it starts the service when
 * ActivityManager lists it as not running, and stops it when it is listed as running. The screen
 * action opens the screen-light activity, and an intent with no action only finishes. launch()
 * first proves that the manifest routes the action to ActShortcuts and then builds the activity.
 * setServiceRunning is static so that other test classes can fake the running-service list the
 * same way.
 */
package com.solvitix.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActShortcutsTest {
    private Application app;
    private SettingsStore settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new SettingsStore();
    }

    /**
     * Going through the package manager checks the intent filter itself, because buildActivity
     * alone would start the class no matter what the action was.
     */
    private Activity launch(String action) {
        Intent intent = new Intent(action);
        // A launcher shortcut starts whatever the action resolves to.
        assertEquals(ActShortcuts.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ActShortcuts.class, intent).setup().get();
    }

    /**
     * Replaces the list that ActivityManager reports with one entry naming SrvMain (true) or with
     * an empty list (false). Every later query during the test sees this list.
     */
    static void setServiceRunning(boolean running) {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), SrvMain.class);
        shadowOf(manager).setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    @Test
    public void flashShortcutTogglesService() {
        // No service is listed yet, so this first launch takes the start path.
        Activity activity = launch("tlight.shortcutsflash");

        assertEquals(SrvMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, settings.getTorchEnable(app));
        assertEquals("tlight.srvmain", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());

        // Once the service is listed as running, the same shortcut takes the stop path, and the
        // stored flag drops from 1 to 0.
        setServiceRunning(true);
        activity = launch("tlight.shortcutsflash");

        assertEquals(SrvMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // getNextStartedService pops entries, and the first launch's start was already consumed
        // above, so null means the second launch started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, settings.getTorchEnable(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenShortcutOpensScreenLight() {
        Activity activity = launch("tlight.shortcutsscreen");

        assertEquals(ActTorchScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noActionOnlyFinishes() {
        // This is an explicit intent with no action, so nothing is started or stopped and the
        // activity only finishes.
        Activity activity = Robolectric.buildActivity(ActShortcuts.class, new Intent(app, ActShortcuts.class)).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
