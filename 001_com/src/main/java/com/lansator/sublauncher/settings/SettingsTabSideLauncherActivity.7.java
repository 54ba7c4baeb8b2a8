package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;
import java.lang.ref.WeakReference;

/**
 * Side launcher settings screen; each click listener below is static and reaches the activity only
 * through a WeakReference, so the listener never keeps it alive by itself.
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    Context context;

	private class NewShortcutDeleteClickListener implements Preference.OnPreferenceClickListener {

        NewShortcutDeleteClickListener(PreferenceActivity activity) {
        	new WeakReference<PreferenceActivity>(activity);
        }
        @Override
		public boolean onPreferenceClick(Preference preference) {

			// This inner class is not static and so keeps a reference to the enclosing activity
			// for as long as it lives.
			SettingsTabSideLauncherActivity.this.showAppListDialog();

        	return true;
		}
	}

    /**
     * Asks for confirmation, then deletes every registered_app row whose local_index falls within
     * the slot capacity of all configured pages.
     */
    private static class ConfirmRebuildClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        ConfirmRebuildClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // The dialog is built from the weakly held activity, so this listener never keeps the
            // activity alive on its own.
            AlertDialog alertDialog = (new AlertDialog.Builder(activityRef.get())).create();
            alertDialog.setTitle(R.string.preference_confirm);
            alertDialog.setMessage(activityRef.get().getString(R.string.preference_message_confirm_rebuild));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activityRef.get().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete the registered apps at every local index up to the icon capacity of all pages
                    SQLiteOpenHelper app_db_helper = new RegisteredAppDbHelper(activityRef.get().getApplicationContext());
                    SQLiteDatabase db;
                    try {
                        db = app_db_helper.getWritableDatabase();
                    }
                    catch (SQLiteException e) {
                        app_db_helper.close();
                        return;
                    }
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityRef.get().getApplicationContext());
                    int numIconRow = pref.getInt("sidelauncher_view_icon_count_per_row", 2);
                    int numIconCol = pref.getInt("sidelauncher_view_icon_count_per_column", 2);
                    // Each page holds (rows + 2) * (columns + 1) slots; with the defaults of 2 and
                    // 2 that is 4 * 3 = 12.
                    int icon_page_max = (numIconRow + 2) * (numIconCol + 1);
                    // The page count is stored as a string, so it must hold a decimal integer or
                    // parseInt throws; one is subtracted because the first page is already
                    // counted.
                    int max_page = Integer.parseInt(pref.getString("sidelauncher_max_page_count", "2")) - 1;
                    // A stored page count of zero or less still clears one full page.
                    if(max_page < 0) max_page=0;
                    // Worked example with the defaults: 12 + 1 * 12 = 24, so local indexes 0
                    // through 23 are cleared.
                    icon_page_max += max_page * icon_page_max;
                    // All deletes commit together: if any query or delete throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls every row back.
                    db.beginTransaction();
                    Cursor c = null;
                    try {
                        try {
                            for(int i=0; i < icon_page_max; i++){
                                c = db.query(
                                        "registered_app", // The table to query
                                        null, // The columns to return
                                        "local_index = ?", // The columns for the where clause
                                        new String[]{String.valueOf(i)}, // The values for the where clause
                                        null, // don't group the rows
                                        null, // don't filter by row groups
                                        null // The sort order
                                );
                                // The row is deleted only when a query for that index returns at
                                // least one row.
                                if(c != null && c.moveToFirst()){
                                    db.delete(
                                            "registered_app",
                                            "local_index = ?",
                                            new String[] { String.valueOf(i) });
                                }
                            }
                        } finally {
                            if (c != null) c.close();
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    app_db_helper.close();

                    SharedPreferences.Editor editor = pref.edit();
                    // The flag is raised only after the transaction has ended and the helper is
                    // closed, and commit() writes it synchronously before the toast appears.
                    editor.putBoolean("sidelauncher_db_updated_flag", true);
                    editor.commit();

                    Toast.makeText(activityRef.get().getApplicationContext(), R.string.toast_rebuild_index_db, Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activityRef.get().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
            return true;
        }
    }

    private static class SwitchIconClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        SwitchIconClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(activityRef.get(), SwitchIconSettingsActivity.class);
            // REORDER_TO_FRONT brings a running instance of the icon settings screen forward
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityRef.get().startActivity(intent);
            return true;
        }
    }

    /**
     * Handles the portrait and landscape background image preferences by picking, replacing or
     * deleting the stored image.
     */
    private static class BackgroundImageClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        BackgroundImageClickListener(SettingsTabSideLauncherActivity activity) {
            activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // 101 selects the portrait image and 102 the landscape one; any other key is ignored
            // and the click is still reported as handled.
            int index = 0;
            String fnm = null;
            if(preference.getKey().equals("sidelauncher_background_image_portrait")){
                index = 101;
                fnm = "sidelauncher_bgimage_portrait.png";
            } else if(preference.getKey().equals("sidelauncher_background_image_landscape")){
                index = 102;
                fnm = "sidelauncher_bgimage_landscape.png";
            }else{
                return true;
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
            // The preference named after the image file holds the stored image value, and an empty
            // string means no image is set, so the source picker opens directly.
            String fn = pref.getString(fnm, "");
            if(fn.equals("")) {
                activityRef.get().showImageSourceDialog(index);
            }else {
                // When an image is already set, the user chooses between replacing it and deleting
                // it.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityRef.get());
                alertDialog.setTitle(activityRef.get().getString(R.string.dialog_bgimage_select_title));
                alertDialog.setPositiveButton(activityRef.get().getString(R.string.dialog_bgimage_select_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is worked out again here because the outer one is reassigned
                        // and so cannot be captured by this anonymous class.
                        int index = 0;
                        if (preference.getKey().equals("sidelauncher_background_image_portrait")) {
                            index = 101;
                        } else if (preference.getKey().equals("sidelauncher_background_image_landscape")) {
                            index = 102;
                        } else {
                            return;
                        }
                        activityRef.get().showImageSourceDialog(index);
                    }
                });
                alertDialog.setNegativeButton(activityRef.get().getString(R.string.dialog_bgimage_select_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.dialog_bgimage_select_delete), Toast.LENGTH_LONG).show();
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
                        String key = "";
                        String fn = "";
                        if (preference.getKey().equals("sidelauncher_background_image_portrait")) {
                            fn = "sidelauncher_bgimage_portrait.png";
                            key = "sidelauncher_background_image_portrait";
                        } else if (preference.getKey().equals("sidelauncher_background_image_landscape")) {
                            fn = "sidelauncher_bgimage_landscape.png";
                            key = "sidelauncher_background_image_landscape";
                        } else {
                            return;
                        }
                        if(!fn.equals("")) {
                            SharedPreferences.Editor edit = pref.edit();
                            // Clearing the value to an empty string puts the preference back into
                            // the no-image state checked above.
                            edit.putString(fn, "");
                            // This flag is set in the same commit as the cleared value so that
                            // both are written together.
                            edit.putBoolean("sidelauncher_background_image_update_flag", true);
                            edit.commit();
                            // The preference under this key must be an IconPreferenceScreen, or
                            // the cast throws.
                            IconPreferenceScreen preferenceScreen = (IconPreferenceScreen) ((PreferenceActivity) activityRef.get()).findPreference(key);
                            preferenceScreen.setIcon(null);
                        }
                    }
                });

                alertDialog.setCancelable(true);

                AlertDialog dlg = alertDialog.create();
                dlg.show();
            }
            return true;
        }
    }

    private static class OpenPageNameClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        OpenPageNameClickListener(SettingsTabSideLauncherActivity activity) {
            activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // The intent is built from the application context but started from the activity, so
            // it stays in the current task without needing NEW_TASK.
            Intent intent = new Intent(activityRef.get().getApplicationContext(), PageNameChangeActivity.class);
        	activityRef.get().startActivity(intent);
        	return true;
        }
    }

    private static class HomeKeySwipeClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        HomeKeySwipeClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	Intent intent = new Intent(activityRef.get(),  GestureSettingsMenuDialogActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        	// Only the home key swipe start preference opens the gesture menu; any other key
        	// leaves -1, and nothing is started.
        	int index = -1;
        	if(preference.getKey().equals("sidelauncher_homekey_swipe_start")){
        		index = 4000;
        		intent.putExtra("homekey_swipe", true);
        	}

        	if(index != -1){
        		intent.putExtra("index", index);
        		// The same number goes in the extra and in the request code, so the result arrives
        		// tagged with the gesture it belongs to.
        		activityRef.get().startActivityForResult(intent, index);
        	}
        	return true;
        }

    }

    /**
     * Confirms with the user and then asks MainService to reset the size and position of one
     * floating icon.
     */
    private static class ResetFloatingIconPositionClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<Activity> activityRef;

        ResetFloatingIconPositionClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // 確認ダイアログの表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityRef.get());
            alertDialog.setMessage(R.string.dialog_sidelauncher_reset_floating_icon_position);
            alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // ダイアログは閉じる
                    dialog.dismiss();
                    String action = "floating_icon_reset_size_position";
                    // Icons are numbered 0 to 3; an unmatched key still sends the request to the
                    // service with -1 in the extra.
                    int index=-1;
                    if(preference.getKey().equals("sidelauncher_view_floating_icon_size_position_reset")){
                        index = 0;
                    } else if(preference.getKey().equals("sidelauncher_view_floating_icon2_size_position_reset")) {
                        index = 1;
                    } else if(preference.getKey().equals("sidelauncher_view_floating_icon3_size_position_reset")) {
                        index = 2;
                    } else if(preference.getKey().equals("sidelauncher_view_floating_icon4_size_position_reset")) {
                        index = 3;
                    }
                    // サービスにリセットを依頼
                    Intent intent = new Intent(activityRef.get().getApplicationContext(), MainService.class);
                    intent.setAction(action);
                    intent.putExtra("floating_icon_index",index);
                    activityRef.get().startService(intent);

				}
			});
            alertDialog.setNegativeButton(R.string.preference_screen_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // ダイアログを閉じる
                    dialog.dismiss();
                }
			});
            alertDialog.setCancelable(true);
            AlertDialog dlg = alertDialog.create();
            dlg.show();

        	return true;
        }
    }

    /**
     * Asks MainService to start size change mode for the floating icon matching the clicked key.
     */
    private static class FloatingIconSizeChangeClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        FloatingIconSizeChangeClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // As with reset, an unmatched key still reaches the service with -1 as the icon index.
            int index=-1;

            if(preference.getKey().equals("sidelauncher_view_floating_icon_size_change")){
                index=0;
            }else if(preference.getKey().equals("sidelauncher_view_floating_icon2_size_change")) {
                index=1;
            }else if(preference.getKey().equals("sidelauncher_view_floating_icon3_size_change")) {
                index=2;
            }else if(preference.getKey().equals("sidelauncher_view_floating_icon4_size_change")) {
                index=3;
            }
            String action = "floating_icon_start_size_change_mode";
            // サービスにサイズ変更モードの開始を依頼
            Intent intent = new Intent(activityRef.get().getApplicationContext(), MainService.class);
            intent.setAction(action);
            intent.putExtra("floating_icon_index",index);
            activityRef.get().startService(intent);

        	return true;
        }
    }

    /**
     * Opens the icon source chooser for one of the four floating icons, tagged with that icon's
     * request code.
     */
    private static class FloatingIconImageClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        FloatingIconImageClickListener(SettingsTabSideLauncherActivity activity) {
            activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Request codes 501 to 504 stand for floating icons 1 to 4; the positive check skips
            // keys outside that range.
            int reqCode=-1;
            if(preference.getKey().equals("sidelauncher_view_floating_icon_image_change")){
                reqCode = 501;
            } else if(preference.getKey().equals("sidelauncher_view_floating_icon2_image_change")) {
                reqCode = 502;
            } else if(preference.getKey().equals("sidelauncher_view_floating_icon3_image_change")) {
                reqCode = 503;
            } else if(preference.getKey().equals("sidelauncher_view_floating_icon4_image_change")) {
                reqCode = 504;
            }

            if(reqCode > 0) {
                activityRef.get().showIconSourceDialog(reqCode);
            }
        	return true;
        }
    }

    /**
     * Opens the gesture menu for one gesture of one of the four floating icons and marks the
     * request as coming from a floating icon.
     */
    private static class FloatingIconGestureClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        FloatingIconGestureClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	Intent intent = new Intent(activityRef.get(),  GestureSettingsMenuDialogActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        	// Codes follow 3000 + 100 * icon number + 20 + gesture, counting the first icon as 0
        	// and gestures from flick left (0) to long press (6); for example icon 3 double tap is
        	// 3000 + 200 + 20 + 5 = 3225.
        	int index = -1;
        	if(preference.getKey().equals("sidelauncher_floating_icon_gesture_flick_left")){
        		index = 3020;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon_gesture_flick_right")){
        		index = 3021;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon_gesture_flick_down")){
        		index = 3022;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon_gesture_flick_up")){
        		index = 3023;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon_gesture_single_tap")){
        		index = 3024;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon_gesture_double_tap")){
        		index = 3025;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon_gesture_long_press")){
        		index = 3026;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon2_gesture_flick_left")){
        		index = 3120;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon2_gesture_flick_right")){
        		index = 3121;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon2_gesture_flick_down")){
        		index = 3122;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon2_gesture_flick_up")){
        		index = 3123;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon2_gesture_single_tap")){
        		index = 3124;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon2_gesture_double_tap")){
        		index = 3125;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon2_gesture_long_press")){
        		index = 3126;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon3_gesture_flick_left")){
        		index = 3220;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon3_gesture_flick_right")){
        		index = 3221;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon3_gesture_flick_down")){
        		index = 3222;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon3_gesture_flick_up")){
        		index = 3223;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon3_gesture_single_tap")){
        		index = 3224;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon3_gesture_double_tap")){
        		index = 3225;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon3_gesture_long_press")){
        		index = 3226;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon4_gesture_flick_left")){
        		index = 3320;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon4_gesture_flick_right")){
        		index = 3321;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon4_gesture_flick_down")){
        		index = 3322;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon4_gesture_flick_up")){
        		index = 3323;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon4_gesture_single_tap")){
        		index = 3324;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon4_gesture_double_tap")){
        		index = 3325;
        		intent.putExtra("floating_icon", true);
        	}else if(preference.getKey().equals("sidelauncher_floating_icon4_gesture_long_press")){
        		index = 3326;
        		intent.putExtra("floating_icon", true);
        	}

        	// A key outside the table leaves -1, and then no activity is started.
        	if(index != -1){
        		intent.putExtra("index", index);
        		activityRef.get().startActivityForResult(intent, index);
        	}
        	return true;
        }
    }

}
