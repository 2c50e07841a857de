package com.solvitix.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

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
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        ServiceController<SrvMain> controller = Robolectric.buildService(SrvMain.class).create().startCommand(0, 1);
        ActShortcutsTest.setServiceRunning(true);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();

        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        Activity activity = ActShortcutsTest.launch(tap);

        assertEquals(SrvMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, settings.getTorchEnable(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapWithServiceNotRunningKeepsFlag() {
        settings.setTorchEnable(app, 1);

        Activity activity = ActShortcutsTest.launch(new Intent(app, ActStopService.class));

        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(1, settings.getTorchEnable(app));
        assertEquals("tlight.srvmain", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
    }
}
