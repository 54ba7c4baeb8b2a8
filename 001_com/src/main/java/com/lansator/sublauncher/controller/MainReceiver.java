/*
 * Broadcast receiver that turns system and app broadcasts into requests to MainService and writes
 * to the default SharedPreferences. A stop request is forwarded first; after that, nothing more
 * runs unless service_start is true. Screen on and off send show and hide, and screen-on also
 * turns the black filter off inside a daily off-time window. Boot or an update of this app starts
 * MainService. Ringer, Wi-Fi, Bluetooth and connectivity changes set sidelauncher_db_updated_flag,
 * and battery changes update batteryLevel. Install-shortcut broadcasts are stored, with a scaled
 * icon, in ShortcutDatabase.
 */
package com.lansator.sublauncher.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.sidelauncher.ShortcutDatabase;

import java.util.Calendar;

public class MainReceiver extends BroadcastReceiver {
	/**
	 * Set on each onReceive so that addShortcut uses the Context of the current broadcast.
	 */
	Context context;
	/**
	 * Static so other classes can read it; it stays 0 until the first ACTION_BATTERY_CHANGED
	 * arrives and holds the raw level extra.
	 */
	public static int batteryLevel = 0;
	private Handler mHandler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		action = intent.getAction();
		this.context = context;

		/* UIからのブロードキャストからお送られてきたオーダーを解釈する部分 */
		if (action.equals("com.lansator.sublauncher.controller.MainService.stop_service")) {
			Logger.logWithCaller(Log.ERROR, "MainService.STOPSERVICE!");
			// The stop is forwarded to MainService with the same action string; processing then
			// continues to the service_start check below.
			Intent stopServiceIntent = new Intent(context, MainService.class);
			stopServiceIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_service");
			context.startService(stopServiceIntent);
		}





		//mainserviceが生きている場合にはこの先は動かす。
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The preference defaults to false, so if it is missing, only the stop request above is
		// handled.
		if (!pref.getBoolean("service_start",false)) {
			Logger.logWithCaller(Log.ERROR, "Should be stopped");
			return;
		}

		// 画面がオンになったとき
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Logger.logWithCaller(Log.ERROR, "Screen ON!");
			// Screen on sends the action "show" to MainService; screen off sends "hide".
			Intent startServiceIntent = new Intent(this.context, MainService.class);
			startServiceIntent.setAction("show");
			this.context.startService(startServiceIntent);

			/* 画面ONのイベントがきたときにOFFTIME時間帯だったらOFFする */
			if (pref.getBoolean("black_filter_offtimer_enabled", false)) {
				SharedPreferences.Editor editor;
				int startOfftime = pref.getInt("black_filter_offtimer_starttime", 0);
				int endOfftime = pref.getInt("black_filter_offtimer_endtime", 0);

				final Calendar calendar = Calendar.getInstance();
				// Minutes since midnight, from 0 to 1439; for example, 22:30 gives 1350, and the
				// off-time preferences are compared in the same units.
				int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE); // 現在時刻の「分」表現

				boolean in_off_time = false;
				// When start is not after end, the window is a same-day range, inclusive at both
				// ends; equal values cover just that minute.
				if (startOfftime <= endOfftime) {
					if ((startOfftime <= now) && (now <= endOfftime))
						in_off_time = true;
				} else {
					// When start is after end, the window wraps past midnight. With start 1320 and
					// end 360, now 1350 or 100 counts as inside, but 720 does not.
					if (!((now < startOfftime) && (now > endOfftime)))
						in_off_time = true;
				}

