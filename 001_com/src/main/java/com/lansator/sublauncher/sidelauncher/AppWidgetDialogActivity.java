/*
 * Lets the user pick an app widget through the system picker and saves it as an item in the
 * registered_app table. onCreate allocates a widget id on the AppWidgetHost named by
 * APPWIDGET_HOST_ID and opens ACTION_APPWIDGET_PICK. onActivityResult runs the provider's
 * configure activity if it has one, and registerWidget then stores a launch intent for
 * AppWidgetSheetActivity under the index passed in the "index" extra. A cancelled pick or
 * configure step deletes the allocated id, and an activity opened with isFromTile restarts
 * MainService's tile when it is destroyed.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lansator.sublauncher.controller.MainService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity for launching the widget picker.
 */
public class AppWidgetDialogActivity extends Activity {

	/**
	 * Set to this in onCreate. registerWidget and the ratio code read it, so neither may run
	 * before onCreate.
	 */
	private Context context;

	/**
	 * Slot key from the "index" extra, used both as the row's local_index and as the
	 * db_register_index extra. Older rows with the same value are deleted before the insert, so
	 * only one row per value remains.
	 */
	private int localIndex = -1;
	/**
	 * Becomes true right after onCreate opens the picker; onPause reads it.
	 */
	private boolean pickerStarted = false;
	/**
	 * From the isFromTile extra; when true, onDestroy calls startTileService.
	 */
	private boolean fromTile = false;

	/**
	 * Sends the start_tile action to MainService. It is called only from onDestroy, and only when
	 * the activity came from a tile.
	 */
	private void startTileService() {
		Intent intent = new Intent(getApplicationContext(), MainService.class);
		intent.setAction("start_tile");
		intent.putExtra("mode", 0);
		intent.putExtra("launcher_page", -2);
		intent.putExtra("touch_index", -2);
		startService(intent);
	}

