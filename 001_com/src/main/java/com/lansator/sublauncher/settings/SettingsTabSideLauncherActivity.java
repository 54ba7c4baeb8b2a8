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

/**
 * Settings screen for the side launcher. It shows per-feature app exclusion lists and moves image
 * files between private storage and a package-named folder on external storage.
 */
@SuppressWarnings("deprecation")
public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** フローティングアイコンの除外アプリ設定を開く */
	private class FloatingIconBlacklistClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * The listener holds the activity only weakly.
		 */
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		FloatingIconBlacklistClickListener(SettingsTabSideLauncherActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Mode 1 selects the floating icon exclusion list.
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
			// Mode 0 selects the ignition bar exclusion list.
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
	List<Boolean> checkedStates;
	private List<AppEntry> appEntries;
	Context context;
	private boolean appListReady = false;


	ArrayList items = null;

	AppPackageDb appListDb = null;

	// 自動実行フラグ
	private boolean autoStopRequested = false;

	// 起動中ダイアログ表示用
	private ProgressDialog progressDialog = null;
	
	/**
	 * Parallel to the list returned by loadBlacklistedApps, holding the checked state of each app.
	 */
	private List<Boolean> blacklistFlags;

	/** 除外アプリを先頭に並べたアプリ一覧を生成する
	 * @param mode 0ならイグニッションバー、1ならフローティングアイコンの除外設定を使う
	 * 
	 * */
	private List<AppEntry> loadBlacklistedApps(int mode) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		String[] excludedArray = null;
		String excludedPkgNames = null;
        List<AppEntry> tmpEntries = null;

        tmpEntries = loadInstalledApps(true);

        if(mode == 0) {
        	excludedPkgNames = pref.getString("sidelauncher_blacklist_ignition_bar_settings", null);
        } else if(mode == 1) {
        	excludedPkgNames = pref.getString("sidelauncher_blacklist_floating_icon_settings", null);
        }
        // With no stored key, the list keeps database order and every flag stays false. split with
        // limit 0 drops trailing empty items, so "a,b," gives [a, b].
        if(excludedPkgNames != null){
        	// 除外アプリプリファレンスから取り出した各除外アプリのパッケージ名をカンマで分割する。
        	excludedArray = excludedPkgNames.trim().split(",", 0);

        	// 一覧を文字列順に並び替える
        	Collections.sort(tmpEntries,
        		new Comparator<SettingsTabSideLauncherActivity.AppEntry>() {
        			@Override
        			public int compare(SettingsTabSideLauncherActivity.AppEntry appEntry1, SettingsTabSideLauncherActivity.AppEntry appEntry2) {
        				return ((String)appEntry1.label).compareTo((String)appEntry2.label);
        			}
        		}
        	);

        	// 除外アプリを一覧の先頭に並び替える
        	final String[] order = excludedArray;
        	// Collections.sort is stable, so this pass keeps the alphabetical order from the
        	// previous sort inside each group. Example: labels A, B, C with only C excluded end up
        	// as C, A, B.
        	Collections.sort(tmpEntries, new Comparator<SettingsTabSideLauncherActivity.AppEntry>() {
				@Override
				public int compare(AppEntry app0, AppEntry app1) {

					String pkg0 = (app0==null) ? null : app0.packageName;
					String pkg1 = (app1==null) ? null : app1.packageName;

					boolean hasExcluded0 = false;
					boolean hasExcluded1 = false;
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
					// The comparator only separates excluded apps from the rest. Returning 0
					// within a group is what lets the earlier label sort survive.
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
            for (int i=0; i<tmpEntries.size();++i) {
            	AppEntry entry = tmpEntries.get(i);
            	String pkg = (entry==null) ? null : entry.packageName;
            	boolean checked = false;
            	if(pkg != null) {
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
				// blacklistFlags must already be non-null before this runs. It gets one entry per
				// returned app, so flag i always belongs to entry i of the returned list.
				blacklistFlags.add(checked);
			}

        }
		return tmpEntries;
	}

	/**
	 * アプリ一覧DBから、指定されたindex値と一致するアプリ名を取得する
	 * @param index 検索したいアプリのindex値
	 * @return 見つかったアプリ名
	 */
	private String getAppNameByIndex(int index) {
		String appName = null;

		// 登録アプリDBにアクセス
		SQLiteOpenHelper dbHelper = new RegisteredAppDbHelper(context);
		SQLiteDatabase db=null;
		Cursor cursor=null;

		// DBインスタンスの生成
		try{
			// If the database cannot be opened, null is returned, the same result as an
			// unregistered index.
			db =dbHelper.getWritableDatabase();
		}catch(SQLiteException e){
			dbHelper.close();
			return null;
		}

		try{
			// DBから目的のindex値を指定してカーソルにデータを取得
			String selection = "local_index = ?";
			// The index is passed as a bound argument, not concatenated into the selection.
			String[] selectionArgs = {String.valueOf(index)};
			cursor = db.query("registered_app", null, selection, selectionArgs, null, null, null);

			// レスポンスの確認
			if(cursor!=null&&cursor.moveToFirst()){
				// アプリ名を取得
				appName = cursor.getString(cursor.getColumnIndex("app_name"));
			}

		}finally{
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
		// The package database helper is created once and reused on later loads.
		if (appListDb == null) {
			appListDb = new AppPackageDb(getApplicationContext());
		}

		appListDb.open();
		List<AppEntry> tmpEntries = new ArrayList<AppEntry>();
		Cursor cursor = appListDb.queryAll();

		// An empty or null cursor yields an empty list, not null.
		if(cursor!=null && cursor.moveToFirst()){
			int cursorCount = cursor.getCount();
			try {
				for (int i = 0; i < cursorCount; i++) {
					// DBから各アイテムを取得
					String title = cursor.getString(cursor.getColumnIndex("app_name"));
					String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));

					BitmapDrawable drawable = null;
					byte[] drawableByte = cursor.getBlob(cursor.getColumnIndex("icon"));
					if (drawableByte != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap bitmap = BitmapFactory.decodeByteArray(drawableByte, 0, drawableByte.length, options);
						// Bounds match the decoded bitmap so the icon draws at its stored size.
						drawable = new BitmapDrawable(bitmap);
						// 描画範囲をビットマップのサイズに合わせる
						drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
					}

					// アプリリストに自アプリの情報が含まれないようにする。
					boolean bExclude = false;
					// When excludeSelf is set, this app's own package is left out of the list.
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
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		appListDb.close();

		return tmpEntries;
	}
	
	/**
	 * 除外アプリ一覧を更新する
	 * @param mode 0の場合はイグニッションバー、1の場合はフローティングアイコンの除外設定。
	 */
	private void updateBlacklist(Activity activity, int mode) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long updateFlag = pref.getLong(
				"sidelauncher_blacklist_applist_db_update_flag",
				0L);

		// アプリ一覧DB自動更新停止設定
		boolean autoStopSetting = pref.getBoolean("sidelauncher_applist_db_update_auto_stop", false);
		// Auto-stop forces the stored list to be shown without a reload. autoStopRequested lets
		// exactly one call bypass this, because it is cleared right after.
		if( autoStopSetting && autoStopRequested==false ) {
			// 自動更新停止中はDBを更新せずに表示する
			updateFlag = 1;
		}
		autoStopRequested = false;

		// A fresh list is created on every open, so flags from an earlier dialog never pile up in
		// front of the new ones.
		blacklistFlags = new ArrayList<Boolean>();

		// A flag of 0 runs AppInfoLoadTask for this mode. Any other value opens the dialog
		// straight away.
		if(updateFlag == 0) {
			AppInfoLoadTask oldTask =new AppInfoLoadTask(activity, mode);
			String param1 = "Param1";
			oldTask.execute(param1);
		} else {
			showBlacklistDialog(activity, mode);
		}
	}

	/** 保存済みの背景画像を設定画面のアイコンとして表示する */
    static void loadBackgroundImages(PreferenceActivity activity) {
		if(activity == null) {
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		boolean transStatus = pref.getBoolean(
				"sidelauncher_background_image_enable",
				false);

		// 縦方向の背景画像
		IconPreferenceScreen portraitIps = (IconPreferenceScreen)activity.findPreference("sidelauncher_background_image_portrait");
    	// The preference key is the image file name, and its value is the private file name
    	// written by restoreImagesFromSd. The empty default means no image is set.
    	String bgImageNamePortrait = pref.getString(imageFileNames[0], "");
		if( !bgImageNamePortrait.equals("") ) {
			// アプリ内画像ファイルを読み込む

			InputStream imgInPortrait = null;
			try {
				// アプリ内に保存された画像を開く
				imgInPortrait = activity.getApplicationContext().openFileInput(bgImageNamePortrait);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if( imgInPortrait != null ) {
				try {
					// An inSampleSize of 8 decodes at 1/8 width and height. A 1080x1920 image
					// becomes 135x240, which is 1/64 of the pixels.
					BitmapFactory.Options options = new BitmapFactory.Options();

					// OOM対策
					options.inSampleSize = 8;
					Bitmap readImgPortrait = null;
			        try {
			        	readImgPortrait = BitmapFactory.decodeStream(imgInPortrait, null, options);
					} catch (OutOfMemoryError e) {}
			        if (readImgPortrait != null ) {
			        	BitmapDrawable readImgDrawPortrait = new BitmapDrawable(readImgPortrait);
			        	readImgDrawPortrait.setAntiAlias(true);
			        	readImgDrawPortrait.setFilterBitmap(true);
			        	if( !transStatus ) {
			        		// Alpha 30 out of 255 dims the preview while the background image
			        		// setting is off.
			        		readImgDrawPortrait.setAlpha(30);
			        	}
			    		portraitIps.setIcon(readImgDrawPortrait);
			        }

					imgInPortrait.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 横方向の背景画像
		IconPreferenceScreen landscapeIps = (IconPreferenceScreen)activity.findPreference("sidelauncher_background_image_landscape");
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

	private Drawable scaleIcon(Drawable icon, float density) {
		// Create a drawable of the size we want
		Resources res = getResources();
		int width = (int)(res.getDimension(android.R.dimen.app_icon_size) * density);
		int height = (int)(res.getDimension(android.R.dimen.app_icon_size) * density);

		Bitmap result = null;

		// A null icon gives null back. A non-positive target size returns the icon unscaled.
		if (icon == null) {
			return null;
		}
		
		int iconWidth = icon.getIntrinsicWidth();
		int iconHeight = icon.getIntrinsicHeight();

		if (width > 0 && height > 0) {
			// This keeps the aspect ratio. A 96x48 icon with a 72px target gives ratio 2, so
			// height becomes 36.
			float ratio = (float) iconWidth / iconHeight;
			if (iconWidth > iconHeight) {
				height = (int) (width / ratio);
			} else if (iconHeight > iconWidth) {
				width = (int) (height * ratio);
			}

			// Opaque icons use RGB_565, which takes 2 bytes per pixel instead of 4.
			final Bitmap.Config c =
				(icon.getOpacity() != PixelFormat.OPAQUE) ?
					Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
			// Allocation is retried once after a GC request. If both attempts fail, result stays
			// null and the original icon is returned unchanged.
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
				final Canvas canvas = new Canvas(result);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
				final Rect oldBounds = new Rect();
				oldBounds.set(icon.getBounds());
				icon.setBounds(0, 0, width, height);
				icon.draw(canvas);
				// The caller's bounds are put back, so drawing into the bitmap leaves the source
				// drawable's layout unchanged.
				icon.setBounds(oldBounds);

				final Drawable dv = new BitmapDrawable(result);
				icon = dv;
			}
		}

		return icon;
	}

	/**
	 * SDカード上の画像ファイルをアプリ内にコピーする
	 * @param context コンテキスト
	 */
	public static boolean restoreImagesFromSd(Context context) {
		boolean result = false;
		// Missing SD files are skipped and leave result untouched. The value therefore reflects
		// the last file actually copied or failed, and is false when none exist.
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
			    File file = new File(strUrl);
			    // If mkdirs fails, the IOException is caught below. That file counts as failed and
			    // the loop moves on to the next name.
			    if (!file.exists()) {
			    	bRet = false;
			    	bRet = file.mkdirs();
			    	if (!bRet){	// ディレクトリの作成に失敗？
			    		throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			    	}
			    }

				String copyPathName = strUrl + "/" + fileName;
				File srcFile = new File(copyPathName);

				// SDカード上ファイル情報チェック
				if (srcFile != null && srcFile.exists()) {
				} else {
					// ファイルがない場合は何もしない
					continue;
				}

				is = new FileInputStream(srcFile);
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE);

				Logger.logWithCaller(6, "copySd2Image    copy to(SD) : " + copyPathName);
	
				ichannel = is.getChannel();
				ochannel = os.getChannel();
				ichannel.transferTo(0, ichannel.size(), ochannel);

				// Only the two background images get a preference entry, keyed and valued by their
				// file name. loadBackgroundImages reads that entry.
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

				result = true;
			}catch(IOException e){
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

		// Starting at true means the method returns true when no private image exists. Otherwise
		// the last attempted copy decides the result.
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
			    File file = new File(strUrl);
			    // The same directory rule applies here. A creation failure marks this file as
			    // failed without stopping the loop.
			    if (!file.exists()) {
			    	bRet = false;
			    	bRet = file.mkdirs();
			    	if (!bRet){	// ディレクトリの作成に失敗？
			    		throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			    	}
			    }

				String copyPathName = strUrl + "/" + fileName;

	
				Logger.logWithCaller(6, "copyImage2Sd    copy to(SD) : " + copyPathName);
	
				ichannel = is.getChannel();
				os = new FileOutputStream(copyPathName);
				ochannel = os.getChannel();
				ichannel.transferTo(0, ichannel.size(), ochannel);

				ichannel.close();
				ochannel.close();

				os.close();
				is.close();

				result = true;
			}catch(IOException e){
				result = false;
			}
		}



		return result;
	}

}
