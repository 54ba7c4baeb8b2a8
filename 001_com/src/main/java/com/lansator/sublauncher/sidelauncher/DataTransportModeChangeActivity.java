/*
 * Turns mobile data to the opposite of its current state each time the activity starts, and shows
 * no UI. onCreate reads the current state through the hidden getMobileDataEnabled method, passes
 * the opposite value to setMobileData, sets the shared flag sidelauncher_db_updated_flag, and
 * finishes.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.sublauncher.controller.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataTransportModeChangeActivity extends Activity {


	/**
	 * Returned when the pattern resource cannot be loaded.
	 */
	private static final long[] defaultPattern = { 0, 1, 40, 41 };

	/**
	 * Reads an int-array resource and widens each value to long, the element type Vibrator
	 * patterns use.
	 */
	private long[] loadVibratePattern(int id) {
		int[] pattern = null;
		try {
			pattern = getResources().getIntArray(id);
		} catch (Resources.NotFoundException e) {
			Log.e("LockPatternView", "Vibrate pattern missing, using default",
					e);
		}
		if (pattern == null) {
			return defaultPattern;
		}
		long[] tmp = new long[pattern.length];
		for (int i = 0; i < pattern.length; i++) {
			tmp[i] = pattern[i];
		}
		return tmp;
	}

	/**
	 * 現在のデータ通信の状態
	 */
	public boolean isMobileDataEnabled() {
		// Stays false if the reflective call fails, so a failed read leads onCreate to try to turn
		// data on.
		Boolean mobileDataEnabled = false; // Assume disabled
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Class<?> cmClass = cm.getClass();
			Method method = cmClass.getMethod("getMobileDataEnabled");
			mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception e) {
		}

		return mobileDataEnabled;
	}


	/**
	 * Switches mobile data on or off through the hidden setMobileDataEnabled method.
	 */
	public void setMobileData(boolean enabled) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		Class cmClass = null;
		Method method = null;
		Method[] allMethods = null;
		try {
			// Looks through the ConnectivityManager class's declared methods and invokes the first
			// one whose name contains setMobileDataEnabled. If none matches, method stays null,
			// and the resulting NullPointerException is caught and printed.
			cmClass = Class.forName(cm.getClass().getName());
			allMethods = cmClass.getDeclaredMethods();
			for (Method tmpMethod : allMethods) {
			    String methodName = tmpMethod.getName();
			    if (methodName.contains("setMobileDataEnabled")) {
			        method = tmpMethod;
			        break;
			    }
			}
			method.invoke(cm, enabled);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Logger.logWithCaller(Log.ERROR, "DataTransportModeChangeActivity!");
        Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		long[] vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);
		if (isMobileDataEnabled()) {
			setMobileData(false);
		} else {
			setMobileData(true);
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		// commit writes synchronously, so the flag is saved before finish is called.
		editor.putBoolean("sidelauncher_db_updated_flag", true);
		editor.commit();
		finish();
	}

}
