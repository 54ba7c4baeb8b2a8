/*
 * Changes the phone's ringer mode according to the "ringer_mode" intent extra, gives one short
 * vibration, sets a preference flag and finishes, without showing any UI. On Android 6.0 and later
 * it first needs notification policy access; without it, the activity opens the matching settings
 * screen and ends. The extra chooses a scheme: 1 toggles between vibrate and normal, 2 toggles
 * between silent and normal, and 3 cycles through normal, vibrate and silent.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.sublauncher.controller.Logger;

public class RingerModeChangeActivity extends Activity {

    private Vibrator vibrator;
    private static final long[] defaultPattern = {0, 1, 40, 41};
    /**
     * Filled in onCreate only after the policy-access check passes, just before the vibration that
     * uses it.
     */
    private long[] vibratePattern;

    /**
     * Widens an int-array resource to long[] and returns the shared default array when the
     * resource is missing.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return defaultPattern;
        }

        long[] tmpPattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmpPattern[i] = pattern[i];
        }
        return tmpPattern;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithCaller(Log.ERROR, "RingerModeChangeActivity!");

        int result;

        // マナーモード変更のパーミッションが無い
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Since Android 6.0, changing to or from silent mode needs notification policy access, so
        // the activity checks it before touching the ringer.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!nm.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
                finish();
                return;
            }
        }

        // 振動
        {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibratePattern = loadVibratePattern(R.array.config_defaultKeyVibePattern);
        }

        Intent intent = getIntent();
        // A missing extra selects scheme 1, the vibrate/normal toggle.
        int requestMode = intent.getIntExtra("ringer_mode", 1);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // A repeat index of -1 plays the pattern once. The default {0, 1, 40, 41} waits 0 ms,
        // vibrates 1 ms, pauses 40 ms and vibrates 41 ms.
        vibrator.vibrate(vibratePattern, -1);

        // 最終的な選択モードを決める
        result = requestMode;

        if(audioManager != null) {
            int beforeMode = audioManager.getRingerMode();
            switch (result) {
                case 0:
                    // 変更しない
                    break;
                // Silent and normal both go to vibrate, and vibrate goes back to normal.
                case 1:
                    if(beforeMode == AudioManager.RINGER_MODE_SILENT) {
                        // マナーモード→マナーモード+バイブ
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }else if(beforeMode == AudioManager.RINGER_MODE_NORMAL) {
                        // 通常→マナーモード+バイブ
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }else if(beforeMode == AudioManager.RINGER_MODE_VIBRATE){
                        // マナーモード+バイブ→通常モード
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                    break;
                // Silent goes to normal, and both normal and vibrate go to silent.
                case 2:
                    if(beforeMode == AudioManager.RINGER_MODE_SILENT) {
                        // マナーモード→通常モード
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }else if((beforeMode == AudioManager.RINGER_MODE_NORMAL) ||
                             (beforeMode == AudioManager.RINGER_MODE_VIBRATE)){
                        // 通常・バイブ→マナーモード
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                    break;
                // Each call moves one step along a cycle: starting from normal, three calls give
                // vibrate, then silent, then normal again.
                case 3:
                    if(beforeMode == AudioManager.RINGER_MODE_SILENT) {
                        // マナーモード→通常モード
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }else if(beforeMode == AudioManager.RINGER_MODE_VIBRATE){
                        // バイブ→マナーモード
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }else if(beforeMode == AudioManager.RINGER_MODE_NORMAL) {
                        // 通常→バイブ
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                    break;
                // Value 0 and any unknown value leave the mode unchanged, but the vibration has
                // already played and the flag below is still set.
                default:
                    // 変更しない
                    break;
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is set whether or not the mode changed. commit writes synchronously, so the
        // value is stored before finish.
        editor.putBoolean("sidelauncher_db_updated_flag", true);
        editor.commit();
        finish();

    }
}
