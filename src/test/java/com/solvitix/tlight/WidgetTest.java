/*
 * Checks the two home-screen widgets through Robolectric's AppWidgetManager. The flash widget
 * draws its icon from the stored torch flag when it is created. A tap starts SrvMain, or stops it
 * when the service is listed as running. A tap on the screen widget opens the screen-light
 * activity in a new task, and a BrdWidget broadcast with an unknown action starts nothing. tap()
 * clicks the inflated widget view and idles the main looper so that the resulting broadcast is
 * handled before any checks.
 */
package com.solvitix.tlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flashWidgetShowsStoredStateAndToggles() {
        SettingsStore settings = new SettingsStore();
        settings.setTorchEnable(app, 1);
        // The icon is picked from the stored flag at creation, so each widget is created right
        // after its flag is set.
        int on = widgets.createWidget(ActWidgetFlash.class, R.layout.lytactwidgetflash);
        assertEquals(R.drawable.icn_flashwidgeton, SrvMainTest.widgetIcon(on));
        settings.setTorchEnable(app, 0);
        int off = widgets.createWidget(ActWidgetFlash.class, R.layout.lytactwidgetflash);
        assertEquals(R.drawable.icn_flashwidgetoff, SrvMainTest.widgetIcon(off));

        // The same off widget is tapped both times. The outcome follows the running-service list
        // set by setServiceRunning, not the icon shown.
        tap(off, R.id.rlt_lytactwidgetflash);
        assertEquals(SrvMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActShortcutsTest.setServiceRunning(true);
        tap(off, R.id.rlt_lytactwidgetflash);
        assertEquals(SrvMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A tap while the service is running only stops it and starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenWidgetTapOpensScreenLight() {
        int id = widgets.createWidget(ActWidgetScreen.class, R.layout.lytactwidgetscreen);

        tap(id, R.id.rlt_lytactwidgetscreen);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActTorchScreen.class.getName(), started.getComponent().getClassName());
        // An activity started from a receiver has no calling task, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void otherActionDoesNothing() {
        // This explicit intent reaches BrdWidget with an action that it ignores.
        app.sendBroadcast(new Intent(app, BrdWidget.class).setAction("tlight.other"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
