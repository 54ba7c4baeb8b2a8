package com.lansator.sublauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: what several test classes read or set up the same way. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The column of the registered_app row at localIndex as text; null when there is no row. */
    public static String tileColumn(int localIndex, String column) {
        RegisteredAppDbHelper helper = new RegisteredAppDbHelper(RuntimeEnvironment.getApplication());
        Cursor c = helper.getReadableDatabase().query("registered_app", new String[] { column }, "local_index = ?",
                new String[] { String.valueOf(localIndex) }, null, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        helper.close();
        return value;
    }

    /** Waits for the dialog that a load task shows after its progress dialog. */
    public static AlertDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestDialog() == null || ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Installs another app with a launcher activity. */
    public static ComponentName launcherApp(String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }
}
