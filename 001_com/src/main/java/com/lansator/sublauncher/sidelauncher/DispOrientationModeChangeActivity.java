/*
 * Turns the system auto-rotate setting to the opposite of its current value each time the activity
 * starts. On API 23 and later, if this app cannot write system settings, it opens the permission
 * screen for this package and changes nothing. Otherwise it flips ACCELEROMETER_ROTATION, shows
 * the new state in a toast, sets sidelauncher_db_updated_flag, and finishes in both cases.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lansator.sublauncher.controller.Logger;

public class DispOrientationModeChangeActivity extends Activity {


	/**
	 * Returns 1 when auto-rotate is on, 0 when it is off, and -1 when the setting is missing.
	 */
	public int getAutoRotation() {
		int orientation = -1;
		try {
			orientation = Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return orientation;
	}

	/**
	 * Writes 1 to turn auto-rotate on and 0 to turn it off.
	 */
	public void setAutoRotation (boolean isOn){
		int preState = 0;
		if (isOn) {
			preState = 1;
		}
		Settings.System.putInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, preState);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Logger.logWithCaller(Log.ERROR, "DispOrientationModeChangeActivity!");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} else {
			// Only a value of 1 counts as on, so both 0 and a missing setting (-1) lead to turning
			// rotation on.
			if (getAutoRotation() == 1) {
				setAutoRotation(false);
				Toast.makeText(getApplicationContext(), getString(R.string.str_auto_screen_rotation_btn) + " : OFF", Toast.LENGTH_SHORT).show();
			} else {
				setAutoRotation(true);
				Toast.makeText(getApplicationContext(), getString(R.string.str_auto_screen_rotation_btn) + " : ON", Toast.LENGTH_SHORT).show();
			}
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("sidelauncher_db_updated_flag", true);
			editor.commit();
		}
		finish();
	}


}
