/*
 * Toggles Bluetooth in one shot, with no screen of its own. It runs from onCreate: a short
 * vibration, then Bluetooth is switched to the opposite of its current state, a preference flag is
 * set, and the activity finishes. The vibration pattern comes from an integer-array resource, with
 * a built-in fallback when that resource is missing.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.sublauncher.controller.Logger;

public class BluetoothModeChangeActivity extends Activity {
    private Vibrator vibrator;
    private long[] vibratePattern;
    /**
     * Vibrator pattern format: alternating off and on durations in milliseconds, starting with the
     * delay before the first pulse.
     */
    private static final long[] defaultVibratePattern = {
            0, 1, 40, 41
    };
    /**
     * Widens each int of the resource array to long, because Vibrator.vibrate takes a long[]. When
     * the resource is missing, the shared static default is returned instead, so callers must not
     * modify the result.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return defaultVibratePattern;
        }
        long[] tmpPattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmpPattern[i] = pattern[i];
        }
        return tmpPattern;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 親クラスのonCreate()を呼び出す
        super.onCreate(savedInstanceState);
        Logger.logWithCaller(Log.ERROR,  "BluetoothModeChangeActivity!");

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibratePattern = loadVibratePattern(R.array.config_defaultNotificationVibePattern);

        //Bluetooth ON/OFF
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A repeat index of -1 plays the pattern once. The vibration happens before the adapter
        // check, so it also fires on devices without Bluetooth.
        vibrator.vibrate(vibratePattern, -1);
        // getDefaultAdapter returns null when the device has no Bluetooth. Nothing is toggled
        // then, but the preference flag below is still set.
        if (bluetoothAdapter != null) {
            // enable and disable are asynchronous, so the state change can complete after this
            // activity has finished.
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }else{
                bluetoothAdapter.enable();
            }
        }

        SharedPreferences sharedPref
                = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // BrightnessChangeActivity sets the same key. commit writes synchronously, so the flag is
        // stored before finish runs.
        editor.putBoolean("sidelauncher_db_updated_flag", true);
        editor.commit();

        // Calling finish inside onCreate means the activity never shows a window.
        finish();
    }
}
