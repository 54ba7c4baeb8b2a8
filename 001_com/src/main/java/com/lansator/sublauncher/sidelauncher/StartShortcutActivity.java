/*
 * Serves as a shortcut target. It reads "shortcut_id" and "launcher_page" from the intent. For id
 * 1 it starts MainService with action "start_tile" if the "service_start" preference is on, and
 * otherwise shows a warning toast. It then finishes without showing a layout.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansator.sublauncher.controller.MainService;

public class StartShortcutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// パラメータを取得
		int shortcut_id = -1;
		int launcher_page = -1;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			shortcut_id = getIntent().getExtras().getInt("shortcut_id", -1);
			launcher_page = getIntent().getExtras().getInt("launcher_page", -1);
		}

		// Any other id, including the -1 default when extras are missing, does nothing but finish.
		switch(shortcut_id) {
		case 1:
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (preferences.getBoolean("service_start", false)) {
				Intent launchIntent = new Intent(getApplicationContext(), MainService.class);
				launchIntent.setAction("start_tile");
				launchIntent.putExtra("mode", 0);
				// Passed through unchecked, so -1 reaches the service when the extra was absent.
				launchIntent.putExtra("launcher_page", launcher_page);
				launchIntent.putExtra("touch_index", -2);	// -2はドラッグ以外の場合にしておく
				startService(launchIntent);
			} else {
				// サービスが起動設定されていない
				Toast.makeText(this, R.string.warn_needs_service, Toast.LENGTH_LONG).show();
			}
			break;
		}

		finish();
	}	
}
