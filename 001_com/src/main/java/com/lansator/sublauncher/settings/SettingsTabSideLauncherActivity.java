/*
 * Runs the side launcher settings screen. onCreate loads the preference XML, fills summaries from
 * stored values and attaches listeners that open pickers, dialogs and activities.
 * onSharedPreferenceChanged then keeps summaries and enabled states current and sends actions to
 * MainService so the bars and icons redraw. Pickers return through onActivityResult, whose request
 * code picks the next step: crop, copy into app files, or refresh a gesture summary from the
 * registered_app table. The exclusion dialog reads the app list database, rebuilding it first in
 * AppInfoLoadTask when its update flag is 0, and keeps checkbox states in blacklistFlags, indexed
 * like appEntries.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.sidelauncher.AppPackageDb;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImagePickerActivity;
import com.lansator.sublauncher.sidelauncher.ShortcutDatabase;
import java.net.URISyntaxException;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import com.lansator.sublauncher.sidelauncher.cropimage.CropImageActivity;
import com.lansator.sublauncher.sidelauncher.cropimage.CropPresetPickerActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import java.util.Locale;
import android.widget.BaseAdapter;
import android.app.TimePickerDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;
import android.Manifest;
import android.os.Handler;
import com.lansator.sublauncher.sidelauncher.RestartActivity;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("deprecation")
public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** フローティングアイコンの除外アプリ設定を開く */
	private class FloatingIconBlacklistClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Held weakly so this listener alone does not keep the activity reachable. get() is passed
		 * on without a check, so the activity is assumed to be alive whenever the preference is
		 * clicked.
		 */
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		FloatingIconBlacklistClickListener(SettingsTabSideLauncherActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Mode 1 makes updateBlacklist and loadBlacklistedApps use the floating icon exclusion
			// key. The call goes through the enclosing instance; the referenced activity only
			// becomes the owner of the progress dialog and is handed to the dialog's refresh
			// button.
			SettingsTabSideLauncherActivity.this.updateBlacklist(activityRef.get(), 1);
			return true;
		}
	}

	/** イグニッションバーの除外アプリ設定を開く */
	private class IgnitionBarBlacklistClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		IgnitionBarBlacklistClickListener(SettingsTabSideLauncherActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Mode 0 selects the ignition bar exclusion key
			// "sidelauncher_blacklist_ignition_bar_settings"; otherwise the flow is the same as
			// for the floating icon listener.
			SettingsTabSideLauncherActivity.this.updateBlacklist(activityRef.get(), 0);
			return true;
		}
	}

	// SDカードとの間でコピーする画像ファイル名一覧
	private static String[] imageFileNames = {
		"sidelauncher_bgimage_portrait.png",
		"sidelauncher_bgimage_landscape.png",
		"floating_icon_1.png",
		"floating_icon_2.png",
		"floating_icon_3.png",
		"floating_icon_4.png",
		"switch_icon_ringer_sound_on",
		"switch_icon_ringer_sound_vibrate",
		"switch_icon_ringer_sound_off",
		"switch_icon_wifi_on",
		"switch_icon_wifi_off",
		"switch_icon_bluetooth_on",
		"switch_icon_bluetooth_off",
		"switch_icon_auto_orientation_on",
		"switch_icon_auto_orientation_off",
		"switch_icon_data_transport_on",
		"switch_icon_data_transport_off",
	};

	/** アプリを区別する情報を保持するためのクラス */
	public class AppEntry {
		/** アプリのラベル名  */
		public CharSequence label;
		/** パッケージ名 */
		public String packageName;
		/** アイコン */
		public Drawable icon;
	}
	/**
	 * One flag per entry of items in the shortcut delete dialog, at the same index.
	 * showAppListDialog recreates both lists together; the adapter, the select-all and
	 * unselect-all buttons and the delete handler read or write it by position.
	 */
	List<Boolean> checkedStates;
	/**
	 * Entries shown by the exclusion dialog. Position i here, in AppListAdapter and in
	 * blacklistFlags refers to the same app, so this list must not be reordered once
	 * loadBlacklistedApps has filled both.
	 */
	private List<AppEntry> appEntries;
	/**
	 * Set to this in onCreate. Most helpers build dialogs, databases and intents from it, so none
	 * of them may run before onCreate has assigned it.
	 */
	Context context;
	/**
	 * True between onResume and onPause, and cleared again in onDestroy.
	 * AppInfoLoadTask.onPostExecute checks it so the exclusion dialog is not opened after the
	 * screen has left the foreground.
	 */
	private boolean appListReady = false;

	/**
	 * Raw list of BlacklistEntry rows for the shortcut delete dialog, filled by showAppListDialog
	 * from ShortcutDatabase. Index i matches index i of checkedStates.
	 */
	ArrayList items = null;

	/**
	 * Created on first use by loadInstalledApps or AppInfoLoadTask and then reused. Each user
	 * opens it, does its work and closes it again, so it is not left open between calls.
	 */
	AppPackageDb appListDb = null;

	// 自動実行フラグ
	private boolean autoStopRequested = false;

	// 起動中ダイアログ表示用
	private ProgressDialog progressDialog = null;
	
	/**
	 * Checked state of each exclusion dialog row. updateBlacklist replaces it with an empty list,
	 * loadBlacklistedApps appends one value per app in display order, the row checkboxes overwrite
	 * single slots, and the OK handler turns the true slots back into package names.
	 */
	private List<Boolean> blacklistFlags;

	/** 除外アプリを先頭に並べたアプリ一覧を生成する
	 * @param mode 0ならイグニッションバー、1ならフローティングアイコンの除外設定を使う
	 * 
	 * */
	private List<AppEntry> loadBlacklistedApps(int mode) {

		// Returns the installed apps, other than this one, in the order the dialog shows them, and
		// appends one initial checkbox flag per app to blacklistFlags, which updateBlacklist must
		// have emptied just before. When a list is stored, excluded apps come first and each group
		// is in label order.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		String[] excludedArray = null;
		String excludedPkgNames = null;
        List<AppEntry> tmpEntries = null;

        // Passing true keeps this application's own package out of the list, so it can never be
        // excluded through this dialog.
        tmpEntries = loadInstalledApps(true);

        // Mode 0 reads the ignition bar list and mode 1 the floating icon list. Any other mode
        // leaves the stored list null, so nothing is sorted and no row is pre-checked.
        if(mode == 0) {
        	excludedPkgNames = pref.getString("sidelauncher_blacklist_ignition_bar_settings", null);
        } else if(mode == 1) {
        	excludedPkgNames = pref.getString("sidelauncher_blacklist_floating_icon_settings", null);
        }
        // The stored value is a comma-separated package list such as "com.a,com.b,"; split with
        // limit 0 drops the trailing empty piece, giving ["com.a", "com.b"]. A list never saved
        // reads as null and skips both sorts, so the rows keep the database cursor order.
        if(excludedPkgNames != null){
        	// 除外アプリプリファレンスから取り出した各除外アプリのパッケージ名をカンマで分割する。
        	excludedArray = excludedPkgNames.trim().split(",", 0);

        	// 一覧を文字列順に並び替える
        	Collections.sort(tmpEntries,
        		new Comparator<SettingsTabSideLauncherActivity.AppEntry>() {
        			@Override
        			public int compare(SettingsTabSideLauncherActivity.AppEntry appEntry1, SettingsTabSideLauncherActivity.AppEntry appEntry2) {
        				// Labels were stored from Cursor.getString in loadInstalledApps, so the
        				// cast to String holds for entries built there. This first pass puts the
        				// whole list into plain label order.
        				return ((String)appEntry1.label).compareTo((String)appEntry2.label);
        			}
        		}
        	);

        	// 除外アプリを一覧の先頭に並び替える
        	final String[] order = excludedArray;
        	// Collections.sort is stable, so this second pass only moves excluded apps ahead and
        	// keeps the label order inside each group. Example: labels A (com.a), B (com.b), C
        	// (com.c) with "com.b," stored come out as B, A, C.
        	Collections.sort(tmpEntries, new Comparator<SettingsTabSideLauncherActivity.AppEntry>() {
				@Override
				public int compare(AppEntry app0, AppEntry app1) {

					String pkg0 = (app0==null) ? null : app0.packageName;
					String pkg1 = (app1==null) ? null : app1.packageName;

					boolean hasExcluded0 = false;
					boolean hasExcluded1 = false;
					// Each comparison scans the whole excluded list for both packages. A package
					// not found in the list leaves its flag false; null names in the list are
					// skipped.
					if(order != null){
						for(int i = 0; i < order.length; i++) {
							String orderPkg = order[i];
							if(orderPkg != null) {
								if(orderPkg.equals(pkg0)) hasExcluded0 = true;
								if(orderPkg.equals(pkg1)) hasExcluded1 = true;
							}
						}
					}
					String label0 = (String) app0.label;
					String label1 = (String) app1.label;
					// Two excluded entries, or two non-excluded ones, compare equal, which is what
					// lets the stable sort keep the label order from the first pass. Otherwise the
					// excluded entry sorts first.
					if( hasExcluded0 && hasExcluded1 ) {
						// 両方含まれている
						return 0;
					} else if( hasExcluded0 && !hasExcluded1 ) {
						// 0側のみ含まれている
						return -1;
					} else if( !hasExcluded0 && hasExcluded1 ) {
						// 1側のみ含まれている
						return 1;
					}
					// どちらも含まれていない
					return 0;
				}
			});

        }

        // チェックボックスフラグリスト初期化
        if(tmpEntries != null) {
            // Walks the final order, so flag i belongs to the entry that will appear at position i
            // in the dialog.
            for (int i=0; i<tmpEntries.size();++i) {
            	AppEntry entry = tmpEntries.get(i);
            	String pkg = (entry==null) ? null : entry.packageName;
            	boolean checked = false;
            	if(pkg != null) {
            		// An entry is pre-checked when its package equals any stored name. With no
            		// stored list, or a null package, the flag stays false.
            		if(excludedArray != null) {
            			for(int ii=0; ii < excludedArray.length; ii++) {
            				String exPkg = excludedArray[ii];
            				if(  exPkg == null ){
            					continue;
            				}
            				if(  exPkg.equals(pkg) ){
            					checked = true;
            				}
            			}

            		}
            	}
				// Appends rather than sets, so blacklistFlags has to start empty; a list left from
				// an earlier dialog would shift every index by its old length.
				blacklistFlags.add(checked);
			}

        }
		// The same list object that showBlacklistDialog stores in appEntries and hands to
		// AppListAdapter, so both read the same order.
		return tmpEntries;
	}

	/**
	 * アプリ一覧DBから、指定されたindex値と一致するアプリ名を取得する
	 * @param index 検索したいアプリのindex値
	 * @return 見つかったアプリ名
	 */
	private String getAppNameByIndex(int index) {
		// Looks up the app_name of the registered_app row whose local_index equals index. Callers
		// pass gesture slot numbers such as 1001, 3020 or 4000, which are also the request codes
		// the gesture picker returns with.
		String appName = null;

		// 登録アプリDBにアクセス
		SQLiteOpenHelper dbHelper = new RegisteredAppDbHelper(context);
		SQLiteDatabase db=null;
		Cursor cursor=null;

		// DBインスタンスの生成
		try{
			// If the database cannot be opened the helper is closed and null is returned; callers
			// pass that null straight to setSummary, leaving the entry without summary text.
			db =dbHelper.getWritableDatabase();
		}catch(SQLiteException e){
			dbHelper.close();
			return null;
		}

		try{
			// DBから目的のindex値を指定してカーソルにデータを取得
			String selection = "local_index = ?";
			String[] selectionArgs = {String.valueOf(index)};
			// Selects every column of rows matching local_index. Only the first row's app_name is
			// read, so any further rows with the same index are ignored.
			cursor = db.query("registered_app", null, selection, selectionArgs, null, null, null);

			// レスポンスの確認
			if(cursor!=null&&cursor.moveToFirst()){
				// アプリ名を取得
				appName = cursor.getString(cursor.getColumnIndex("app_name"));
			}

		}finally{
			// The cursor is closed whether or not the query or the column read throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		// DBクローズ
		dbHelper.close();

		// 該当項目未登録時の場合、null が返る
		return appName;
	}

	/**
	 * インストール済みアプリの一覧を取得する(アプリインストール情報データベースから取得)
	 * @param excludeSelf アプリ自身を除外するかどうか
	 * @return アプリ一覧
	 */
	private List<AppEntry> loadInstalledApps(boolean excludeSelf) {
		// The database wrapper is created once per activity and reused by later calls and by
		// AppInfoLoadTask.
		if (appListDb == null) {
			appListDb = new AppPackageDb(getApplicationContext());
		}

		// Opened and closed within this call, so the table is read fresh each time the exclusion
		// dialog is built.
		appListDb.open();
		List<AppEntry> tmpEntries = new ArrayList<AppEntry>();
		Cursor cursor = appListDb.queryAll();

		// An empty table yields an empty list; the cursor is still closed in the else branch
		// below.
		if(cursor!=null && cursor.moveToFirst()){
			int cursorCount = cursor.getCount();
			try {
				// Iterates by count and advances with moveToNext at the end of each pass, starting
				// from the row moveToFirst selected.
				for (int i = 0; i < cursorCount; i++) {
					// DBから各アイテムを取得
					String title = cursor.getString(cursor.getColumnIndex("app_name"));
					String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));

					BitmapDrawable drawable = null;
					// The icon column holds image bytes that decodeByteArray turns back into a
					// Bitmap. A null blob leaves the entry's icon null, and AppListAdapter then
					// draws a stock image instead.
					byte[] drawableByte = cursor.getBlob(cursor.getColumnIndex("icon"));
					if (drawableByte != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap bitmap = BitmapFactory.decodeByteArray(drawableByte, 0, drawableByte.length, options);
						// Bounds are set to the decoded bitmap's pixel size so the drawable
						// carries explicit bounds matching its content.
						drawable = new BitmapDrawable(bitmap);
						// 描画範囲をビットマップのサイズに合わせる
						drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
					}

					// アプリリストに自アプリの情報が含まれないようにする。
					boolean bExclude = false;
					// Only exact equality with getPackageName() removes a row; rows with a null
					// package name are kept.
					if(excludeSelf == true && pkgName != null && ((getPackageName().equals(pkgName) == true))){
						bExclude = true;
					}
					if(bExclude == false){
						AppEntry appItem = new AppEntry();
						appItem.label = title;
						appItem.packageName = pkgName;
						appItem.icon = drawable;

						appItem.icon = drawable;
						tmpEntries.add(appItem);
					}
					// Advancing at the end of the body is required; without it every pass would
					// read the first row again.
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if (cursor != null) {
			cursor.close();
		}

		// Closed after the cursor, leaving appListDb ready to be reopened by the next call.
		appListDb.close();

		return tmpEntries;
	}
	
	/**
	 * 除外アプリ一覧を更新する
	 * @param mode 0の場合はイグニッションバー、1の場合はフローティングアイコンの除外設定。
	 */
	private void updateBlacklist(Activity activity, int mode) {

		// Chooses between rebuilding the app list database first, through AppInfoLoadTask, which
		// ends in showBlacklistDialog, and showing the dialog straight away from the existing
		// table. A missing flag reads as 0, so the first use always rebuilds.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long updateFlag = pref.getLong(
				"sidelauncher_blacklist_applist_db_update_flag",
				0L);

		// アプリ一覧DB自動更新停止設定
		boolean autoStopSetting = pref.getBoolean("sidelauncher_applist_db_update_auto_stop", false);
		// With automatic updates stopped the table is shown as it is, unless the refresh icon in
		// the dialog title asked for a rebuild by setting autoStopRequested.
		if( autoStopSetting && autoStopRequested==false ) {
			// 自動更新停止中はDBを更新せずに表示する
			updateFlag = 1;
		}
		// Cleared on every call, so one tap of the refresh icon forces exactly one rebuild even
		// while automatic updates are stopped.
		autoStopRequested = false;

		// A fresh list is needed because loadBlacklistedApps only appends; this runs before either
		// path below reaches it.
		blacklistFlags = new ArrayList<Boolean>();

		// Example: after a restore from backup the flag is written as 0, so the next opening
		// rebuilds; AppInfoLoadTask writes 1 once its rows are inserted. The string argument is
		// not read by doInBackground.
		if(updateFlag == 0) {
			AppInfoLoadTask oldTask =new AppInfoLoadTask(activity, mode);
			String param1 = "Param1";
			oldTask.execute(param1);
		} else {
			// Shown at once on the current thread, using whatever rows the table already holds.
			showBlacklistDialog(activity, mode);
		}
	}

	/** 保存済みの背景画像を設定画面のアイコンとして表示する */
    static void loadBackgroundImages(PreferenceActivity activity) {
		// Static so restore code can refresh the two background image icons on any
		// PreferenceActivity that has these keys. A null activity does nothing.
		if(activity == null) {
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		// When background images are off the icons are drawn faded, not hidden.
		boolean transStatus = pref.getBoolean(
				"sidelauncher_background_image_enable",
				false);

		// 縦方向の背景画像
		IconPreferenceScreen portraitIps = (IconPreferenceScreen)activity.findPreference("sidelauncher_background_image_portrait");
    	// The preference key and its value are both the file name. An empty value means no image
    	// is stored for this orientation, which is what the delete action in
    	// BackgroundImageClickListener writes.
    	String bgImageNamePortrait = pref.getString(imageFileNames[0], "");
		if( !bgImageNamePortrait.equals("") ) {
			// アプリ内画像ファイルを読み込む

			InputStream imgInPortrait = null;
			// A missing file only prints the stack trace and leaves the stream null, so this
			// orientation keeps its current icon.
			try {
				// アプリ内に保存された画像を開く
				imgInPortrait = activity.getApplicationContext().openFileInput(bgImageNamePortrait);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if( imgInPortrait != null ) {
				try {
					// inSampleSize 8 makes the decoder keep one pixel in eight along each side, so
					// a 1080 by 1920 image becomes about 135 by 240, enough for a preference icon.
					BitmapFactory.Options options = new BitmapFactory.Options();

					// OOM対策
					options.inSampleSize = 8;
					Bitmap readImgPortrait = null;
			        try {
			        	// An out-of-memory error is swallowed and leaves the bitmap null, so no
			        	// icon is set and the screen keeps working.
			        	readImgPortrait = BitmapFactory.decodeStream(imgInPortrait, null, options);
					} catch (OutOfMemoryError e) {}
			        if (readImgPortrait != null ) {
			        	BitmapDrawable readImgDrawPortrait = new BitmapDrawable(readImgPortrait);
			        	readImgDrawPortrait.setAntiAlias(true);
			        	readImgDrawPortrait.setFilterBitmap(true);
			        	// Alpha 30 of 255 marks the image as inactive; onSharedPreferenceChanged
			        	// switches the icons between 30 and 255 when the enable setting changes.
			        	if( !transStatus ) {
			        		readImgDrawPortrait.setAlpha(30);
			        	}
			    		portraitIps.setIcon(readImgDrawPortrait);
			        }

					// Closed after decoding; an IOException while decoding or closing is only
					// printed.
					imgInPortrait.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 横方向の背景画像
		IconPreferenceScreen landscapeIps = (IconPreferenceScreen)activity.findPreference("sidelauncher_background_image_landscape");
		// Same steps as the portrait image, with the second file name as both preference key and
		// file.
		String bgImageNameLandscape = pref.getString(imageFileNames[1], "");
		if( !bgImageNameLandscape.equals("") ) {
			// アプリ内画像ファイルを読み込む

			InputStream imgInLandscape = null;
			try {
				// アプリ内に保存された画像を開く
				imgInLandscape = activity.getApplicationContext().openFileInput(bgImageNameLandscape);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if( imgInLandscape != null ) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();

					// OOM対策
					options.inSampleSize = 8;

					Bitmap readImgLandscape = null;
			        try {
			        	// Decoded at one eighth size along each side, like the portrait icon.
			        	readImgLandscape = BitmapFactory.decodeStream(imgInLandscape, null, options);
			        } catch (OutOfMemoryError e) {}
			        if ( readImgLandscape != null  ) {
			        	BitmapDrawable readImgDrawLandscape = new BitmapDrawable(readImgLandscape);
			        	readImgDrawLandscape.setAntiAlias(true);
			        	readImgDrawLandscape.setFilterBitmap(true);
			        	if( !transStatus ) {
			        		readImgDrawLandscape.setAlpha(30);
			        	}
			    		landscapeIps.setIcon(readImgDrawLandscape);
			        }

			        imgInLandscape.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

    }

	/**
	 * Returns a new BitmapDrawable sized to the platform launcher icon size times density, keeping
	 * the icon's aspect ratio. Returns null for a null icon, and the original icon when the target
	 * size is not positive or the bitmap cannot be allocated.
	 */
	private Drawable scaleIcon(Drawable icon, float density) {
		// Create a drawable of the size we want
		Resources res = getResources();
		// Both start as the square launcher icon size in pixels times density; AppListAdapter
		// passes 1.0 and AppEntryAdapter passes 1.85.
		int width = (int)(res.getDimension(android.R.dimen.app_icon_size) * density);
		int height = (int)(res.getDimension(android.R.dimen.app_icon_size) * density);

		Bitmap result = null;

		// A null icon returns null, and the adapters then set no image on the row.
		if (icon == null) {
			return null;
		}
		
		int iconWidth = icon.getIntrinsicWidth();
		int iconHeight = icon.getIntrinsicHeight();

		if (width > 0 && height > 0) {
			// The longer side keeps the target size and the shorter one shrinks. With a target of
			// 96 and an icon 100 wide by 50 high, ratio is 2.0 and height becomes 48; a square
			// icon keeps both sides.
			float ratio = (float) iconWidth / iconHeight;
			if (iconWidth > iconHeight) {
				height = (int) (width / ratio);
			} else if (iconHeight > iconWidth) {
				width = (int) (height * ratio);
			}

			// Icons that report any transparency get a bitmap with an alpha channel; fully opaque
			// ones use the smaller 16-bit RGB_565 format.
			final Bitmap.Config c =
				(icon.getOpacity() != PixelFormat.OPAQUE) ?
					Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
			// On out-of-memory a collection is requested and allocation tried once more; a second
			// failure leaves result null and the original icon is returned.
			try{
				result = Bitmap.createBitmap(width, height, c);
			} catch(OutOfMemoryError e){
				// System GC
				System.gc();
				try{
					result = Bitmap.createBitmap(width, height, c);
				} catch(OutOfMemoryError e2) {
				}
			}

			// ビットマップを作れなかった場合は元のアイコンのまま返す
			if( result != null ) {
				// Dithering is turned on for the draw. The icon's bounds are set to the target
				// size only while drawing and then restored, so the caller's drawable keeps its
				// old bounds.
				final Canvas canvas = new Canvas(result);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
				final Rect oldBounds = new Rect();
				oldBounds.set(icon.getBounds());
				icon.setBounds(0, 0, width, height);
				icon.draw(canvas);
				icon.setBounds(oldBounds);

				final Drawable dv = new BitmapDrawable(result);
				icon = dv;
			}
		}

		// Either the freshly drawn drawable or, when no bitmap was made, the icon passed in.
		return icon;
	}

	/**
	 * SDカード上の画像ファイルをアプリ内にコピーする
	 * @param context コンテキスト
	 */
	public static boolean restoreImagesFromSd(Context context) {
		// Copies each name in imageFileNames from the external folder into app-private files.
		// Names with no file there are skipped without touching the result, so the return value is
		// the outcome of the last file actually attempted: true if it copied, false if it threw.
		boolean result = false;
		for( int i=0; i < imageFileNames.length; i++){
			String fileName = imageFileNames[i];

			FileInputStream is = null;
			FileOutputStream os = null;
			FileChannel ichannel = null;
			FileChannel ochannel = null;
			try{
				// SDカード上のディレクトリ取得
			    // パスの作成
			    String strUrl = Environment.getExternalStorageDirectory().
			        getPath() + "/" + context.getPackageName();

			    // ディレクトリを作成
			    boolean bRet = true;
			    // The folder is the external storage root plus the package name. It is created
			    // when missing, and failing to create it raises IOException for this file only.
			    File file = new File(strUrl);
			    if (!file.exists()) {
			    	bRet = false;
			    	bRet = file.mkdirs();
			    	if (!bRet){	// ディレクトリの作成に失敗？
			    		throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			    	}
			    }

				String copyPathName = strUrl + "/" + fileName;
				// A missing source file is not an error; the loop moves on to the next name.
				File srcFile = new File(copyPathName);

				// SDカード上ファイル情報チェック
				if (srcFile != null && srcFile.exists()) {
				} else {
					// ファイルがない場合は何もしない
					continue;
				}

				is = new FileInputStream(srcFile);
				// MODE_PRIVATE replaces any existing app file of the same name.
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE);

				Logger.logWithCaller(Log.ERROR, "copySd2Image    copy to(SD) : " + copyPathName);
	
				ichannel = is.getChannel();
				ochannel = os.getChannel();
				// transferTo copies the whole file from offset 0 to the source size in one call.
				ichannel.transferTo(0, ichannel.size(), ochannel);

				// Only the two background images have a preference entry. Storing the name under
				// its own key is what loadBackgroundImages and onCreate look for, so a restored
				// background shows without further setup.
				if( fileName.equals(imageFileNames[0]) || fileName.equals(imageFileNames[1]) ) {
					// 背景画像のファイル名をプリファレンスに保存
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefEd = pref.edit();
					prefEd.putString(fileName, fileName);
					prefEd.commit();
				}

				ichannel.close();
				ochannel.close();

				os.close();
				is.close();

				// Set per file, so a failure on a later file can still turn the overall result
				// false.
				result = true;
			}catch(IOException e){
				// Any IOException for this file, including the folder check, marks the result
				// false, and the loop continues with the next name.
				result = false;
			}

		}

		return result;
	}

	/**
	 * アプリ内の画像ファイルをSDカード上にコピーする
	 * @param context コンテキスト
	 */
	public static boolean backupImagesToSd(Context context) {

		// Copies each app file named in imageFileNames to the external folder. Starts true, so
		// with no files to copy it reports success; otherwise the result reflects the last file
		// attempted.
		boolean result = true;
		for( int i=0; i < imageFileNames.length; i++){
			String fileName = imageFileNames[i];
		
			FileInputStream is = null;
			FileOutputStream os = null;
			FileChannel ichannel = null;
			FileChannel ochannel = null;
			try{
				String srcFileName = context.getFilesDir() + "/" + fileName;
				File tmpFile = new File(srcFileName);
				// Files not present in app storage are skipped and leave the result unchanged.
				if( tmpFile != null && tmpFile.exists() ) {
				} else {
					// アプリ内にファイルがない場合は何もしない
					continue;
				}

				is = context.openFileInput(fileName);
				// SDカード上のディレクトリ取得
			    // パスの作成
			    String strUrl = Environment.getExternalStorageDirectory().
			        getPath() + "/" + context.getPackageName();

			    // ディレクトリを作成
			    boolean bRet = true;
			    // Folder creation is checked for every file; failing raises IOException for that
			    // file only.
			    File file = new File(strUrl);
			    if (!file.exists()) {
			    	bRet = false;
			    	bRet = file.mkdirs();
			    	if (!bRet){	// ディレクトリの作成に失敗？
			    		throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			    	}
			    }

				String copyPathName = strUrl + "/" + fileName;

	
				Logger.logWithCaller(Log.ERROR, "copyImage2Sd    copy to(SD) : " + copyPathName);
	
				ichannel = is.getChannel();
				// FileOutputStream replaces any earlier backup of the same name.
				os = new FileOutputStream(copyPathName);
				ochannel = os.getChannel();
				ichannel.transferTo(0, ichannel.size(), ochannel);

				ichannel.close();
				ochannel.close();

				os.close();
				is.close();

				// Overwrites any failure recorded for an earlier file.
				result = true;
			}catch(IOException e){
				// The loop continues after a failure, so later files are still copied.
				result = false;
			} finally {
				// Runs on both paths: each stream and channel is handed to
				// ImageCropper.closeSilently, including those already closed in the try block.
				ImageCropper.closeSilently(ichannel);
				ImageCropper.closeSilently(ochannel);
				ImageCropper.closeSilently(os);
				ImageCropper.closeSilently(is);
			}
		}

		return result;
	}

  /////////////////////////////////////////////////////////////////////////////
  // OnPreferenceClickListener
  /////////////////////////////////////////////////////////////////////////////
  // ブラックリストの設定(イグニッションバー用).
  private class BlacklistIgnitionBarClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Held weakly and passed on to updateBlacklist as the dialog owner.
     */
    private WeakReference<SettingsTabSideLauncherActivity> activityRef;

    BlacklistIgnitionBarClickListener(SettingsTabSideLauncherActivity activity) {
      activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      // This is the listener onCreate attaches to the ignition bar exclusion entry; mode 0 selects
      // that list.
      updateBlacklist(activityRef.get(), 0);
      return true;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // NewShortcutDeleteClickListener
  /////////////////////////////////////////////////////////////////////////////
  // 登録済みショートカットの削除(Deleteメニュー).
  private class NewShortcutDeleteClickListener implements Preference.OnPreferenceClickListener {
    NewShortcutDeleteClickListener(PreferenceActivity activity) {
      new WeakReference<PreferenceActivity>(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Opens the shortcut delete dialog, which reads the current contents of ShortcutDatabase
      // each time it is shown.
      showAppListDialog();
      return true;
    }
  }

/////////////////////////////////////////////////////////////////////////////
// Blacklist処理
/////////////////////////////////////////////////////////////////////////////

  // 登録済みショートカット項目.
  public class BlacklistEntry {
    /**
     * _id of the shortcut row, used as the delete key. -1, the constructor's value, marks an entry
     * with no row, and the delete handler skips it.
     */
    public int appId;
    /**
     * Null when the stored icon blob is missing or could not be decoded; AppEntryAdapter then
     * substitutes the launcher icon.
     */
    public BitmapDrawable icon;
    public CharSequence label;

    BlacklistEntry() {
      appId  = -1;
      icon   = null;
      label  = null;
    }
  }

  // ブラックリスト設定ダイアログ表示.
  private void showBlacklistDialog(final Activity activity, final int target) {
    // アプリ一覧取得.
    appEntries = loadBlacklistedApps(target);

    // 全アプリリスト.
    ListView filteredAppLv = new ListView(context);
    // The adapter is bound to appEntries, the same list whose indexes blacklistFlags follows.
    AppListAdapter appAdapter = new AppListAdapter(context, appEntries);
    filteredAppLv.setAdapter(appAdapter);
    filteredAppLv.setItemsCanFocus(false);

    // ダイアログCreate.
    final AlertDialog dialog = new AlertDialog.Builder(context).create();

    // Title(アプリ選択更新ボタン配置).
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The custom title holds the refresh icon that forces a rebuild of the app list.
    final View titleView = inflater.inflate(R.layout.blacklist_applist_updatebtn_title, null);
    TextView title = (TextView) titleView.findViewById(R.id.ks_dialog_title);
    title.setText(R.string.blacklist_app_select);
    ImageView icon = (ImageView) titleView.findViewById(R.id.ks_dialog_title_icon);
    icon.setImageResource(R.drawable.arr_down_bluebk);
    // Refresh: the dialog is closed, the update flag set to 0 and autoStopRequested set, then
    // updateBlacklist runs again. With the flag at 0 it starts AppInfoLoadTask, which reopens this
    // dialog when done. Checkbox changes not yet saved with OK are dropped.
    icon.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        dialog.dismiss();
        // アプリリスト更新フラグをクリア.
        SharedPreferences prefs = PreferenceManager.
            getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Committed before updateBlacklist reads the flag back.
        editor.putLong("sidelauncher_blacklist_applist_db_update_flag", 0L);
        editor.commit();
        // Overrides the auto-stop setting for this one call; updateBlacklist clears it again.
        autoStopRequested = true;
        updateBlacklist(activity, target);
      }
    });

    // OKリスナ.
    DialogInterface.OnClickListener okListener = new  DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // On OK the checked rows become the stored exclusion list, the blacklist monitor in
        // MainService is started or stopped, and the service is told the list changed.
        List<String> selectedBlackListApps = new ArrayList<String>();

        // Null only if no dialog list was built; then nothing is saved and the dialog just closes.
        if (blacklistFlags != null) {
          // OKが押された時にPreferenceに書き込むべき文字列
          // (ブラックリストアプリ一覧, 表示用文字列)を生成.
          String settingValueString = "";
          String settingShowValueString = "";
          // blacklistFlags and appEntries share indexes, so flag i selects appEntries entry i.
          for (int clickedIndex=0; clickedIndex<blacklistFlags.size(); clickedIndex++) {

            boolean checkedValue = blacklistFlags.get(clickedIndex);
            if (checkedValue == true) {
              final String appName = appEntries.
                  get(clickedIndex) == null ? null : (String) appEntries.get(clickedIndex).label;
              final String packageName = appEntries.
                  get(clickedIndex) == null ? null : appEntries.get(clickedIndex).packageName;

              // Each checked app adds "package," to the stored value and "label:package," to the
              // toast text. Two checked apps give "com.a,com.b,", the form loadBlacklistedApps
              // splits on commas.
              settingValueString += packageName + ",";
              settingShowValueString += appName + ":" + packageName + ",";
            }
          }

          SharedPreferences prefs = PreferenceManager.
              getDefaultSharedPreferences(context);
          SharedPreferences.Editor editor = prefs.edit();

          // target 0 writes the ignition bar list and 1 the floating icon list. The commit also
          // runs onSharedPreferenceChanged, which recolours that entry's summary.
          if (target == 0) {
            editor.putString("sidelauncher_blacklist_ignition_bar_settings", settingValueString);
          } else if (target == 1) {
            editor.putString("sidelauncher_blacklist_floating_icon_settings", settingValueString);
          }
          editor.commit();

          // Non-empty means at least one app was checked. The toast shows one "label:package" per
          // line by turning the commas into newlines.
          if (!settingValueString.equals("")) {
            Toast.makeText(getApplicationContext(), settingShowValueString.replace(",", "\n"), Toast.LENGTH_SHORT).show();
            // ブラックリストアプリリストが選択された場合は、監視を起動.
            if (target == 0) {
              // The monitor start is sent only when this list's enabled flag was false, so saving
              // an already enabled list does not send it again.
              if (prefs.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false) == false) {
                editor.putBoolean("sidelauncher_blacklist_ignition_bar_enabled", true);
                editor.commit();
                Intent intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor");
                startService(intent);
              }
            } else if (target == 1) {
              if (prefs.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false) == false) {
                editor.putBoolean("sidelauncher_blacklist_floating_icon_enabled", true);
                editor.commit();
                Intent intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.sublauncher.controller.MainService.start_blacklist_monitor");
                startService(intent);
              }
            }
          // ブラックリストアプリリストが選択されなかった場合は、
          // 監視が起動していたら停止.
          } else {
            // An empty selection turns off this list's enabled flag.
            if (target == 0) {
              editor.putBoolean("sidelauncher_blacklist_ignition_bar_enabled", false);
              editor.commit();
            } else if (target == 1) {
              editor.putBoolean("sidelauncher_blacklist_floating_icon_enabled", false);
              editor.commit();
            }
            // 各ポップアップ起動系がどちらもONになっていなければ、ブラックリスト監視を停止させる.
            if (prefs.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false) == false
                && prefs.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false) == false) {
              // Stop is sent only when neither list is enabled, so clearing one list keeps
              // monitoring for the other.
              Intent intent = new Intent(context, MainService.class);
              intent.setAction("com.lansator.sublauncher.controller.MainService.stop_blacklist_monitor");
              startService(intent);
            }
          }
          // ブラックリスト監視アプリを変更.
          Intent intent = new Intent(context, MainService.class);
          // Sent on every save, empty or not, so the service can reload the exclusion list.
          intent.setAction("com.lansator.sublauncher.controller.MainService.change_blacklist");
          startService(intent);
        }
        // Closes the dialog after saving; the Cancel button closes it without saving anything.
        dialog.cancel();
      }
    };
    // CANCELリスナ.
    DialogInterface.OnClickListener cancelListener =  new  DialogInterface.OnClickListener() {
      public void onClick(DialogInterface di, int which) {
        di.cancel();
      }
    };

    // Not cancelable, so back or an outside tap does not close it; only OK, Cancel or the refresh
    // icon do.
    dialog.setCancelable(false);
    dialog.setView(filteredAppLv);
    dialog.setCustomTitle(titleView);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), okListener);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener);
    dialog.show();
  }

  // 登録済みショートカット削除ダイアログ表示.
  private void showAppListDialog() {
    // Rebuilds items and checkedStates together from ShortcutDatabase so their indexes match;
    // every row starts unchecked.
    items = new ArrayList();
    checkedStates = new ArrayList();
    // Opened only for this read and closed after the loop.
    ShortcutDatabase db = new ShortcutDatabase(context);
    db.open();
    Cursor cursor = db.queryShortcuts();
    try {
      // An empty table leaves both lists empty, and the Delete button is hidden further down.
      if (cursor != null && cursor.moveToFirst()) {
        int count = cursor.getCount();
        for (int i=0; i<count; i++) {
          // The _id becomes the delete key stored in BlacklistEntry.appId.
          int order = cursor.getInt(cursor.getColumnIndex("_id"));
          String name = cursor.getString(cursor.getColumnIndex("app_name"));
          String intent = cursor.getString(cursor.getColumnIndex("intent"));
          byte[] blob = cursor.getBlob(cursor.getColumnIndex("icon"));

          BitmapDrawable icon = null;
          if (blob != null) {
            BitmapFactory.Options options 
              = new BitmapFactory.Options();
            // Bitmap変換.
            Bitmap bitmap = null;
            try {
              // A decode out-of-memory is caught, a collection requested, and the row kept without
              // an icon.
              bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
            } catch(OutOfMemoryError e) {
              System.gc();
              bitmap = null;
            }
            if(bitmap != null) {
              icon = new BitmapDrawable(bitmap);
              int width = icon.getBitmap().getWidth();
              int height = icon.getBitmap().getHeight();
              icon.setBounds(0, 0, width, height);
            }
          }

          try {
            if (intent != null) {
              // The intent string is parsed only to report a malformed URI; the parsed result is
              // discarded and the row is kept either way.
              Intent.parseUri(intent, 0);
            }
          } catch (URISyntaxException e) {
            e.printStackTrace();
          }

          // BlacklistEntry serves as the row holder here: appId, label and icon.
          BlacklistEntry item = new BlacklistEntry();
          item.appId = order;
          item.label = name;
          item.icon = icon;
          items.add(item);
          // Added in the same pass as the item, so checkedStates index i always describes items
          // index i.
          checkedStates.add(false);

          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    db.close();

    ListView listView = new ListView(context);

    // Before Honeycomb the list gets a white background and a transparent cache colour hint.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      listView.setBackgroundColor(0xffffffff);
      listView.setCacheColorHint(0x00000000);
    }

    // AppEntryAdapter reads items and checkedStates by position.
    AppEntryAdapter appAdapter = new AppEntryAdapter(context, items);

    LinearLayout selectBtn = new LinearLayout(getApplicationContext());
    LayoutInflater inflater2 = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The header row holds the select-all and unselect-all buttons and a grey hint text.
    View header = inflater2.inflate(R.layout.desktop_applist_header, listView, false);
    Button selectAllBtn = (Button)header.findViewById(R.id.desktop_applist_header_selectall);
    Button unselectAllBtn = (Button)header.findViewById(R.id.desktop_applist_header_unselectall);

    TextView scTextView = (TextView)header.findViewById(R.id.desktop_applist_header_text);    
    scTextView.setText(R.string.existing_shortcut_select_msg);
    scTextView.setTextColor(Color.GRAY);
    selectAllBtn.setText(R.string.desktop_select_all);
    selectAllBtn.setTextColor(Color.BLACK);
    unselectAllBtn.setText(R.string.desktop_unselect_all);
    unselectAllBtn.setTextColor(Color.BLACK);

    // Sets every flag false and redraws; rebinding then shows the new states on the visible rows.
    unselectAllBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (checkedStates != null) {
          int stateCount = checkedStates.size();
          for (int i=0; i<stateCount; i++) {
            checkedStates.set(i, false);
          }
          if(appAdapter != null)
            appAdapter.notifyDataSetChanged();
        }
      }
    });
    // Sets every flag true; rows scrolled out of view pick up the state when they are next bound.
    selectAllBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (checkedStates != null) {
          int stateCount = checkedStates.size();
          for (int i=0; i<stateCount; i++) {
            checkedStates.set(i, true);
          }
          if(appAdapter != null)
            appAdapter.notifyDataSetChanged();
        }
      }
    });

    // Added before setAdapter, as ListView requires for header views on older platforms.
    listView.addHeaderView(header);
    listView.setAdapter(appAdapter);
    listView.setItemsCanFocus(false);

    // CANCELリスナ.
    DialogInterface.OnClickListener cancelListener =  new  DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setCancelable(false);
    builder.setView(listView);
    // A null listener here, replaced on the button after show(), keeps the dialog open when Delete
    // is tapped with nothing selected instead of the default close on click.
    builder.setPositiveButton(R.string.delete, null);
    builder.setNegativeButton(R.string.cancel, cancelListener);

    // getButton returns a button only after show(), so the real listener is attached after this
    // call.
    final AlertDialog dialog = builder.show();
    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // With no shortcuts the Delete button is hidden.
    if (items.size() == 0) {
      button.setVisibility(View.GONE);
    }
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        boolean isCheckAny = false;
        if (checkedStates != null) {
          for (int i=0; i<checkedStates.size(); i++) {
            if (checkedStates.get(i)) {
              isCheckAny = true;
            }
          }
        }
        // With nothing checked the tap is ignored and the list stays open.
        if (!isCheckAny) {
          return;
        }

        DialogInterface.OnClickListener positiveListener =  new  DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog2, int which) {
            // Confirming closes both the list and the confirmation dialog before deleting.
            dialog.dismiss();
            dialog2.dismiss();

            if (checkedStates != null) {
              ShortcutDatabase db = new ShortcutDatabase(context);
              db.open();
              // All deletions run in one transaction and are committed together by
              // setTransactionSuccessful and endTransaction.
              db.beginTransaction();
              for (int i=0; i<checkedStates.size(); i++) {
                if (checkedStates.get(i)) {
                  BlacklistEntry item = (BlacklistEntry)items.get(i);
                  // Entries whose appId is -1 have no row to delete.
                  if (item.appId != -1) {
                    db.deleteShortcut(item.appId);
                  }
                }
              }
              db.setTransactionSuccessful();
              db.endTransaction();
              db.close();
              // The toast is shown even when no checked entry had a row.
              Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
            }
          }
        };

        DialogInterface.OnClickListener negativeListener =  new  DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog2, int which) {
            dialog2.dismiss();
          }
        };

        DialogInterface.OnCancelListener cancelListener =  new  DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog2) {
            dialog2.dismiss();
          }
        };

        // One confirmation covers all checked rows; No closes only the confirmation, leaving the
        // list open with its checks.
        AlertDialog deleteDialog = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.delete)+"?")
                .setPositiveButton(getString(R.string.yes), positiveListener)
                .setNegativeButton(getString(R.string.no), negativeListener)
                .setOnCancelListener(cancelListener)
                .show();
      }
    });
  }

  // アイコン取得元の選択.
  private void showIconSourceDialog(final int target) {
    // target is a request code from 501 to 504, one per floating icon, set by
    // FloatingIconImageClickListener.
    AlertDialog.Builder source_dlg = new AlertDialog.Builder(this);
    source_dlg.setTitle(getString(R.string.select_icon_source));
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    // Five choices in this order; the click handler switches on the same positions 0 to 4.
    adapter.add(getString(R.string.browse_image));
    adapter.add(getString(R.string.edit_icon_by_cropper));
    adapter.add(getString(R.string.pick_up_installed_icon_img));
    adapter.add(getString(R.string.pick_up_applications_apk_icon_img));
    adapter.add(getString(R.string.pick_up_shortcut_icon_img));
    ListView listView = new ListView(getApplicationContext());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      listView.setBackgroundColor(0xffffffff);
      listView.setCacheColorHint(0x00000000);
    }
    listView.setAdapter(adapter);
    source_dlg.setPositiveButton(getString(R.string.cancel), new  DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int whichButton){
        dialog.dismiss();
      } 
    } ); 
    source_dlg.setCancelable(true);
    source_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    final AlertDialog dlg = source_dlg.create();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(final AdapterView<?> parent,final View view,final int position,final long id) { 
        // Positions 0 and 1 return with target and so pass through the crop step in
        // onActivityResult; positions 2 to 4 return with 511 to 514 and go straight to the copy
        // step.
        switch (position) {
          case 0: 
            Intent browse = new Intent();
            browse.setType("image/*"); 
            browse.setAction(Intent.ACTION_GET_CONTENT); 
            // Gallery pick: the chosen image comes back under target and is then cropped to the
            // icon's stored width and height.
            startActivityForResult(browse, target); 
            break;
          case 1:
            Intent crop = new Intent();
            crop.setClass(context, CropImagePickerActivity.class);
            startActivityForResult(crop, target); 
            break;
          case 2:
            Intent pickup = new Intent();
            pickup.setClass(context, ApplicationIconPickerActivity.class);
            // Example: target 502 becomes 512, so the picked image is copied into
            // floating_icon_2.png without cropping. An unmatched target leaves -1, and a negative
            // request code delivers no result at all.
            int requestCode2 = -1;
            // WARN: targetを変換している.
            if (target == 501) {
              requestCode2 = 511;
            } else if (target == 502) {
              requestCode2 = 512;
            } else if (target == 503) {
              requestCode2 = 513;
            } else if (target == 504) {
              requestCode2 = 514;
            }
            startActivityForResult(pickup, requestCode2);
            break;
          case 3:
            Intent extract = new Intent();
            extract.setClass(context, ApplicationExtractImagePickerActivity.class);
            // Same mapping as the installed-icon picker: 501 to 504 become 511 to 514.
            int requestCode3 = -1;
            // WARN: targetを変換している.
            if (target == 501) {
              requestCode3 = 511;
            } else if (target == 502) {
              requestCode3 = 512;
            } else if (target == 503) {
              requestCode3 = 513;
            } else if (target == 504) {
              requestCode3 = 514;
            }
            startActivityForResult(extract, requestCode3);
            break;
          case 4:
            Intent shortcut = new Intent();
            shortcut.setClass(context, ShortcutIconPickerActivity.class);
            // Same 50x to 51x mapping for the shortcut icon picker.
            int requestCode4 = -1;
            // WARN: targetを変換している.
            if (target == 501) {
              requestCode4 = 511;
            } else if (target == 502) {
              requestCode4 = 512;
            } else if (target == 503) {
              requestCode4 = 513;
            } else if (target == 504) {
              requestCode4 = 514;
            }
            startActivityForResult(shortcut, requestCode4);
            break;
        }
        // The chooser closes after any choice; the started activity reports back through
        // onActivityResult.
        dlg.dismiss();
      }
    });
    dlg.setView(listView);
    dlg.show();      
  }

    private void showImageSourceDialog(final int requestCode){
		// requestCode is 101 for portrait or 102 for landscape. All three buttons start their
		// picker with it, so every result passes through the crop step before becoming a
		// background.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pref_background_image_source_title));
        builder.setMessage(getString(R.string.pref_background_image_source_summary));
        builder.setPositiveButton(getString(R.string.pref_background_image_source_gallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
    	    	Intent intent = new Intent();
    	    	intent.setType("image/*");
    	    	intent.setAction(Intent.ACTION_GET_CONTENT);
    	        // Gallery pick of any image type.
    	        startActivityForResult(intent, requestCode);
            }
        });
        builder.setNeutralButton(getString(R.string.pref_background_image_source_cropimagepicker), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent();
            	intent.setClass(context, CropImagePickerActivity.class);
                // CropImagePickerActivity returns its image under the same code, 101 or 102.
                startActivityForResult(intent, requestCode);
            }
        });
        builder.setNegativeButton(getString(R.string.pref_background_image_source_cropimagepreset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent = new Intent();
            	intent.setClass(context, CropPresetPickerActivity.class);
                // Preset picker; its result is cropped to screen size as well.
                startActivityForResult(intent, requestCode);
            }
        });
        builder.setCancelable(true);
        AlertDialog noticeDialog = builder.create();
        // The buttons can be found by id only after show(); their text is then set to size 10 so
        // the three labels fit.
        noticeDialog.show();
        Button btn;
        // button1, button2 and button3 are the positive, negative and neutral buttons of the
        // dialog.
        btn = (Button)noticeDialog.findViewById(android.R.id.button1);
        btn.setTextSize(10);
        btn = (Button)noticeDialog.findViewById(android.R.id.button2);
        btn.setTextSize(10);
        btn = (Button)noticeDialog.findViewById(android.R.id.button3);
        btn.setTextSize(10);

    }

    /**
     * Sends temp_mark_bar to MainService with the zero-based bar index 0 to 3.
     */
    private void sendTempMarkBar(int bar, boolean is_long) {
    	// サービスにバーの一時マークを依頼する
		Intent service = new Intent(getApplicationContext(), MainService.class);
		service.putExtra("bar_index", bar);
		// is_long is added only when true; onPreferenceTreeClick passes true when a bar's settings
		// screen opens and false for colour taps.
		if (is_long) {
			service.putExtra("is_long", true);
		}
		service.setAction("temp_mark_bar");
		startService(service);
    }

	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data){
		// Dispatches on request code: 101/102 crop a picked background, 111/112 store the cropped
		// background, 501-504 crop a picked icon, 511-514 store a floating icon. Everything else,
		// including any result that is not RESULT_OK, reloads service data and refreshes the
		// gesture summary for that code.
		Context ctx;
		// Example: on a 1080 by 1920 display, portrait (101) asks for 1080 by 1920 output and
		// landscape (102) for 1920 by 1080, whatever the current rotation.
		if( ((requestCode == 101) || (requestCode == 102)) && (resultCode == Activity.RESULT_OK) ) {
			// 画像のクロップのためにCropImageActivityを起動し、結果を待つ
	    	Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    	int aspectX, aspectY, width, height;
	    	// getWidth and getHeight follow the current rotation, so the shorter and longer sides
	    	// are sorted out below instead of being used directly.
	    	width = disp.getWidth();
	    	height = disp.getHeight();

	    	Uri picture = null;
	    	try{
	    		picture = data.getData();
		    	// Portrait takes the shorter side as X and the longer as Y.
		    	if(requestCode == 101) {
		    		// 縦向き(portrait)
			    	if(width < height) {
			    		aspectX = width;
			    	} else {
			    		aspectX = height;
			    	}
			    	if(width < height) {
			    		aspectY = height;
			    	} else {
			    		aspectY = width;
			    	}
		    	} else {
		    		// 横向き(landscape)
			    	if(width < height) {
			    		// Landscape swaps them: the longer side becomes X.
			    		aspectX = height;
			    	} else {
			    		aspectX = width;
			    	}
			    	if(width < height) {
			    		aspectY = width;
			    	} else {
			    		aspectY = height;
			    	}
		    	}
	    	} catch(Exception ex){
	    		// A null data intent throws inside the try and ends the method with a toast.
	    		Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	Intent intent = new Intent();
        	// The crop result comes back as 111 or 112, matching 101 or 102.
        	intent.setClass(context.getApplicationContext(), CropImageActivity.class);
	    	intent.setData(picture);
	    	// Output size and aspect are both the screen size, so the crop frame has the screen's
	    	// shape. With return-data false, the 111/112 branch reads the result location from the
	    	// result intent's data or action.
	    	intent.putExtra("outputX",aspectX);
	    	intent.putExtra("outputY",aspectY);
	    	intent.putExtra("aspectX",aspectX);
	    	intent.putExtra("aspectY",aspectY);
	    	intent.putExtra("scale",true);
	    	intent.putExtra("return-data",false);
	    	intent.putExtra("setWallpaper",false);
	    	intent.putExtra("noFaceDetection",false);
	    	// bgImage is true here and false in the icon branch below.
	    	intent.putExtra("bgImage",true);
	    	intent.putExtra("output", "");
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
	        if(requestCode == 101){
		        startActivityForResult(intent, 111); // 戻り先
	        } else if (requestCode == 102){
		        startActivityForResult(intent, 112); // 戻り先
	        }
		} else if( ((requestCode == 111) || (requestCode == 112)) && (resultCode == Activity.RESULT_OK) ) {
			// Portrait is saved as the first background file name and landscape as the second, the
			// same names as imageFileNames[0] and [1].
			String filename;
			if(requestCode == 111) {
				filename = "sidelauncher_bgimage_portrait.png";
			} else {
				filename = "sidelauncher_bgimage_landscape.png";
			}
	        try {
	        	// アプリケーション専用の領域にcropされたファイルを移す
	        	Uri uri = data.getData();
				// Without data, an action string containing a content URI is used instead.
				if (uri == null) {
					String action = data.getAction();
					if (action != null && action.indexOf("content://") > -1) {
						uri = Uri.parse(action);
					}
				}
				if(uri != null) {
					// The DATA column gives the file path of the cropped image, which is then
					// copied directly.
					Cursor c = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			        if (c != null) {
						try {
						if (c.moveToFirst()) {
							File input = new File(c.getString(0));
							// getFileStreamPath points into the app's files directory, where
							// openFileInput finds it later.
							File output = new File(getFileStreamPath(filename).getPath());

							// try-with-resources closes both channels even when the copy fails.
							try (FileChannel in = new FileInputStream(input).getChannel();
									FileChannel out = new FileOutputStream(output).getChannel()) {
								// ファイル全体をコピー
								in.transferTo(0, in.size(), out);
							}
							// The source content entry is deleted after the copy.
							getContentResolver().delete(uri, null, null);
						}
						} finally {
							c.close();
						}
					}
				}
	        } catch (Exception e) {
	            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
	        	e.printStackTrace();
	        }
			// These steps run whether or not the copy succeeded; if the file is missing, later
			// reads fail in openFileInput and treat it like no image.
			ctx = context.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			/* Preferenceを保存 */
			SharedPreferences.Editor editor = pref.edit();
			// Key and value are both the file name. onActivityResult runs before onResume, so the
			// change listener is not registered yet and these commits do not reach
			// onSharedPreferenceChanged.
			editor.putString(filename, filename);
			// Tells other parts that the background image changed.
			editor.putBoolean("sidelauncher_background_image_update_flag", true);
			editor.commit();

	       	Toast.makeText(getApplicationContext(), getString(R.string.pref_background_image_changed), Toast.LENGTH_LONG).show();

			InputStream is;
			try {
				is = context.openFileInput(filename);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				is = null;
			}
			// Reloads the new image at one eighth size as the preference's icon, without the faded
			// alpha.
			if(is != null){
				try {
					IconPreferenceScreen p;
					if(requestCode == 111) {
						p = (IconPreferenceScreen)findPreference("sidelauncher_background_image_portrait");
					} else {
						p = (IconPreferenceScreen)findPreference("sidelauncher_background_image_landscape");
					}
					Bitmap b = null;
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = 8;
					try{
						b = BitmapFactory.decodeStream(is, null, opt);
					}catch (OutOfMemoryError o){
						b = null;
						;// やむなし
					}

					if(b != null){
						//Drawableへの変換
						BitmapDrawable bd = new BitmapDrawable(b);
						bd.setAntiAlias(true);
						bd.setFilterBitmap(true);
						p.setIcon(bd);
					}
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else if( ((requestCode == 501) || (requestCode == 502) || (requestCode == 503) || (requestCode == 504)) && (resultCode == Activity.RESULT_OK) ) {
			// 画像のクロップのためにCropImageActivityを起動し、結果を待つ
	    	int aspectX, aspectY;

	    	Uri picture = null;
	    	try{
	    		// A null data intent ends the method with a toast, as in the background branch.
	    		picture = data.getData();
	    	} catch(Exception ex){
	    		Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
	    		return;
	    	}

			ctx = context.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			// The target size comes from this icon's stored width and height, 130 by 130 when
			// never set, and the request code moves to 511-514 so the crop result lands in the
			// copy branch.
			if(requestCode == 501) {
				aspectX = pref.getInt("sidelauncher_view_floating_icon_width", 130);
				aspectY = pref.getInt("sidelauncher_view_floating_icon_height", 130);
				requestCode = 511;
			} else if (requestCode == 502) {
				aspectX = pref.getInt("sidelauncher_view_floating_icon2_width", 130);
				aspectY = pref.getInt("sidelauncher_view_floating_icon2_height", 130);
				requestCode = 512;
			} else if (requestCode == 503) {
				aspectX = pref.getInt("sidelauncher_view_floating_icon3_width", 130);
				aspectY = pref.getInt("sidelauncher_view_floating_icon3_height", 130);
				requestCode = 513;
			} else if (requestCode == 504) {
				aspectX = pref.getInt("sidelauncher_view_floating_icon4_width", 130);
				aspectY = pref.getInt("sidelauncher_view_floating_icon4_height", 130);
				requestCode = 514;
			} else {
				// Not reached from the enclosing condition, which admits only 501 to 504.
				aspectX = 0;
				aspectY = 0;
			}
	    	Intent intent = new Intent();
        	intent.setClass(context.getApplicationContext(), CropImageActivity.class);
	    	intent.setData(picture);
	    	intent.putExtra("outputX",aspectX);
	    	intent.putExtra("outputY",aspectY);
	    	intent.putExtra("aspectX",aspectX);
	    	intent.putExtra("aspectY",aspectY);
	    	intent.putExtra("scale",true);
	    	intent.putExtra("return-data",false);
	    	intent.putExtra("setWallpaper",false);
	    	intent.putExtra("noFaceDetection",false);
	    	// bgImage false tells the cropper this is an icon, not a background.
	    	intent.putExtra("bgImage",false);
	    	intent.putExtra("output", "");
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
		    // requestCode now holds 511 to 514.
		    startActivityForResult(intent, requestCode); // 戻り先
		} else if( ((requestCode == 511) || (requestCode == 512) || (requestCode == 513) || (requestCode == 514)) && (resultCode == Activity.RESULT_OK) ) {
			// cropされたfloating_icon.pngを読み込む
			String filename;
			// 511 to 514 map to floating_icon_1.png through floating_icon_4.png, names also listed
			// in imageFileNames for backup.
			if(requestCode == 511) {
				filename = "floating_icon_1.png";
			} else if (requestCode == 512) {
				filename = "floating_icon_2.png";
			} else if (requestCode == 513) {
				filename = "floating_icon_3.png";
			} else if (requestCode == 514) {
				filename = "floating_icon_4.png";
			} else {
				// Not reached, since the condition admits only 511 to 514.
				filename = "";
			}
	        try {
	        	Uri uri = data.getData();
				if (uri == null) {
					String action = data.getAction();
					if (action != null && action.indexOf("content://") > -1) {
						uri = Uri.parse(action);
					}
				}
				if(uri != null) {
					Cursor c = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			        if (c != null) {
						try {
						if (c.moveToFirst()) {
							File input = new File(c.getString(0));
							// Copied into app files under the icon's name, replacing any earlier
							// image.
							File output = new File(getFileStreamPath(filename).getPath());

							try (FileChannel in = new FileInputStream(input).getChannel();
									FileChannel out = new FileOutputStream(output).getChannel()) {
								// ファイル全体をコピー
								in.transferTo(0, in.size(), out);
							}
							getContentResolver().delete(uri, null, null);
						}
						} finally {
							c.close();
						}
					}
				}
	        } catch (Exception e) {
	            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
	        	e.printStackTrace();
	        }
			ctx = context.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

			// サービスに表示を依頼する
			Toast.makeText(getApplicationContext(), getString(R.string.pref_floating_icon_changed), Toast.LENGTH_LONG).show();
			// After the copy MainService gets "show" so the floating icons reload their images.
			Intent service = new Intent(context, MainService.class);
			service.setAction("show");
			startService(service);

		} else {
			// ジェスチャー機能の設定結果を反映
			MainService.loadIgnitionBarItems(context);
			// Any other result reloads the bar items, floating icon settings and previous-app item
			// in MainService, since a gesture picker may have changed the registered_app table.
			MainService.loadFloatingIconConfig(context);
			MainService.loadPreviousAppItem(context);
			// The request code is also the registered_app local_index, so the summary becomes the
			// app name now stored for that gesture, or null when none is.
			if( requestCode == 1001 ) {
				findPreference("sidelauncher_ignition_bar_gesture_scroll_horizontal").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1002 ) {
				findPreference("sidelauncher_ignition_bar_gesture_scroll_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1003 ) {
				findPreference("sidelauncher_ignition_bar_gesture_scroll_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1004 ) {
				findPreference("sidelauncher_ignition_bar_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1005 ) {
				findPreference("sidelauncher_ignition_bar_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1006 ) {
				findPreference("sidelauncher_ignition_bar_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 1101 ) {
				// Bar codes are 1001 plus 100 per bar; the last digit picks the gesture: 1
				// horizontal scroll, 2 down, 3 up, 4 single tap, 5 double tap, 6 long press.
				findPreference("sidelauncher_ignition_bar2_gesture_scroll_horizontal").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1102 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_scroll_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1103 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_scroll_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1104 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1105 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1106 ) {
				findPreference("sidelauncher_ignition_bar2_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 1201 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_scroll_horizontal").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1202 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_scroll_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1203 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_scroll_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1204 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1205 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1206 ) {
				findPreference("sidelauncher_ignition_bar3_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 1301 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_scroll_horizontal").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1302 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_scroll_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1303 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_scroll_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1304 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1305 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 1306 ) {
				findPreference("sidelauncher_ignition_bar4_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 2001 ) {
				// Launcher tile flick codes are 2001 for down and 2002 for up.
				findPreference("sidelauncher_launcher_tile_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 2002 ) {
				findPreference("sidelauncher_launcher_tile_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 3020 ) {
				// Floating icon codes are 3020 plus 100 per icon, the last digit naming the
				// gesture: 0 left, 1 right, 2 down, 3 up, 4 single tap, 5 double tap, 6 long
				// press.
				findPreference("sidelauncher_floating_icon_gesture_flick_left").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3021 ) {
				findPreference("sidelauncher_floating_icon_gesture_flick_right").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3023 ) {
				findPreference("sidelauncher_floating_icon_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3022 ) {
				findPreference("sidelauncher_floating_icon_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3024 ) {
				findPreference("sidelauncher_floating_icon_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3025 ) {
				findPreference("sidelauncher_floating_icon_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3026 ) {
				findPreference("sidelauncher_floating_icon_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 3120 ) {
				findPreference("sidelauncher_floating_icon2_gesture_flick_left").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3121 ) {
				findPreference("sidelauncher_floating_icon2_gesture_flick_right").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3123 ) {
				findPreference("sidelauncher_floating_icon2_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3122 ) {
				findPreference("sidelauncher_floating_icon2_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3124 ) {
				findPreference("sidelauncher_floating_icon2_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3125 ) {
				findPreference("sidelauncher_floating_icon2_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3126 ) {
				findPreference("sidelauncher_floating_icon2_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 3220 ) {
				findPreference("sidelauncher_floating_icon3_gesture_flick_left").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3221 ) {
				findPreference("sidelauncher_floating_icon3_gesture_flick_right").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3223 ) {
				findPreference("sidelauncher_floating_icon3_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3222 ) {
				findPreference("sidelauncher_floating_icon3_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3224 ) {
				findPreference("sidelauncher_floating_icon3_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3225 ) {
				findPreference("sidelauncher_floating_icon3_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3226 ) {
				findPreference("sidelauncher_floating_icon3_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 3320 ) {
				findPreference("sidelauncher_floating_icon4_gesture_flick_left").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3321 ) {
				findPreference("sidelauncher_floating_icon4_gesture_flick_right").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3323 ) {
				findPreference("sidelauncher_floating_icon4_gesture_flick_up").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3322 ) {
				findPreference("sidelauncher_floating_icon4_gesture_flick_down").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3324 ) {
				findPreference("sidelauncher_floating_icon4_gesture_single_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3325 ) {
				findPreference("sidelauncher_floating_icon4_gesture_double_tap").setSummary(getAppNameByIndex(requestCode));
			} else if( requestCode == 3326 ) {
				findPreference("sidelauncher_floating_icon4_gesture_long_press").setSummary(getAppNameByIndex(requestCode));

			} else if( requestCode == 4000 ) {
				// 4000 is the home-key swipe slot used by HomeKeySwipeClickListener.
				findPreference("sidelauncher_homekey_swipe_start").setSummary(getAppNameByIndex(requestCode));
			}
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fills the summaries from stored values and wires the click listeners. Each block finds
		// its preference by key, so a key missing from the XML fails here.
		super.onCreate(savedInstanceState);

		// Must run before any findPreference below.
		addPreferencesFromResource(R.xml.preference_settings_tab_side_launcher);
		// context must be set before getAppNameByIndex and the listeners use it.
		context = this;

	    SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(SettingsTabSideLauncherActivity.this);

	    //////////////////////////////////////////////////////////////
		//基本設定	
	    //////////////////////////////////////////////////////////////
		//イグニッションバーの配置設定
	    PreferenceScreen pfs = (PreferenceScreen)findPreference("sidelauncher_ignition_bar1_settings");
	    // Bar 1 defaults to shown; bars 2 to 4 default to hidden.
	    boolean show = myPref.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        SpannableString text = new SpannableString(pfs.getSummary());
        // The summary text gets one colour when enabled and another when disabled;
        // onSharedPreferenceChanged uses the same two colours later.
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);

	    ListPreference listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar_side");
	    // The summary shows the title whose value equals the stored one. Titles and values are
	    // parallel arrays; a stored value that matches none leaves the summary empty.
	    String value = myPref.getString("sidelauncher_view_ignition_bar_side", "0");
	    String[] entries  = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
	    String[] entValues = getResources().getStringArray(R.array.pref_ignition_bar_side_values);
		String valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    // setDefaultValue only changes the default used when no value is stored; the summary
	    // carries the visible text.
	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar_orientation_control");
	    value = myPref.getString("sidelauncher_view_ignition_bar_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar_position");
	    value = myPref.getString("sidelauncher_view_ignition_bar_position", "1");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_position_values);
 		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}
 		listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    SeekBarPreference numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_length_factor");
	    // Length shows value*95/100+5 percent with integer division; the default 47 gives 4465/100
	    // = 44, plus 5, so 49%.
	    int num = myPref.getInt("sidelauncher_view_ignition_bar_length_factor", 47);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*95/100+5) + "%");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor");
	    // Stored 25 is the centre; the summary shows the offset with a plus sign when positive, so
	    // 30 shows +5% and 20 shows -5%.
	    num = myPref.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25);
	    num -= 25;
	    numPref.setSummary(((num > 0) ? "+"+String.valueOf(num) : String.valueOf(num)) + "%");

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_thickness_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44);
	    numPref.setDefaultValue(num);
	    // Thickness shows value*36/100+2; the default 44 gives 1584/100 = 15, plus 2, so 17.
	    numPref.setSummary(String.valueOf(num*36/100+2));
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_swipe_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
	    // Sensitivity is shown as an offset from 50, so the default shows 0.
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_scroll_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));

	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_long_press_duration");
	    // Long press is stored in 100 ms steps above 100 ms: the default 20 shows 2100 ms.
	    num = myPref.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 20) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    SeekBarPreference seekPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
		// The vibration time bar is enabled only while haptic feedback is on;
		// onSharedPreferenceChanged toggles it later.
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", false));

		//イグニッションバーごとのアプリ名の設定	    
		Preference pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_scroll_horizontal");
	    // Summary is the app name stored under local_index 1001; GestureSettingsClickListener uses
	    // the same number as request code, so onActivityResult can refresh this summary.
	    pref.setSummary(getAppNameByIndex(1001));
	    // Each gesture entry gets its own listener, which picks the code from the preference key.
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_scroll_down");
	    pref.setSummary(getAppNameByIndex(1002));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_scroll_up");
	    pref.setSummary(getAppNameByIndex(1003));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(1004));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(1005));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(1006));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    //////////////////////////////////////////////////////////////
	    //イグニッションバー２
	    //////////////////////////////////////////////////////////////
	    show = myPref.getBoolean("sidelauncher_view_ignition_bar2_enabled", false);
	    // Bar 2 repeats bar 1's setup with its own keys; only some defaults differ, such as
	    // hidden, length 27 and position "0".
	    pfs = (PreferenceScreen)findPreference("sidelauncher_ignition_bar2_settings");
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_side");
	    value = myPref.getString("sidelauncher_view_ignition_bar2_side", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_side_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_orientation_control");
	    value = myPref.getString("sidelauncher_view_ignition_bar2_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_position");
	    // Bar 2's position defaults to "0", bar 1's to "1".
	    value = myPref.getString("sidelauncher_view_ignition_bar2_position", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_position_values);
 		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}
 		listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_length_factor");
	    // Default 27 shows 27*95/100+5 = 25+5 = 30%.
	    num = myPref.getInt("sidelauncher_view_ignition_bar2_length_factor", 27);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*95/100+5) + "%");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_positon_adjust_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar2_positon_adjust_factor", 25);
	    num -= 25;
	    numPref.setSummary(((num > 0) ? "+"+String.valueOf(num) : String.valueOf(num)) + "%");

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_thickness_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar2_thickness_factor", 44);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*36/100+2));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_swipe_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar2_gesture_swipe_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar2_gesture_scroll_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));

	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_ignition_bar2_gesture_long_press_duration", 20) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_ignition_bar2_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_ignition_bar2_haptics_feedback", false));

		//ジェスチャーの初期化
		pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_horizontal");
	    // Bar 2 gesture codes run from 1101 to 1106.
	    pref.setSummary(getAppNameByIndex(1101));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_down");
	    pref.setSummary(getAppNameByIndex(1102));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_up");
	    pref.setSummary(getAppNameByIndex(1103));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(1104));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(1105));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar2_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(1106));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    //////////////////////////////////////////////////////////////
	    //イグニッションバー３
	    //////////////////////////////////////////////////////////////
	    show = myPref.getBoolean("sidelauncher_view_ignition_bar3_enabled", false);
	    // Bar 3 follows the same pattern with keys containing "bar3".
	    pfs = (PreferenceScreen)findPreference("sidelauncher_ignition_bar3_settings");
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_side");
	    value = myPref.getString("sidelauncher_view_ignition_bar3_side", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_side_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_orientation_control");
	    value = myPref.getString("sidelauncher_view_ignition_bar3_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_position");
	    // Bar 3's position defaults to "2", so untouched bars 1, 2 and 3 sit at values "1", "0"
	    // and "2".
	    value = myPref.getString("sidelauncher_view_ignition_bar3_position", "2");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_position_values);
 		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}
 		listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_length_factor");
	    // Bar 3 length also defaults to 27, shown as 30%.
	    num = myPref.getInt("sidelauncher_view_ignition_bar3_length_factor", 27);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*95/100+5) + "%");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_positon_adjust_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar3_positon_adjust_factor", 25);
	    num -= 25;
	    numPref.setSummary(((num > 0) ? "+"+String.valueOf(num) : String.valueOf(num)) + "%");

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_thickness_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar3_thickness_factor", 44);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*36/100+2));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_swipe_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar3_gesture_swipe_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar3_gesture_scroll_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));

	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_ignition_bar3_gesture_long_press_duration", 20) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_ignition_bar3_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_ignition_bar3_haptics_feedback", false));

		//ジェスチャ−設定の初期化2
		pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_horizontal");
	    // Bar 3 gesture codes run from 1201 to 1206.
	    pref.setSummary(getAppNameByIndex(1201));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_down");
	    pref.setSummary(getAppNameByIndex(1202));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_up");
	    pref.setSummary(getAppNameByIndex(1203));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(1204));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(1205));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar3_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(1206));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    //////////////////////////////////////////////////////////////
	    //イグニッションバー４
	    //////////////////////////////////////////////////////////////
	    show = myPref.getBoolean("sidelauncher_view_ignition_bar4_enabled", false);
	    // Bar 4 repeats the pattern; its length default is 47, like bar 1, and its position "0".
	    pfs = (PreferenceScreen)findPreference("sidelauncher_ignition_bar4_settings");
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_side");
	    value = myPref.getString("sidelauncher_view_ignition_bar4_side", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_side_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_orientation_control");
	    value = myPref.getString("sidelauncher_view_ignition_bar4_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    listPref = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_position");
	    // Bar 4 position default "0", the same as bar 2.
	    value = myPref.getString("sidelauncher_view_ignition_bar4_position", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_position_values);
 		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}
 		listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_length_factor");
	    // Default 47 shows 49%, as for bar 1.
	    num = myPref.getInt("sidelauncher_view_ignition_bar4_length_factor", 47);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*95/100+5) + "%");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_positon_adjust_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar4_positon_adjust_factor", 25);
	    num -= 25;
	    numPref.setSummary(((num > 0) ? "+"+String.valueOf(num) : String.valueOf(num)) + "%");

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_thickness_factor");
	    num = myPref.getInt("sidelauncher_view_ignition_bar4_thickness_factor", 44);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*36/100+2));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_swipe_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar4_gesture_swipe_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_sensitivity");
	    num = myPref.getInt("sidelauncher_ignition_bar4_gesture_scroll_sensitivity", 50);
	    num -= 50;
	    numPref.setSummary(String.valueOf(num));

	    numPref = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_long_press_duration");
	    num = myPref.getInt("sidelauncher_ignition_bar4_gesture_long_press_duration", 20) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_ignition_bar4_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_ignition_bar4_haptics_feedback", false));
		
		//ジェスチャ設定３
		pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_horizontal");
	    // Bar 4 gesture codes run from 1301 to 1306.
	    pref.setSummary(getAppNameByIndex(1301));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_down");
	    pref.setSummary(getAppNameByIndex(1302));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_up");
	    pref.setSummary(getAppNameByIndex(1303));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(1304));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(1305));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_ignition_bar4_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(1306));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

		//ゲスチャー
	    pref = (Preference)findPreference("sidelauncher_launcher_tile_gesture_flick_down");
	    // Launcher tile flick gestures use codes 2001 and 2002 and share
	    // GestureSettingsClickListener with the bars.
	    pref.setSummary(getAppNameByIndex(2001));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_launcher_tile_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(2002));
	    pref.setOnPreferenceClickListener(new GestureSettingsClickListener(SettingsTabSideLauncherActivity.this));
	    
	    //タイルの縁の太さの設定
	    numPref = (SeekBarPreference)findPreference("sidelauncher_tileedge_thickness");
	    // Stored in quarter steps: the default 12 shows 12*0.25 = 3.0.
	    num = myPref.getInt("sidelauncher_tileedge_thickness", 12);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf(num*0.25f));
	    
	    
	    //////////////////////////////////////////////////////////////
		//フローティングアイコン1	
	    //////////////////////////////////////////////////////////////
	    pfs = (PreferenceScreen)findPreference("sidelauncher_floating_icon1_settings");
	    // Floating icon 1's enabled key has no number in it, unlike icons 2 to 4.
	    show = myPref.getBoolean("sidelauncher_view_floating_icon_enabled", false);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon_gesture_long_press_duration");
	    // Floating icon long press also counts in 100 ms steps above 100 ms; its default 5 shows
	    // 600 ms.
	    num = myPref.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 5) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon_gesture_flick_sensitivity");
	    // Flick sensitivity shows (value+10)*10, so the default 40 shows 500.
	    num = myPref.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40);
	    num += 10;
	    numPref.setSummary(String.valueOf(num*10));
	    

	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_transparency");
	    // Transparency is shown as the stored percentage, 100 when unset.
	    num = myPref.getInt("sidelauncher_view_floating_icon_transparency", 100);
	    numPref.setSummary(String.valueOf(num) + "%");
	    
	    // The image entry opens the icon source chooser with request code 501 for this icon.
	    findPreference("sidelauncher_view_floating_icon_image_change").setOnPreferenceClickListener(
	    		new FloatingIconImageClickListener(SettingsTabSideLauncherActivity.this));
	    // Size change asks MainService to enter size change mode for icon index 0.
	    findPreference("sidelauncher_view_floating_icon_size_change").setOnPreferenceClickListener(
	    		new FloatingIconSizeChangeClickListener(SettingsTabSideLauncherActivity.this));

	    // Width and height default to 130, the same default the crop step reads.
	    IntValueChangePreference intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_width");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon_width", 130)));
	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_height");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon_height", 130)));
	    
	    // Reset asks for confirmation, then sends the reset action for this icon.
	    findPreference("sidelauncher_view_floating_icon_size_position_reset").setOnPreferenceClickListener(
	    		new ResetFloatingIconPositionClickListener(SettingsTabSideLauncherActivity.this));

	    listPref = (ListPreference)findPreference("sidelauncher_view_floating_icon_orientation_control");
	    value = myPref.getString("sidelauncher_view_floating_icon_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false));
	    
		//ジェスチャーごとのアプリ名の設定	    
		pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_flick_left");
	    // Icon 1 gesture summaries use codes 3020 to 3026; up is 3023 and down 3022.
	    pref.setSummary(getAppNameByIndex(3020));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_flick_right");
	    pref.setSummary(getAppNameByIndex(3021));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(3023));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_flick_down");
	    pref.setSummary(getAppNameByIndex(3022));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(3024));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(3025));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(3026));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    
	    //////////////////////////////////////////////////////////////
	    //////////////////////////////////////////////////////////////
		//フローティングアイコン2	
	    //////////////////////////////////////////////////////////////
	    pfs = (PreferenceScreen)findPreference("sidelauncher_floating_icon2_settings");
	    // Icon 2 repeats icon 1's setup under keys containing "icon2".
	    show = myPref.getBoolean("sidelauncher_view_floating_icon2_enabled", false);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon2_gesture_long_press_duration");
	    // Default 5 shows 600 ms here in onCreate.
	    num = myPref.getInt("sidelauncher_floating_icon2_gesture_long_press_duration", 5) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon2_gesture_flick_sensitivity");
	    num = myPref.getInt("sidelauncher_floating_icon2_gesture_flick_sensitivity", 40);
	    num += 10;
	    numPref.setSummary(String.valueOf(num*10));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_transparency");
	    num = myPref.getInt("sidelauncher_view_floating_icon2_transparency", 100);
	    numPref.setSummary(String.valueOf(num) + "%");
	    
	    findPreference("sidelauncher_view_floating_icon2_image_change").setOnPreferenceClickListener(
	    		new FloatingIconImageClickListener(SettingsTabSideLauncherActivity.this));
	    findPreference("sidelauncher_view_floating_icon2_size_change").setOnPreferenceClickListener(
	    		new FloatingIconSizeChangeClickListener(SettingsTabSideLauncherActivity.this));

	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon2_width");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon2_width", 130)));
	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon2_height");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon2_height", 130)));
	    
	    findPreference("sidelauncher_view_floating_icon2_size_position_reset").setOnPreferenceClickListener(
	    		new ResetFloatingIconPositionClickListener(SettingsTabSideLauncherActivity.this));

	    listPref = (ListPreference)findPreference("sidelauncher_view_floating_icon2_orientation_control");
	    value = myPref.getString("sidelauncher_view_floating_icon2_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);
	    
	    
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon2_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_floating_icon2_haptics_feedback", false));

	    
		//ジェスチャーごとのアプリ名の設定	    
		pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_flick_left");
	    // Icon 2 gesture codes run from 3120 to 3126 with the same last-digit rule as icon 1.
	    pref.setSummary(getAppNameByIndex(3120));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_flick_right");
	    pref.setSummary(getAppNameByIndex(3121));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(3123));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_flick_down");
	    pref.setSummary(getAppNameByIndex(3122));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(3124));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(3125));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon2_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(3126));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));	    
	    

	    //////////////////////////////////////////////////////////////
	    //////////////////////////////////////////////////////////////
		//フローティングアイコン3	
	    //////////////////////////////////////////////////////////////
	    pfs = (PreferenceScreen)findPreference("sidelauncher_floating_icon3_settings");
	    // Icon 3 uses keys containing "icon3".
	    show = myPref.getBoolean("sidelauncher_view_floating_icon3_enabled", false);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon3_gesture_long_press_duration");
	    // Default 5 shows 600 ms.
	    num = myPref.getInt("sidelauncher_floating_icon3_gesture_long_press_duration", 5) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon3_gesture_flick_sensitivity");
	    num = myPref.getInt("sidelauncher_floating_icon3_gesture_flick_sensitivity", 40);
	    num += 10;
	    numPref.setSummary(String.valueOf(num*10));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_transparency");
	    num = myPref.getInt("sidelauncher_view_floating_icon3_transparency", 100);
	    numPref.setSummary(String.valueOf(num) + "%");
	    
	    findPreference("sidelauncher_view_floating_icon3_image_change").setOnPreferenceClickListener(
	    		new FloatingIconImageClickListener(SettingsTabSideLauncherActivity.this));
	    findPreference("sidelauncher_view_floating_icon3_size_change").setOnPreferenceClickListener(
	    		new FloatingIconSizeChangeClickListener(SettingsTabSideLauncherActivity.this));

	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon3_width");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon3_width", 130)));
	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon3_height");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon3_height", 130)));
	    
	    findPreference("sidelauncher_view_floating_icon3_size_position_reset").setOnPreferenceClickListener(
	    		new ResetFloatingIconPositionClickListener(SettingsTabSideLauncherActivity.this));

	    listPref = (ListPreference)findPreference("sidelauncher_view_floating_icon3_orientation_control");
	    value = myPref.getString("sidelauncher_view_floating_icon3_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon3_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_floating_icon3_haptics_feedback", false));

		//ジェスチャーごとのアプリ名の設定	    
		pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_flick_left");
	    // Icon 3 gesture codes run from 3220 to 3226.
	    pref.setSummary(getAppNameByIndex(3220));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_flick_right");
	    pref.setSummary(getAppNameByIndex(3221));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(3223));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_flick_down");
	    pref.setSummary(getAppNameByIndex(3222));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(3224));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(3225));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon3_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(3226));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));	    

	    //////////////////////////////////////////////////////////////
	    //////////////////////////////////////////////////////////////
		//フローティングアイコン4
	    //////////////////////////////////////////////////////////////
	    pfs = (PreferenceScreen)findPreference("sidelauncher_floating_icon4_settings");
	    // Icon 4 uses keys containing "icon4".
	    show = myPref.getBoolean("sidelauncher_view_floating_icon4_enabled", false);
	    pfs.setSummary(show ? R.string.settings_footer_text1 : R.string.settings_footer_text2);
        text = new SpannableString(pfs.getSummary());
        text.setSpan(new ForegroundColorSpan(show ? Color.argb(0xff,  0,0x64, 0x64) : Color.argb(0xff,0x32,0x32,0x32)), 0, text.length(), 0);
		pfs.setSummary(text);
	    
	    //ジェスチャー設定の感度設定の初期化
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon4_gesture_long_press_duration");
	    // Default 5 shows 600 ms.
	    num = myPref.getInt("sidelauncher_floating_icon4_gesture_long_press_duration", 5) * 100 + 100;
	    numPref.setSummary(String.valueOf(num) + " ms");
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_floating_icon4_gesture_flick_sensitivity");
	    num = myPref.getInt("sidelauncher_floating_icon4_gesture_flick_sensitivity", 40);
	    num += 10;
	    numPref.setSummary(String.valueOf(num*10));
	    
	    numPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_transparency");
	    num = myPref.getInt("sidelauncher_view_floating_icon4_transparency", 100);
	    numPref.setSummary(String.valueOf(num) + "%");
	    
	    findPreference("sidelauncher_view_floating_icon4_image_change").setOnPreferenceClickListener(
	    		new FloatingIconImageClickListener(SettingsTabSideLauncherActivity.this));
	    findPreference("sidelauncher_view_floating_icon4_size_change").setOnPreferenceClickListener(
	    		new FloatingIconSizeChangeClickListener(SettingsTabSideLauncherActivity.this));

	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon4_width");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon4_width", 130)));
	    intValPref = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon4_height");
	    intValPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon4_height", 130)));
	    
	    findPreference("sidelauncher_view_floating_icon4_size_position_reset").setOnPreferenceClickListener(
	    		new ResetFloatingIconPositionClickListener(SettingsTabSideLauncherActivity.this));

	    listPref = (ListPreference)findPreference("sidelauncher_view_floating_icon4_orientation_control");
	    value = myPref.getString("sidelauncher_view_floating_icon4_orientation_control", "0");
	    entries  = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
	    entValues = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);
		valueStr = "";
		for(int i=0;i<entries.length;i++){
			if(value.equals(entValues[i])){
				valueStr = entries[i];
			}
		}

	    listPref.setDefaultValue(value);
	    listPref.setSummary(valueStr);

	    seekPref = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_haptics_vibration_time");
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_view_floating_icon4_haptics_vibration_time", 50)) + "msec");
		seekPref.setEnabled(myPref.getBoolean("sidelauncher_view_floating_icon4_haptics_feedback", false));

		//ジェスチャーごとのアプリ名の設定	    
		pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_flick_left");
	    // Icon 4 gesture codes run from 3320 to 3326.
	    pref.setSummary(getAppNameByIndex(3320));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_flick_right");
	    pref.setSummary(getAppNameByIndex(3321));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_flick_up");
	    pref.setSummary(getAppNameByIndex(3323));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_flick_down");
	    pref.setSummary(getAppNameByIndex(3322));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_single_tap");
	    pref.setSummary(getAppNameByIndex(3324));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_double_tap");
	    pref.setSummary(getAppNameByIndex(3325));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));

	    pref = (Preference)findPreference("sidelauncher_floating_icon4_gesture_long_press");
	    pref.setSummary(getAppNameByIndex(3326));
	    pref.setOnPreferenceClickListener(new FloatingIconGestureClickListener(SettingsTabSideLauncherActivity.this));	    

	    
	    //ホームキースワイプの設定	    
		pref = (Preference)findPreference("sidelauncher_homekey_swipe_start");
	    // The home-key swipe app is stored under local_index 4000.
	    pref.setSummary(getAppNameByIndex(4000));
	    pref.setOnPreferenceClickListener(new HomeKeySwipeClickListener(SettingsTabSideLauncherActivity.this));
	    
	    PreferenceScreen ps = (PreferenceScreen) findPreference("pref_sidelauncher_homekey_swipe_start");
	    // The entry can be opened only on Jelly Bean and later.
	    ps.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN );

	    //////////////////////////////////////////////////////////////
		//アプリ起動時の無視設定(イグニッションバー)
	    //////////////////////////////////////////////////////////////
	    Preference blackListPref = (PreferenceScreen)findPreference("sidelauncher_blacklist_ignition_bar_settings");
 	    //ブラックリスト変更のためのClickListener設定 
	    blackListPref.setOnPreferenceClickListener (
	    		new BlacklistIgnitionBarClickListener(SettingsTabSideLauncherActivity.this)
	    );

	    //ブラックリスト設定時の文字色変更
	    value = myPref.getString("sidelauncher_blacklist_ignition_bar_settings", "");
	    // An empty stored list shows the disabled text and colour, a non-empty one the enabled
	    // text and colour.
	    blackListPref.setSummary(value.isEmpty() ? R.string.settings_footer_text2 : R.string.settings_footer_text1);
	    text = new SpannableString(blackListPref.getSummary());
	    text.setSpan(new ForegroundColorSpan(value.isEmpty() ? Color.argb(0xff,0x32,0x32,0x32): Color.argb(0xff,  0,0x64, 0x64) ), 0, text.length(), 0);
	    blackListPref.setSummary(text);

	    
 	    //////////////////////////////////////////////////////////////
		//アプリ起動時の無視設定(フローティングアイコン)
	    //////////////////////////////////////////////////////////////
	    blackListPref = (PreferenceScreen)findPreference("sidelauncher_blacklist_floating_icon_settings");
 	    //ブラックリスト変更のためのClickListener設定 
	    blackListPref.setOnPreferenceClickListener (
	    		new ActivityPromptClickListener(SettingsTabSideLauncherActivity.this)
	    );

	    //ブラックリスト設定時の文字色変更
	    value = myPref.getString("sidelauncher_blacklist_floating_icon_settings", "");
	    // Same for the floating icon list, whose click handler is ActivityPromptClickListener,
	    // mode 1.
	    blackListPref.setSummary(value.isEmpty() ? R.string.settings_footer_text2 : R.string.settings_footer_text1);
	    text = new SpannableString(blackListPref.getSummary());
	    text.setSpan(new ForegroundColorSpan(value.isEmpty() ? Color.argb(0xff,0x32,0x32,0x32): Color.argb(0xff,  0,0x64, 0x64) ), 0, text.length(), 0);
	    blackListPref.setSummary(text);

	    //////////////////////////////////////////////////////////////
		//アプリ起動時の無視設定(アプリ抑制)
	    //////////////////////////////////////////////////////////////
	    //ブラックリスト監視間隔
	    numPref = (SeekBarPreference)findPreference("sidelauncher_blacklist_monitoring_interval");
	    // Interval is stored in 100 ms steps starting at 100 ms: the default 9 shows (9+1)*100 =
	    // 1000ms.
	    num = myPref.getInt("sidelauncher_blacklist_monitoring_interval", 9);
	    numPref.setDefaultValue(num);
	    numPref.setSummary(String.valueOf((num + 1) * 100) + "ms");
	    
	    
	    
        //////////////////////////////////////////////////////////////
		//背景画像
        //////////////////////////////////////////////////////////////
	    //背景画像設定
	    boolean bgImage = myPref.getBoolean("sidelauncher_background_image_enable", false);
	    // Both background entries and the transparency bar are enabled only while background
	    // images are on.
	    IconPreferenceScreen ips_bp = (IconPreferenceScreen)findPreference("sidelauncher_background_image_portrait");
	    IconPreferenceScreen ips_bl = (IconPreferenceScreen)findPreference("sidelauncher_background_image_landscape");
	    //縦画面壁紙設定バックグランドのアイコン設定
	    int transparency;
	    InputStream ins;
	    Bitmap bmp = null;

	    SeekBarPreference seekPref2 = (SeekBarPreference) findPreference("sidelauncher_background_image_transparency");
	    // Transparency shows as a plain percentage, 100 by default.
	    transparency = myPref.getInt("sidelauncher_background_image_transparency", 100);
	    seekPref2.setSummary(String.valueOf(transparency) + "%");
	    
	    // Both entries share one listener class, which tells them apart by key.
	    ips_bp.setOnPreferenceClickListener( new BackgroundImageClickListener(SettingsTabSideLauncherActivity.this));
	    ips_bl.setOnPreferenceClickListener( new BackgroundImageClickListener(SettingsTabSideLauncherActivity.this));

	    ips_bp.setEnabled(bgImage);
	    ips_bl.setEnabled(bgImage);
	    seekPref2.setEnabled(bgImage);
	    
	    
	    // Same key-equals-file-name rule as loadBackgroundImages; an empty value means no image.
	    String fileName = myPref.getString("sidelauncher_bgimage_portrait.png", "");
		if(!fileName.equals("")){
			try {
				ins = context.openFileInput(fileName);
			} catch (FileNotFoundException e) {
				ins = null;
				e.printStackTrace();
			}
				if(ins != null){
					try {
					      // 画像サイズの縮小化
			            BitmapFactory.Options opt = new BitmapFactory.Options();
			            // One eighth per side keeps the preview small.
			            opt.inSampleSize = 8;
			            try{
			            	bmp = BitmapFactory.decodeStream(ins, null, opt);
			            }catch(OutOfMemoryError e){
			            	bmp = null;
			            }
			            if(bmp != null){
							BitmapDrawable bd = new BitmapDrawable(bmp);
							bd.setAntiAlias(true);
							bd.setFilterBitmap(true);
							// With background images off, the preview is faded to alpha 30.
							if(!bgImage){
								bd.setAlpha(30);
							}
							ips_bp.setIcon(bd); 		            
			            }
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			
		}
		
		//横画面壁紙設定バックグランドのアイコン設定
		
	    fileName = myPref.getString("sidelauncher_bgimage_landscape.png", "");
		// Landscape preview, loaded the same way.
		if(!fileName.equals("")){
			try {
				ins = context.openFileInput(fileName);
			} catch (FileNotFoundException e) {
				ins = null;
				e.printStackTrace();
			}
				if(ins != null){
					try {
					      // 画像サイズの縮小化
			            BitmapFactory.Options opt = new BitmapFactory.Options();
			            opt.inSampleSize = 8;
			            try{
			            	bmp = BitmapFactory.decodeStream(ins, null, opt);
			            }catch(OutOfMemoryError e){
			            	bmp = null;
			            }
			            if(bmp != null){
							BitmapDrawable bd = new BitmapDrawable(bmp);
							bd.setAntiAlias(true);
							bd.setFilterBitmap(true);
							if(!bgImage){
								bd.setAlpha(30);
							}
							ips_bl.setIcon(bd);
			            }
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			
		}

	    
	    
        //////////////////////////////////////////////////////////////
		//タイムアウト
        //////////////////////////////////////////////////////////////
		SeekBarPreference timeOut = (SeekBarPreference)findPreference("sidelauncher_timeout");
		// Timeout shows (4*value+100)/100 seconds: the default 120 gives 580/100 = 5.8seconds.
		num = myPref.getInt("sidelauncher_timeout", 120);
		timeOut.setDefaultValue(num);
		timeOut.setSummary(String.valueOf((((float)((4*num)+100)) / 100)) + "seconds");
		// The timeout bar is disabled while "no timeout" is set, which is its default.
		timeOut.setEnabled(!myPref.getBoolean("sidelauncher_no_timeout", true));
		
        //////////////////////////////////////////////////////////////
		//バイブレータ
        //////////////////////////////////////////////////////////////
        boolean haptic = myPref.getBoolean("sidelauncher_menu_haptics_feedback", false);
        // Menu vibration time is editable only with menu haptics on.
        seekPref = (SeekBarPreference)findPreference("sidelauncher_menu_haptics_vibration_time");
		seekPref.setEnabled(haptic);
		seekPref.setSummary(String.valueOf(myPref.getInt("sidelauncher_menu_haptics_vibration_time", 50)) + "msec");

        //////////////////////////////////////////////////////////////
		//アイコンの背景版のサイズ
        //////////////////////////////////////////////////////////////
		num = myPref.getInt("sidelauncher_background_icon_size", 60);
	    // Icon background size shows value+10 percent, 70% for the default 60, and is enabled only
	    // when icon backgrounds are on.
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_background_icon_size");
	    seekPref.setDefaultValue(num);
	    seekPref.setSummary(String.valueOf(num+10)+"%");
	    seekPref.setEnabled(myPref.getBoolean("sidelauncher_background_icon", false));

        //////////////////////////////////////////////////////////////
		//アイコンの名称の設定
        //////////////////////////////////////////////////////////////
		num = myPref.getInt("sidelauncher_title_size", 25);
	    SeekBarPreference styleSeekPref = (SeekBarPreference)findPreference("sidelauncher_title_size");
	    // Title size shows 4*value/10: the default 25 shows 10.0.
	    styleSeekPref.setSummary(String.valueOf(4f*(float)num/10f));

	    // With titles hidden, the size, colour, lower-title and selected-adjust controls are
	    // disabled.
	    boolean fiTitle = myPref.getBoolean("sidelauncher_no_title", false);
	    boolean empty = fiTitle;
	    ColorPickerPreference cpp = (ColorPickerPreference)findPreference("sidelauncher_title_color");
	    seekPref = (SeekBarPreference)findPreference("sidelauncher_title_selected_adjust");
      	CheckBoxPreference check = (CheckBoxPreference)findPreference("sidelauncher_lower_title");	
	    styleSeekPref.setEnabled(!empty);
	    cpp.setEnabled(!empty);
	    check.setEnabled(!empty);
	    seekPref.setEnabled(!empty);
	    
        //////////////////////////////////////////////////////////////
		//ページ名の設定
        //////////////////////////////////////////////////////////////
		num = myPref.getInt("sidelauncher_page_size", 25);
	    styleSeekPref = (SeekBarPreference)findPreference("sidelauncher_page_size");
	    // Page name size uses the same 4*value/10 display and the same hiding rule.
	    styleSeekPref.setSummary(String.valueOf(4f*(float)num/10f));
	    fiTitle = myPref.getBoolean("sidelauncher_no_page", false);
	    empty = fiTitle;
	    cpp = (ColorPickerPreference)findPreference("sidelauncher_page_color");
	    styleSeekPref.setEnabled(!empty);
	    cpp.setEnabled(!empty);
	    
	    // Opens PageNameChangeActivity.
	    findPreference("sidelauncher_page_name_change").setOnPreferenceClickListener(new OpenPageNameClickListener(SettingsTabSideLauncherActivity.this));

        //////////////////////////////////////////////////////////////
		//ランチャーメニューのアニメーション
        //////////////////////////////////////////////////////////////
        boolean launch_animation = myPref.getBoolean("sidelauncher_menu_animation", false);
        ((SeekBarPreference)findPreference("sidelauncher_animation_speed")).setEnabled(launch_animation);
        ((CheckBoxPreference)findPreference("sidelauncher_menu_animation_light_ignition")).setEnabled(launch_animation);
        
        // Page animation defaults on, menu animation off.
        boolean launch_page_animation = myPref.getBoolean("sidelauncher_menu_animation_page", true);
        ((SeekBarPreference)findPreference("sidelauncher_animation_page_speed")).setEnabled(launch_page_animation);

        //////////////////////////////////////////////////////////////
		//アイコン切り替え
        //////////////////////////////////////////////////////////////
		findPreference("switch_icon_settings").setOnPreferenceClickListener(
				new SwitchIconClickListener(SettingsTabSideLauncherActivity.this));

	    // Asks for confirmation, then deletes the registered apps on all tile pages.
	    findPreference("sidelauncher_delete_all_items_on_tile").setOnPreferenceClickListener(new ConfirmRebuildClickListener(SettingsTabSideLauncherActivity.this));

	    //////////////////////////////////////////////////////////////
		//ソフトキーボードの処理
        //////////////////////////////////////////////////////////////
	    check = (CheckBoxPreference)findPreference("sidelauncher_softkeyboard_monitor_enabled");
 	    // The soft keyboard monitor is disabled and unchecked below Ice Cream Sandwich.
 	    if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > Build.VERSION.SDK_INT){
 	    	check.setEnabled(false);
 	    	check.setChecked(false);
 	    }

	    //////////////////////////////////////////////////////////////
		//バッテリー残時間しきい値
        //////////////////////////////////////////////////////////////
	    SeekBarPreference batPref = (SeekBarPreference)findPreference("sidelauncher_ecomode_battery_threshold");
	    num = myPref.getInt("sidelauncher_ecomode_battery_threshold", 30);
	    // Battery threshold shows the percentage and an explanation on a second line; 30 by
	    // default here.
	    batPref.setSummary(String.valueOf(num) + "%\n" + getString(R.string.settings_ecomode_battery_threshold_explanation));
	    
	    //////////////////////////////////////////////////////////////
	    //ブラックフィルタオフタイマー
	    //////////////////////////////////////////////////////////////
	    Preference offtimerPref = (Preference)findPreference("sidelauncher_blackfilter_offtimer");
	    offtimerPref.setOnPreferenceClickListener(new OffTimerClickListener(SettingsTabSideLauncherActivity.this));
	    //offtimerパラメータ取得とサマリ更新
	    String offTimerSummary;
	    // While the timer is enabled, the summary shows the start and end times, which are stored
	    // as minutes after midnight.
	    if(myPref.getBoolean("black_filter_offtimer_enabled", false)){
	    	int startTime = myPref.getInt("black_filter_offtimer_starttime", 0);
	    	int endTime = myPref.getInt("black_filter_offtimer_endtime", 0);
	    	
	    	String startTimeText = PrefsBackup.formatMinutes(startTime);
	    	String endTimeText = PrefsBackup.formatMinutes(endTime);
	    	offTimerSummary = getString(R.string.black_filter_offtimer_enabled) + "  " + startTimeText + "->" + endTimeText;
	    }else{
	    	offTimerSummary = getString(R.string.black_filter_offtimer_disabled);
	    }
	    offtimerPref.setSummary(offTimerSummary);

	    //////////////////////////////////////////////////////////////
	    //登録アプリデータベースのバックアップ処理
	    //////////////////////////////////////////////////////////////
	    Preference pf_save_db = (Preference)findPreference("sidelauncher_save_db_to_sd");
	    // Backup entry: copies the databases, images and preferences to external storage.
	    pf_save_db.setOnPreferenceClickListener(new CheckDatabaseClickListener(SettingsTabSideLauncherActivity.this));
	    SpannableString pf_text = new SpannableString(pf_save_db.getTitle());
	    pf_text.setSpan(new ForegroundColorSpan(0xffcc6600), 0, pf_text.length(), 0);
	    pf_save_db.setTitle(pf_text);

	    //////////////////////////////////////////////////////////////
	    //登録アプリデータベースの巻き戻し処理
	    //////////////////////////////////////////////////////////////
	    Preference pf_reset_db = (Preference)findPreference("sidelauncher_revert_db_from_sd");
	    pf_reset_db.setOnPreferenceClickListener(new ResetDatabaseClickListener(SettingsTabSideLauncherActivity.this));
	    // Restore entry is enabled only when RegisteredAppDbHelper reports a backup; the backup
	    // handler checks again after each backup.
	    pf_reset_db.setEnabled(RegisteredAppDbHelper.hasBackupOnSd(context));
	    pf_text = new SpannableString(pf_reset_db.getTitle());
	    pf_text.setSpan(new ForegroundColorSpan(0xff660066), 0, pf_text.length(), 0);
	    pf_reset_db.setTitle(pf_text);
	    

	     //////////////////////////////////////////////////////////////
	     //SDカードの保存先フォルダのクリック処理
	     //////////////////////////////////////////////////////////////
	     Preference pf_show_sd_folder = (Preference)findPreference("sidelauncher_sd_save_folder_show");
	     // Shows the external storage folder used for backups.
	     pf_show_sd_folder.setOnPreferenceClickListener(new StoragePathClickListener(SettingsTabSideLauncherActivity.this));
	     
	     //新規ショートカット追加時に削除するアイテム
	     Preference pf_delete_icon_new_shortcut = (Preference)findPreference("sidelauncher_new_shortcut_delete");
	     // Opens the dialog for deleting registered shortcuts.
	     pf_delete_icon_new_shortcut.setOnPreferenceClickListener(new NewShortcutDeleteClickListener(SettingsTabSideLauncherActivity.this));
	     
	}

	/////////////////////////////////////////////////////////////////////////
	//オンクリックイベント
	/////////////////////////////////////////////////////////////////////////
    private class ActivityPromptClickListener implements Preference.OnPreferenceClickListener {
    	/**
    	 * Held weakly; the referenced activity is handed to updateBlacklist as the dialog owner.
    	 */
    	private WeakReference<SettingsTabSideLauncherActivity> activity;
    	
     	ActivityPromptClickListener(SettingsTabSideLauncherActivity act){
    		this.activity = new WeakReference<SettingsTabSideLauncherActivity>(act); 
    	}
  		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Mode 1 selects the floating icon exclusion list.
			updateBlacklist(activity.get(),1);
			return true;
		}
    }
    
    
    
    private static class SwitchIconClickListener implements Preference.OnPreferenceClickListener{
    	private WeakReference<Activity> activity;
    	
    	SwitchIconClickListener(Activity activity){
    		this.activity = new WeakReference<Activity>(activity);
    	}
    
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent settings_activity = new Intent(Intent.ACTION_MAIN);
			// Opens the switch icon settings; FLAG_ACTIVITY_NEW_TASK and REORDER_TO_FRONT bring an
			// existing instance forward.
			settings_activity.setClass(activity.get(), SwitchIconSettingsActivity.class);
			settings_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.get().startActivity(settings_activity);
			return true;
		}
    	
    }
    
    private static class OpenPageNameClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<SettingsTabSideLauncherActivity> activity;
        OpenPageNameClickListener(SettingsTabSideLauncherActivity activity){
            this.activity =  new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // Starts PageNameChangeActivity from the application context of the held activity.
            Intent intent = new Intent(activity.get().getApplicationContext(),PageNameChangeActivity.class);
            activity.get().startActivity(intent);
            return true;
        }
    };    

    private static class HomeKeySwipeClickListener implements Preference.OnPreferenceClickListener{
    	private WeakReference<Activity> activity;
    	
    	HomeKeySwipeClickListener(Activity act){
    		activity = new WeakReference<Activity>(act);
    	}

    	@Override
		public boolean onPreferenceClick(Preference pref) {
	    	int select = -1;

	    	Intent intent = new Intent(activity.get(),GestureSettingsMenuDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	    	// Only the home-key swipe key is handled; it uses 4000 as both index extra and request
	    	// code, so onActivityResult refreshes the 4000 summary.
	    	if(pref.getKey().equals("sidelauncher_homekey_swipe_start")){
	    		select = 4000;
	    		intent.putExtra("homekey_swipe",true);
	    	}else{
	    		select = -1;
	    	}
    		if(select != -1){
    	    	
    	    	intent.putExtra("index", select);
        		activity.get().startActivityForResult(intent,select);
    		}
			return true;
		}
    	
    }

    private static class FloatingIconSizeChangeClickListener implements Preference.OnPreferenceClickListener{
    	private WeakReference<Activity> activity;
    	
    	FloatingIconSizeChangeClickListener(Activity act){
    		activity = new WeakReference<Activity>(act);
    	}
    	
		@Override
		public boolean onPreferenceClick(Preference pref) {
			// Maps the preference key to icon index 0 to 3; an unknown key sends -1.
			int index = -1;
			//どのフローティングアイコンかを決める
			if(pref.getKey().equals("sidelauncher_view_floating_icon_size_change"))
				index = 0;
			else if(pref.getKey().equals("sidelauncher_view_floating_icon2_size_change"))
				index = 1;
			else if(pref.getKey().equals("sidelauncher_view_floating_icon3_size_change"))
				index = 2;
			else if(pref.getKey().equals("sidelauncher_view_floating_icon4_size_change"))
				index = 3;

			// The service receives floating_icon_start_size_change_mode with the index; this
			// screen itself does not change.
			final Intent intent = new Intent(activity.get().getApplicationContext(), MainService.class);
            intent.setAction("floating_icon_start_size_change_mode");
	        intent.putExtra("floating_icon_index", index);
   			activity.get().startService(intent);

			return true;
		}
    }

    @Override
    protected void onDestroy() {
    	// The progress dialog is dismissed and dropped so a task that finishes later finds it null
    	// and skips it.
    	super.onDestroy();
    	// Also keeps a pending AppInfoLoadTask from opening the exclusion dialog.
    	appListReady = false;
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
    
	@Override
	protected void onPause() {
		// Cleared before pausing so a task finishing in the background does not show the exclusion
		// dialog.
		appListReady = false;
		super.onPause();
		// Unregistered here and registered again in onResume, so summary updates run only while
		// the screen is in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		// Opening a bar's settings screen sends a long mark for that bar; tapping a bar colour
		// sends a short one. Indexes are zero-based, and every click returns true.
		if(preference != null){
			int num = -1;
			if(preference.getKey().equals("sidelauncher_ignition_bar1_settings")) {
				num = 0;
				sendTempMarkBar(num,true);
			}else if(preference.getKey().equals("sidelauncher_ignition_bar2_settings")) {
				num = 1;
				sendTempMarkBar(num,true);
			}else if(preference.getKey().equals("sidelauncher_ignition_bar3_settings")) {
				num = 2;
				sendTempMarkBar(num,true);
			}else if(preference.getKey().equals("sidelauncher_ignition_bar4_settings")) {
				num = 3;
				sendTempMarkBar(num,true);
			}else if(preference.getKey().equals("sidelauncher_view_ignition_bar_color")) {
				num = 0;
				sendTempMarkBar(num,false);
			}else if(preference.getKey().equals("sidelauncher_view_ignition_bar2_color")) {
				num = 1;
				sendTempMarkBar(num,false);
			}else if(preference.getKey().equals("sidelauncher_view_ignition_bar3_color")) {
				num = 2;
				sendTempMarkBar(num,false);
			}else if(preference.getKey().equals("sidelauncher_view_ignition_bar4_color")) {
				num = 3;
				sendTempMarkBar(num,false);
			}
			
		}
				
		return true;
	}
	
	@Override
	protected void onResume() {
		// Set true on resume so a later AppInfoLoadTask completion opens its dialog.
		appListReady = true;
		super.onResume();
		// Re-registers the change listener removed in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // When change_to_english is set, the default locale and the base resources switch to
        // English each time the screen resumes.
        boolean show_filter = sharedPref.getBoolean("change_to_english",false);
        if(show_filter){
            Locale locale_en = Locale.ENGLISH;
            Locale.setDefault(locale_en);
            Configuration config;
            config = new Configuration();
            config.locale = locale_en;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Dispatches on key through a chain of checks, each ending in return, so at most one block
        // runs and an unmatched key does nothing. Most blocks refresh a summary, pause, then send
        // "show" to MainService so the bars and icons redraw with the new value.
        Intent intent;
        boolean bEnable = true;

        //IgnitionBar1:有効無効
        if(key.equals("sidelauncher_view_ignition_bar_enabled"))
        {
            // The enabled flag is read back and pushed into the checkbox, keeping the checkbox in
            // step with the stored value.
            bEnable = sharedPreferences.getBoolean(key, true);
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar_enabled");
            ch.setChecked(bEnable);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                // Pauses the calling thread for 500 ms before sending "show"; the other blocks
                // pause 100 ms or 500 ms the same way.
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            // Also marks bar 0 after the change.
            sendTempMarkBar(0, false);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar1_settings");
            // Read again for the summary, default true as in onCreate.
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            // The parent screen's list adapter is told its data changed so the nested screen's new
            // summary is drawn in that list.
            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_orientation_control"))
        {
            // Same value-to-title lookup as onCreate; an unmatched value leaves the summary empty.
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            // Bar 0 is marked after each layout change of bar 1.
            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_side"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar_side", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_side_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar_side");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_position"))
        {
            // Bar 1 position default "1", as in onCreate.
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar_position", "1");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_position_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar_position");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_length_factor"))
        {
            // 47 + 0 is 47. The formula matches onCreate: 60 shows 60*95/100+5 = 57+5 = 62%.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar_length_factor", 47 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_length_factor");
            seekbar.setSummary(String.valueOf(95 * value / 100 + 5) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_positon_adjust_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor");
            value = value - 25;
            // 25 shows 0% and 40 shows +15%; negative offsets carry their own minus sign.
            seekbar.setSummary(String.valueOf((value > 0 ? "+" : "") + value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_thickness_factor"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_thickness_factor");
            // 100 shows 36+2 = 38.
            seekbar.setSummary(String.valueOf(36 * value / 100 + 2));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_color"))
        {
            // A colour change only needs a redraw and a mark.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(0, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_haptics_feedback"))
        {
            // Haptics toggles the vibration time bar after telling the service.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar_haptics_vibration_time"))
        {
            // Shows the raw value, 50 by default, and redraws without marking the bar.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar_gesture_swipe_sensitivity"))
        {
            // Shows the offset from 50: 65 shows 15 and 35 shows -15.
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_swipe_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar_gesture_scroll_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_scroll_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar_gesture_long_press_duration"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar_gesture_long_press_duration");
            // The int sum is built before the string is appended, since + evaluates left to right:
            // 5 shows "600 ms".
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //IgnitionBar2
        if(key.equals("sidelauncher_view_ignition_bar2_enabled"))
        {
            // Bar 2 defaults to hidden, so false here.
            bEnable = sharedPreferences.getBoolean(key, false);
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar2_enabled");
            ch.setChecked(bEnable);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            // Bars 2 to 4 mark indexes 1 to 3.
            sendTempMarkBar(1, false);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar2_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar2_enabled", false);
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            // Same parent adapter refresh as bar 1.
            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        if(key.equals("sidelauncher_view_ignition_bar2_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar2_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_side"))
        {
            // Bar 2 side; same lookup as bar 1.
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar2_side", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_side_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_side");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_position"))
        {
            // Bar 2 position default "0".
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar2_position", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_position_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar2_position");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_length_factor"))
        {
            // Bar 2 length default 27, shown as 30%.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar2_length_factor", 27);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_length_factor");
            seekbar.setSummary(String.valueOf(95 * value / 100 + 5) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_positon_adjust_factor"))
        {
            // Centred at 25, as for bar 1.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar2_positon_adjust_factor", 25);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_positon_adjust_factor");
            value = value - 25;
            seekbar.setSummary(String.valueOf((value > 0 ? "+" : "") + value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_thickness_factor"))
        {
            // Default 44 shows 17.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar2_thickness_factor", 44);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_thickness_factor");
            seekbar.setSummary(String.valueOf(36 * value / 100 + 2));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(1, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_color"))
        {
            // For bars 2 to 4 the colour block marks the bar before requesting "show", whereas bar
            // 1 marks after.
            sendTempMarkBar(1, false);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_haptics_feedback"))
        {
            // Toggles bar 2's vibration time bar once the service is told.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar2_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar2_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar2_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar2_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar2_gesture_swipe_sensitivity"))
        {
            // Offset from 50, as for bar 1.
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar2_gesture_swipe_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_swipe_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar2_gesture_scroll_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar2_gesture_scroll_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_scroll_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar2_gesture_long_press_duration"))
        {
            // 20 shows 2100 ms.
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar2_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar2_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //IgnitionBar3
        if(key.equals("sidelauncher_view_ignition_bar3_enabled"))
        {
            // Bar 3 defaults to hidden.
            bEnable = sharedPreferences.getBoolean(key, false);
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar3_enabled");
            ch.setChecked(bEnable);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            // Index 2 marks bar 3.
            sendTempMarkBar(2, false);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar3_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar3_enabled", false);
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        if(key.equals("sidelauncher_view_ignition_bar3_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar3_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_side"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar3_side", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_side_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_side");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_position"))
        {
            // Bar 3 position default "2".
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar3_position", "2");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_position_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar3_position");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_length_factor"))
        {
            // Bar 3 length default 27.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar3_length_factor", 27);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_length_factor");
            seekbar.setSummary(String.valueOf(95 * value / 100 + 5) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_positon_adjust_factor"))
        {
            // Centred at 25.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar3_positon_adjust_factor", 25);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_positon_adjust_factor");
            value = value - 25;
            seekbar.setSummary(String.valueOf((value > 0 ? "+" : "") + value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_thickness_factor"))
        {
            // Default 44 shows 17.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar3_thickness_factor", 44);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_thickness_factor");
            seekbar.setSummary(String.valueOf(36 * value / 100 + 2));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(2, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_color"))
        {
            // Bar 3 colour: mark first, then redraw.
            sendTempMarkBar(2, false);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar3_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar3_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar3_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar3_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar3_gesture_swipe_sensitivity"))
        {
            // Offset from 50.
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar3_gesture_swipe_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_swipe_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar3_gesture_scroll_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar3_gesture_scroll_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_scroll_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar3_gesture_long_press_duration"))
        {
            // 100 ms steps above 100 ms.
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar3_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar3_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //IgnitionBar4
        if(key.equals("sidelauncher_view_ignition_bar4_enabled"))
        {
            // Bar 4 defaults to hidden.
            bEnable = sharedPreferences.getBoolean(key, false);
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar4_enabled");
            ch.setChecked(bEnable);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            // Index 3 marks bar 4.
            sendTempMarkBar(3, false);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar4_settings");
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar4_enabled", false);
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        if(key.equals("sidelauncher_view_ignition_bar4_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar4_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_side"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar4_side", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_side_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_side_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_side");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_position"))
        {
            // Bar 4 position default "0".
            String check = sharedPreferences.getString("sidelauncher_view_ignition_bar4_position", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_position_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_position_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_ignition_bar4_position");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_length_factor"))
        {
            // Bar 4 length default 47, shown as 49%.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar4_length_factor", 47 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_length_factor");
            seekbar.setSummary(String.valueOf(95 * value / 100 + 5) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_positon_adjust_factor"))
        {
            // Centred at 25.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar4_positon_adjust_factor", 25 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_positon_adjust_factor");
            value = value - 25;
            seekbar.setSummary(String.valueOf((value > 0 ? "+" : "") + value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_thickness_factor"))
        {
            // Default 44 shows 17.
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar4_thickness_factor", 44 + 0);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_thickness_factor");
            seekbar.setSummary(String.valueOf(36 * value / 100 + 2));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            sendTempMarkBar(3, false);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_color"))
        {
            // Bar 4 colour: mark first, then redraw.
            sendTempMarkBar(3, false);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_ignition_bar4_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_ignition_bar4_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_ignition_bar4_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_ignition_bar4_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar4_gesture_swipe_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar4_gesture_swipe_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_swipe_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar4_gesture_scroll_sensitivity"))
        {
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar4_gesture_scroll_sensitivity", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_scroll_sensitivity");
            seekbar.setSummary(String.valueOf(value - 50));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ignition_bar4_gesture_long_press_duration"))
        {
            // 20 shows 2100 ms.
            int value = sharedPreferences.getInt("sidelauncher_ignition_bar4_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ignition_bar4_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //FloatingIcon1
        if(key.equals("sidelauncher_view_floating_icon_enabled"))
        {
            // Floating icon blocks send "show" but mark no bar.
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_floating_icon_enabled");
            ch.setChecked(sharedPreferences.getBoolean(key, false));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon1_settings");
            // Read with default true for the summary; the value just written is what is returned.
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon_enabled", true);
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            // Refreshes the parent list so the icon screen's new summary shows.
            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_orientation_control"))
        {
            // Icon orientation reuses the bar orientation arrays.
            String check = sharedPreferences.getString("sidelauncher_view_floating_icon_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_floating_icon_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon_gesture_long_press_duration"))
        {
            // Icon 1 long press default 5: 600 ms.
            int value = sharedPreferences.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 5);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon_gesture_flick_sensitivity"))
        {
            // (value+10)*10: 40 shows 500.
            int value = sharedPreferences.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon_gesture_flick_sensitivity");
            seekbar.setSummary(String.valueOf((value + 10) * 10 ));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_fixed_position_x"))
        {
            // Fixed position coordinates only trigger a redraw; they have no summary here.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_fixed_position_y"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_effect"))
        {
            // Effect changes also only redraw.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_bg_color"))
        {
            // Background colour changes only redraw.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_transparency"))
        {
            // Plain percentage.
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_width"))
        {
            // The value is written back with setValue so the preference's own editor shows what is
            // stored, then the summary and the service follow.
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_width");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon_width", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon_height"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_height");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon_height", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        // FloatingIcon2
        if(key.equals("sidelauncher_view_floating_icon2_enabled"))
        {
            // Icon 2 enabled.
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_floating_icon2_enabled");
            ch.setChecked(sharedPreferences.getBoolean(key, false));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon2_settings");
            // Default true for the summary read, as for icon 1.
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon2_enabled", true);
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_floating_icon2_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_floating_icon2_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon2_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon2_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon2_gesture_long_press_duration"))
        {
            // Icon 2 long press reads default 20 here, shown as 2100 ms.
            int value = sharedPreferences.getInt("sidelauncher_floating_icon2_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon2_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon2_gesture_flick_sensitivity"))
        {
            // Icon 2 flick sensitivity.
            int value = sharedPreferences.getInt("sidelauncher_floating_icon2_gesture_flick_sensitivity", 40);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon2_gesture_flick_sensitivity");
            seekbar.setSummary(String.valueOf((value + 10) * 10 ));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_fixed_position_x"))
        {
            // Icon 2 position changes only redraw.
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_fixed_position_y"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_effect"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_bg_color"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_transparency"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon2_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon2_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_width"))
        {
            // Icon 2 width.
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon2_width");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon2_width", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon2_height"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon2_height");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon2_height", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        // FloatingIcon3
        if(key.equals("sidelauncher_view_floating_icon3_enabled"))
        {
            // Icon 3 enabled.
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_floating_icon3_enabled");
            ch.setChecked(sharedPreferences.getBoolean(key, false));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon3_settings");
            // Default true for the summary read.
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon3_enabled", true);
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_floating_icon3_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_floating_icon3_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon3_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon3_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon3_gesture_long_press_duration"))
        {
            // Icon 3 long press default 20.
            int value = sharedPreferences.getInt("sidelauncher_floating_icon3_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon3_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon3_gesture_flick_sensitivity"))
        {
            // Icon 3 flick sensitivity.
            int value = sharedPreferences.getInt("sidelauncher_floating_icon3_gesture_flick_sensitivity", 40);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon3_gesture_flick_sensitivity");
            seekbar.setSummary(String.valueOf((value + 10) * 10 ));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_fixed_position_x"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_fixed_position_y"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_effect"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_bg_color"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_transparency"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon3_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon3_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_width"))
        {
            // Icon 3 width.
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon3_width");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon3_width", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon3_height"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon3_height");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon3_height", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        // FloatingIcon4
        if(key.equals("sidelauncher_view_floating_icon4_enabled"))
        {
            // Icon 4 enabled.
            CheckBoxPreference ch = (CheckBoxPreference)findPreference("sidelauncher_view_floating_icon4_enabled");
            ch.setChecked(sharedPreferences.getBoolean(key, false));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon4_settings");
            // Default true for the summary read.
            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon4_enabled", true);
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);

            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            PreferenceScreen p = (PreferenceScreen)findPreference("sidelauncher_ignitionbar_floatingicon_settings");
            ((BaseAdapter)p.getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_orientation_control"))
        {
            String check = sharedPreferences.getString("sidelauncher_view_floating_icon4_orientation_control", "0");
            String disp = "";
            String[] keys = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_titles);
            String[] text = getResources().getStringArray(R.array.pref_ignition_bar_orientation_control_values);

            for(int i = 0; i < keys.length; i++) {
                if(check.equals(text[i]))
                    disp = keys[i];
            }
            ListPreference edit = (ListPreference)findPreference("sidelauncher_view_floating_icon4_orientation_control");
            edit.setSummary(disp);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_haptics_feedback"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            bEnable = sharedPreferences.getBoolean("sidelauncher_view_floating_icon4_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_haptics_vibration_time"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon4_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + " msec");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon4_gesture_long_press_duration"))
        {
            // Icon 4 long press default 20.
            int value = sharedPreferences.getInt("sidelauncher_floating_icon4_gesture_long_press_duration", 20);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon4_gesture_long_press_duration");
            seekbar.setSummary(String.valueOf(100 + value * 100 + " ms"));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_floating_icon4_gesture_flick_sensitivity"))
        {
            // Icon 4 flick sensitivity.
            int value = sharedPreferences.getInt("sidelauncher_floating_icon4_gesture_flick_sensitivity", 40);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_floating_icon4_gesture_flick_sensitivity");
            seekbar.setSummary(String.valueOf((value + 10) * 10 ));

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_fixed_position_x"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_fixed_position_y"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_effect"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_bg_color"))
        {
            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_transparency"))
        {
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon4_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_view_floating_icon4_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_width"))
        {
            // Icon 4 width.
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon4_width");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon4_width", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_view_floating_icon4_height"))
        {
            IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon4_height");
            int value = sharedPreferences.getInt("sidelauncher_view_floating_icon4_height", 130);
            p.setSummary(String.valueOf(value));
            p.setValue(value);

            intent = new Intent(context, MainService.class);
            intent.setAction("show");

            //サービスにも変更を伝える
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startService(intent);

            return;
        }

        //ブラックリスト
        if(key.equals("sidelauncher_blacklist_ignition_bar_settings"))
        {
            // The exclusion dialog's OK handler commits this key, which runs this block; the
            // summary follows whether the stored list is empty.
            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_blacklist_ignition_bar_settings");
            String lists = sharedPreferences.getString("sidelauncher_blacklist_ignition_bar_settings", "");
            bEnable = !lists.isEmpty();
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            // Refreshes the parent blacklist screen's list so the new summary appears there.
            Preference p = findPreference("sidelauncher_blacklist_settings");
            ((BaseAdapter)((PreferenceScreen)p).getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_blacklist_floating_icon_settings"))
        {
            PreferenceScreen barscreen = (PreferenceScreen)findPreference("sidelauncher_blacklist_floating_icon_settings");
            // Floating icon exclusion list, handled the same way.
            String lists = sharedPreferences.getString("sidelauncher_blacklist_floating_icon_settings", "");
            bEnable = !lists.isEmpty();
            barscreen.setSummary(bEnable ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
            SpannableString ss = new SpannableString(barscreen.getSummary());
            ForegroundColorSpan fcs = new ForegroundColorSpan(bEnable ? Color.argb(0xff, 0x00, 0x64, 0x64) : Color.argb(0xff, 0x32, 0x32, 0x32));
            ss.setSpan(fcs, 0, ss.length(), 0);
            barscreen.setSummary(ss);

            Preference p = findPreference("sidelauncher_blacklist_settings");
            ((BaseAdapter)((PreferenceScreen)p).getRootAdapter()).notifyDataSetChanged();

            return;
        }
        else if(key.equals("sidelauncher_blacklist_monitoring_interval"))
        {
            // Monitoring interval: 9 shows 1000ms.
            int value = sharedPreferences.getInt("sidelauncher_blacklist_monitoring_interval", 9);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_blacklist_monitoring_interval");
            seekbar.setSummary(String.valueOf((value + 1) * 100 ) + "ms");

            // No intent is sent; the static field in MainService is set directly in this process.
            MainService.pollIntervalMs = (value + 1) * 100;
            return;
        }

        //タイルエッジ太さ
        if(key.equals("sidelauncher_tileedge_thickness"))
        {
            // 0.25 per step: 13 shows 3.25.
            int value = sharedPreferences.getInt("sidelauncher_tileedge_thickness", 12);

            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_tileedge_thickness");
            float disp = (float)value * 0.25f;
            p2.setSummary(String.valueOf(disp));

            return;
        }

        //Side Launcherタイムアウト無効
        if(key.equals("sidelauncher_no_timeout"))
        {
            // The timeout bar is enabled only when "no timeout" is off.
            bEnable = sharedPreferences.getBoolean("sidelauncher_no_timeout", true);
            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_timeout");
            p2.setEnabled(!bEnable);

            return;
        }
        //Side Launcherタイムアウト時間
        else if(key.equals("sidelauncher_timeout"))
        {
            int value = sharedPreferences.getInt("sidelauncher_timeout", 120);

            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_timeout");
            // Same as onCreate: 150 gives (100+600)/100 = 7.0seconds.
            float disp = 100.0f + ((float)value*4);
            disp /= 100.0f;
            p2.setSummary(String.valueOf(disp) + "seconds");

            return;
        }
        //Side Launcherメニュー事のハプティクス
        else if(key.equals("sidelauncher_menu_haptics_feedback"))
        {
            //DBアップデートを通知
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Committing another key inside the listener calls this method again for
            // "sidelauncher_db_updated_flag", which matches no block.
            editor.putBoolean("sidelauncher_db_updated_flag", true);
            editor.commit();

            bEnable = sharedPreferences.getBoolean("sidelauncher_menu_haptics_feedback", false);
            SeekBarPreference p = (SeekBarPreference)findPreference("sidelauncher_menu_haptics_vibration_time");
            p.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_menu_haptics_vibration_time"))
        {
            // Also raises the database-updated flag.
            int value = sharedPreferences.getInt("sidelauncher_menu_haptics_vibration_time", 50);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_menu_haptics_vibration_time");
            seekbar.setSummary(String.valueOf(value) + "msec");

            //DBアップデートを通知
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("sidelauncher_db_updated_flag", true);
            editor.commit();

            return;
        }

        //Side Launcherアイコンサイズ
        else if(key.equals("sidelauncher_background_icon_size"))
        {
            // 10+value percent.
            int value = sharedPreferences.getInt("sidelauncher_background_icon_size", 60);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_background_icon_size");
            seekbar.setSummary(String.valueOf(10 + value) + "%");

            return;
        }
        else if(key.equals("sidelauncher_background_icon"))
        {
            // Icon background toggle enables the size bar.
            bEnable = sharedPreferences.getBoolean("sidelauncher_background_icon", false);
            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_background_icon_size");
            p2.setEnabled(bEnable);

            return;
        }

        //背景画像有効化
        else if(key.equals("sidelauncher_background_image_enable"))
        {
            // Enables or disables both background entries and the transparency bar, and switches
            // their icons between alpha 255 and the faded 30 used in onCreate.
            bEnable = sharedPreferences.getBoolean("sidelauncher_background_image_enable", false);
            IconPreferenceScreen p2 = (IconPreferenceScreen)findPreference("sidelauncher_background_image_portrait");
            IconPreferenceScreen p3 = (IconPreferenceScreen)findPreference("sidelauncher_background_image_landscape");
            SeekBarPreference p4 = (SeekBarPreference)findPreference("sidelauncher_background_image_transparency");
            p2.setEnabled(bEnable);
            if(p2.getIcon() != null) {
                p2.getIcon().setAlpha(bEnable ? 255 : 30);
            }
            p3.setEnabled(bEnable);
            if(p3.getIcon() != null) {
                p3.getIcon().setAlpha(bEnable ? 255 : 30);
            }
            p4.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_background_image_transparency"))
        {
            int value = sharedPreferences.getInt("sidelauncher_background_image_transparency", 100);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_background_image_transparency");
            seekbar.setSummary(String.valueOf(value) + "%");

            return;
        }

        //Side Launcher文字サイズ
        else if(key.equals("sidelauncher_title_size"))
        {
            // Read into a float so (value*4)/10 keeps the decimal: 25 shows 10.0 and 26 shows
            // 10.4.
            float value = sharedPreferences.getInt("sidelauncher_title_size", 25);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_title_size");
            seekbar.setSummary(String.valueOf((value*4) / 10.0f));
            return;
        }
        else if(key.equals("sidelauncher_no_title"))
        {
            // Hiding titles disables size, colour, lower-title and selected-adjust controls.
            bEnable = sharedPreferences.getBoolean("sidelauncher_no_title", false);

            ColorPickerPreference p1 = (ColorPickerPreference)findPreference("sidelauncher_title_color");
            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_title_size");
            CheckBoxPreference p3 = (CheckBoxPreference)findPreference("sidelauncher_lower_title");
            SeekBarPreference p4 =(SeekBarPreference)findPreference("sidelauncher_title_selected_adjust");

            p2.setEnabled(!bEnable);
            p4.setEnabled(!bEnable);
            p3.setEnabled(!bEnable);

            p1.setEnabled(!bEnable);

            return;
        }

        //ページ番号
        else if(key.equals("sidelauncher_page_size"))
        {
            // Page size uses the same float display.
            float value = sharedPreferences.getInt("sidelauncher_page_size", 25);

            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_page_size");
            seekbar.setSummary(String.valueOf((value*4) / 10.0f));
            return;
        }
        else if(key.equals("sidelauncher_no_page"))
        {
            // Hiding page names disables their size and colour.
            bEnable = sharedPreferences.getBoolean("sidelauncher_no_page", false);

            ColorPickerPreference p1 = (ColorPickerPreference)findPreference("sidelauncher_page_color");
            SeekBarPreference p2 = (SeekBarPreference)findPreference("sidelauncher_page_size");

            p2.setEnabled(!bEnable);

            p1.setEnabled(!bEnable);

            return;
        }

        else if(key.equals("sidelauncher_menu_animation"))
        {
            // Menu animation enables the speed and light-ignition options.
            bEnable = sharedPreferences.getBoolean("sidelauncher_menu_animation", false);

            SeekBarPreference p3 = (SeekBarPreference)findPreference("sidelauncher_animation_speed");
            CheckBoxPreference p4 = (CheckBoxPreference)findPreference("sidelauncher_menu_animation_light_ignition");

            p3.setEnabled(bEnable);
            p4.setEnabled(bEnable);

            return;
        }
        else if(key.equals("sidelauncher_menu_animation_page"))
        {
            // Page animation default true.
            bEnable = sharedPreferences.getBoolean("sidelauncher_menu_animation_page", true);

            SeekBarPreference p1 =(SeekBarPreference)findPreference("sidelauncher_animation_page_speed");
            p1.setEnabled(bEnable);

            return;
        }

        //スクリーンキーボードの状態を取得するサービスの有効化
        else if(key.equals("sidelauncher_softkeyboard_monitor_enabled")) {
            // Starts or stops the soft keyboard monitor in MainService, without a pause.
            boolean enable = sharedPreferences.getBoolean(key, false);
            if(enable) {
                intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.sublauncher.controller.MainService.start_softkeyboard_monitor");
            } else {
                intent = new Intent(context, MainService.class);
                intent.setAction("com.lansator.sublauncher.controller.MainService.stop_softkeyboard_monitor");
            }

            //サービスにも変更を伝える
            startService(intent);

            return;
        }
        else if(key.equals("sidelauncher_ecomode_battery_threshold")) {
            SeekBarPreference seekbar = (SeekBarPreference)findPreference("sidelauncher_ecomode_battery_threshold");

            // Shows the percentage and a second line of explanation; an unset value reads 40 here.
            int ratio = sharedPreferences.getInt("sidelauncher_ecomode_battery_threshold", 40);
            String disp = String.valueOf(ratio) + "%";
            disp += "\n" + getString(R.string.sidelauncher_ecomode_battery_threshold_summary);
            seekbar.setSummary(disp);

            return;
        }

    }

	class CheckableItemView extends LinearLayout {
		/**
		 * Checkbox inside the inflated row; a tap on the row toggles it.
		 */
		private CheckBox checkBox;

		public CheckableItemView(Context context) {
			// Row view for both list dialogs: inflates the checkbox row layout and adds it as the
			// only child.
			super(context);

			// Inflate layout
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(inflater);
			// Inflated with attachToRoot false and added explicitly by addView below.
			View v = li.inflate(R.layout.list_checkbox_link_item_with_image,
					this, false);
			checkBox = (CheckBox) v.findViewById(R.id.checkbox);
			// A tap anywhere on the row flips the checkbox, which fires the adapter's change
			// listener and updates the flag list.
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					checkBox.setChecked(!checkBox.isChecked());
				}

			});
			addView(v);
		}

	}

	private static class OffTimerClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Held weakly; the listener uses it for the dialog, preferences and summary updates.
		 */
		private WeakReference<Activity> activityRef;

		OffTimerClickListener(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {

			// Builds the off-timer dialog with an enable checkbox and start and end time fields,
			// each writing straight to preferences.
			AlertDialog dialog = new AlertDialog.Builder(activityRef.get()).create();
			dialog.setTitle(R.string.off_timer_title);

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) activityRef.get()
					.getSystemService(inflater);
			View root = li.inflate(R.layout.preference_dialog_click_black_offtimer, null);
			final TextView startTime = (TextView) root.findViewById(R.id.start2);
			final TextView endTime = (TextView) root.findViewById(R.id.end2);
			final LinearLayout layout = (LinearLayout) root.findViewById(R.id.starttime);
			final CheckBox enable = (CheckBox) root.findViewById(R.id.checkBox_offtimer_enable);
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activityRef.get().getApplicationContext());

			// Enabled shows the time fields at full strength and clickable; disabled dims them to
			// 0.3 alpha, or hides them before Honeycomb, and makes them unclickable.
			final boolean off_timer_enabled = prefs.getBoolean("black_filter_offtimer_enabled", false);
			if(off_timer_enabled) {
				enable.setChecked(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					layout.setAlpha(1.0f);
				} else {
					layout.setVisibility(View.VISIBLE);
				}
				startTime.setClickable(true);
				endTime.setClickable(true);
			} else {
				enable.setChecked(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					layout.setAlpha(0.3f);
				} else {
					layout.setVisibility(View.INVISIBLE);
				}
				startTime.setClickable(false);
				endTime.setClickable(false);
			}
			enable.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked){
							// Checking stores the flag at once and updates the settings entry's
							// summary; the dialog has no Cancel, so changes stay even if it is
							// dismissed.
							if (isChecked) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("black_filter_offtimer_enabled", true);
								editor.commit();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									layout.setAlpha(1.0f);
								} else {
									layout.setVisibility(View.VISIBLE);
								}
								startTime.setClickable(true);
								endTime.setClickable(true);
								PreferenceActivity localPrefs = (PreferenceActivity)activityRef.get();
								Preference pref = localPrefs.findPreference("sidelauncher_blackfilter_offtimer");
								// Times are minutes after midnight, 0 when unset.
								final int startt = prefs.getInt("black_filter_offtimer_starttime", 0);
								final int endt = prefs.getInt("black_filter_offtimer_endtime", 0);
								final String start_hour = PrefsBackup.formatMinutes(startt);
								final String end_hour = PrefsBackup.formatMinutes(endt);
								String summary = activityRef.get().getString(R.string.pref_sum_start) +
										"  " + start_hour + "-" + end_hour ;
								pref.setSummary(summary);
							} else {
								// Unchecking stores false and shows the plain summary.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("black_filter_offtimer_enabled", false);
								editor.commit();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									layout.setAlpha(0.3f);
								} else {
									layout.setVisibility(View.INVISIBLE);
								}
								startTime.setClickable(false);
								endTime.setClickable(false);
								PreferenceActivity localPrefs = (PreferenceActivity)activityRef.get();
								Preference pref = localPrefs.findPreference("sidelauncher_blackfilter_offtimer");
								pref.setSummary(activityRef.get().getString(R.string.pref_sum_summery));
							}
						}
					});

			final int startt = prefs.getInt("black_filter_offtimer_starttime", 0);
			final int endt = prefs.getInt("black_filter_offtimer_endtime", 0);
			String start_str = PrefsBackup.formatMinutes(startt);
			String end_str = PrefsBackup.formatMinutes(endt);
			startTime.setText(start_str);
			endTime.setText(end_str);

			startTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the stored start each click so the picker opens at the latest value:
					// 90 opens at 1:30.
					int startt = prefs.getInt("black_filter_offtimer_starttime", 0);
					final int min = startt % 60;
					final int hour = startt / 60;
					new TimePickerDialog(activityRef.get(),
							new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(
										TimePicker view,
										int hourOfDay,
										int minute) {
									SharedPreferences.Editor editor = prefs.edit();
									// Stored as hour*60+minute: 22:30 becomes 1350.
									final int hm_int = hourOfDay * 60 + minute;
									editor.putInt("black_filter_offtimer_starttime", hm_int);
									editor.commit();
									final String hm = PrefsBackup.formatMinutes(hm_int);
									String hour_str = hm;
									startTime.setText(hour_str);
									PreferenceActivity localPrefs = (PreferenceActivity)activityRef.get();
									Preference pref = localPrefs.findPreference("sidelauncher_blackfilter_offtimer");
									final int endt = prefs.getInt("black_filter_offtimer_endtime", 0);
									String end_hour = PrefsBackup.formatMinutes(endt);
									String summary = activityRef.get().getString(R.string.pref_sum_start) +
											"  " + hour_str + "->" + end_hour;
									// The summary is rebuilt from the new start and the stored
									// end.
									pref.setSummary(summary);
								}
							}, hour, min, true).show();
				}
			});
			endTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// End time picker, same scheme.
					int endt = prefs.getInt("black_filter_offtimer_endtime", 0);
					final int min = endt % 60;
					final int hour = endt / 60;
					new TimePickerDialog(activityRef.get(),
							new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(
										TimePicker view,
										int hourOfDay,
										int minute) {
									SharedPreferences.Editor editor = prefs.edit();
									// 7:05 becomes 425.
									final int hm_int = hourOfDay * 60 + minute;
									editor.putInt("black_filter_offtimer_endtime", hm_int);
									editor.commit();
									final String hm = PrefsBackup.formatMinutes(hm_int);
									String hour_str = hm;
									endTime.setText(hour_str);
									PreferenceActivity localPrefs = (PreferenceActivity)activityRef.get();
									Preference pref = localPrefs.findPreference("sidelauncher_blackfilter_offtimer");
									final int startt = prefs.getInt("black_filter_offtimer_starttime", 0);
									String start_hour = PrefsBackup.formatMinutes(startt);
									String summary = activityRef.get().getString(R.string.pref_sum_start) +
											"  " + start_hour + "->" + hour_str ;
									pref.setSummary(summary);
								}
							}, hour, min, true).show();
				}
			});
			dialog.setView(root);

			// OK only dismisses; every value was already saved.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activityRef.get().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog.show();

			// true if the click was handled
			return true;
		}
	}

	public class AppInfoLoadTask extends AsyncTask<String, Integer, Long> {
		/**
		 * 1 selects the floating icon list after the rebuild; any other value the ignition bar
		 * list.
		 */
		int mode = 0;
		/**
		 * Owner of the progress dialog; passed to showBlacklistDialog afterwards.
		 */
		Activity activity;

		public AppInfoLoadTask(Activity activity, int mode) {
			this.activity = activity;
			this.mode = mode;
		}

		@Override
		protected Long doInBackground(String... params) {
			// Rebuilds the app list database from the installed applications
			// that have a launch intent.

			// for application list.
			PackageManager package_manager = getPackageManager();
			// Lists installed packages, including uninstalled-with-data and disabled ones, sorted
			// by display label.
			List<ApplicationInfo> list = package_manager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES
							| PackageManager.GET_DISABLED_COMPONENTS);
			Collections.sort(list,
					new ApplicationInfo.DisplayNameComparator(package_manager));
			final PackageManager pm_context = context.getPackageManager();
			if (list == null)
				return 123L;

			if(appListDb == null) {
				appListDb = new AppPackageDb(getApplicationContext());
			}
			if(appListDb != null) {
				// Runs in one transaction: the old rows are deleted and every launchable app
				// inserted again.
				appListDb.open();
				appListDb.beginTransaction();
				appListDb.deleteAll();
				int list_cnt = list.size();
				for (int j = 0; j < list_cnt; j++) {
					ApplicationInfo entry = (ApplicationInfo) list.get(j);
					if(entry == null) {
						// Progress is a percentage of packages processed: package 50 of 200
						// reports 25.
						publishProgress((j*100) / list_cnt);
						continue;
					}
					// Packages without a launch intent are skipped, so only launchable apps enter
					// the table.
					if (package_manager.getLaunchIntentForPackage(entry.packageName) == null) {
						publishProgress((j*100) / list_cnt);
						continue; // no launch intent - not an application entry.
					}
					String label = null;
					if(entry != null) {
						label = package_manager.getApplicationLabel(entry).toString();
					}

					String pName;
					if(entry == null) {
						pName = null;
					} else {
						pName = entry.packageName;
					}
					Drawable icon = null;
					// From Oreo on, adaptive icons are flattened: background and foreground are
					// layered, drawn into a bitmap of their intrinsic size, and passed to
					// ImageCropper.crop.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pName != null) {
						Drawable realIcon = null;
						try {
							realIcon = pm_context.getApplicationIcon(pName);
						} catch (PackageManager.NameNotFoundException | NullPointerException e) {
							realIcon = null;
						}
						try {
							if (realIcon instanceof AdaptiveIconDrawable) {
								// Flatten the adaptive icon layers into a cropped bitmap.
								AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) realIcon;
								Drawable[] layers = new Drawable[2];
								layers[0] = adaptiveIcon.getBackground();
								layers[1] = adaptiveIcon.getForeground();
								LayerDrawable layerDrawable;
								layerDrawable = new LayerDrawable(layers);
								Bitmap bitmap;
								bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(bitmap);
								layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
								layerDrawable.draw(canvas);
								Bitmap oimg = ImageCropper.crop(bitmap);
								// The uncropped bitmap is recycled once the cropped copy exists.
								bitmap.recycle();
								bitmap = null;
								icon = new BitmapDrawable(context.getResources(), oimg);
							} else {
								icon = realIcon;
							}
						} catch(NullPointerException e) {
							// keep the adaptive icon as it is.
							icon = realIcon;
						}
					} else {
						try {
							// Before Oreo the icon is loaded directly; out-of-memory leaves it
							// null.
							icon = entry.loadIcon(pm_context);
						}catch( OutOfMemoryError e) {
							icon = null;
						}
					}
					BitmapDrawable bidr = null;
					// Only BitmapDrawables give up their bitmap; other drawable kinds get the
					// default image.
					if(icon instanceof BitmapDrawable) {
						bidr  = (BitmapDrawable)icon;
					}
					Bitmap bmp  = null;
					if(entry == null) {
						bidr = null;
					}
					if (bidr != null) {
						bmp = bidr.getBitmap();
					} else {
						// Default icon.
						bmp = BitmapFactory.decodeResource(getResources(),
								R.drawable.blacklist_ignition_bar_black);
					}
					// Icons over 40000 pixels in area are scaled to exactly 200 by 200: a 256 by
					// 256 icon (65536 pixels) is scaled, 192 by 192 (36864) is kept.
					int pixel = 200*200; // 40000
					if(bmp != null) {
						if(bmp.getWidth()*bmp.getHeight() >pixel) {
							bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
						}
					}
					appListDb.insert(label, bmp, pName);
					publishProgress((j*100) / list_cnt);
				}

				// update flag for appcheck list.
				SharedPreferences.Editor prefe = PreferenceManager
						.getDefaultSharedPreferences(context).edit();
				// The update flag is set to 1 before the transaction ends, so later openings use
				// the table without rebuilding.
				prefe.putLong("sidelauncher_blacklist_applist_db_update_flag",
						1);
				prefe.commit();
				appListDb.setTransactionSuccessful();
				appListDb.endTransaction();
				appListDb.close();
			}
			// The return value is not read by onPostExecute.
			return 123L;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Long result) {
			// The progress dialog is always dismissed; the blacklist dialog is opened only when
			// appListReady is true.
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// mode 1 opens the floating icon list, anything else the ignition bar list.
			if(appListReady) {
				if (mode == 1) {
					showBlacklistDialog(activity, 1);
				} else {
					showBlacklistDialog(activity, 0);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Create the progress Dialog
			progressDialog = new ProgressDialog(this.activity);
			// set the title
			progressDialog.setTitle("Please wait");
			// set the message to display
			progressDialog.setMessage("Updating info...");
			// Set the progress style
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// not cancelable
			progressDialog.setCancelable(false);
			// Initial max value of progress
			progressDialog.setMax(100);
			// Range 0..100 matches the percentages published from doInBackground. The dialog is
			// not cancelable, so it stays until onPostExecute or onDestroy dismisses it.
			progressDialog.setProgress(0);
			// show the progress dialog.
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if(progressDialog != null) {
				// values[0] is the percentage from publishProgress.
				progressDialog.setProgress(values[0]);
			}
		}

	}

	static class ViewHolder {
		/**
		 * Cached child views of one exclusion list row.
		 */
		TextView label;
		ImageView icon;
		CheckBox checkBox;
	}

	public class AppListAdapter extends ArrayAdapter<AppEntry> {

		public AppListAdapter(Context context, List<AppEntry> entries) {
			// Layout id 0 is never inflated, since getView builds its rows itself.
			super(context, 0, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are CheckableItemView instances; their child views are looked up once and
			// cached in the tag.
			if (convertView == null) {
				convertView = new CheckableItemView(context);
				holder = new ViewHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.name_pane);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.imageView_pane1);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// calc thumbnail size.
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			float scale = dm.scaledDensity;
			// The thumbnail limit is 50 times scaledDensity: 150 px at 3.0.
			int thumlen = (int) (50 * scale);

			holder.icon.setAdjustViewBounds(true);
			holder.icon.setMaxWidth(thumlen);
			holder.icon.setMaxHeight(thumlen);
			holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

			// Positions past the end of appEntries are returned unbound.
			if (position < appEntries.size()) {
				AppEntry a = appEntries.get(position);
				String packageName = null;
				Drawable icon = null;
				String name = "";
				if(a == null) {
					packageName = null;
					name = null;
				} else {
					name = (String) a.label;
				}
				 if(a != null) {
					 packageName = a.packageName;
				 }
				Drawable drwIcon=a.icon;
				BitmapDrawable b = null;
				if (drwIcon instanceof BitmapDrawable) {
					b = (BitmapDrawable) drwIcon;
				}
				if(a == null) {
					b = null;
				}
				// A missing or non-bitmap icon is replaced by the stock blacklist image.
				if(b == null) {
					Bitmap bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.blacklist_ignition_bar_black);
					b = new BitmapDrawable(bmp);
				}
				if (b != null) {
					icon = b;
				} else {
					icon = drwIcon;
				}
				holder.label.setText(name);
				// Scaled to launcher icon size at density 1.0 before the view's maximum size
				// applies.
				holder.icon.setImageDrawable((scaleIcon(icon, 1.0f)));
				// Tag and listener are set before setChecked, so the callback fired by setChecked
				// writes this position's slot with its own value instead of a slot from the row's
				// earlier use.
				holder.checkBox.setTag(position);
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								CheckBox box = (CheckBox) buttonView;
								int pos = (Integer) box.getTag();
								blacklistFlags.set(pos, isChecked);
							}
						});
				// The stored flag decides the checkbox state every time the row is bound.
				boolean checked = blacklistFlags.get(position);
				holder.checkBox.setChecked(checked);
			}
			return convertView;
		}
	}

    private static class ConfirmRebuildClickListener implements Preference.OnPreferenceClickListener {
        /**
         * Held weakly; used for the dialog, database and preferences.
         */
        private WeakReference<Activity> activityRef;

        ConfirmRebuildClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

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
                        // If the database cannot be opened the click does nothing more.
                        db = app_db_helper.getWritableDatabase();
                    }
                    catch (SQLiteException e) {
                        app_db_helper.close();
                        return;
                    }
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityRef.get().getApplicationContext());
                    // Example with the defaults 2 and 2: (2+2)*(2+1) = 12 slots per page; page
                    // count "2" gives 1 extra page, 12 + 1*12 = 24, so indexes 0 to 23 are
                    // cleared.
                    int numIconRow = pref.getInt("sidelauncher_view_icon_count_per_row", 2);
                    int numIconCol = pref.getInt("sidelauncher_view_icon_count_per_column", 2);
                    int icon_page_max = (numIconRow + 2) * (numIconCol + 1);
                    // A page count below 1 is clamped to one page.
                    int max_page = Integer.parseInt(pref.getString("sidelauncher_max_page_count", "2")) - 1;
                    if(max_page < 0) max_page=0;
                    icon_page_max += max_page * icon_page_max;
                    // All deletions share one transaction.
                    db.beginTransaction();
                    Cursor c = null;
                    try {
                        try {
                            // Each index is queried first and deleted only when a row exists; rows
                            // at or above icon_page_max, such as the gesture slots from 1001 when
                            // the capacity is 24, are kept.
                            for(int i=0; i < icon_page_max; i++){
                                if (c != null) c.close();
                                c = db.query(
                                        "registered_app", // The table to query
                                        null, // The columns to return
                                        "local_index = ?", // The columns for the where clause
                                        new String[]{String.valueOf(i)}, // The values for the where clause
                                        null, // don't group the rows
                                        null, // don't filter by row groups
                                        null // The sort order
                                );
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
                    // Tells other parts the registered app data changed.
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

    private static class BackgroundImageClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        BackgroundImageClickListener(SettingsTabSideLauncherActivity activity) {
            activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // 101 and 102 match the background branches of onActivityResult.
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
            String fn = pref.getString(fnm, "");
            // With no image stored the source chooser opens at once; otherwise the user picks
            // between replacing and deleting.
            if(fn.equals("")) {
                activityRef.get().showImageSourceDialog(index);
            }else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityRef.get());
                alertDialog.setTitle(activityRef.get().getString(R.string.dialog_bgimage_select_title));
                alertDialog.setPositiveButton(activityRef.get().getString(R.string.dialog_bgimage_select_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                        // Delete empties the stored name, sets the update flag and clears the
                        // icon; the file itself stays in app storage.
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
                            // An empty value is the "no image" state that onCreate and
                            // loadBackgroundImages check.
                            edit.putString(fn, "");
                            edit.putBoolean("sidelauncher_background_image_update_flag", true);
                            edit.commit();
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

    private static class ResetFloatingIconPositionClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<Activity> activityRef;

        ResetFloatingIconPositionClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // 確認ダイアログの表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityRef.get());
            // Asks for confirmation before resetting.
            alertDialog.setMessage(R.string.dialog_sidelauncher_reset_floating_icon_position);
            alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // ダイアログは閉じる
                    dialog.dismiss();
                    String action = "floating_icon_reset_size_position";
                    // Key maps to icon index 0 to 3, -1 otherwise.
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
                    // floating_icon_reset_size_position with the index is sent to MainService.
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

    private static class FloatingIconImageClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        FloatingIconImageClickListener(SettingsTabSideLauncherActivity activity) {
            activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // 501 to 504 per icon key; unknown keys do nothing.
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

    private static class FloatingIconGestureClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        FloatingIconGestureClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	Intent intent = new Intent(activityRef.get(),  GestureSettingsMenuDialogActivity.class);
        	// Every listed key sets floating_icon true; the index is both request code and
        	// registered_app local_index.
        	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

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

        	// Request code equals index, so onActivityResult refreshes this gesture's summary.
        	if(index != -1){
        		intent.putExtra("index", index);
        		activityRef.get().startActivityForResult(intent, index);
        	}
        	return true;
        }
    }

    private static class PageNameChangeClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        PageNameChangeClickListener(SettingsTabSideLauncherActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Same target as OpenPageNameClickListener.
            Intent intent = new Intent(activityRef.get().getApplicationContext(), PageNameChangeActivity.class);
            activityRef.get().startActivity(intent);
            return true;
        }
    }

    static class ViewHolder2 {
        /**
         * Cached child views of one shortcut row.
         */
        TextView labelView;
        ImageView iconView;
        CheckBox checkBox;
    }
    public class AppEntryAdapter extends ArrayAdapter<AppEntry> {

        public AppEntryAdapter(Context context, List<AppEntry> objects) {
            super(context, 0, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder2 holder;
            View view = null;

            // New rows are built and their children cached in the tag.
            if (convertView == null) {
                view = new CheckableItemView(context);

                // Creates a ViewHolder and stores references to the child views
                // we want to bind data to.
                holder = new ViewHolder2();
                holder.labelView = (TextView) view.findViewById(R.id.label);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

                view.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the child views.
                view = convertView;
                holder = (ViewHolder2) view.getTag();
            }

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            // Icon limit is 50 times scaledDensity.
            float dipValue = (float) (metrics.scaledDensity * 50);
            int iconSize = (int) dipValue;

            holder.iconView.setAdjustViewBounds(true);
            holder.iconView.setMaxWidth(iconSize);
            holder.iconView.setMaxHeight(iconSize);
            holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

            String label = "";
            Drawable icon = null;

            // Bind the data efficiently with the holder.
            if ( position < items.size()) {
                BlacklistEntry item = null;
                item = (BlacklistEntry)items.get(position);
                if( item != null) {
                    label = item.label.toString();
                    icon = item.icon;
                }
                // Missing icons use the app's launcher icon.
                if( icon == null){
                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    icon = new BitmapDrawable(b);
                }
                holder.labelView.setText(label);
                // Scaled at 1.85, larger than the exclusion list's 1.0.
                holder.iconView.setImageDrawable(scaleIcon(icon, 1.85f));
                // Tag, then listener, then setChecked, as in AppListAdapter, so the callback
                // writes the current row's slot.
                holder.checkBox.setTag(Integer.valueOf(position));
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        CheckBox cb = (CheckBox) buttonView;
                        int position = ((Integer) cb.getTag()).intValue();
                        checkedStates.set(position, Boolean.valueOf(isChecked));

                    }
                });

                // Checkbox
                boolean checked = (checkedStates.get(position)).booleanValue();
                holder.checkBox.setChecked(checked);
            }
            return view;
        }
    }

    private static class StoragePathClickListener implements Preference.OnPreferenceClickListener {

        /**
         * Held weakly; used for the permission check and dialog.
         */
        private WeakReference<PreferenceActivity> activityRef;
        StoragePathClickListener(PreferenceActivity internalPreferGeneral) {
            this.activityRef = new WeakReference<>(internalPreferGeneral);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // On Marshmallow and later without write permission, RequestStoragePermissionActivity
            // opens instead and the path is not shown.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if( permissionCheck != PackageManager.PERMISSION_GRANTED){
                    activityRef.get().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityRef.get().startActivity(intent);

                    return true;
                }
            }

            // Same folder the backup helpers use.
            String dbPath = Environment.getExternalStorageDirectory().getPath();
            dbPath = dbPath + "/" + activityRef.get().getPackageName();
            File file = new File(dbPath);
            if (!file.exists()) {
                if(file.mkdirs()) {
                }
                else{
                    // If the folder cannot be created, an error message is shown in place of the
                    // path.
                    dbPath = "Error... Check/ensure storage permission enabled.";
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setMessage(dbPath)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return true;
        }
    }

    private static class ResetDatabaseClickListener implements Preference.OnPreferenceClickListener {

        private WeakReference<PreferenceActivity> activityRef;
        ResetDatabaseClickListener(PreferenceActivity internalPreferGeneral) {
            this.activityRef = new WeakReference<>(internalPreferGeneral);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Same permission gate as the folder entry.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if( permissionCheck != PackageManager.PERMISSION_GRANTED){
                    activityRef.get().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityRef.get().startActivity(intent);

                    return true;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setMessage( R.string.sidelauncher_revert_db_confirm)
                    .setCancelable(false)
                    .setPositiveButton( R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Restores in order: registered apps, images, shortcuts, then
                                    // preferences. An exception skips later steps, leaving their
                                    // flags false so the toast reports them as failed.
                                    dialog.cancel();
                                    boolean database_restored = false;
                                    boolean images_restored = false;
                                    boolean prefs_restored = false;
                                    try {
                                        database_restored = RegisteredAppDbHelper.copySdToDb(activityRef.get());
                                        images_restored = restoreImagesFromSd(activityRef.get());
                                        ShortcutDatabase.restoreDbFromSd(activityRef.get());
                                        // The change listener is removed first so restored keys do
                                        // not run onSharedPreferenceChanged one by one.
                                        activityRef.get().getPreferenceScreen().getSharedPreferences().
                                                unregisterOnSharedPreferenceChangeListener(
                                                        (SharedPreferences.OnSharedPreferenceChangeListener) activityRef.get());
                                        prefs_restored = PrefsBackup.restorePreferences(activityRef.get());
                                    } catch (IOException e) {
                                    } catch (InvalidKeyException e) {
                                    } catch (NoSuchAlgorithmException e) {
                                    } catch (NoSuchPaddingException e) {
                                    } catch (ClassNotFoundException e) {
                                    }

                                    StringBuilder message = new StringBuilder();
                                    message.append((database_restored) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_db_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_db_error));
                                    message.append("\n\n");
                                    message.append((images_restored) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_image_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_image_error));
                                    message.append("\n\n");
                                    message.append((prefs_restored) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_restore_shared_prefs_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_revert_shared_prefs_error));

                                    message.append("\n\n");
                                    message.append(activityRef.get().getResources().getString( R.string.sidelauncher_revert_require_restart));

                                    Toast.makeText(activityRef.get(), message.toString(),
                                            Toast.LENGTH_LONG).show();

                                    Context ctx = activityRef.get();
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

                                    SharedPreferences.Editor editor = sp.edit();
                                    // Both app list flags at 0 force a rebuild next time; the
                                    // others ask for reloading registered data and backgrounds and
                                    // the settings page at service restart.
                                    editor.putLong("sidelauncher_applist_db_update_flag", 0);
                                    editor.putLong("sidelauncher_blacklist_applist_db_update_flag",
                                            0);
                                    editor.putBoolean("sidelauncher_db_updated_flag", true);
                                    editor.putBoolean("sidelauncher_background_image_update_flag", true);
                                    editor.putBoolean("start_settings_page_at_service_restart",
                                            true);

                                    editor.commit();
                                    // MainService's loaders and the background icons are refreshed
                                    // from the restored data at once.
                                    MainService.loadIgnitionBarItems(activityRef.get());
                                    MainService.loadFloatingIconConfig(activityRef.get());
                                    MainService.loadPreviousAppItem(activityRef.get());
                                    loadBackgroundImages(activityRef.get());
                                    Handler handler=new Handler();
                                    Runnable runnable =new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(activityRef.get(), RestartActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activityRef.get().startActivity(intent);
                                        };
                                    };
                                    // RestartActivity is started 3000 ms later through a Handler
                                    // on this thread.
                                    handler.postDelayed(runnable, 3000);
                                }
                            })
                    .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
    }

    private static class CheckDatabaseClickListener implements Preference.OnPreferenceClickListener {

        private WeakReference<Activity> activityRef;
        CheckDatabaseClickListener(Activity internalPreferGeneral) {
            this.activityRef = new WeakReference<Activity>(internalPreferGeneral);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if( permissionCheck != PackageManager.PERMISSION_GRANTED){
                    activityRef.get().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityRef.get().startActivity(intent);

                    return true;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());

            builder.setMessage( R.string.sidelauncher_backup_db_confirm)
                    .setCancelable(false)
                    .setPositiveButton( R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Backs up registered apps, images, shortcuts and preferences
                                    // in that order; an exception skips the rest.
                                    dialog.cancel();
                                    boolean database_backedup = false;
                                    boolean images_backedup = false;
                                    boolean shortcuts_backedup = false;
                                    boolean prefs_backedup = false;
                                    try {

                                        database_backedup = RegisteredAppDbHelper.copyDbToSd(activityRef.get());
                                        images_backedup = backupImagesToSd(activityRef.get());
                                        shortcuts_backedup = ShortcutDatabase.backupDbToSd(activityRef.get());
                                        prefs_backedup = PrefsBackup.backupPreferences(activityRef.get());

                                    } catch (IOException e) {
                                    } catch (NoSuchAlgorithmException e) {
                                    } catch (NoSuchPaddingException e) {
                                    } catch (InvalidKeyException e) {
                                    }

                                    // The shortcut result is not in the message; it only counts
                                    // toward re-enabling restore.
                                    StringBuilder message = new StringBuilder();
                                    message.append((database_backedup) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_db_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_db_error));
                                    message.append("\n\n");
                                    message.append((images_backedup) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_image_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_image_error));
                                    message.append("\n\n");
                                    message.append((prefs_backedup) ?
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_shared_prefs_ok) :
                                            activityRef.get().getResources().getString( R.string.sidelauncher_backup_shared_prefs_error));

                                    Toast.makeText(activityRef.get(), message.toString(),
                                            Toast.LENGTH_LONG).show();
                                    // After any success the restore entry's enabled state comes
                                    // from hasBackupOnSd.
                                    if (( database_backedup) || (images_backedup) || (prefs_backedup) || (shortcuts_backedup)) {
                                        ((PreferenceActivity)activityRef.get()).findPreference( "sidelauncher_revert_db_from_sd").setEnabled(
                                                RegisteredAppDbHelper.hasBackupOnSd(activityRef.get()));
                                    }
                                }
                            })
                    .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    }

    private static class GestureSettingsClickListener implements Preference.OnPreferenceClickListener {

        /**
         * Held weakly; starts the gesture picker for result.
         */
        private WeakReference<Activity> activityRef;
        GestureSettingsClickListener(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Intent intent = new Intent(activityRef.get(), GestureSettingsMenuDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // The index tells the bar (or launcher tile) and the gesture, and is also the request code
            int index = -1;
            // Bars use 1001 plus 100 per bar plus the gesture digit, with igniation_bar true; tile
            // flicks use 2001 and 2002 with both flags false.
            if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_scroll_horizontal")) {
                index = 1001;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar_gesture_scroll_down")) {
                index = 1002;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_scroll_up")) {
                index = 1003;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_single_tap")) {
                index = 1004;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar_gesture_double_tap")) {
                index = 1005;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_long_press")) {
                index = 1006;
                intent.putExtra("igniation_bar", true);
            }
            else if (preference.getKey().equals("sidelauncher_ignition_bar2_gesture_scroll_horizontal")) {
                index = 1101;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar2_gesture_scroll_down")) {
                index = 1102;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar2_gesture_scroll_up")) {
                index = 1103;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar2_gesture_single_tap")) {
                index = 1104;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar2_gesture_double_tap")) {
                index = 1105;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar2_gesture_long_press")) {
                index = 1106;
                intent.putExtra("igniation_bar", true);
            }
            else if (preference.getKey().equals("sidelauncher_ignition_bar3_gesture_scroll_horizontal")) {
                index = 1201;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar3_gesture_scroll_down")) {
                index = 1202;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar3_gesture_scroll_up")) {
                index = 1203;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar3_gesture_single_tap")) {
                index = 1204;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar3_gesture_double_tap")) {
                index = 1205;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar3_gesture_long_press")) {
                index = 1206;
                intent.putExtra("igniation_bar", true);
            }
            else if (preference.getKey().equals("sidelauncher_ignition_bar4_gesture_scroll_horizontal")) {
                index = 1301;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar4_gesture_scroll_down")) {
                index = 1302;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar4_gesture_scroll_up")) {
                index = 1303;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar4_gesture_single_tap")) {
                index = 1304;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals(
                    "sidelauncher_ignition_bar4_gesture_double_tap")) {
                index = 1305;
                intent.putExtra("igniation_bar", true);
            } else if (preference.getKey().equals("sidelauncher_ignition_bar4_gesture_long_press")) {
                index = 1306;
                intent.putExtra("igniation_bar", true);
            }
            else if (preference.getKey().equals("sidelauncher_launcher_tile_gesture_flick_down")) {
                index = 2001;
                intent.putExtra("igniation_bar", false);
                intent.putExtra("floating_icon", false);
            } else if (preference.getKey().equals("sidelauncher_launcher_tile_gesture_flick_up")) {
                index = 2002;
                intent.putExtra("igniation_bar", false);
                intent.putExtra("floating_icon", false);
            }
            // Unknown keys start nothing.
            if (index != -1) {
                intent.putExtra("index", index);
                // Index is both extra and request code.
                activityRef.get().startActivityForResult(intent, index);
            }
            return true;
        }
    }
}
