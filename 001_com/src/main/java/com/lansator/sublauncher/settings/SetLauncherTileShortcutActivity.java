/*
 * Answers a shortcut-creation request with a shortcut that starts StartShortcutActivity with
 * shortcut_id 1 and a launcher_page extra. When start-page-first is off and more than one page is
 * configured, a single-choice dialog first asks which page to open. Otherwise the result is
 * returned at once with launcher_page -1. Cancel or dismissing the dialog finishes without a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.sidelauncher.StartShortcutActivity;

public class SetLauncherTileShortcutActivity extends Activity {
	/**
	 * Index of the checked dialog item; it is updated on each tap and read when OK is pressed.
	 */
	int selectedPage = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences mainPref =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final int max_page_count = Integer.parseInt( mainPref.getString("sidelauncher_max_page_count", "2") );
		// The stored count is a string defaulting to "2", so by default this is 1; a count of 1 or
		// less gives 0 and skips the dialog.
		final int user_pagecount = (max_page_count-1 >= 0) ? max_page_count-1 : 0;
		final boolean isStartFirst = mainPref.getBoolean("sidelauncher_start_page_first", false);
		
		if( !isStartFirst && user_pagecount > 0 ) {
			// Item 0 is the launch_page0 label and later items are "1", "2" and so on; a count of
			// 2 gives three items.
			String values[] = new String[user_pagecount+2];
			values[0] = getString(R.string.launch_page0);
			for(int i = 1; i < values.length; i++) {
				values[i] = String.valueOf(i);
			}
			selectedPage = 0;
							
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.title_launchsettings))
				.setSingleChoiceItems(values, selectedPage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedPage = which;
					}
				})
				.setPositiveButton(getString(R.string.OkOnly),
						new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									int id = 1;
									// Item 2 gives launcher_page 1 and a name ending in " Page2".
									// Item 0 gives launcher_page -1 and no suffix, the same
									// shortcut the no-dialog branch builds.
									String LaunchTablePageString =  selectedPage > 0 ? " Page"+ selectedPage : "";
									{
										Intent aPageIntent = new Intent(getApplicationContext(),StartShortcutActivity.class);
										aPageIntent.putExtra("shortcut_id",id);
										aPageIntent.putExtra("launcher_page", selectedPage-1);
										
										Intent intent = new Intent();
										intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, aPageIntent); //Shortcut作成対象Intent
										intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
												Intent.ShortcutIconResource.fromContext( getApplicationContext(), R.drawable.sidelaunchertile)); //Icon
										intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.sidelauncher_gesture_settings_launcher_tile)+LaunchTablePageString); //Shortcutの名前
										SetLauncherTileShortcutActivity.this.setResult( Activity.RESULT_OK, intent);
									}
									finish();
								}
						})
				.setNegativeButton(getString(R.string.Cancel),
						new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
		}
		else {
			// Builds the same result as choosing item 0 in the dialog.
			String LaunchTablePageString =  "";
			{
				Intent aPageIntent = new Intent(getApplicationContext(),StartShortcutActivity.class);
				int id = 1;
				aPageIntent.putExtra("shortcut_id",id);
				aPageIntent.putExtra("launcher_page", -1);
				
				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, aPageIntent); //Shortcut作成対象Intent
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext( getApplicationContext(), R.drawable.sidelaunchertile)); //Icon
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.sidelauncher_gesture_settings_launcher_tile)+LaunchTablePageString); //Shortcutの名前
				SetLauncherTileShortcutActivity.this.setResult( Activity.RESULT_OK, intent);
			}
			finish();
		}
	}

}
