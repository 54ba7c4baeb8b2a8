/*
 * Shows a dialog with a title, an icon and an inflated layout 100 ms after the activity is
 * created, and finishes the activity when either button is pressed. onCreate posts the
 * dialog-building Runnable on a Handler. The handler and the dialog are kept in fields so that
 * onDestroy can drop a pending post and dismiss a dialog that is still showing.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.sublauncher.controller.Logger;

public class RecommendPopupActivity extends Activity {
    /**
     * Holds this activity for the AlertDialog.Builder inside the anonymous Runnable, where this
     * refers to the Runnable.
     */
    private Activity activity;
    /**
     * Kept so onDestroy can remove the delayed post if the activity ends within the first 100 ms.
     */
    private Handler handler;
    /**
     * Set only when the delayed Runnable runs; it stays null if the activity is destroyed before
     * that.
     */
    private AlertDialog alertDialog;

    private static final long[] defaultPattern = {0, 1, 40, 41};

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
        Logger.logWithCaller(Log.ERROR, "DataTransportModeChangeActivity!");
        activity = this;

        // 振動
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        long[] vibratePattern;
        vibratePattern = loadVibratePattern(R.array.config_defaultKeyVibePattern);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Defaults to 0 when the intent has no extras or no "type" key.
        int type = 0;
        if(extras != null) {
            type = extras.getInt("type", 0);
        }
        // 何か表示させてみる。
        handler = new Handler();
        // The dialog is built and shown on the main thread after a 100 ms delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Both buttons do the same thing: dismiss the dialog, then finish.
                builder.setPositiveButton(getString(R.string.popup_recommend_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.setNegativeButton(getString(R.string.application_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                dialog.dismiss();
                                finish();
                            }
                        });
                // Back presses and outside touches do not cancel the dialog, so this listener runs
                // only on a cancel() call.
                builder.setCancelable(false);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alertDialog = builder.create();
                alertDialog.setTitle(R.string.popup_recommend);
                alertDialog.setIcon(R.drawable.statusbar_choice_01);
                // The layout is inflated with no parent and becomes the dialog's content view.
                alertDialog.setView(getLayoutInflater().inflate(R.layout.popup_recommend_antutu, null));
                alertDialog.show();
            }
        }, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Passing null drops every pending post on this handler, including the dialog Runnable
            // if it has not run yet.
            handler.removeCallbacksAndMessages(null);
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            // A dialog still showing when the activity is destroyed would leak its window, so it
            // is dismissed first.
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    }
}
