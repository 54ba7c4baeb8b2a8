/*
 * Answers a shortcut-creation request without showing any screen. It returns, as the OK result, an
 * intent whose shortcut launches QuickSettingsActivity with the shortcut_settings icon and the
 * QuickSettings_ShortcutName label, then finishes at once.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lansator.sublauncher.R;

public class QuickSettingsStartShortcutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcutIntent = new Intent(getApplicationContext(),QuickSettingsActivity.class);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); //Shortcut作成対象Intent
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext( getApplicationContext(), R.drawable.shortcut_settings )); //Icon
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.QuickSettings_ShortcutName)); //Shortcutの名前
				
		// The result must be set before finish so the caller receives it.
		setResult(RESULT_OK, intent);
		finish();
	}

}
