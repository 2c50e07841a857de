/*
 * Checks SrvMain, the service that drives the flashlight, against Robolectric's fake CameraManager
 * and Camera. It covers the torch turning on together with the foreground notification and the
 * widget icon, and all of them reverting on destroy. It also covers the legacy Camera path when
 * SDK_INT is forced to 22, stopping with a toast when no camera has a flash, the blink timings for
 * flash modes 0 to 4, and stopping by itself when the torch is switched off from outside.
 * addCamera, start and widgetIcon are static helpers that other test classes reuse. phases times
 * the blinking by stepping the main looper one millisecond at a time.
 */
package com.solvitix.tlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SrvMainTest {
    private Application app;
    private CameraManager cameraManager;
    private SettingsStore settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        settings = new SettingsStore();
    }

    /**
     * A null flash leaves FLASH_INFO_AVAILABLE unset, which stands for a camera that says nothing
     * about a flash.
     */
    static void addCamera(String id, Boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        if (flash != null) {
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        }
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    static ServiceController<SrvMain> start() {
        // startCommand passes no flags and start id 1. The 1 ms idle runs whatever the service
        // posted to the main looper before the caller makes its assertions.
        ServiceController<SrvMain> controller = Robolectric.buildService(SrvMain.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        return controller;
    }

    /**
     * Returns the resource id that the flash widget's icon drawable was created from, which
     * identifies the on or off image.
     */
    static int widgetIcon(int widgetId) {
        ImageView icon = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId)
                .findViewById(R.id.imgvwtorch_lytactwidgetflash);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Lengths in ms of the alternating on and off phases, from the first on, over the given time. */
    private long[] phases(long millis) {
        List<Long> lengths = new ArrayList<>();
        // Only changes of camera 0's torch are recorded, so the first entry is the phase running
        // when the measurement starts. For mode 2 over 2001 ms, the torch changes at 500, 1000,
        // 1500 and 2000 ms, giving {500, 500, 500, 500}.
        boolean lit = shadowOf(cameraManager).getTorchMode("0");
        long since = SystemClock.uptimeMillis();
        long end = since + millis;
        while (SystemClock.uptimeMillis() < end) {
            // Each idleFor advances the paused looper's clock by 1 ms and runs whatever became
            // due, so each change is timed to the millisecond.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
            if (shadowOf(cameraManager).getTorchMode("0") != lit) {
                lit = !lit;
                lengths.add(SystemClock.uptimeMillis() - since);
                since = SystemClock.uptimeMillis();
            }
        }
        long[] result = new long[lengths.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = lengths.get(i);
        }
        return result;
    }

    @Test
    public void torchOnAndOff() {
        addCamera("0", true);
        // The widget must exist before the service starts, so that the icon update on start and on
        // destroy can be seen.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ActWidgetFlash.class, R.layout.lytactwidgetflash);

        ServiceController<SrvMain> controller = start();

        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(1, settings.getTorchEnable(app));
        assertEquals(R.drawable.icn_flashwidgeton, widgetIcon(widgetId));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.str_title_srvmain), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ActStopService.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.destroy();

        // A str_error_clslog toast must not appear during a normal shutdown.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.str_error_clslog)));
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(0, settings.getTorchEnable(app));
        assertEquals(R.drawable.icn_flashwidgetoff, widgetIcon(widgetId));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notificationManager).getNotification(1));
    }

    @Test
    public void legacyCameraBeforeApi23() {
        int sdk = Build.VERSION.SDK_INT;
        // The supported flash modes are set on a camera opened here, before the service runs, and
        // the test relies on the service's camera seeing them.
        Camera preset = Camera.open();
        Camera.Parameters parameters = preset.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        preset.setParameters(parameters);
        // SDK_INT 22 sends SrvMain down its pre-API-23 Camera path. The finally block puts the
        // real value back so that later tests in the same JVM are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            ServiceController<SrvMain> controller = start();
            // camera is a field of SrvMain that the test reads directly, so it must stay visible
            // to this package.
            Camera camera = controller.get().camera;

            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isPreviewing());

            controller.destroy();

            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isReleased());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void noFlashStopsWithToast() {
        // No camera at all, then cameras that report no flash or nothing about one.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                addCamera("0", false);
                addCamera("1", null);
            }
            // Cleared each round, so the latest toast belongs to this round.
            ShadowToast.reset();
            // The type is reset to 0 so that each round shows the service changing it to 1 when it
            // finds no flash.
            settings.setTorchType(app, 0);

            ServiceController<SrvMain> controller = start();

            assertEquals(app.getString(R.string.str_error_srvmain), ShadowToast.getTextOfLatestToast());
            assertEquals(1, settings.getTorchType(app));
            // The service stops itself without ever going to the foreground.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        }
    }

    @Test
    public void blinkModesByOnAndOffTimes() {
        addCamera("0", true);
        // On and off lengths in ms for flash modes 2, 3 and 4, looked up by mode - 2.
        long[][] onOff = {{500, 500}, {1000, 750}, {2000, 1000}};
        for (int mode = 2; mode <= 4; mode++) {
            settings.setFlashMode(app, mode);
            ServiceController<SrvMain> controller = start();
            long on = onOff[mode - 2][0];
            long off = onOff[mode - 2][1];

            // The window is two cycles plus 1 ms. For example, mode 3 measures 2 * (1000 + 750) +
            // 1 = 3501 ms and expects {1000, 750, 1000, 750}.
            assertArrayEquals("mode " + mode, new long[] {on, off, on, off}, phases(2 * (on + off) + 1));
            // Destroying the service stops the old blink, so it cannot toggle the torch while the
            // next mode is measured.
            controller.destroy();
        }
    }

    @Test
    public void blinkModeOneSequence() {
        addCamera("0", true);
        settings.setFlashMode(app, 1);
        start();

        // Three short flashes, three long, three short, then a long pause; then it starts again.
        long[] cycle = {500, 500, 500, 500, 500, 500, 1500, 500, 1500, 500, 1500, 500,
                500, 500, 500, 500, 500, 1500};
        long[] expected = new long[cycle.length + 1];
        System.arraycopy(cycle, 0, expected, 0, cycle.length);
        expected[cycle.length] = 500;
        // The cycle adds up to 13000 ms. The extra 501 ms catches the next cycle's first 500 ms
        // phase, which is the last entry of expected.
        assertArrayEquals(expected, phases(13000 + 501));
    }

    @Test
    public void modeZeroStaysOn() {
        addCamera("0", true);
        settings.setFlashMode(app, 0);
        start();

        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        // Over ten seconds the torch never changes state, so no phase is recorded.
        assertArrayEquals(new long[0], phases(10000));
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void torchSwitchedOffElsewhereStopsService() throws Exception {
        addCamera("0", true);
        ServiceController<SrvMain> controller = start();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // The torch is switched off outside the service. Idling the main looper then delivers
        // whatever makes the service stop itself.
        cameraManager.setTorchMode("0", false);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
