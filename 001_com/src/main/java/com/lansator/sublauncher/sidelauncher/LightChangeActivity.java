/*
 * Flips the torch of the first camera listed by CameraManager. The last state is kept in the
 * light_switch_on preference, because the activity finishes at once and holds no state of its own.
 */
package com.lansator.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansator.sublauncher.R;

/**
 * Light action: switches the camera's torch on or off.
 */
public class LightChangeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored flag is only the last state set here. A torch switched elsewhere is not seen,
		// so the next tap may set the same state again.
		boolean on = !pref.getBoolean("light_switch_on", false);
		try {
			CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			cm.setTorchMode(cm.getCameraIdList()[0], on);
			pref.edit().putBoolean("light_switch_on", on).commit();
			Toast.makeText(this, getString(R.string.app_name_light_switch) + (on ? " [ON]" : " [OFF]"), Toast.LENGTH_SHORT).show();
		} catch (CameraAccessException | RuntimeException e) {
			Toast.makeText(this, R.string.mirror_no_camera, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
