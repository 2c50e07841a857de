/*
 * Checks the full-screen light activity. It switches the system brightness to manual, at the level
 * stored in SettingsStore, and sets the window brightness to the same level. After destroy it puts
 * back the earlier mode and value. Without the write-settings grant it sends the user to the
 * system permission screen, shows an error toast and changes nothing. setUp seeds values that the
 * activity must replace, so the restore can be told apart from the activity's own setting.
 */
package com.solvitix.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActTorchScreenTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Mode 1 is automatic and 40 is an arbitrary level. Both differ from what the activity
        // writes, so getting them back after destroy proves the restore.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 40);
    }

    @Test
    public void storedLevelSetsBrightnessUntilClosed() throws Exception {
        new SettingsStore().setScreenBrightness(app, 3);
        ActivityController<ActTorchScreen> controller = Robolectric.buildActivity(ActTorchScreen.class).setup();
        ActTorchScreen activity = controller.get();

        // Level 3 is 70%: 255 * 70 / 100 = 178.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(178, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        // The window takes the same level as a fraction from 0 to 1: 178 / 255 ≈ 0.698.
        assertEquals(178 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        // Tapping the root layout finishes the activity. The settings come back only once the
        // controller has run pause, stop and destroy.
        activity.findViewById(R.id.rlt_lytacttorchscreen).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(40, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void withoutGrantOpensWriteSettings() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings app op for this app's uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        ActTorchScreen activity = Robolectric.buildActivity(ActTorchScreen.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
        // The permission screen is opened for this app alone, through a package: URI.
        assertEquals("package:" + app.getPackageName(), next.getDataString());
        assertEquals(app.getString(R.string.str_error_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The level seeded in setUp is still there, so nothing was written without the grant.
        assertEquals(40, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }
}
