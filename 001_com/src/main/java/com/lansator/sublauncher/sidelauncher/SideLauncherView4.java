/*
 * Builds a full-screen side launcher panel whose tile grid is filled from a shared cache in
 * MainService or from the registered_app table. The constructor reads grid size and haptics
 * settings from default preferences, lays the tiles out and fills the model's slots. A child
 * SideLauncherView draws the tiles and handles touches. It calls back onFinish when an item is
 * picked, and onDragMove and onDragEnd when the panel is dragged. onFinish starts the item through
 * launchIntent and then asks MainService to close the panel. A launch that fails deletes the
 * item's row and sets the db-updated flag, so the next construction reloads from the database
 * instead of the cache.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.controller.MainService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class SideLauncherView4 extends
		FrameLayout implements
		SideLauncherView.OnFinishListener, 
		SideLauncherView.OnPositionChangeListener, 
		Runnable {
	/**
	 * Passed to each item at load time and to the confirmation activity as its vibration flag.
	 */
	private boolean hapticsEnabled;

	/**
	 * Vibration length in milliseconds (default 50), used by run() and handed to every loaded
	 * item.
	 */
	private int vibrationTime;
	/**
	 * Opened only while the constructor loads items; dbHelper.close() ends its use on every
	 * constructor path that opened it.
	 */
	private SQLiteDatabase database;
	private RegisteredAppDbHelper dbHelper;
	private SideLauncherView itemView;
	/**
	 * Becomes null after release(), which turns the null-guarded public methods into no-ops.
	 */
	private SideLauncherView2 model = null;
	private Context context = null;
	public SideLauncherView4(final Context context, boolean asPreview, Display disp, int anim) {
		super(context);
		this.context = context;
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// モデルの生成．
		model = new SideLauncherView2(context);
		if (model == null) {
			return;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// Maps the 0-based slider value to a scale; the default 50 gives (50+30)/100 = 0.8.
		float size_rate = (settings.getInt("sidelauncher_view_tile_size_factor", 50) + 30) / 100.0f;
		model.setScale(size_rate);
		// Defaults give 2+2 = 4 columns and 1+2 = 3 rows.
		int columns = 2 + settings.getInt("sidelauncher_view_icon_count_per_row", 2);
		model.setColumns(columns);
		int rows = 1 + settings.getInt("sidelauncher_view_icon_count_per_column", 2);
		model.setRows(rows);

		createItemView(context, model);

		// Tiles need a display to be laid out; a null display skips layout and display info.
		if (disp != null) {
			model.layoutTiles(disp, anim);
			if (itemView != null) {
				itemView.setDisplayInfo(disp);
			}
		}
		hapticsEnabled = settings.getBoolean("sidelauncher_menu_haptics_feedback", false);
		this.vibrationTime = settings.getInt("sidelauncher_menu_haptics_vibration_time", 50);

		dbHelper = new RegisteredAppDbHelper(context);
		if (dbHelper == null) {
			return;
		}
		if (database == null || database.isOpen() == false) {
			try {
				// SQLiteDatabaseのインスタンス生成．
				database = dbHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				dbHelper.close();
				return;
			}
		}

		// タイルにアイテムを登録しておく．本体は復元するまでしていない．
		final int itemCount = model.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			ShortcutItem item = new ShortcutItem();
			model.addItem(item);
		}

		// キャッシュにデータがなければ生成する．
		if (MainService.itemCache == null) {
			MainService.itemCache = new ArrayList<ShortcutItem>();
		}
		boolean is_db_updated = settings.getBoolean("sidelauncher_db_updated_flag", false);
		final int cacheCount = MainService.itemCache.size();
		// The cache is reused only when its size equals the model's slot count and no change was
		// flagged, e.g. 12 cached items for 12 slots.
		if (itemCount == cacheCount && is_db_updated == false) {
			model.setItems(MainService.itemCache);
			dbHelper.close();
			model.updateItemIndexes();
			return;
		}

		// アイテム更新フラグを戻す
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sidelauncher_db_updated_flag", false);
		editor.commit();

		// 古いキャッシュ内のアイテムをすべて削除する．
		if (MainService.itemCache != null) {
			// Bitmaps of the old cached icons are recycled before the list is emptied; removing
			// index 0 cacheCount times leaves the list empty.
			for (int i = 0; i < cacheCount; i++) {
				ShortcutItem citem = MainService.itemCache.get(i);

				BitmapDrawable bd = citem.getIcon();
				if (bd != null) {
					Bitmap bm = bd.getBitmap();
					if (bm != null) {
						bm.recycle();
					}
				}
			}
			for (int i = 0; i < cacheCount; i++) {
				MainService.itemCache.remove(0);
			}
		}
		
		// The query runs in a transaction that is marked successful once the cursor has been read
		// and closed.
		database.beginTransaction();
		try {
			Cursor cursor = null;
			try {
				String whereClause = null;
				String[] whereArgs = null;
				// All rows are read in ascending local_index order.
				cursor = database.query("registered_app", null, whereClause, whereArgs, null, null, "local_index asc");
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						final int count = cursor.getCount();
						for (int i = 0; i < count; i++) {
							// local_index is read as a string and parsed to an int below to pick
							// the slot.
							String localIndex = cursor.getString(cursor.getColumnIndex("local_index"));
							int visibleType = cursor.getInt(cursor.getColumnIndex("visible_type"));
							int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
							int needConfirmation = cursor.getInt(cursor.getColumnIndex("needConfirmation"));
							int needRelaunchTile = cursor.getInt(cursor.getColumnIndex("needRelaunchTile"));

							String label = cursor.getString(cursor.getColumnIndex("app_name"));
							String intent = cursor.getString(cursor.getColumnIndex("intent"));
							int bgcolor = cursor.getInt(cursor.getColumnIndex("bg_color"));
							
							byte[] data = cursor.getBlob(cursor.getColumnIndex("icon"));

							Bitmap bitmap = null;
							BitmapDrawable drawable = null;
							if (data != null) {
								final BitmapFactory.Options options = new BitmapFactory.Options();
								// If decoding runs out of memory, bitmap stays null and the item
								// is built with no icon.
								try {
									bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
								} catch (final OutOfMemoryError e) {
								}
								if (bitmap != null) {
									drawable = new BitmapDrawable(bitmap);
									drawable.setBounds(
											0,
											0,
											drawable.getBitmap().getWidth(),
											drawable.getBitmap().getHeight());
								}
							}

							Intent item_intent = null;
							// A null or unparsable intent string leaves the item with a null
							// intent, for which launchIntent returns false.
							try {
								if (intent != null) {
									item_intent = Intent.parseUri(intent, 0);
								}
							} catch (URISyntaxException e) {
								item_intent = null;
								e.printStackTrace();
							}

							int local_index_i = Integer.parseInt(localIndex);
							if (item_intent != null) {
								// The slot index and label travel as extras; launchIntent removes
								// them again unless the target is AppWidgetSheetActivity.
								item_intent.putExtra("lansator_local_index", local_index_i);
								item_intent.putExtra("launch_app_name", label);
							}
							// Rows whose index is outside the grid are skipped, e.g. local_index
							// 12 with 12 slots.
							if (local_index_i < itemCount) {
								ShortcutItem item = new ShortcutItem();

								item.initialize(context
										, label, drawable, item_intent, hapticsEnabled, vibrationTime
										, visibleType != 0, itemType, bgcolor, needConfirmation, needRelaunchTile);

								model.setItem(local_index_i, item);
							}
							cursor.moveToNext();
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		dbHelper.close();
		// Runs after the slots are filled, on both the cache path and the database path.
		model.updateItemIndexes();
	}
	/**
	 * Adds the drawing child at full size and registers this panel as its finish and position
	 * listener; itemView is what the other methods forward to.
	 */
	private void createItemView(Context context, SideLauncherView2 model) {
		FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		SideLauncherView view = new SideLauncherView(context, model);
		view.setId(R.id.side_launcher_view);
		addView(view, -1, layoutparams);
		view.setOnFinishListenter(this);
		itemView = view;
		view.setOnPositionChangeListenter(this);
	}
	/**
	 * ここでアプリを起動．
	 */
	private boolean launchIntent(
			Intent intent,
			int itemIndex,
			int itemType,
			int needConfirmation,
			int needRelaunchTile) {
		// A null intent returns false before the status bar is touched.
		if (intent == null) {
			return false;
		}

		// ステータスバーを collapseする．
		try {
			// Collapses the status bar through reflection on StatusBarManager, using
			// collapsePanels from API 17 and collapse below it. A reflection failure is only
			// printed, and the launch still goes ahead.
			Object statusBarService = context.getSystemService("statusbar"); 
			String statusBarServiceClass = "android.app.StatusBarManager"; 
			Class<?> statusBarManager = Class.forName(statusBarServiceClass); 
			Method collapse = null;

			if (17 <= Build.VERSION.SDK_INT) {
				collapse = statusBarManager.getMethod("collapsePanels"); // API Level 17 以降のStatusBarの collapse 関数
			} else if (14 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 16) {
				collapse = statusBarManager.getMethod("collapse"); // API Level 14-16の collapse 関数 
			} else {
				collapse = statusBarManager.getMethod("collapse"); // API Level 14未満の collapse関数 
			}
			if(collapse != null) {
				collapse.invoke(statusBarService); 
			}
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		} catch(NoSuchMethodException e){
			e.printStackTrace();
		} catch(IllegalArgumentException e){
			e.printStackTrace();
		} catch(IllegalAccessException e){
			e.printStackTrace();
		} catch(InvocationTargetException e){
			e.printStackTrace();
		}

		final Context context = getContext();
		String msg = null;
		// Stays true on every later path, including the caught launch failures; only a null intent
		// yields false.
		boolean result = true;
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			boolean match = false;
			ComponentName cn = intent.getComponent();
			if (cn != null) {
				String className = cn.getClassName();
				if (className != null && className.equals(AppWidgetSheetActivity.class.getName())) {
					match = true;
				}
			}
			if (!match) {
				intent.removeExtra("lansator_local_index");
				intent.removeExtra("launch_app_name");
			}

			// With confirmation, the intent is serialized as a URI string and handed to
			// ActionStartConfirmationActivity with the type, vibration and relaunch flags. The
			// early return skips the relaunch step below, so that flag is left to the confirmation
			// activity.
			if (needConfirmation == 1) {
				// itemType -1 は Service 起動．
				if (itemType != -1) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}

				Intent startIntent = new Intent(getContext(), ActionStartConfirmationActivity.class);
				startIntent.putExtra("action_start_confirmation_original_intent", intent.toUri(0));
				startIntent.putExtra("action_start_confirmation_item_type", itemType);
				startIntent.putExtra("use_vibration", hapticsEnabled);
				startIntent.putExtra("needRelaunchTile", needRelaunchTile);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);
				return true;
				
			} else {
				
				// itemType -1 marks a service, which is started rather than launched as an
				// activity.
				if (itemType == -1) {
					context.startService(intent);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// FileUriExposedException is only caught from API 24; below that,
					// startActivity is called without the catch.
					if (Build.VERSION.SDK_INT < 24) {
						context.startActivity(intent);
					} else {
						try {
							context.startActivity(intent);
						} catch (FileUriExposedException e) {
							Toast.makeText(context, "No support for Uri Exposing.", Toast.LENGTH_SHORT).show();
						}
					}

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
					boolean is_fast_start = preferences.getBoolean("enable_fast_start", false);
					// With fast start enabled and itemType 0, the same intent is started a second
					// time.
					if ( 0 == itemType
							&& is_fast_start) {
						context.startActivity(intent);
					}
				}
			}

			// タスク内呼び出しの場合は，起動後にモードを通常モードにする．
			if (needRelaunchTile == 1) {
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent launchIntent = new Intent(getContext(), MainService.class);
						launchIntent.setAction("start_tile");
						launchIntent.putExtra("mode", 0);
						launchIntent.putExtra("launcher_page", -2);
						launchIntent.putExtra("touch_index", -2);
						getContext().startService(launchIntent);
					}
				});
			}
		} catch (ActivityNotFoundException e) {
			setItemReset(itemIndex);
			msg = "ActivityNotFound, so this item is deleted.";
			result = true;
		} catch (SecurityException e) {
			setItemReset(itemIndex);
			msg = "SecurityException, so this item is deleted.";
			result = true;
		}
		if (msg != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	/**
	 * Deletes the registered_app rows whose local_index equals itemIndex, but only if the query
	 * finds one. It then sets the db-updated flag so the next panel reloads from the database. If
	 * the database cannot be opened, the method returns before setting the flag.
	 */
	private void setItemReset(int itemIndex) {
		RegisteredAppDbHelper dh = new RegisteredAppDbHelper(context);
		SQLiteDatabase db  = null;
		try {
			db = dh.getWritableDatabase();
		} catch (SQLiteException e) {
			dh.close();
			return;
		}

		Cursor cursor = null;
		try {
			String whereClause = null;
			String[] whereArgs = null;

			String key_local_index = "local_index";
			whereClause = key_local_index + " = ?";
			whereArgs = new String[] { String.valueOf(itemIndex) };
			cursor = db.query("registered_app", null, whereClause, whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				db.delete("registered_app", whereClause, whereArgs);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		dh.close();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sidelauncher_db_updated_flag", true);
		editor.commit();
	}

	/**
	 * Launches first, then works out what to report to MainService. A jump_tile action returns
	 * before any close request is sent. Otherwise the component's class name is reported, or
	 * "WidgetSheet : " plus the widget name for a widget sheet. The LockNowPrepareActivity target
	 * sets isLockNow. itemType -999 is passed on as a boolean.
	 */
	@Override
	public void onFinish(
			Intent intent,
			boolean fromTile,
			int itemIndex,
			int itemType,
			int needConfirmation,
			int needRelaunchTile
			) {

		launchIntent(intent, itemIndex, itemType, needConfirmation, needRelaunchTile);

		Context context = this.getContext();
		String className = null;
		boolean isLockNow = false;
		if (intent != null) {
			if ("jump_tile".equals(intent.getAction())) {
				return;
			} else {
				ComponentName cn = intent.getComponent();
				if (cn != null) {
					className = cn.getClassName();
					String shortClassName = cn.getShortClassName();
					if (shortClassName != null) {
						if (shortClassName.equals(".locknow.LockNowPrepareActivity")) {
							isLockNow = true;
						}
						if (shortClassName.equals(".sidelauncher.AppWidgetSheetActivity")) {
							if (intent != null) {
								Bundle bundle = intent.getExtras();
								if (bundle != null) {
									String title = "WidgetSheet : ";
									// Above API 11, the two-argument getString turns a missing
									// name into an empty suffix instead of null.
									if (Build.VERSION.SDK_INT > 11) {
										title += bundle.getString("widget_name", "");
									} else {
										title += bundle.getString("widget_name");
									}
									className = title;
								}
							}
						}
					}
				}
			}
		}
		// itemType -999 はランチャー内に既存のアイテム．
		MainService.sendCloseIntent(context, fromTile, isLockNow,
				itemType == -999,
				className);
	}

	/**
	 * The vertical drag moves the menu and the horizontal drag grows its width; the bar margins
	 * then follow the model's resulting width.
	 */
	@Override
	public void onDragMove(int x, int y) {
		if (model != null) {
			model.updateMenuPosition(y);
			model.growMenuWidth(x);
			MainService.setBarMargins(model.getMenuWidth(), y);
		}
	}

	@Override
	public void onDragEnd() {
		MainService.refreshBarContents();
	}

	public void returnToLauncher() {
		if (itemView != null) {
			// Asks the item view to finish with no intent to launch.
			itemView.finishAndLaunch(null, false, 0, true, -1, 999, 0, 0);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first ACTION_DOWN of Back is consumed; the up event and auto-repeats go to the
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					// イベント消費．
					returnToLauncher();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void setCurrentPage(int page) {
		if (model != null) {
			model.setCurrentPage(page);
			if (itemView != null){
				// The redraw flag makes the item view show the new page.
				itemView.setRedrawFlag(true);
			}
		}
	}

	public void release() {
		if (model != null) {
			// Items are published before the model reference is dropped.
			model.publishItems();
			model = null;
		}
		if (itemView != null) {
			itemView.detachItemView();
			itemView = null;
		}
		// After both references are cleared, this only requests a collection from the runtime.
		System.gc();
	}

	public SideLauncherView getItemLauncherView() {
		return itemView;
	}
	public void dispatchTouch(MotionEvent event) {
		if (itemView != null) {
			itemView.onTouchEvent(event);
		}
	}

	public void setPosition(int x, int y) {
		// Logged at ERROR level so the position shows up in the log.
		Logger.logWithCaller(Log.ERROR,  "setPosition xMargin= " + x + " yPositon= " + y);
		if (model != null) {
			// The width is set directly here, while a drag grows it through growMenuWidth.
			model.setMenuWidth(x);
			model.updateMenuPosition(y);
		}
	}

	/** Lays the tiles out again for the display's new orientation. */
	public void refreshLayout() {
		if (model != null) {
			Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// The current page is passed where the constructor passes its anim argument.
			model.layoutTiles(disp, model.getCurrentPage());
			if (itemView != null) {
				itemView.setDisplayInfo(disp);
			}
		}
	}

	public void onResume() {
	}
	/**
	 * Vibrates for vibrationTime milliseconds; as a Runnable, this panel can be posted to run the
	 * vibration.
	 */
	@Override
	public void run() {
		int delay = this.vibrationTime;
		Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(delay);
	}
}
