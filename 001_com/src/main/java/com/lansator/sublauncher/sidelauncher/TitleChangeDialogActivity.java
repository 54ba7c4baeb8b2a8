/*
 * Shows a rename dialog for one registered app and writes the new title to the registered_app
 * table. onCreate takes the "index" extra and applies the optional English locale. It then loads
 * the app's current name and icon into fields and builds the dialog from them. OK calls
 * updateAppName; OK, Cancel, cancel, back and onPause all end in finish(). onDestroy recycles the
 * icon bitmap and restarts the tile service so the tiles reflect any change.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lansator.sublauncher.controller.MainService;

import java.util.Locale;

// アプリのタイトル変更ダイアログ
public class TitleChangeDialogActivity extends Activity {

	private Context context = null;
	
	/**
	 * Matched against the local_index column; -1 when the extra is missing. Unless a row has that
	 * index, the title stays empty and the icon null.
	 */
	private int appIndex = -1;
	private String appTitle = "";
	/**
	 * Its bitmap is recycled in onDestroy, so nothing may keep using it after the activity ends.
	 */
	private BitmapDrawable appIcon = null;
	/**
	 * Kept so that onPause can dismiss the dialog before finishing.
	 */
	private AlertDialog titleDialog = null;

	/**
	 * Sends the same start_tile request as a shortcut launch, but with launcher_page -2 instead of
	 * a chosen page. It is called from onDestroy, so it runs even when the dialog was cancelled.
	 */
	private void restartTileService() {
		// タイルを再起動
		Intent tile_intent = new Intent(getApplicationContext(), MainService.class);
		tile_intent.setAction("start_tile");
		tile_intent.putExtra("mode", 0);
		tile_intent.putExtra("launcher_page", -2);	// 対象のページ
		tile_intent.putExtra("touch_index", -2);	// -2はドラッグ以外の場合にしておく
		startService(tile_intent);
	}
	
	/**
	 * Sets app_name on the row whose local_index equals index, inside a transaction that is
	 * committed only if the block reaches its end. Example: index 3 and "Mail" update the row with
	 * local_index 3 and show a toast. If no row matches, nothing is written.
	 */
	private void updateAppName(int index, String appName) {

		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(context);
		SQLiteDatabase db;
		try {
			// If the database cannot be opened, the rename is dropped silently and the dialog
			// still closes.
			db = mDbHelper.getWritableDatabase();  
		} catch (SQLiteException ex) {
			mDbHelper.close();
			return;
		}
		
		db.beginTransaction();
		Cursor mCursor = null;
		boolean succeeded = false;
		try {
			mCursor = db.query(
					"registered_app",
					new String[]{"_id", "local_index"},
					"local_index = ?",
					new String[]{String.valueOf(index)},
					null,
					null,
					null);
	
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					// Only the first match is updated, by its _id, so other rows with the same
					// local_index keep their names.
					String primaryKey = mCursor.getString(mCursor.getColumnIndex("_id"));
					
					ContentValues cv = new ContentValues();
					cv.put("app_name", appName);

					db.update("registered_app", cv, "_id=?", new String[]{primaryKey});

					Toast.makeText(context, context.getString(R.string.change_title, appName), Toast.LENGTH_SHORT).show(); 
				}
			}
			
			// Set whether or not a row matched. commit() writes synchronously, before the
			// transaction ends.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("sidelauncher_db_updated_flag", true);	// アプリ一覧が更新されたフラグ
			editor.commit();
			succeeded = true;
		} finally {
			// The nested finally makes endTransaction run even if closing the cursor throws.
			// Without setTransactionSuccessful, the update is rolled back.
			try {
				if (mCursor != null) {
					mCursor.close();
				}
				// 失敗時はコミットせずに終了
				if (succeeded) {
					db.setTransactionSuccessful();
				}
			} finally {
				db.endTransaction();
			}
		}
		mDbHelper.close();
	}
	
	/**
	 * Fills appTitle and appIcon from the first row with the given local_index. When no row
	 * matches or the database cannot be opened, both fields keep their defaults (empty title, null
	 * icon). It only reads, yet follows the same transaction pattern as updateAppName.
	 */
	private void loadAppInfo(int index) {
		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(context);
		SQLiteDatabase db;
		try {
			db = mDbHelper.getWritableDatabase();  
		} catch (SQLiteException ex) {
			mDbHelper.close();
			return;
		}
		
		db.beginTransaction();
		Cursor mCursor = null;
		boolean succeeded = false;
		try {
			mCursor = db.query(
				"registered_app",
				new String[]{"_id",
					"local_index",
					"app_name",
					"icon"},
				"local_index = ?",
				new String[]{String.valueOf(index)},
				null,
				null,
				null);

			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					appTitle = mCursor.getString(mCursor.getColumnIndex("app_name"));
			
					byte[] bytesIcon = mCursor.getBlob(mCursor.getColumnIndex("icon"));
					// 不正なBLOBデータが登録されていないか？チェック
					if (bytesIcon != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap appIconBitmap = null;
						
						// Bitmapアイコン作成
						try {
							// decodeByteArray returns null for undecodable bytes, and
							// out-of-memory is mapped to null too; either way the dialog is shown
							// without an icon.
							appIconBitmap = BitmapFactory.decodeByteArray(bytesIcon, 0, bytesIcon.length, options);
						} catch(OutOfMemoryError oome) {
							appIconBitmap = null;
						}
						
						if (appIconBitmap != null) {
							appIcon = new BitmapDrawable(appIconBitmap);
							if (appIcon != null) {
								// Bounds match the bitmap's own size, for example 0,0,96,96 for a
								// 96x96 icon, so the drawable has a size when placed in the
								// dialog.
								appIcon.setBounds(0, 0, appIcon.getBitmap().getWidth(), appIcon.getBitmap().getHeight());
							}
						}
					}
				}
			}
			succeeded = true;
		} finally {
			try {
				if (mCursor != null) {
					mCursor.close();
				}
				// 失敗時はコミットせずに終了
				if (succeeded) {
					db.setTransactionSuccessful();
				}
			} finally {
				db.endTransaction();
			}
		}
		mDbHelper.close();
	}

	private void closeDialog() {
		finish();
	}
	
	/**
	 * Must run after loadAppInfo, because the text, message and icon are read from appTitle and
	 * appIcon while building. The text starts fully selected, so typing replaces the old title.
	 */
	private void showTitleDialog() {
		// テキストボックスを作成
		final EditText editText = new EditText(this);
		editText.setText(appTitle);
		editText.setSingleLine();
		editText.setSelection(0, editText.getText().length());
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) } );	// 30文字制限

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.rename));				// タイトル
		builder.setIcon(appIcon);									// アイコン
		builder.setMessage(appTitle);								// メッセージ部は現在のタイトル
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Taken as typed with no trimming, so an empty field renames the app to an empty
				// string.
				String changedAppTitle = editText.getText().toString();
				
				updateAppName(appIndex, changedAppTitle);
				
				dialog.dismiss();

				// Activity自体も閉じる
				closeDialog();
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Activity自体も閉じる
				closeDialog();
			}
		});
		
		builder.setView(editText);
		
		builder.setCancelable(true);	// ダイアログキャンセル可能
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				
				// Activity自体も閉じる
				closeDialog();
			}
		});

		final AlertDialog dialog = builder.create();
		titleDialog = dialog;
		
		// テキスト入力はフォーカスされた段階で自動Open
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Applied to the dialog's window, so the soft keyboard opens whenever the
					// field gains focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		dialog.show();
	}
	
    @Override
    public void onBackPressed() {
    	// Finishes directly; the still-open dialog is then dismissed by onPause.
    	closeDialog();
    }
	
	// 端末方向変更フック
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		
		// パラメータ取得
		appIndex = getIntent().getExtras().getInt("index", -1);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// 言語別起動
		changeLanguage(preferences);

		// Order matters: the locale is changed first so the dialog's strings use it, and
		// loadAppInfo fills the fields before showTitleDialog reads them.
		loadAppInfo(appIndex);
		
		showTitleDialog();

		// ハンドラ
		final Handler handler = new Handler();
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Runs after onPause has already dismissed the dialog that displayed this icon.
		if (appIcon != null) {
			Bitmap bitmap = appIcon.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		// 変更したタイルを更新
		restartTileService();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Consumes the back key so default handling does not run, closing the activity as
		// onBackPressed does.
		case KeyEvent.KEYCODE_BACK:
			closeDialog();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Any interruption, such as switching apps, dismisses the dialog and ends the activity, so
		// a half-typed rename is discarded.
		if (titleDialog != null && titleDialog.isShowing()) {
			titleDialog.dismiss();
		}
		
		// Activity自体も閉じる
		finish();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 選択された言語に変更
	 * @param preferences
	 */
	private void changeLanguage(SharedPreferences preferences) {
		// 英語強制モード
		boolean change_to_english = preferences.getBoolean("change_to_english", false);
		// Replaces the process default locale and this context's resource configuration. When the
		// flag is off, the device locale stays.
		if (change_to_english) {
		    Locale locale = Locale.ENGLISH;
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    getBaseContext().getResources().updateConfiguration(config,
		    		getBaseContext().getResources().getDisplayMetrics());
		}		
	}
}
