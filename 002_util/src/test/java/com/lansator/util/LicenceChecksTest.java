/*
 * Checks how StartMain and PrefSetter react to the day number stored under the_first_day in
 * default preferences. With no day stored, StartMain starts the service. Once the stored day is
 * earlier than today, StartMain refuses with a toast, and PrefSetter clears service_start and
 * broadcasts the stop action. After seeing a signature mismatch, PrefSetter first only records
 * today.
 */
package com.lansator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class LicenceChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * This is a Julian day number at zero offset, the same number the code under test stores, so
     * today - 1 makes the stored day yesterday.
     */
    private final int today = Time.getJulianDay(System.currentTimeMillis(), 0);

    @Test
    public void startMainRefusesAfterTheDayOfAMismatch() throws Throwable {
        // The intent carries only a class name, so the start_service action seen afterwards is
        // added by StartMain.
        new StartMain().startService(app, new Intent().setClassName(app, "com.lansator.sublauncher.controller.MainService"));
        assertEquals("com.lansator.sublauncher.controller.MainService.start_service", shadowOf(app).getNextStartedService().getAction());

        // Storing a day before today is enough to block the start; this test makes no change to
        // the package.
        prefs.edit().putInt("the_first_day", today - 1).commit();
        new StartMain().startService(app, new Intent().setClassName(app, "com.lansator.sublauncher.controller.MainService"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Service cannot be run!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prefSetterStopsTheServiceTheDayAfterASignatureMismatch() throws Throwable {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // This replaces the package's signature list so that PrefSetter's check sees a mismatch.
        info.signatures = new Signature[] { new Signature("0102") };
        shadowOf(app.getPackageManager()).installPackage(info);
        prefs.edit().putBoolean("service_start_pre", true).commit();

        new PrefSetter().setServicePrefFromContext(new WeakReference<>(app));
        // The first call only records today as the day of the mismatch.
        assertEquals(today, prefs.getInt("the_first_day", 0));

        prefs.edit().putInt("the_first_day", today - 1).commit();
        new PrefSetter().setServicePrefFromContext(new WeakReference<>(app));
        assertFalse(prefs.getBoolean("service_start", true));
        // The stop is sent as a broadcast, not as a started service, and it is the first broadcast
        // recorded.
        assertEquals("com.lansator.sublauncher.controller.MainService.stop_service", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
