package com.lansator.sublauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lansator.sublauncher.settings.SettingsTabControllerActivity;
import com.lansator.sublauncher.settings.SettingsTabGeneralActivity;
import com.lansator.sublauncher.settings.SettingsTabSideLauncherActivity;
import com.lansator.sublauncher.settings.SwitchIconSettingsActivity;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void switchIconSettingsShowsItsLayout() {
        SwitchIconSettingsActivity activity = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.switch_icon_wifi_on));
    }

    @Test
    public void sideLauncherTabShowsItsPreferences() {
        SettingsTabSideLauncherActivity activity = Robolectric.buildActivity(SettingsTabSideLauncherActivity.class).setup().get();
        assertNotNull(activity.findPreference("sidelauncher_title_color"));
    }

    @Test
    public void generalTabShowsItsPreferences() {
        Intent intent = new Intent().putExtra("firstInstall", true);
        SettingsTabGeneralActivity activity = Robolectric.buildActivity(SettingsTabGeneralActivity.class, intent).setup().get();
        assertNotNull(activity.findPreference("statusbar_icon_change"));
    }

    @Test
    public void registeredAppDatabaseHasDefaultRows() {
        SQLiteDatabase db = new RegisteredAppDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.query("registered_app", null, "local_index = ?", new String[] { "1001" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(c.getColumnIndex("intent")).contains("start_tile"));
        c.close();
    }

    @Test
    public void settingsEntryRefusesABuildWhoseSignatureItCannotVerify() {
        SettingsTabControllerActivity activity = Robolectric.buildActivity(SettingsTabControllerActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.invalid_cert), ShadowToast.getTextOfLatestToast());
    }
}
