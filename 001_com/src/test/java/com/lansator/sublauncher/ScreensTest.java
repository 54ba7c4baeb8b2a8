package com.lansator.sublauncher;

import static org.junit.Assert.assertNotNull;

import com.lansator.sublauncher.settings.SwitchIconSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void switchIconSettingsShowsItsLayout() {
        SwitchIconSettingsActivity activity = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.switch_icon_wifi_on));
    }
}
