/*
 * Shows a popup menu for one launcher slot, identified by the "index" extra, and carries out the
 * chosen action. onCreate copies the intent extras into fields. onResume loads a helper library,
 * optionally forces English, and calls showDialog, whose onCreateDialog builds an AlertDialog
 * backed by MenuAdapter; the adapter fills the shared menuItems list according to those fields. A
 * click either starts another activity and finishes, or writes to the registered_app table through
 * one of five helpers and then calls startTileService, which restarts the tile in MainService and
 * finishes. onPause dismisses any open dialog and finishes, so the activity ends whenever it
 * leaves the foreground.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.settings.ColorPickerDialog;
import com.lansator.sublauncher.settings.SettingsTabControllerActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class MenuDialogActivity extends Activity{
	private Context context;
	/**
	 * Slot number from the "index" extra, or -1 when absent; it is passed to every database helper
	 * and to each child dialog activity as "index".
	 */
	private int index = -1;
	/**
	 * Null when the extra is missing; that hides the app-settings item and skips its intent.
	 */
	private String packageName = null;
	/**
	 * When false, only the five fixed items and the final settings item are shown, six in all.
	 */
	private boolean hasIntent = false;
	/**
	 * A value of 1 hides the change-icon item; any other value shows it.
	 */
	private int itemType = 0;
	/**
	 * Read once from the extras; only the value 1 starts the confirmation checkbox checked, and
	 * toggling the box writes the table without updating this field.
	 */
	private int needConfirmation = 0;
	/**
	 * Same rule as needConfirmation: only 1 starts the relaunch checkbox checked.
	 */
	private int needRelaunchTile = 0;
	/**
	 * Starting colour handed to the colour picker.
	 */
	private int bgColor = 0;
	/**
	 * The only colour picker kept; any previous one is dismissed and cleared before a new one is
	 * made, and again in the picker callbacks and onPause.
	 */
	private ColorPickerDialog settingsDialog = null;
	/**
	 * Shared by both checkbox dialogs, so opening one dismisses the other first.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * When true the need-confirmation item is left out of the menu.
	 */
	private boolean cannotConfirm = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

		// The launching intent must carry an extras bundle, because each read below calls
		// getExtras() on it directly.
		index =
			getIntent().getExtras().
				getInt("index",-1);
		packageName =
			getIntent().getExtras().
				getString("packageName");
		hasIntent =
			getIntent().getExtras().
				getBoolean("hasIntent");
		bgColor = getIntent().getExtras().
				getInt("bg_color",0);
		itemType =
			getIntent().getExtras().
				getInt("item_type",0);
		needRelaunchTile =
				 getIntent().getExtras().
				 	getInt("needRelaunchTile",0);
		needConfirmation =
				 getIntent().getExtras().
				 	getInt("needConfirmation",0);
		cannotConfirm =
				getIntent().getExtras().
					getBoolean("cannot_confirm",false);

		// Ask the widget sheet activity to stop
		Intent intService = new Intent(
				"com.lansator.sublauncher.sidelauncher.AppWidgetSheetActivity.STOP_ACTIVITY");
		// Sent by action string only, so any receiver registered for that action gets it.
		sendBroadcast(intService);

		new Handler();
	}

	/**
	 * Attached to the menu and to both checkbox dialogs: a back press or an outside touch closes
	 * the menu and restarts the tile, which also finishes this activity.
	 */
	public DialogInterface.OnCancelListener cancelListener
		= new DialogInterface.OnCancelListener(){
		public void onCancel(DialogInterface dialog){
			dismissMenuDialog();
			startTileService();
		}
	};

	/**
	 * Does nothing; tile restarts are left to the cancel listener, the negative button and the
	 * click branches, since every selection dismisses the menu before it is handled.
	 */
	public DialogInterface.OnDismissListener dismissListener
		= new DialogInterface.OnDismissListener(){
		public void onDismiss(DialogInterface dialog){

		}
	};

	/**
	 * Id passed to showDialog and dismissDialog for the managed menu dialog.
	 */
	private static final int DIALOG_MENU = 1;

	MenuAdapter adapter;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_MENU is built here; other ids go to the base class.
		switch(id){
		case DIALOG_MENU:
			return createMenuDialog();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Called through the managed-dialog mechanism, which runs onCreateDialog only the first time
	 * an id is shown; the MenuAdapter constructor appends to menuItems and nothing clears that
	 * list, so the items are built once per activity instance.
	 */
	Dialog createMenuDialog(){
		adapter = new MenuAdapter(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sub_launcher_dnd_menu_title));
		builder.setAdapter(adapter, itemClickListener);
		builder.setInverseBackgroundForced(true);
		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		// The Cancel button ends the same way as a cancel: dismiss the menu, then restart the tile
		// and finish.
		dialog.setButton(
			DialogInterface.BUTTON_NEGATIVE,
			getString(R.string.cancel),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface, int which){
					dialogInterface.dismiss();
					startTileService();
				}
			});
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismissing the windows before finish() keeps no dialog attached to a finishing activity;
		// clearing the fields means later callbacks see no current dialog.
		if(settingsDialog != null){
			if(settingsDialog.getDialog() != null){
				settingsDialog.getDialog().dismiss();
			}
			settingsDialog = null;
		}

		if (alertDialog != null){
			alertDialog.dismiss();
			alertDialog = null;
		}

		// Any pause ends the activity, including the one caused by starting a child activity from
		// a menu item.
		finish();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, before the locale change and before the menu is shown.
		loadUtilLibrary(this);

		boolean changeToEnglishFlag = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(pref != null){
        	changeToEnglishFlag = pref.getBoolean("change_to_english", false);
        }

    	// The locale has to change before showDialog, because the adapter reads its labels from
    	// resources while the dialog is being built.
    	if(changeToEnglishFlag){
    		Locale locale = Locale.ENGLISH;
    		Locale.setDefault(locale);
    		Configuration config = new Configuration();
    		config.locale = locale;
    		getBaseContext().getResources().updateConfiguration(
    			config, getBaseContext().getResources().getDisplayMetrics());
    	}

		// The first call builds the dialog through onCreateDialog; later calls reuse it.
		showDialog(DIALOG_MENU);
	}

	//-------------------------------------------------------------------------------------
	//	ＤＢの更新
	//-------------------------------------------------------------------------------------

	private void setVisibleType(int index){
		SQLiteDatabase db = null;

		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(context);
		try{
			// If the database cannot be opened, the helper is closed and the method returns with
			// nothing written and the preference flag left unchanged.
			db = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			mDbHelper.close();
			return;
		}

		Cursor cursor = null;

		// The lookup, the write and the preference flag run in one transaction; if an exception
		// skips setTransactionSuccessful, endTransaction in the outer finally rolls the row change
		// back.
		db.beginTransaction();
		try {
			try {
				String localIndex = String.valueOf(index);

				// The Cursor contains a row for each matched row.
				String[] result_columns = new String[] {
					"_id",
					"local_index"
				};
				String where = "local_index = ?";
				String whereArgs[] = { localIndex };
				String groupBy = null;
				String having = null;
				String order = null;

				cursor =
					db.query("registered_app", result_columns, where,
						whereArgs, groupBy, having, order);

				// A null or empty cursor both lead to the insert branch, so the method works as an
				// upsert.
				if (cursor == null
						|| (cursor != null && cursor.moveToFirst() == false)){
					ContentValues newValues = new ContentValues();
					newValues.put("visible_type", 1);
					newValues.put("local_index", this.index);
					db.insert("registered_app", null,
						newValues);
				}
				else{
					cursor.getCount();

					// Extract the row id
					String id =
							cursor.getString(cursor.getColumnIndex("_id"));

					cursor.getInt(cursor.getColumnIndex("local_index"));

					ContentValues newValues = new ContentValues();
					newValues.put("visible_type", 1);

					// Only the first matching row is updated, even if several rows share the
					// local_index.
					db.update("registered_app", newValues,
						"_id=?", new String[] { id });
				}

	            // Raising sidelauncher_db_updated_flag tells readers of this preference that the
	            // table changed; commit() writes it synchronously before the transaction ends.
	            SharedPreferences pref =
	            		PreferenceManager.getDefaultSharedPreferences(this.context);
	            SharedPreferences.Editor editor = pref.edit();
	            editor.putBoolean("sidelauncher_db_updated_flag", true);
	            editor.commit();

			} finally {
				// The cursor is closed in the inner finally, before the transaction is ended.
				if(cursor != null){
					cursor.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		mDbHelper.close();

	}

	/**
	 * Same upsert as setVisibleType, but it stores the needRelaunchTile column as 1 or 0.
	 */
	private void setNeedRelaunchTile(int index, boolean isNeed){
	    SQLiteDatabase db = null;

		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(context);
		try{
			db = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			mDbHelper.close();
			return;
		}

		Cursor cursor = null;

		db.beginTransaction();
		try {
			try {
				String localIndex = String.valueOf(index);

				// The Cursor contains a row for each matched row.
				String[] result_columns = new String[] {
					"_id",
					"local_index"
				};
				String where = "local_index = ?";
				String whereArgs[] = { localIndex };
				String groupBy = null;
				String having = null;
				String order = null;

				cursor =
					db.query("registered_app", result_columns, where,
						whereArgs, groupBy, having, order);

				if (cursor == null
						|| (cursor != null && cursor.moveToFirst() == false)){
					ContentValues newValues = new ContentValues();
					// true is stored as 1 and false as 0, the same encoding onCreate compares
					// against when reading the needRelaunchTile extra.
					newValues.put("needRelaunchTile", isNeed?1:0);
					newValues.put("local_index", this.index);
					db.insert("registered_app", null,
						newValues);
				}
				else{
					cursor.getCount();

					// Extract the row id
					String id =
							cursor.getString(cursor.getColumnIndex("_id"));

					cursor.getInt(cursor.getColumnIndex("local_index"));

					ContentValues newValues = new ContentValues();
					newValues.put("needRelaunchTile", isNeed?1:0);

					db.update("registered_app", newValues,
						"_id=?", new String[] { id });
				}

	            SharedPreferences pref =
	            		PreferenceManager.getDefaultSharedPreferences(this.context);
	            SharedPreferences.Editor editor = pref.edit();
	            editor.putBoolean("sidelauncher_db_updated_flag", true);
	            editor.commit();

			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		mDbHelper.close();

	}
	/**
	 * Deletes every row whose local_index matches, not only the first. The query only checks that
	 * such a row exists; the preference flag is raised even when nothing was deleted.
	 */
	private void removeApp(int index){
	    SQLiteDatabase db = null;

		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(context);
		try{
			db = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			mDbHelper.close();
			return;
		}

		Cursor cursor = null;

		db.beginTransaction();
		try {
			try {
				String localIndex = String.valueOf(index);

				String where = "local_index = ?";
				String whereArgs[] = { localIndex };
				String groupBy = null;
				String having = null;
				String order = null;

				cursor =
					db.query("registered_app", null, where,
						whereArgs, groupBy, having, order);

				// When the cursor is null or empty, no delete is issued, but the transaction still
				// completes.
				if(cursor != null
						&& cursor.moveToFirst()){

					db.delete("registered_app",
							"local_index = ?", new String[] { localIndex });

				}

	            SharedPreferences pref =
	            		PreferenceManager.getDefaultSharedPreferences(this.context);
	            SharedPreferences.Editor editor = pref.edit();
	            editor.putBoolean("sidelauncher_db_updated_flag", true);
	            editor.commit();

			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		mDbHelper.close();
	}

	// Restarts the tile of MainService and closes this activity
	private void startTileService(){
        // Starts the service with action start_tile and the mode, launcher_page and touch_index
        // extras exactly as given.
        Intent stopIntent = new Intent(getApplicationContext(), MainService.class);
        stopIntent.setAction("start_tile");
        stopIntent.putExtra("mode",0);
        stopIntent.putExtra("launcher_page", -2);
        stopIntent.putExtra("touch_index", -2);
        startService(stopIntent);

		// Every branch that restarts the tile ends the activity here, so after calling this a
		// caller must not expect the activity to stay open.
		finish();
	}
	/**
	 * dismissDialog throws when the id was never shown, so exceptions are swallowed; that lets any
	 * listener call this whether or not the menu exists.
	 */
	private void dismissMenuDialog(){
		try{
			dismissDialog(DIALOG_MENU);
		} catch (Exception ex){
		}
	}
	/**
	 * Same upsert pattern, storing the picked colour as an int in bg_color.
	 */
	private void setBgColor(int index, int bgColor){
	    SQLiteDatabase db = null;

		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(context);
		try{
			db = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			mDbHelper.close();
			return;
		}

		Cursor cursor = null;

		db.beginTransaction();
		try {
			try {
				String localIndex = String.valueOf(index);

				// The Cursor contains a row for each matched row.
				String[] result_columns = new String[] {
					"_id",
					"local_index"
				};
				String where = "local_index = ?";
				String whereArgs[] = { localIndex };
				String groupBy = null;
				String having = null;
				String order = null;

				cursor =
					db.query("registered_app", result_columns, where,
						whereArgs, groupBy, having, order);

				if (cursor == null
						|| (cursor != null && cursor.moveToFirst() == false)){
					ContentValues newValues = new ContentValues();
					newValues.put("bg_color", bgColor);
					newValues.put("local_index", this.index);
					db.insert("registered_app", null,
						newValues);
				}
				else{
					cursor.getCount();

					// Extract the row id
					String id =
							cursor.getString(cursor.getColumnIndex("_id"));

					cursor.getInt(cursor.getColumnIndex("local_index"));

					ContentValues newValues = new ContentValues();
					newValues.put("bg_color", bgColor);

					db.update("registered_app", newValues,
						"_id=?", new String[] { id });
				}

	            SharedPreferences pref =
	            		PreferenceManager.getDefaultSharedPreferences(this.context);
	            SharedPreferences.Editor editor = pref.edit();
	            editor.putBoolean("sidelauncher_db_updated_flag", true);
	            editor.commit();

			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		mDbHelper.close();
	}
	/**
	 * Same upsert pattern, storing needConfirmation as 1 or 0; the confirmation checkbox calls it
	 * on each toggle.
	 */
	private void setNeedConfirmation(int index, boolean isNeed){
	    SQLiteDatabase db = null;

		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(context);
		try{
			db = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			mDbHelper.close();
			return;
		}

		Cursor cursor = null;

		db.beginTransaction();
		try {
			try {
				String localIndex = String.valueOf(index);

				// The Cursor contains a row for each matched row.
				String[] result_columns = new String[] {
					"_id",
					"local_index"
				};
				String where = "local_index = ?";
				String whereArgs[] = { localIndex };
				String groupBy = null;
				String having = null;
				String order = null;

				cursor =
					db.query("registered_app", result_columns, where,
						whereArgs, groupBy, having, order);

				if (cursor == null
						|| (cursor != null && cursor.moveToFirst() == false)){
					ContentValues newValues = new ContentValues();
					newValues.put("needConfirmation", isNeed?1:0);
					newValues.put("local_index", this.index);
					db.insert("registered_app", null,
						newValues);
				}
				else{
					cursor.getCount();

					// Extract the row id
					String id =
							cursor.getString(cursor.getColumnIndex("_id"));

					cursor.getInt(cursor.getColumnIndex("local_index"));

					ContentValues newValues = new ContentValues();
					newValues.put("needConfirmation", isNeed?1:0);

					db.update("registered_app", newValues,
						"_id=?", new String[] { id });
				}

	            SharedPreferences pref =
	            		PreferenceManager.getDefaultSharedPreferences(this.context);
	            SharedPreferences.Editor editor = pref.edit();
	            editor.putBoolean("sidelauncher_db_updated_flag", true);
	            editor.commit();

			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		mDbHelper.close();
	}
	/**
	 * One menu row: a label resolved from a string id, an optional icon and a type code that the
	 * click listener switches on.
	 */
	public class MenuItem2{
		public final CharSequence label;
		public final Drawable icon;
		public final int type;

		public MenuItem2(Resources res, int captionId, int drawableId, int type){
			this.label = res.getString(captionId);
			// A drawable id of -1 gives a null icon, which getView passes on as no left drawable.
			if(drawableId == -1){
				this.icon = null;
			}
			else{
				this.icon = res.getDrawable(drawableId);
			}
			this.type = type;
		}
	}
	/**
	 * These codes, not list positions, decide the action, because conditional items make a
	 * position stand for different entries in different menus.
	 */
	private static final int MENU_ITEM_TYPE_APP_DIALOG = 0;
	private static final int MENU_ITEM_TYPE_SHORTCUT_DIALOG = 1;
	private static final int MENU_ITEM_TYPE_APPWIDGET_DIALOG = 2;
	private static final int MENU_ITEM_TYPE_ADDACTION_DIALOG = 3;
	private static final int MENU_ITEM_TYPE_SETINVISIBLE_MENU = 4;
	private static final int MENU_ITEM_TYPE_UNREGISTER_MENU = 5;
	private static final int MENU_ITEM_TYPE_SHOW_SETTINGS_MENU = 6;
	private static final int MENU_ITEM_TYPE_CHANGE_ICON = 7;
	private static final int MENU_ITEM_TYPE_CHANGE_TITLE = 8;
	private static final int MENU_ITEM_TYPE_SET_BG_COLOR = 9;
	private static final int MENU_ITEM_TYPE_SET_NEED_CONFIRMATION = 10;
	private static final int MENU_ITEM_TYPE_SET_NEED_RELAUNCH_TILE = 11;
	private static final int MENU_ITEM_TYPE_SHOW_SETTINGS = 12;

	/**
	 * Filled by the MenuAdapter constructor and read by both the adapter and itemClickListener,
	 * which looks up the clicked position here.
	 */
	private final ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();

	/**
	 * Displays menuItems in the order they were added. Example: with hasIntent true, packageName
	 * set, itemType 1 and cannotConfirm false, the list holds the five fixed items, then
	 * unregister, app settings, change title, colour, relaunch and confirmation, then settings,
	 * twelve in all; change icon is skipped.
	 */
	public class MenuAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public MenuAdapter(Context context){
			// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
			inflater = (LayoutInflater) context.getSystemService("layout_inflater");

			final Resources res = context.getResources();

			menuItems.add(new MenuItem2(res,
				R.string.sub_launcher_dnd_menu_menu,
				R.drawable.ic_dialog_menu_generic,MENU_ITEM_TYPE_APP_DIALOG));
			menuItems.add(new MenuItem2(res,
				R.string.sub_launcher_dnd_menu_menuShort,
				R.drawable.ic_menu_emoticons,MENU_ITEM_TYPE_SHORTCUT_DIALOG));
			menuItems.add(new MenuItem2(res,
				R.string.sub_launcher_dnd_menu_menuWidget,
				R.drawable.ic_menu_starred,MENU_ITEM_TYPE_APPWIDGET_DIALOG));
			menuItems.add(new MenuItem2(res,
				R.string.sub_launcher_dnd_menu_addAction,
				R.drawable.ic_menu_add,MENU_ITEM_TYPE_ADDACTION_DIALOG));
			menuItems.add(new MenuItem2(res,
				R.string.sub_launcher_dnd_menu_setInvisible,
				R.drawable.ic_lock_silent_mode_off,MENU_ITEM_TYPE_SETINVISIBLE_MENU));
			// Everything that edits or removes the registered slot is offered only when hasIntent
			// is true.
			if(hasIntent){
				menuItems.add(new MenuItem2(res,
					R.string.sub_launcher_dnd_menu_unregister,
					R.drawable.ic_menu_edit,MENU_ITEM_TYPE_UNREGISTER_MENU));
				if(packageName != null){
					menuItems.add(new MenuItem2(res,
						R.string.sub_launcher_dnd_menu_app_settings,
						R.drawable.ic_app_settings,MENU_ITEM_TYPE_SHOW_SETTINGS_MENU));
				}
				if(itemType != 1){
					menuItems.add(new MenuItem2(res,
					    R.string.sub_launcher_dnd_menu_change_icon,
					    R.drawable.ic_change_icon,MENU_ITEM_TYPE_CHANGE_ICON));
				}
				menuItems.add(new MenuItem2(res,
					R.string.sub_launcher_dnd_menu_change_title,
					R.drawable.ic_title,MENU_ITEM_TYPE_CHANGE_TITLE));
				menuItems.add(new MenuItem2(res,
					R.string.menu_set_app_color,
					R.drawable.color_ffffff,MENU_ITEM_TYPE_SET_BG_COLOR));
				menuItems.add(new MenuItem2(res,
					R.string.menu_set_need_relaunch_tile,
					R.drawable.ic_set_need_relaunch_tile,MENU_ITEM_TYPE_SET_NEED_RELAUNCH_TILE));
				if(cannotConfirm == false){
					menuItems.add(new MenuItem2(res,
						R.string.menu_set_need_confirmation,
						R.drawable.ic_menu_light_settings,MENU_ITEM_TYPE_SET_NEED_CONFIRMATION));
				}
			}
			menuItems.add(new MenuItem2(res,
				R.string.sub_launcher_dnd_menu_settings,
				R.drawable.ic_settings,MENU_ITEM_TYPE_SHOW_SETTINGS));
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position; nothing stable is derived from the item.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 item = (MenuItem2) getItem(position);

			// A recycled view is reused, so popup_list_item must inflate to a bare TextView for
			// the cast below to succeed.
			if(convertView == null){
				convertView =
					inflater.inflate(R.layout.popup_list_item, parent, false);
			}
			final TextView textView = (TextView) convertView;
			textView.setTag(item);
			textView.setText(item.label);

			// 色を変更
			if(item.type == MENU_ITEM_TYPE_SET_NEED_CONFIRMATION){
				textView.setTextColor(Color.argb(255, 0, 100, 100));
			}
			else if(item.type == MENU_ITEM_TYPE_SHOW_SETTINGS){
				textView.setTextColor(Color.argb(255, 0, 100, 0));
			}
			else{
				textView.setTextColor(Color.DKGRAY);
			}

			// A null icon clears any drawable left on a recycled view.
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);

			return convertView;
		}
	}

	/**
	 * which is the position in menuItems. The menu is dismissed before any action runs. Branches
	 * that break reach finish() at the end; branches that return either finish through
	 * startTileService or leave the activity open under a secondary dialog whose callbacks later
	 * call startTileService.
	 */
	public DialogInterface.OnClickListener itemClickListener
		= new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which){
			MenuItem2 item = null;
			getResources();
			// An out-of-range position leaves item null, which maps to type -1 and the default
			// branch.
			if (menuItems != null && (which < menuItems.size()) ){
				item = (MenuItem2)menuItems.get(which);
			}

			dismissMenuDialog();

			Intent intent;
			int type = (item!= null) ? item.type : -1;
			switch (type) {
			case MENU_ITEM_TYPE_APP_DIALOG:
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context, ApplicationDialogActivity.class);
				intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("index", MenuDialogActivity.this.index);
				intent.putExtra("isFromTile", true);

            	// Only this launch is guarded; a failure shows a toast, and the break still
            	// finishes the activity.
            	try{
            		startActivity(intent);
            	} catch (ActivityNotFoundException ex){
            		Toast.makeText(
            			context,
            			"ActivityNotFound",
            			Toast.LENGTH_SHORT).show();
            	}
            	catch (SecurityException ex){
            		Toast.makeText(
            			context,
            			"SecurityException",
            			Toast.LENGTH_SHORT).show();
            	}
				break;
			case MENU_ITEM_TYPE_SHORTCUT_DIALOG:
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context, ShortCutDialogActivity.class);
				intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("index", MenuDialogActivity.this.index);
				intent.putExtra("isFromTile", true);

				startActivity(intent);
				break;

			case MENU_ITEM_TYPE_APPWIDGET_DIALOG:
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context, AppWidgetDialogActivity.class);
				intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("index", MenuDialogActivity.this.index);
				intent.putExtra("isFromTile", true);

				startActivity(intent);
				break;
			case MENU_ITEM_TYPE_ADDACTION_DIALOG:
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context, AddActionDialogActivity.class);
				intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("index", MenuDialogActivity.this.index);
				intent.putExtra("isFromTile", true);

				startActivity(intent);
				break;
			case MENU_ITEM_TYPE_SETINVISIBLE_MENU:
				// Writes the row, confirms with a toast, then restarts the tile, which also
				// finishes the activity.
				setVisibleType(MenuDialogActivity.this.index);

				// 完了をトーストで通知
				Toast.makeText(
					context,
				    context.getString(R.string.admob_toast_finish_registration),
				    Toast.LENGTH_SHORT).show();

				// ここで、メニューを閉じるタイミングならばサービスを再開
				startTileService();

				return;
			case MENU_ITEM_TYPE_UNREGISTER_MENU:
				// Removes the slot's rows before the toast; startTileService then finishes the
				// activity, so the final finish() is not reached.
				removeApp(MenuDialogActivity.this.index);
				Toast.makeText(
					context,
					context.getString(R.string.sub_launcher_action_toast_unregister),
					Toast.LENGTH_SHORT).show();

				// ここで、メニューを閉じるタイミングならばサービスを再開
				startTileService();

				return;
			case MENU_ITEM_TYPE_SHOW_SETTINGS_MENU:

				// With a package name, the system app-details screen opens for it through a
				// package: URI; without one, the branch only finishes.
				if (packageName != null){

					intent = new Intent();
					intent.setAction(
						android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", packageName, null));
					startActivity(intent);
				}

				break;
			case MENU_ITEM_TYPE_CHANGE_ICON:
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context, IconChangeDialogActivity.class);
				intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("index", MenuDialogActivity.this.index);

				startActivity(intent);
				break;

			case MENU_ITEM_TYPE_CHANGE_TITLE:
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context, TitleChangeDialogActivity.class);
				intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("index", MenuDialogActivity.this.index);

				startActivity(intent);

				break;
			case MENU_ITEM_TYPE_SET_BG_COLOR:
				// The picker starts from the colour passed in by the launcher, not from the table.
				int currentColor = bgColor;

				//ColorPickerDialog クラスからインスタンス作成
				if(settingsDialog != null){
					if(settingsDialog.getDialog() != null){
						settingsDialog.getDialog().dismiss();
					}
					settingsDialog = null;
				}

				settingsDialog =
					new ColorPickerDialog(
						context,
						currentColor,
						0,
						getString(R.string.menu_set_app_color),
						true,
						new ColorPickerDialog.ColorPickerCallback(){

							@Override
							public void onCancelled(
								ColorPickerDialog dialog){

								// The equals check ignores callbacks from a picker that is no
								// longer current; a cancel still restarts the tile either way.
								if (dialog != null &&
									dialog.equals(settingsDialog)){
									if(settingsDialog != null){
										if(settingsDialog.getDialog() != null){
											settingsDialog.getDialog().dismiss();
										}
										settingsDialog = null;
									}
								}

								startTileService();
							}

							@Override
							public void onColorSelected(
								ColorPickerDialog dialog, int color) {
								if (dialog != null &&
									dialog.equals(settingsDialog)){
									if(settingsDialog != null){
										if(settingsDialog.getDialog() != null){
											settingsDialog.getDialog().dismiss();
										}
										settingsDialog = null;
									}

									// Only the current picker writes the colour, after it has been
									// dismissed and cleared.
									setBgColor(MenuDialogActivity.this.index, color);

								}

								// ここで、メニューを閉じるタイミングならばサービスを再開
								startTileService();
							}
				});
				settingsDialog.show();

				// Returns without finishing, so the activity stays behind the picker until a
				// callback calls startTileService.
				return;
			case MENU_ITEM_TYPE_SET_NEED_CONFIRMATION:
				// Opens a one-checkbox dialog. Each toggle is written to the table at once, OK
				// only dismisses, and the dismiss listener closes the menu and restarts the tile.
				if(alertDialog != null){
					alertDialog.dismiss();
					alertDialog = null;
				}

				AlertDialog.Builder builder1 =
					new AlertDialog.Builder(context);
				builder1.setTitle(R.string.menu_set_need_confirmation);

				CheckBox checkBox = new CheckBox(context);
				checkBox.setText(R.string.menu_set_need_confirmation_msg);
				// The box starts checked only when the extra was exactly 1.
				checkBox.setChecked(MenuDialogActivity.this.needConfirmation == 1?true:false);
				checkBox.setOnCheckedChangeListener(
					new CheckBox.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
							// Every change writes straight away, so toggling twice issues two
							// writes and the last one wins.
							setNeedConfirmation(MenuDialogActivity.this.index, isChecked);
						}
				});

				builder1.setView(checkBox);

				builder1.setPositiveButton(
					R.string.ok,
					new DialogInterface.OnClickListener(){
						public void onClick(
							DialogInterface dialog, int whichButton){
							dialog.dismiss();
						}
					});
				builder1.setOnCancelListener(
						cancelListener);

				alertDialog = builder1.create();
				alertDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog){
							dismissMenuDialog();
							startTileService();
						}
					});
				alertDialog.show();

				return;
			case MENU_ITEM_TYPE_SET_NEED_RELAUNCH_TILE:
				// Same flow as the confirmation dialog, but with an icon instead of a title and
				// writing needRelaunchTile.
				if(alertDialog != null){
					alertDialog.dismiss();
					alertDialog = null;
				}

				AlertDialog.Builder builder2 =
					new AlertDialog.Builder(context);
				builder2.setIcon(R.drawable.ic_set_need_relaunch_tile);

				CheckBox checkBox2 = new CheckBox(context);
				checkBox2.setText(R.string.menu_set_need_relaunch_tile);
				checkBox2.setChecked(MenuDialogActivity.this.needRelaunchTile == 1?true:false);
				checkBox2.setOnCheckedChangeListener(
					new CheckBox.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
							setNeedRelaunchTile(MenuDialogActivity.this.index, isChecked);
						}
				});

				builder2.setView(checkBox2);

				builder2.setPositiveButton(
					R.string.ok,
					new DialogInterface.OnClickListener(){
						public void onClick(
							DialogInterface dialog, int whichButton){
							dialog.dismiss();
						}
					});
				builder2.setOnCancelListener(
						cancelListener);

				alertDialog = builder2.create();
				alertDialog.setOnDismissListener(
					new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog){
							dismissMenuDialog();
							startTileService();
						}
					});
				alertDialog.show();

				return;
			case MENU_ITEM_TYPE_SHOW_SETTINGS:
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(context, SettingsTabControllerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(intent);
				break;

			// Reached only when the clicked position had no item; it returns without finishing or
			// restarting the tile.
			default:
				return;
			}

			// Reached only by break branches. The child activities were started with
			// FLAG_ACTIVITY_NEW_TASK, so finishing here leaves them running.
			finish();
		}
	};

    /**
     * Copies the bundled library zip from assets into the app's files directory, loads it with
     * DexClassLoader and calls com.lansator.util.PrefSetter.setServicePrefFromContext through
     * reflection. On any failure it logs, shows a toast and finishes this activity.
     */
    public void loadUtilLibrary(Context _context){

        // ライブラリをコピー
        File libPath = new File(
        		_context.getFilesDir().getAbsolutePath() +
        		"/lansator_util.zip");

        // The copy happens only when the file is absent; if it fails, the file is deleted so the
        // next resume tries again.
        if(libPath.exists() == false){
        	InputStream zipIn = null;
            OutputStream output = null;
            /*
             * ライブラリzipファイルを、assetsからフォルダにコピー
             */
            try {
                String name = "lansator_util.zip";
                zipIn = _context.getAssets().open(name);
                // Mode 0 is MODE_PRIVATE, and openFileOutput writes into getFilesDir(), so the
                // output is the same file as libPath.
                output = _context.openFileOutput(name, 0);
                byte[] buffer = new byte[1024];
                int size = 0;
                // read returns -1 at end of stream; each pass writes only the bytes actually read,
                // at most 1024.
                while ((size = zipIn.read(buffer)) > -1) {
                    output.write(buffer, 0, size);
                }
            } catch (Throwable t) {
                libPath.delete();
            } finally {
                try {
                	if(zipIn != null) zipIn.close();
                } catch (Throwable t) {
                }
                try {
                	if(output != null) output.close();
                } catch (Throwable t) {
                }
            }
        }

    	try{
    		// Arguments: the zip as the dex path, the files directory as the optimized-output
    		// directory, no native library path, and the system class loader as parent.
    		DexClassLoader loader = new DexClassLoader(
    				libPath.getAbsolutePath(),
    				libPath.getParentFile().getAbsolutePath(),
    				null,
    				ClassLoader.getSystemClassLoader());
    		Class<?> dexPrefSetterClass =
    			loader.loadClass("com.lansator.util.PrefSetter");
    		// The method is looked up by its WeakReference parameter type, and newInstance needs a
    		// public no-argument constructor on the loaded class.
    		Method method = dexPrefSetterClass.getMethod(
    			"setServicePrefFromContext", new Class[]{WeakReference.class});
    		Object dexObj = dexPrefSetterClass.newInstance();

    		WeakReference<Context> weakContext = new WeakReference<Context>(_context);
    		// The Boolean is read and discarded; a null result throws on booleanValue, and the
    		// catch below handles that like any other failure.
    		Boolean result = (Boolean)method.invoke(dexObj, weakContext);
    		result.booleanValue();
    	} catch (Throwable t){
    		Logger.logWithCaller(
    			android.util.Log.ERROR,
    			"setServicePrefFromContext:" + _context.getText(R.string.pref_lib_error).toString());
    		Toast.makeText(
    			_context,
    			R.string.pref_lib_error,
    			Toast.LENGTH_LONG).show();

    		finish();
    		return;
    	}

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(_context);

    	// After a successful call it logs the current service_start preference at ERROR level.
    	Logger.logWithCaller(
    		android.util.Log.ERROR,
    		"service_start Res : " + prefs.getBoolean("service_start", false));
    }

}
