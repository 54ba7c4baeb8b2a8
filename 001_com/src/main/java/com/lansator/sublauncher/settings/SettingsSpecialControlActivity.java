/*
 * Shows the preferences defined in R.xml.pref_misc and finishes whenever paused, so leaving the
 * screen by any route ends it.
 */
package com.lansator.sublauncher.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lansator.sublauncher.R;

public class SettingsSpecialControlActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_misc);
		PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}
}
