/*
 * Closes the notification shade, starts the settings tab activity in a new task and finishes at
 * once, so it leaves no screen of its own.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The settings button of the notification: opens the settings page and finishes.
 */
public class StartSettingsPageFromStatusbarActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Collapses the status bar so the settings page is not left behind it.
		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		Intent settingsIntent = new Intent(Intent.ACTION_MAIN);
		settingsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		settingsIntent.setClass(this, SettingsTabControllerActivity.class);
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(settingsIntent);
		finish();
	}
}
