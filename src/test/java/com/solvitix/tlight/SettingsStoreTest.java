/*
 * Checks that SettingsStore values written through the application context can be read back
 * through another context and another SettingsStore instance. It also checks that all five
 * settings read 0 before anything is written. Each setting gets a different value, from 1 to 5, so
 * a getter that reads another setting's key would fail.
 */
package com.solvitix.tlight;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    @Test
    public void storedValuesReadBackThroughAnotherContext() {
        Application app = RuntimeEnvironment.getApplication();
        // The base context of an activity that was built but not started is a Context object
        // separate from the application.
        Context other = Robolectric.buildActivity(ActShortcuts.class).get().getBaseContext();
        SettingsStore reader = new SettingsStore();
        assertEquals(0, reader.getTorchType(other));
        assertEquals(0, reader.getTorchEnable(other));
        assertEquals(0, reader.getFlashMode(other));
        assertEquals(0, reader.getScreenBrightness(other));
        assertEquals(0, reader.getEnableOnStart(other));

        // A second instance does the writing, so the values cannot be living only in the reader
        // object.
        SettingsStore writer = new SettingsStore();
        writer.setTorchType(app, 1);
        writer.setTorchEnable(app, 2);
        writer.setFlashMode(app, 3);
        writer.setScreenBrightness(app, 4);
        writer.setEnableOnStart(app, 5);

        assertEquals(1, reader.getTorchType(other));
        assertEquals(2, reader.getTorchEnable(other));
        assertEquals(3, reader.getFlashMode(other));
        assertEquals(4, reader.getScreenBrightness(other));
        assertEquals(5, reader.getEnableOnStart(other));
    }
}