	/**
	 * Builds the intent that reopens this widget in AppWidgetSheetActivity and stores it as a URI
	 * string, with a PNG of the icon, in registered_app. It then shows a toast and raises
	 * sidelauncher_db_updated_flag. If the database cannot be opened it returns before writing, so
	 * neither the toast nor the flag appears.
	 */
	private void registerWidget(int widgetId, String launchAppName, Drawable launchAppIcon,
								int portraitWidthRatio, int portraitHeightRatio, int portraitLeftRatio, int portraitTopRatio
			, int landscapeWidthRatio, int landscapeHeightRatio, int landscapeLeftRatio, int landscapeTopRatio) {
		Intent intent = new Intent(context, AppWidgetSheetActivity.class);
		//Activity Stackの再利用
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("widget_id", widgetId);
		intent.putExtra("widget_name", launchAppName);
		intent.putExtra("portrait_widget_width_ratio", portraitWidthRatio);
		intent.putExtra("portrait_widget_height_ratio", portraitHeightRatio);
		intent.putExtra("portrait_widget_left_ratio", portraitLeftRatio);
		intent.putExtra("portrait_widget_top_ratio", portraitTopRatio);
		intent.putExtra("landscape_widget_width_ratio", landscapeWidthRatio);
		intent.putExtra("landscape_widget_height_ratio", landscapeHeightRatio);
		intent.putExtra("landscape_widget_left_ratio", landscapeLeftRatio);
		intent.putExtra("landscape_widget_top_ratio", landscapeTopRatio);
		// A translucent dark grey; AppWidgetSheetActivity uses the same value as its default
		// bgcolor.
		intent.putExtra("bgcolor", Color.argb(190, 31, 31, 31));

		intent.putExtra("db_register_index", localIndex);

		// The row keeps only this URI string, so every extra must be added to the intent before
		// this line.
		String intentString = intent.toUri(0);

		Bitmap b = null;
		byte[] byteArray = null;
		if (launchAppIcon != null) {
			BitmapDrawable launchAppBmpDrawable = null;
			if (launchAppIcon instanceof BitmapDrawable) {
				launchAppBmpDrawable = (BitmapDrawable) launchAppIcon;
			}
			// Any icon that is not a BitmapDrawable is replaced by this app's own ic_launcher
			// bitmap.
			if (launchAppBmpDrawable == null) {
				//取得できなかった場合は標準アイコンを設定
				b = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
			} else {
				b = launchAppBmpDrawable.getBitmap();
			}
			//大きい画像は200x200に縮小
			if (b != null && b.getWidth() * b.getHeight() > 200 * 200) {
				b = Bitmap.createScaledBitmap(b, 200, 200, true);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (b != null) {
				// PNG is lossless, so the quality value 80 has no effect.
				b.compress(Bitmap.CompressFormat.PNG, 80, baos);
				byteArray = baos.toByteArray();
			}
		}

		ContentValues values = new ContentValues();
		values.put("app_name", launchAppName);
		values.put("intent", intentString);
		// Holds null when no icon was passed or no bitmap could be produced.
		values.put("icon", byteArray);
		values.put("visible_type", 0);
		values.put("item_type", 0);
		values.put("needConfirmation", 0);
		values.put("needRelaunchTile", 0);
		values.put("local_index", localIndex);

		Cursor c = null;

		RegisteredAppDbHelper rd = new RegisteredAppDbHelper(context);
		SQLiteDatabase db = null;

		try {
			db = rd.getWritableDatabase();
		} catch (SQLiteException ex) {
			rd.close();
			return;
		}

		// Deletes any existing row for this slot so that the insert replaces it. The check and the
		// delete run outside a transaction.
		try {
			String[] params = {String.valueOf(localIndex)};

			c = db.query("registered_app", null,
					"local_index = ?", params, null, null, null);
			if (c != null && c.moveToFirst()) {
				//既にアイテムがある．
				db.delete("registered_app",
						"local_index = ?",
						params);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		db.insert("registered_app", null, values);

		rd.close();

		Toast.makeText(this.context, context.getString(R.string.ALERT_TOAST_MESSAGE_ADDED_APPWIDGET, launchAppName), Toast.LENGTH_SHORT).show();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("sidelauncher_db_updated_flag", true);
		edit.commit();

	}

	/**
	 * Runs a two-step flow. A pick result either starts the provider's configure activity or is
	 * passed straight on to the REQUEST_CREATE_APPWIDGET branch. Only the create and cancel paths
	 * reach finish(); the early returns keep the activity alive while the configure activity runs.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {

			String launchAppName;

			if (requestCode == REQUEST_PICK_APPWIDGET) {
				//widgetの選択後のactivityResult
				final int appWidgetId = data
						.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
				if (appWidgetInfo.configure != null) {
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
							.setComponent(appWidgetInfo.configure)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

					startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
					return;
				}
				// With no configure activity, the pick result intent already carries
				// EXTRA_APPWIDGET_ID, so it is reused as a successful create. The recursive call
				// registers the widget and finishes.
				onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
				return;
			} else if (requestCode == REQUEST_CREATE_APPWIDGET) {
				final int appWidgetId = data
						.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

				Drawable drw = null;

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
				launchAppName = appWidgetInfo.label;
				// Loads the icon resource from the provider's own package.
				drw = getPackageManager().getDrawable(appWidgetInfo.provider.getPackageName(), appWidgetInfo.icon, null);

				int widthRatio = 0;
				int heightRatio = 0;
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				if (dm != null) {
					int extraWidthPadding = 20;
					int extraHeightPadding = 50;
					// Converts the widget's minimum size plus padding into a percentage of the
					// screen. For example, minWidth 250 on a 1080-pixel-wide screen gives
					// (250+20)*100/1080 = 25. minHeight 110 on a 1920-pixel-tall screen gives
					// (110+50)*100/1920 = 8.
					widthRatio = (appWidgetInfo.minWidth + extraWidthPadding) * 100 / dm.widthPixels;
					heightRatio = (appWidgetInfo.minHeight + extraHeightPadding) * 100 / dm.heightPixels;
				}
				//縦横とも同じ比率で中央に配置
				int leftRatio = 50 - widthRatio / 2;
				int topRatio = 50 - heightRatio / 2;

				// The portrait and landscape geometry start out identical.
				registerWidget(appWidgetId, launchAppName, drw,
						widthRatio, heightRatio, leftRatio, topRatio
						, widthRatio, heightRatio, leftRatio, topRatio);
			} else {
				return;
			}
		} else if (resultCode == RESULT_CANCELED) {
			if (requestCode == REQUEST_PICK_APPWIDGET || requestCode == REQUEST_CREATE_APPWIDGET) {
				if (data != null) {
					// -1 means the result carried no id. In that case there is nothing to release.
					int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
					AppWidgetHost appWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
					if (appWidgetId != -1) {
						appWidgetHost.deleteAppWidgetId(appWidgetId);
					}
				}
			}
		} else {
			return;
		}
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// Assumes the launching intent has extras; if getExtras() returns null, this line throws.
		localIndex = getIntent().getExtras().getInt("index", -1);
		fromTile = getIntent().getExtras().getBoolean("isFromTile", false);

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.getInstalledProviders();

		AppWidgetHost appWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
		// The picker receives this id and returns it in EXTRA_APPWIDGET_ID, where onActivityResult
		// reads it.
		final int appWidgetId = appWidgetHost.allocateAppWidgetId();

		ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
		ArrayList<Bundle> customExtras = new ArrayList<Bundle>();

		// The empty custom lists add no extra entries to the picker.
		startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
				.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo)
				.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras), REQUEST_PICK_APPWIDGET);
		pickerStarted = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fromTile) {
			startTileService();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// pickerStarted is set in onCreate, so the activity stays alive behind the picker and can
		// receive its result.
		if (!pickerStarted) finish(); //初回のWidgetPicker起動後のみ残していつでもfinish
	}

	@Override
	protected void onResume() {
		super.onResume();
		//日本語化ON/OFF判定
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Only switches to English. Turning the preference off resets nothing here.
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

	}

	/**
	 * Request codes that tell picker results apart from configure results in onActivityResult.
	 */
	private static final int REQUEST_PICK_APPWIDGET = 256;
	private static final int REQUEST_CREATE_APPWIDGET = 512;
	/**
	 * Allocation and deletion must use the same host id, so that a cancelled id is freed from the
	 * host that allocated it.
	 */
	private static final int APPWIDGET_HOST_ID = 100816;

}
