/*
 * Forwards a show or hide request to MainService and then finishes without showing anything. The
 * request is sent only when the "service_start" preference is true; in that case a second request
 * also asks MainService to hide its notification bar. Without the preference, the activity only
 * finishes.
 */
package com.lansator.sublauncher.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lansator.sublauncher.controller.MainService;

public class SideLauncherSwitchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference reads as false, so nothing is sent.
        boolean isSideLauncherStart = prefs.getBoolean("service_start", false);

        // マスタSWがONの場合
        if(isSideLauncherStart) {
            Intent switchIntent;
            // An intent without the "show" extra counts as a show request.
            if(getIntent().getBooleanExtra("show", true)){
                switchIntent = new Intent(this, MainService.class);
                switchIntent.setAction("show");
            }else{
                switchIntent = new Intent(this, MainService.class);
                switchIntent.setAction("hide");
            }
            startService(switchIntent);

            // 一時通知も非表示にする。
            Intent intent = new Intent(getApplicationContext(), MainService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("hide_notification_bar");
            startService(intent);
        }

        finish();
    }
}
