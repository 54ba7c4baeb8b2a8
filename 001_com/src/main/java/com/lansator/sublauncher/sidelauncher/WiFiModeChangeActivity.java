/*
 * Toggles Wi-Fi to the opposite of its current state and vibrates once as feedback. It then sets
 * the sidelauncher_db_updated_flag preference and finishes without showing a layout. The vibration
 * pattern comes from an integer array resource, widened to long values as Vibrator requires, with
 * a built-in fallback when the resource is missing.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.sublauncher.controller.Logger;

// WiFiのON_OFFをワンタッチで切り替えるアクティビティ
public class WiFiModeChangeActivity extends Activity {
	// 振動をテスト実行
	private Vibrator vibrator;
	private long[] pattern;
	/**
	 * Returned when the array resource cannot be found; the NotFoundException is logged first.
	 */
	private static final long[] DEFAULT_PATTERN = { 0,1,40,41 };
	
	// 振動パターン取得
	private long[] getVibratePattern(int id) {
		int intPattern[] = null;
		try {
			intPattern = getResources().getIntArray(id);
		} catch (Resources.NotFoundException e) {
			Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
		}
		if (intPattern == null) {
			return DEFAULT_PATTERN;
		}

		// Widened element by element; for example, resource {0, 25} becomes {0L, 25L}.
		long[] longPattern = new long[intPattern.length];
		for (int i = 0; i < intPattern.length; i++) {
			longPattern[i] = intPattern[i];
		}

		return longPattern;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logWithCaller(Log.ERROR, "WiFiModeChangeActivity!");

		// 動作確認用
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		pattern = getVibratePattern(R.array.config_virtualKeyVibePattern);

		// WiFiをON/OFFする
		WifiManager wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		// 動作確認用に振動
		int repeat = -1;
		// Repeat index -1 plays the pattern once without looping.
		vibrator.vibrate(pattern, repeat);
		
		// The vibration has already happened at this point, whether or not a WifiManager is
		// available.
		if (wManager != null) {
			boolean state = wManager.isWifiEnabled();
			wManager.setWifiEnabled(!state);
		}
		
		// データベースが更新されたフラグ
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("sidelauncher_db_updated_flag", true);	// アプリ一覧が更新されたフラグ
		editor.commit();
		
		// アクティビティ消す
		finish();
	}

}
