/*
 * Restarts mobile data by switching it off and then on again through reflective calls on
 * ConnectivityManager. onCreate switches data off and starts pollRunnable on a Handler.
 * pollRunnable rechecks the state until data reads as off, then switches it on and finishes.
 * Polling stops after 15 checks. If data already reads as off at start, a toast is shown and the
 * activity finishes at once.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.lansator.sublauncher.controller.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkRecoveryActivity extends Activity {
    /**
     * Shared by onCreate, which creates it and posts the first poll, and pollRunnable, which
     * reposts itself.
     */
    private Handler handler;
    /**
     * Counts poll runs; it is reset in onCreate and compared against 15 in pollRunnable.
     */
    private int retryCount = 0;

    private static final long[] defaultPattern = {0, 1, 40, 41};
    /**
     * Widens an int-array resource to the long[] a Vibrator expects. When the resource is missing
     * it returns the shared static default array itself.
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

    // モバイルデータ状態取得
    public boolean isMobileDataEnabled(){
        // Calls getMobileDataEnabled by reflection. Any exception, such as a missing method or a
        // denied call, reads as false, which onCreate treats as data already being off.
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method method = connectivity.getClass().getMethod("getMobileDataEnabled");
            return (Boolean) method.invoke(connectivity);
        } catch (Exception ex) {
            return false;
        }
    }

    // モバイルデータ設定
    public void setMobileDataEnabled(boolean setOn){
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        Class conManagerClass = null;
        try {
            // Looks up the runtime class of the manager, so its own declared methods are searched
            // below.
            conManagerClass = Class.forName(connectivity.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        Method setMobileDataEnabledMethod = null;

        try {
            Method[] declaredMethods = conManagerClass.getDeclaredMethods();
            // Takes the first declared method whose name contains setMobileDataEnabled; methods
            // inherited from a superclass are not searched.
            for (Method method: declaredMethods) {
                if(method.getName().contains("setMobileDataEnabled")){
                    setMobileDataEnabledMethod = method;
                    break;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }

        // With no matching method this field is still null, and the resulting NullPointerException
        // is caught. Every failure is logged and swallowed, so callers learn the outcome only by
        // reading the state again, as pollRunnable does.
        try {
            setMobileDataEnabledMethod.invoke(connectivity, setOn);
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithCaller(Log.ERROR, "NetworkRecoveryActivity!");

        // 振動
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        long[] vibratePattern;
        vibratePattern = loadVibratePattern(R.array.config_defaultKeyVibePattern);
        // モバイルデータをOFFにしてONにする。
        if(isMobileDataEnabled()) {
            setMobileDataEnabled(false);
            // The first check runs 1000 ms after the switch-off request.
            retryCount = 0;
            handler = new Handler();
            handler.postDelayed(pollRunnable, 1000);
        }else {
            Toast.makeText(getApplicationContext(),getString(R.string.recovery_already_on),Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs happen at 1000 ms and then every 500 ms. The 16th run, at 8500 ms, shows the
            // timeout toast and finishes without calling setMobileDataEnabled(true).
            retryCount++;
            if(retryCount > 15){
                Toast.makeText(getApplicationContext(),"Timeout...",Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Once data reads as off, the activity turns it back on and finishes; otherwise it
            // polls again in 500 ms.
            if(!isMobileDataEnabled()){
                Toast.makeText(getApplicationContext(),getString(R.string.recovery_already_off),Toast.LENGTH_SHORT).show();
                // ネットワークがOFFの状態が確認されたので、ONにして終わり
                setMobileDataEnabled(true);
                finish();
                return;
            }else{
                // ネットワークがOFFになるまで待つ。
                handler.postDelayed(this, 500);
            }
        }
    };
}
