/*
 * Checks that the settings tab controller, once created under Robolectric, finishes at once and
 * toasts the invalid_cert message.
 */
package com.lansator.sublauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansator.sublauncher.settings.SettingsTabControllerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void settingsEntryRefusesABuildWhoseSignatureItCannotVerify() {
        SettingsTabControllerActivity activity = Robolectric.buildActivity(SettingsTabControllerActivity.class).create().get();
        // Only create() has run, so it must already be finishing by then.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.invalid_cert), ShadowToast.getTextOfLatestToast());
    }
}
