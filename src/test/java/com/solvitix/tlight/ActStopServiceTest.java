/*
 * Checks the activity that opens when the service's notification is tapped. When SrvMain is listed
 * as running, it stops the service and clears the torch flag. When it is not listed, the activity
 * leaves the stored flag untouched and only sends the tlight.srvmain broadcast. The first test
 * reuses SrvMainTest's camera and start helpers and ActShortcutsTest's running-service fake, so it
 * gets a real foreground notification.
 */
package com.solvitix.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ActStopServiceTest {
    private Application app;
    private SettingsStore settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new SettingsStore();
    }

    @Test
    public void notificationTapStopsRunningService() throws Exception {
        SrvMainTest.addCamera("0", true);
        ServiceController<SrvMain> controller = SrvMainTest.start();
        // Without this entry, ActivityManager lists nothing and the activity would take the
        // not-running path shown in the second test.
        ActShortcutsTest.setServiceRunning(true);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();

        // Sending the PendingIntent records the activity start on the application shadow. The
        // activity is then built from that exact intent, so the notification's own intent is what
        // gets tested.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(ActStopService.class.getName(), tap.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(ActStopService.class, tap).setup().get();

        assertEquals(SrvMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, settings.getTorchEnable(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapWithServiceNotRunningKeepsFlag() {
        // The flag is set to 1 while no service is listed, so the test can show that the flag is
        // left alone.
        settings.setTorchEnable(app, 1);

        Activity activity = Robolectric.buildActivity(ActStopService.class, new Intent(app, ActStopService.class)).setup().get();

        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(1, settings.getTorchEnable(app));
        assertEquals("tlight.srvmain", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
    }
}