				if (in_off_time) {
					editor = pref.edit();
					editor.putBoolean("black_filter_enabled", false);
					// commit() writes synchronously, so the stored flag is already false when the
					// stop-filter request goes out.
					editor.commit();
					Intent stopServiceIntent = new Intent(this.context, MainService.class);
					stopServiceIntent.setAction("com.lansator.sublauncher.controller.MainService.stop_black_filter");
					this.context.startService(stopServiceIntent);
				}
			}
		}
		// 画面がオフになったとき
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Logger.logWithCaller(Log.ERROR, "Screen OFF!");
			Intent startServiceIntent = new Intent(this.context, MainService.class);
			startServiceIntent.setAction("hide");
			this.context.startService(startServiceIntent);
		}


		boolean apk_updated = false;
		// getDataString() holds the package URI, so a substring match on this app's package name
		// marks its own update.
		if((action.equals(Intent.ACTION_PACKAGE_REPLACED)) && (intent.getDataString().contains(context.getPackageName()))){
			apk_updated = true;
			Logger.logWithCaller(Log.ERROR, "APK updated!");
		}

		// 起動時(=自動起動が有効ならサービス開始)
		if (action.equals(Intent.ACTION_BOOT_COMPLETED) || apk_updated) {
			Logger.logWithCaller(Log.ERROR, "Boot Completed!");
			/* サービス開始が有効な場合のみ起動する */
			if (pref.getBoolean("service_start",false)) {
				Intent startIntent = new Intent(context, MainService.class);
				startIntent.setAction("com.lansator.sublauncher.controller.MainService.start_service");
				// SDKバージョンへんかく
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					context.startService(startIntent);
				} else {
					context.startForegroundService(startIntent);
				}
			}
		}


		//wifi関連の動作の場合を取得する
		if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) ||
				action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
				action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) ||
				action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			// Any of the four actions, Bluetooth and connectivity included, only sets the flag;
			// nothing is refreshed here.
			Logger.logWithCaller(Log.ERROR, "Ringer/WiFi Mode Changed!");
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("sidelauncher_db_updated_flag", true);
			editor.commit();
		}


		//バッテリー状態のブロードキャストを受け、batteryLevelの値をセットする。
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			// If the broadcast has no level extra, 0 is stored.
			batteryLevel = intent.getIntExtra("level", 0);
		}

		//ショートカット登録時にインテントを処理する
		if (action.equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
			// Legacy launcher shortcut broadcast: the icon may come as a Bitmap or as a resource
			// named in another package.
			String title = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			Intent shortcutIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			Parcelable icon = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			Parcelable iconResource = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

			Bitmap iconBitmap = null;

			// A Bitmap icon takes precedence when both kinds of icon are present.
			if((icon != null) && (icon instanceof Bitmap)) {
				Drawable drawable = new BitmapDrawable((Bitmap)icon);
				iconBitmap = toBitmap(drawable);
			} else if ((iconResource != null) && (iconResource instanceof  Intent.ShortcutIconResource)) {

				try {
					Intent.ShortcutIconResource iconRes = (Intent.ShortcutIconResource)iconResource;
					// The shortcut package's own Resources are used so its resource name resolves
					// there; if that package is missing, iconBitmap is left null.
					Resources packageResource = this.context.getPackageManager().getResourcesForApplication(iconRes.packageName);
					if (packageResource != null) {
						Drawable drawable = packageResource.getDrawable(packageResource.getIdentifier(iconRes.resourceName, null, null));
						iconBitmap = toBitmap(drawable);
					}
				} catch (final PackageManager.NameNotFoundException e) {
					// TODO ログを出す
				}

			}


			if ((iconBitmap == null) || (iconBitmap instanceof Bitmap == false)) {
				// Falls back to the app's noimage drawable when no icon could be obtained.
				iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage);
			}
			//イメージが大きかったらサイズを縮小する
			int maxArea = 200 * 200;

			Bitmap resizedBmp = iconBitmap;
			// decodeResource can return null, so the size check is guarded.
			if (iconBitmap != null) {
				int iconArea = iconBitmap.getWidth() * iconBitmap.getHeight();
				// Only icons with an area over 200×200 are scaled, and always to exactly 200×200.
				// For example, 300×100 (30000) is kept, while 256×256 (65536) is scaled.
				if(iconArea > maxArea){
					resizedBmp = Bitmap.createScaledBitmap(iconBitmap, 200, 200, true);
				}
			}

			addShortcut(title,shortcutIntent,resizedBmp);
		}

	}

	//ドロワブルタイプから、ビットマップへの変更用に使用する
	private Bitmap toBitmap(Drawable drawable) {
		Bitmap bitmap;

		// A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn into a
		// new bitmap at its intrinsic size, in ARGB_4444 unless it is opaque, otherwise RGB_565.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			bitmap = bitmapDrawable.getBitmap();
		}
		else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), (drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565));
			Canvas canvas = new Canvas(bitmap);
			// Bounds must match the canvas, so the drawable fills the whole new bitmap.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	//SQliteデーターベースにショートカットを登録するメソッド
	private void addShortcut(String title, Intent intent, Bitmap iconArray) {

		// Shortcuts with no title or no target intent are dropped without storing anything.
		if((title == null) || (intent == null)) {
			return;
		}

		// A new ShortcutDatabase is opened and closed for each shortcut, and the single insert
		// sits between beginTransaction and endTransaction.
		ShortcutDatabase listDatabase = new ShortcutDatabase(context);
		listDatabase.open();
		listDatabase.beginTransaction();
		listDatabase.insertShortcut(title,iconArray,intent);
		listDatabase.setTransactionSuccessful();
		listDatabase.endTransaction();
		listDatabase.close();
	}


}
