/*
 * Shows one app widget inside a WidgetViewLayout and writes its size, position and colours back to
 * the registered_app row it came from. onResume reads the widget id, lansator_local_index, the
 * name and the per-orientation geometry from the intent, then sets the layout up for the current
 * orientation. Rotation switches the layout to the other orientation's geometry. Layout callbacks,
 * rotation, switching to a different item and onDestroy all persist the current state through
 * saveWidgetState. If the widget cannot be set up, its row is removed; a STOP_ACTIVITY broadcast
 * or leaving the foreground closes the sheet.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import com.lansator.sublauncher.controller.MainService;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * AppWidgetを表示するActivity
 */
public class AppWidgetSheetActivity extends Activity implements
		WidgetViewLayout.CloseButtonListener,
		WidgetViewLayout.SizePositionListener {

	/**
	 * May be null if the layout lacks the view, so every method checks it before use.
	 */
	WidgetViewLayout widgetLayout;
	private Context context;

	/**
	 * Set from lansator_local_index on each onResume. A value of -1 means no row is known, so a
	 * failed setup removes nothing.
	 */
	private int localIndex = -1;
	private String launchAppName = "";
	/**
	 * Registered in onCreate and unregistered and cleared in onDestroy, which lets the null check
	 * in onCreate stop a second registration.
	 */
	private BroadcastReceiver stopReceiver;
	/**
	 * Keeps only a weak reference to the activity, so a broadcast that arrives after the activity
	 * is gone does nothing.
	 */
	private static class StopActivityReceiver extends BroadcastReceiver {

		private WeakReference<Activity> activityRef;

		public StopActivityReceiver(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().
					equals("com.lansator.sublauncher.sidelauncher.AppWidgetSheetActivity.STOP_ACTIVITY")) {
				if (this.activityRef != null && this.activityRef.get() != null) {
					this.activityRef.get().finish();
				}
			}
		}
	}

	@Override
	public void onSizePositionChanged() {
		if (widgetLayout != null) {
			int orientation = getResources().getConfiguration().orientation;
			boolean isPortrati = true;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				isPortrati = true;
			} else {
				isPortrati = false;
			}
			saveWidgetState(localIndex, isPortrati);
		}
	}

	/**
	 * Rebuilds the launch intent and replaces only the intent column of the row for localIndex.
	 * The orientation on screen takes its geometry from the layout; the other orientation takes it
	 * from the stored fields. The method returns without writing when there is no widget or no
	 * change, so callers can invoke it unconditionally.
	 */
	private void saveWidgetState(int localIndex, boolean isPortrait) {
		if (widgetLayout == null) return;
		if (!widgetLayout.hasWidget()) return;
		if (!widgetLayout.hasChanges()) return;
		int widgetId = widgetLayout.getWidgetId();
		int widgetWidthRatio = widgetLayout.getWidgetWidthRatio();
		int widgetHeightRatio = widgetLayout.getWidgetHeightRatio();
		int widgetMerginLeftRatio = widgetLayout.getWidgetMerginLeftRatio();
		int widgetMerginTopRatio = widgetLayout.getWidgetMerginTopRatio();
		int bgColor = widgetLayout.getBgColor();
		int titleColor = widgetLayout.getTitleColor();
		int titleBgColor = widgetLayout.getTitleBgColor();
		int sheetBgColor = widgetLayout.getSheetBgColor();

		Intent intent = new Intent(context, AppWidgetSheetActivity.class);
		//Activity Stackの再利用
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("widget_id", widgetId);
		// Example: in portrait after a drag to left 10, the portrait keys get the layout's values,
		// while the landscape keys keep landscapeLeftRatio and the others from the fields.
		if (isPortrait) {
			intent.putExtra("portrait_widget_width_ratio", widgetWidthRatio);
			intent.putExtra("portrait_widget_height_ratio", widgetHeightRatio);
			intent.putExtra("portrait_widget_left_ratio", widgetMerginLeftRatio);
			intent.putExtra("portrait_widget_top_ratio", widgetMerginTopRatio);
			intent.putExtra("landscape_widget_width_ratio", landscapeWidthRatio);
			intent.putExtra("landscape_widget_height_ratio", landscapeHeightRatio);
			intent.putExtra("landscape_widget_left_ratio", landscapeLeftRatio);
			intent.putExtra("landscape_widget_top_ratio", landscapeTopRatio);
		} else {
			intent.putExtra("landscape_widget_width_ratio", widgetWidthRatio);
			intent.putExtra("landscape_widget_height_ratio", widgetHeightRatio);
			intent.putExtra("landscape_widget_left_ratio", widgetMerginLeftRatio);
			intent.putExtra("landscape_widget_top_ratio", widgetMerginTopRatio);
			intent.putExtra("portrait_widget_width_ratio", portraitWidthRatio);
			intent.putExtra("portrait_widget_height_ratio", portraitHeightRatio);
			intent.putExtra("portrait_widget_left_ratio", portraitLeftRatio);
			intent.putExtra("portrait_widget_top_ratio", portraitTopRatio);
		}
		intent.putExtra("bgcolor", bgColor);
		intent.putExtra("titleColor", titleColor);
		intent.putExtra("titleBgColor", titleBgColor);
		intent.putExtra("sheetBgColor", sheetBgColor);

		String intentString = intent.toUri(0);

		ContentValues cv = null;
		RegisteredAppDbHelper rd = new RegisteredAppDbHelper(context);
		SQLiteDatabase db = null;

		try {
			db = rd.getWritableDatabase();
		} catch (SQLiteException ex) {
			rd.close();
			return;
		}

		Cursor appQueryCursor = null;
		// The query and update run in one transaction. A missing row leaves the table unchanged,
		// but the flag below is still raised.
		db.beginTransaction();
		try {
			String[] params = {String.valueOf(localIndex)};
			appQueryCursor = db.query("registered_app",
					new String[]{"_id",
							"local_index"},
					"local_index = ?", params, null, null, null);
			if (appQueryCursor != null && appQueryCursor.moveToFirst()) {
				// Matches by _id, so only the first row found for this slot is updated.
				String rowId = appQueryCursor.getString(appQueryCursor.getColumnIndex("_id"));

				cv = new ContentValues();
				cv.put("intent", intentString);
				db.update("registered_app", cv,
						"_id=?", new String[]{rowId});
			}
			db.setTransactionSuccessful();
		} finally {
			if (appQueryCursor != null) {
				appQueryCursor.close();
			}
			db.endTransaction();
		}

		rd.close();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("sidelauncher_db_updated_flag", true);
		edit.commit();

		//global itemの場合にはMainServiceに通知が必要．
		if (localIndex > 1000) {
			MainService.loadIgnitionBarItems(context);
			MainService.loadFloatingIconConfig(context);
			MainService.loadPreviousAppItem(context);
		}
	}

	/**
	 * Deletes every row for the slot and raises sidelauncher_db_updated_flag. It is used when a
	 * registered widget fails to appear.
	 */
	private void removeRegisteredApp(int localIndex) {

		RegisteredAppDbHelper rd = new RegisteredAppDbHelper(context);
		SQLiteDatabase db;

		try {
			db = rd.getWritableDatabase();
		} catch (SQLiteException ex) {
			rd.close();
			return;
		}

		Cursor appQueryCursor = null;
		db.beginTransaction();
		try {
			String[] params = {String.valueOf(localIndex)};
			appQueryCursor = db.query("registered_app", null,
					"local_index = ?", params, null, null, null);
			if (appQueryCursor != null && appQueryCursor.moveToFirst()) {
				db.delete("registered_app",
						"local_index = ?",
						params);
			}

			// The flag is committed even when no row matched.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("sidelauncher_db_updated_flag", true);
			edit.commit();

			db.setTransactionSuccessful();
		} finally {
			if (appQueryCursor != null) {
				appQueryCursor.close();
			}
			db.endTransaction();
		}

		rd.close();

	}

	@Override
	public void onCloseButtonPressed() {
		finish();
	}

	/**
	 * Geometry held per orientation. onResume fills it from the intent; onConfigurationChanged
	 * refreshes the half being left from the layout; saveWidgetState writes the half not on screen
	 * from these fields.
	 */
	int portraitWidthRatio;
	int portraitHeightRatio;
	int portraitLeftRatio;
	int portraitTopRatio;
	int landscapeWidthRatio;
	int landscapeHeightRatio;
	int landscapeLeftRatio;
	int landscapeTopRatio;

	/**
	 * newConfig already reports the new orientation while the layout still shows the old one's
	 * geometry. So the portrait branch first copies the layout into the landscape fields and saves
	 * with isPortrait false, then rebuilds the layout with the portrait fields. Orientations other
	 * than portrait and landscape leave the layout as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (widgetLayout == null) return;
		if (!widgetLayout.hasWidget()) return;
		int widgetId = widgetLayout.getWidgetId();
		int bgColor = widgetLayout.getBgColor();
		int titleColor = widgetLayout.getTitleColor();
		int titleBgColor = widgetLayout.getTitleBgColor();
		int sheetBgColor = widgetLayout.getSheetBgColor();

		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscapeWidthRatio = widgetLayout.getWidgetWidthRatio();
			landscapeHeightRatio = widgetLayout.getWidgetHeightRatio();
			landscapeLeftRatio = widgetLayout.getWidgetMerginLeftRatio();
			landscapeTopRatio = widgetLayout.getWidgetMerginTopRatio();
			saveWidgetState(localIndex, false);
			widgetLayout.removeWidget();
			widgetLayout.setup(context, widgetId, launchAppName,
					portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio,
					bgColor, titleColor, titleBgColor, sheetBgColor);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portraitWidthRatio = widgetLayout.getWidgetWidthRatio();
			portraitHeightRatio = widgetLayout.getWidgetHeightRatio();
			portraitLeftRatio = widgetLayout.getWidgetMerginLeftRatio();
			portraitTopRatio = widgetLayout.getWidgetMerginTopRatio();
			saveWidgetState(localIndex, true);
			widgetLayout.removeWidget();
			widgetLayout.setup(context, widgetId, launchAppName,
					landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio,
					bgColor, titleColor, titleBgColor, sheetBgColor);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.layout_activity_appwidget_sheet);
		widgetLayout = (WidgetViewLayout) findViewById(R.id.widgetviewlayout_container);
		context = this;
		if (this.stopReceiver == null) {
			this.stopReceiver = new StopActivityReceiver(this);
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("com.lansator.sublauncher.sidelauncher.AppWidgetSheetActivity.STOP_ACTIVITY");
			registerReceiver(this.stopReceiver, iFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.stopReceiver != null) {
			try {
				unregisterReceiver(this.stopReceiver);
			} catch (IllegalArgumentException e) {
			}
			this.stopReceiver = null;
		}
		if (widgetLayout != null) {
			int orientation = getResources().getConfiguration().orientation;
			boolean isPortrati = true;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				isPortrati = true;
			} else {
				isPortrati = false;
			}
			// State is saved before removeWidget, because saveWidgetState returns early once the
			// layout has no widget.
			saveWidgetState(localIndex, isPortrati);
			widgetLayout.removeWidget();
		}
	}

	/**
	 * A new intent for a different slot, or one without lansator_local_index (read as -1 unless
	 * localIndex is also -1), saves and removes the current widget, so onResume builds the new
	 * one. The same slot keeps the widget, and onResume then skips setup.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean isSelf = false;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				int index = extras.getInt("lansator_local_index", -1);
				if (localIndex == index) {
					isSelf = true;
				}
			}
		}
		if (widgetLayout != null && !isSelf) {
			int orientation = getResources().getConfiguration().orientation;
			boolean isPortrati = true;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				isPortrati = true;
			} else {
				isPortrati = false;
			}
			saveWidgetState(localIndex, isPortrati);
			widgetLayout.removeWidget();
		}
		// Without setIntent, getIntent() in onResume would keep returning the original intent.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sheet closes whenever it leaves the foreground; onDestroy then saves its state.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//日本語化ON/OFF判定
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (defaultPref.getBoolean("change_to_english", false))
		{
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			android.content.res.Configuration config =
					new android.content.res.Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		boolean succeedToAdd = true;
		Intent intent = getIntent();
		int widgetId = -1;
		if (intent != null) {
			Bundle extras = intent.getExtras();

			if (extras != null) {
				widgetId = extras.getInt("widget_id", -1);
				localIndex = extras.getInt("lansator_local_index", -1);
				launchAppName = extras.getString("launch_app_name");
				launchAppName = (launchAppName == null ? "" : launchAppName);
			}
		}

		// A missing widget id finishes the activity without touching the database.
		if (widgetId == -1) {
			finish();
			return;
		}

		// Reaching this line means widgetId was read from extras, so getExtras() is not null here.
		portraitWidthRatio = getIntent().getExtras().getInt("portrait_widget_width_ratio", 0);
		portraitHeightRatio = getIntent().getExtras().getInt("portrait_widget_height_ratio", 0);
		portraitLeftRatio = getIntent().getExtras().getInt("portrait_widget_left_ratio", 0);
		portraitTopRatio = getIntent().getExtras().getInt("portrait_widget_top_ratio", 0);
		landscapeWidthRatio = getIntent().getExtras().getInt("landscape_widget_width_ratio", 0);
		landscapeHeightRatio = getIntent().getExtras().getInt("landscape_widget_height_ratio", 0);
		landscapeLeftRatio = getIntent().getExtras().getInt("landscape_widget_left_ratio", 0);
		landscapeTopRatio = getIntent().getExtras().getInt("landscape_widget_top_ratio", 0);
		int bgColor = getIntent().getExtras().getInt("bgcolor", Color.argb(190, 31, 31, 31));
		int titleColor = getIntent().getExtras().getInt("titleColor", 0xffffffff);
		int titleBgColor = getIntent().getExtras().getInt("titleBgColor", 0xff13a9b8);
		int sheetBgColor = getIntent().getExtras().getInt("sheetBgColor", 0xffaaaaaa);

		if (widgetLayout != null) {

			//Widgetが設定されていなければ指定のIDで設定する
			if (widgetLayout.hasWidget() == false) {
				boolean init = false;
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					init = widgetLayout.setup(context, widgetId, launchAppName,
							portraitWidthRatio, portraitHeightRatio, portraitLeftRatio, portraitTopRatio,
							bgColor, titleColor, titleBgColor, sheetBgColor);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					init = widgetLayout.setup(context, widgetId, launchAppName,
							landscapeWidthRatio, landscapeHeightRatio, landscapeLeftRatio, landscapeTopRatio,
							bgColor, titleColor, titleBgColor, sheetBgColor);
				} else {
					// An undefined orientation counts as a failed setup, so the row for localIndex
					// is removed below.
					init = false;
				}
				if (!init) succeedToAdd = false;
				widgetLayout.setOnWidgetCloseButtonPressedListener(this);
				widgetLayout.setOnWidgetSizePositionChangedListener(this);
			}
		} else {
			succeedToAdd = false;
		}

		if (!succeedToAdd) {
			// -1 means there is no registered row to remove, so the activity only finishes.
			if (localIndex != -1) {
				//登録したものの不具合だった場合のみ削除
				removeRegisteredApp(localIndex);
				Toast.makeText(context, R.string.ALERT_TOAST_MESSAGE_GLOBAL_ITEM_WIDGET_REGISTRATION_CANCEL, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}
}
