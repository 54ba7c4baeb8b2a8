/*
 * Shows a menu of commands for one launcher slot and writes the chosen command into the
 * "registered_app" table, keyed by the slot's local_index. onCreate reads the slot index and flags
 * from the launching intent and checks the database. onResume then shows managed dialog 1, whose
 * list comes from MenuAdapter. itemClickListener either stores a MainService intent through
 * registerAction, deletes the row, toggles its needConfirmation column, or opens another dialog
 * activity. Every write also sets the shared preference "sidelauncher_db_updated_flag" to true,
 * and onPause finishes the activity, so each launch handles a single choice.
 */
package com.lansator.sublauncher.settings;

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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.sidelauncher.AddActionDialogActivity;
import com.lansator.sublauncher.sidelauncher.AppWidgetDialogActivity;
import com.lansator.sublauncher.sidelauncher.ApplicationDialogActivity;
import com.lansator.sublauncher.sidelauncher.RegisteredAppDbHelper;
import com.lansator.sublauncher.sidelauncher.ShortCutDialogActivity;

import java.util.ArrayList;
import java.util.Locale;

public class GestureSettingsMenuDialogActivity extends Activity {
	/**
	 * Slot index used as local_index in every query and write; -1 when the launching intent has no
	 * "index" extra.
	 */
	private int appIndex = -1;
	/**
	 * These three flags come from intent extras and decide which menu entries appear and the
	 * "isFromTile" extra passed to the shortcut and action dialogs.
	 */
	private boolean isIgnitionBar = false;
	private boolean isFloatingIcon = false;
	private boolean isHomekeySwipe = false;
	private MenuAdapter menuAdapter = null;
	/**
	 * Filled only by the MenuAdapter constructor, in display order, so the position the dialog
	 * reports as "which" indexes straight into this list.
	 */
	private final ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
	private Context activityContext;
	/**
	 * Shared by the page and hide-time single-choice dialogs; reset to 0 before each is shown so
	 * the first entry is the default.
	 */
	private int selectedChoice = 0;
	/**
	 * Kept so onPause, or choosing the entry again, can dismiss the checkbox dialog before it
	 * leaks past the activity.
	 */
	private AlertDialog checkBoxDialog = null;
	/**
	 * When true, the confirmation entry (type 10) is left out of the menu. It is also forced true
	 * when the slot has no row.
	 */
	private boolean cannotConfirm = false;
	/**
	 * 1 means the stored row asks for confirmation; it stays 0 when cannotConfirm is set or the
	 * read fails.
	 */
	private int needConfirmation = 0;

	/**
	 * dismissDialog throws if dialog 1 was never shown through showDialog, so the exception is
	 * swallowed and the call is harmless either way.
	 */
	private void dismissMenu() {
		try {
			dismissDialog(1);
		} catch(Exception e) {
			// not active dialog.
		}
	}

	/**
	 * Returns the needConfirmation column of the first row whose local_index matches, or 0 when
	 * the database can't be opened or no row exists.
	 */
	private int getNeedConfirmation(int _app_idx) {
		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(activityContext);
		SQLiteDatabase reg_db = null;
		//dbがなければ作る。
		try { reg_db = mDbHelper.getWritableDatabase(); }
		catch(SQLiteException e){mDbHelper.close(); return 0;}
		// The transaction is only read inside, so ending it without marking it successful loses
		// nothing.
		reg_db.beginTransaction();

		int needConfirmValue = 0;
		Cursor cursor = null;
		String[] where_args = { String.valueOf(_app_idx) };
		String where = "local_index = ?";

		try {
			cursor = reg_db.query("registered_app",null,where,where_args,null,null,null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					// Only the first matching row is read; any further rows with the same
					// local_index are ignored.
					needConfirmValue = cursor.getInt(cursor.getColumnIndex("needConfirmation"));
				}
			}
		} finally {
			if(cursor != null) cursor.close();
			reg_db.endTransaction(); // DBトランザクション終了
			reg_db = null;
		}
		mDbHelper.close();
		mDbHelper = null;
		return needConfirmValue;
	}

	/**
	 * True when at least one row has this local_index; false when none does or the database can't
	 * be opened.
	 */
	private boolean isRegistered(int _app_idx) {
		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(activityContext);
		SQLiteDatabase reg_db = null;
		//dbがなければ作る。
		try { reg_db = mDbHelper.getWritableDatabase(); }
		catch(SQLiteException e){mDbHelper.close(); return false;}
		reg_db.beginTransaction();

		boolean ret = false;
		Cursor cursor = null;
		String[] where_args = { String.valueOf(_app_idx) };
		String where = "local_index = ?";

		try {
			cursor = reg_db.query("registered_app",null,where,where_args,null,null,null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					ret = true;
				}
			}
			reg_db.setTransactionSuccessful();
		} finally {
			if(cursor != null) cursor.close();
			reg_db.endTransaction();
			reg_db = null;
		}
		mDbHelper.close();
		mDbHelper = null;
		return ret;
	}

	/**
	 * Upserts the slot's row: update when a row with this local_index exists, insert otherwise. A
	 * null intent writes nothing and shows no toast. Every caller shown here passes -1 as the item
	 * type.
	 */
	private void registerAction(Intent _intent, String _title, int _conditionType) {
		if(_intent == null) return;
		// The extra is added before toUri(0), so the stored URI string carries the slot index
		// along with the action and other extras.
		_intent.putExtra("db_register_index", appIndex);
		String intent = _intent.toUri(0);
		ContentValues cv = new ContentValues();
		cv.put("app_name", _title);
		cv.put("intent", intent);
		cv.put("icon", (byte[])null);
		cv.put("visible_type", 0);
		cv.put("item_type", _conditionType);
		// Storing a new command resets confirmation to off and clears the icon, whatever the old
		// row held.
		cv.put("needConfirmation", 0);
		cv.put("needRelaunchTile", 0);
		cv.put("local_index", appIndex);

		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(getApplicationContext());
		SQLiteDatabase reg_db = null;
		Cursor cursor = null;
		//dbがなければ作る。
		try { reg_db = mDbHelper.getWritableDatabase(); }
		catch(SQLiteException e){mDbHelper.close(); return;}
		// No transaction wraps this block, so the update or insert commits on its own before the
		// toast and flag.
		try {
			String[] where_args = { String.valueOf(appIndex) };
			String where = "local_index = ?";
			cursor = reg_db.query("registered_app",null,where,where_args,null,null,null);
			if(cursor != null) {
				boolean isMoveToFirst = cursor.moveToFirst();
				if(isMoveToFirst) {
					reg_db.update("registered_app", cv, where, where_args);
				} else {
					reg_db.insert("registered_app", null, cv);
				}
			} else {	// must not
				reg_db.insert("registered_app", null, cv);
			}
			Toast.makeText(activityContext.getApplicationContext(),
					activityContext.getString(R.string.strUpdatedCommand, _title), Toast.LENGTH_SHORT).show();
			SharedPreferences pref_shared = PreferenceManager.getDefaultSharedPreferences(activityContext);
			SharedPreferences.Editor edit = pref_shared.edit();
			// Signals through shared preferences that registered_app changed; commit writes it
			// synchronously before the method returns.
			edit.putBoolean("sidelauncher_db_updated_flag",true);
			edit.commit();
		} finally {
			if(cursor != null) cursor.close();
		}
		mDbHelper.close();
		mDbHelper = null;
	}

	/**
	 * データベースを更新
	 */
	private void setNeedConfirmation(int _app_index, boolean _confirm) {
		// Sets needConfirmation to 1 or 0 on the row found by local_index, addressing the update
		// by that row's _id. If no row matches, it inserts a row holding only needConfirmation and
		// local_index. Runs once per checkbox toggle.
		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(activityContext);
		SQLiteDatabase reg_db = null;
		//dbがなければ作る。
		try { reg_db = mDbHelper.getWritableDatabase(); }
		catch(SQLiteException e){mDbHelper.close(); return;}
		reg_db.beginTransaction();

		String[] columns = {	"_id",
								"local_index"};
		Cursor cursor = null;
		String[] where_args = { String.valueOf(_app_index) };
		String where = "local_index = ?";

		try {
			cursor = reg_db.query("registered_app",columns,where,where_args,null,null,null);
			if(cursor != null) {
				boolean isMoveToFirst = cursor.moveToFirst();
				if(isMoveToFirst) {
					// The count and local_index reads have no effect; only _id is used below.
					cursor.getCount();
					int col_idx = cursor.getColumnIndex("_id");
					String _id = cursor.getString(col_idx);
					col_idx = cursor.getColumnIndex("local_index");
					cursor.getInt(col_idx);
					ContentValues cv = new ContentValues();
					cv.put("needConfirmation", _confirm ? 1 : 0);
					reg_db.update("registered_app", cv, "_id=?", new String[]{_id});
				} else {			// must not
					// This insert takes local_index from the appIndex field, not from the
					// parameter, so the two match only when the caller passes appIndex.
					ContentValues cv = new ContentValues();
					cv.put("needConfirmation", _confirm ? 1 : 0);
					cv.put("local_index", appIndex);
					reg_db.insert("registered_app", null, cv);
				}
			} else {				// must not
				ContentValues cv = new ContentValues();
				cv.put("needConfirmation", _confirm ? 1 : 0);
				cv.put("local_index", appIndex);
				reg_db.insert("registered_app", null, cv);
			}
			SharedPreferences pref_shared = PreferenceManager.getDefaultSharedPreferences(activityContext);
			SharedPreferences.Editor edit = pref_shared.edit();
			edit.putBoolean("sidelauncher_db_updated_flag",true);
			edit.commit();
			// Marked successful only after the preference write, so an exception thrown earlier
			// rolls the row change back.
			reg_db.setTransactionSuccessful();
		} finally {
			if(cursor != null) cursor.close();
			reg_db.endTransaction();
			reg_db = null;
		}
		mDbHelper.close();
		mDbHelper = null;

	}

	/**
	 * execute unregistration
	 */
	private void unregisterApp(int _idx) {
		// Deletes every row whose local_index equals _idx, then raises the update flag. A failed
		// open returns silently.
		RegisteredAppDbHelper mDbHelper = new RegisteredAppDbHelper(activityContext);
		SQLiteDatabase reg_db = null;
		//dbがなければ作る。
		try { reg_db = mDbHelper.getWritableDatabase(); }
		catch(SQLiteException e){mDbHelper.close(); return;}
		reg_db.beginTransaction();
		Cursor cursor = null;
		String[] where_args = { String.valueOf(_idx) };
		String where = "local_index = ?";

		try {
			cursor = reg_db.query("registered_app",null,where,where_args,null,null,null);
			if(cursor != null) {
				boolean isMoveToFirst = cursor.moveToFirst();
				if(isMoveToFirst) {
					// The delete uses the same where clause, so duplicate rows for one index are
					// all removed.
					reg_db.delete("registered_app", where, where_args);
				}
			}
			// The flag is set even when no row matched and nothing was deleted.
			SharedPreferences pref_shared = PreferenceManager.getDefaultSharedPreferences(activityContext);
			SharedPreferences.Editor edit = pref_shared.edit();
			edit.putBoolean("sidelauncher_db_updated_flag",true);
			edit.commit();
			reg_db.setTransactionSuccessful();
		} finally {
			if(cursor != null) cursor.close();
			reg_db.endTransaction();
			reg_db = null;
		}
		mDbHelper.close();
		mDbHelper = null;
	}

	/**
	 * getExtras() must be non-null, so the launching intent has to carry at least one extra. Note
	 * the key "igniation_bar" as spelled. The registration check runs before the confirmation
	 * read, so an unregistered slot never queries needConfirmation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		appIndex = this.getIntent().getExtras().getInt("index",-1);
		isIgnitionBar = this.getIntent().getExtras().getBoolean("igniation_bar",false);
		isFloatingIcon = this.getIntent().getExtras().getBoolean("floating_icon",false);
		isHomekeySwipe = this.getIntent().getExtras().getBoolean("homekey_swipe",false);
		cannotConfirm = this.getIntent().getExtras().getBoolean("cannot_confirm",false);
		
		// 登録されていなければ確認させない
		if(!isRegistered(appIndex)) { cannotConfirm = true; }
		
		// needConfirmation keeps its default 0 when this is skipped, so the checkbox would start
		// unchecked.
		if(!cannotConfirm) {
			// 現在の確認有無設定値を調べる
			needConfirmation = getNeedConfirmation(appIndex);
		}
	}

	/**
	 * Id 1 is the only managed dialog; any other id falls back to the framework default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1:
				return createMenuDialog();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Finishing here means leaving the foreground ends the activity. Opening the application,
	 * shortcut, widget or action dialog therefore also closes this menu.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(checkBoxDialog != null) {
			checkBoxDialog.dismiss();
			checkBoxDialog = null;
		}
		finish();
	}
	
	/**
	 * The locale is overridden before showDialog, so the menu's strings resolve against English
	 * resources when the "change_to_english" preference is set.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 言語設定の変更
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean isChange = pref.getBoolean("change_to_english", false);
		if(isChange) {
			Locale xloc = Locale.ENGLISH;
			Locale.setDefault(xloc);
			Configuration conf = new Configuration();
			conf.locale = xloc;
			getBaseContext().getResources().updateConfiguration(
					conf, getBaseContext().getResources().getDisplayMetrics());
		}
		showDialog(1);
	}
	
	/**
	 * Builds a new MenuAdapter, which appends entries to menuItems, then wires cancel, dismiss and
	 * a Cancel button that all lead to finish except the empty dismiss listener.
	 */
	Dialog createMenuDialog() {
		menuAdapter = new MenuAdapter(getApplicationContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.strLauncherEntry));
		builder.setAdapter(menuAdapter,itemClickListener);
		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		// The Cancel button closes the dialog and finishes without touching the database.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.strCancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}});
		return dialog;
	}

	/**
	 * Back or outside touch closes the menu and ends the activity with no result set.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			dismissMenu();
			finish();
		}
	};

	/**
	 * Empty: dismissal alone doesn't finish the activity, because picking an item dismisses the
	 * menu before the item's own dialog or activity appears.
	 */
	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			
		}
		
	};

	/**
	 * Maps the clicked position to its MenuItem2 type and runs that command. Types 0, 1, 7 and 9
	 * write at once and finish with RESULT_OK. Types 2 and 8 may ask a follow-up question, 3 to 6
	 * start other activities, and 10 opens the confirmation checkbox.
	 */
	public DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Resources res = getResources();
			MenuItem2 item = null;
			// A position at or beyond the list size leaves item null, so type stays -1, no case
			// matches, and the menu simply closes.
			if(menuItems != null) {
				if(which<menuItems.size())
					item = menuItems.get(which);
			}
			// The menu is dismissed first so that follow-up dialogs and activities don't appear on
			// top of it.
			dismissMenu();

			int type = -1;
			if(item != null) {
				type = item.type;
			}

			switch(type) {
			case 0:		// Unregister
				unregisterApp(appIndex);
				setResult(RESULT_OK,null);
				finish();
				break;
			case 1:		// Close Tile
			{
				// Stores a MainService intent with action "close_tile" as the slot's command.
				Intent close_intent = new Intent(getApplicationContext(),MainService.class);
				close_intent.setAction("close_tile");
				registerAction(close_intent,getString(R.string.label_close_tile),-1);
				setResult(RESULT_OK,null);
				finish();
			}
				break;
			case 2:		// load this page or goto index page
			{
				SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Example: a stored count "3" gives 2 here, and the chooser lists the top page
				// plus "1", "2" and "3" (2+2 entries). A count of "1" gives 0 and skips the
				// chooser. A non-numeric string makes parseInt throw NumberFormatException.
				int page_max_page = Integer.parseInt(spref.getString("sidelauncher_max_page_count", "2"));
				page_max_page -= 1;
				if(page_max_page < 0) page_max_page = 0;
				// When "sidelauncher_start_page_first" is set or only one page exists, the else
				// branch stores start_tile with page -1 directly, with no question asked.
				if(!spref.getBoolean("sidelauncher_start_page_first", false) && page_max_page>0) {
					String[] strings = new String[page_max_page+2];
					strings[0] = getString(R.string.strTopPage);
					for(int i=1;i<strings.length;++i)
						strings[i] = String.valueOf(i);
					selectedChoice = 0;
					AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
					builder.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.strChangePage))
							.setSingleChoiceItems(strings, selectedChoice, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedChoice = which;
						}
					})
							.setPositiveButton(getString(R.string.strYes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent start_intent = new Intent(getApplicationContext(),MainService.class);
											start_intent.setAction("start_tile");
											// Entry 0 (top page) is stored as page -1. Entry 2 is
											// stored as page 1 and titled with " Page2". The label
											// number is one more than the stored page.
											start_intent.putExtra("launcher_page", selectedChoice-1);
											String title_intent_name = selectedChoice>0 ? " Page"+selectedChoice : "";
											registerAction(start_intent,getString(R.string.label_start_tile)+title_intent_name,-1);
											setResult(RESULT_OK,null);
											finish();
										}})
							.setNegativeButton(getString(R.string.strCancel),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
										}
									}).show();
				} else {
					// Same page -1 and plain title as choosing the top page in the chooser.
					Intent start_intent = new Intent(getApplicationContext(),MainService.class);
					start_intent.setAction("start_tile");
					start_intent.putExtra("launcher_page", -1);
					registerAction(start_intent,getString(R.string.label_start_tile),-1);
					setResult(RESULT_OK,null);
					finish();
				}
			}
				break;
			case 3:		// application
			{
				// Opens the application picker for this slot. This is the only launch that catches
				// a missing activity or refused permission, and it shows the exception name as a
				// toast.
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.setClass(getApplicationContext(), ApplicationDialogActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.putExtra("index", appIndex);
				try {
					startActivity(launchIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activityContext.getApplicationContext(),
							"ActivityNotFound",
							Toast.LENGTH_SHORT).show();
				} catch (SecurityException e) {
					Toast.makeText(activityContext.getApplicationContext(),
							"SecurityException",
							Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 4:		// shortcut
			{
				final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.setClass(getApplicationContext(), ShortCutDialogActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.putExtra("index", appIndex);
				// isFromTile is true exactly when none of the three flags is set, the same
				// condition that shows the close-tile entry.
				if(!isIgnitionBar && !isFloatingIcon && !isHomekeySwipe) {
					launchIntent.putExtra("isFromTile", true);
					startActivity(launchIntent);
				} else {
					launchIntent.putExtra("isFromTile", false);
					startActivity(launchIntent);
				}
			}
				break;
			case 5:		// widget
			{
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.setClass(getApplicationContext(), AppWidgetDialogActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.putExtra("index", appIndex);
				// The widget dialog gets only the slot index, with no isFromTile extra.
				startActivity(launchIntent);
			}
				break;
			case 6:		// action
			{
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.setClass(getApplicationContext(), AddActionDialogActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				launchIntent.putExtra("index", appIndex);
				if(!isIgnitionBar && !isFloatingIcon && !isHomekeySwipe) {
					launchIntent.putExtra("isFromTile", true);
					startActivity(launchIntent);
				} else {
					launchIntent.putExtra("isFromTile", false);
					startActivity(launchIntent);
				}
			}
				break;
			case 7:		// previous app
			{
				Intent previous_app_intent = new Intent(getApplicationContext(),MainService.class);
				previous_app_intent.setAction("previous_app");
				// Stores a MainService intent with action "previous_app" for this slot.
				registerAction(previous_app_intent,getString(R.string.label_previous_app),-1);
				setResult(RESULT_OK,null);
				finish();
			}
				break;
			case 8:		// hide ignition bar
			{
				// Entry 0 stands for the no-timeout label and stores 0. The other entries are
				// labelled with the number followed by the minutes string.
				final int [] hide_info = {0,1,2,3,5,10,15,30,60,180,360};
				final String[] strings = new String[hide_info.length];
				strings[0] = getString(R.string.strHideBarNoTimeout);
				for(int i=1;i<strings.length;++i)
					strings[i] = String.valueOf(hide_info[i])+getString(R.string.strMinutes);
				selectedChoice = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
				builder.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.strHideBarTitle))
						.setSingleChoiceItems(strings, selectedChoice, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedChoice = which;
					}
				})
						.setPositiveButton(getString(R.string.strYes),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent hide_intent = new Intent(getApplicationContext(),MainService.class);
										hide_intent.setAction("hide");
										// Example: choosing the fourth entry reads hide_info[3] =
										// 3, so "hide_seconds" is stored as 3 * 1000 = 3000.
										hide_intent.putExtra("hide_seconds", hide_info[selectedChoice]*1000);
										registerAction(hide_intent,getString(R.string.strHideBar)+" : "+strings[selectedChoice],-1);
										setResult(RESULT_OK,null);
										Toast.makeText(activityContext.getApplicationContext(),
												activityContext.getString(R.string.strHiddenXX),
												Toast.LENGTH_SHORT).show();
										finish();
									}})
						.setNegativeButton(getString(R.string.strCancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
									}
								}).show();
			}
				break;
			case 9:		// temporarily shift igintion-bar position
			{
				Intent shiftbar_intent = new Intent(getApplicationContext(),MainService.class);
				int bar_index = -1;
				// Ranges of 100 pick the bar: appIndex 1150 gives bar_index 1, and any index
				// outside 1000 to 1399 stores -1.
				if(appIndex>=1000 && appIndex<1100) bar_index = 0;
				else if(appIndex>=1100 && appIndex<1200) bar_index = 1;
				else if(appIndex>=1200 && appIndex<1300) bar_index = 2;
				else if(appIndex>=1300 && appIndex<1400) bar_index = 3;
				shiftbar_intent.putExtra("bar_index",bar_index);
				shiftbar_intent.setAction("temp_shift_bar_position");
				registerAction(shiftbar_intent,getString(R.string.label_temp_shift_bar_position),-1);
				setResult(RESULT_OK,null);
				finish();
			}
				break;
			case 10:	// need confirmation
			{
				// Choosing the entry again dismisses a checkbox dialog that is still held before a
				// new one is built.
				if(checkBoxDialog != null) {
					checkBoxDialog.dismiss();
					checkBoxDialog = null;
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityContext);
				alertDialogBuilder.setTitle(R.string.strNeedConfirmation);
				CheckBox checkBox = new CheckBox(activityContext);
				checkBox.setText(R.string.strDetailDialog);
				checkBox.setChecked(needConfirmation == 1);
				// Each toggle writes straight to the database. OK only closes the dialog, so there
				// is nothing to save or undo.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						setNeedConfirmation(appIndex, isChecked);
					}
				});
				alertDialogBuilder.setView(checkBox);
				alertDialogBuilder.setPositiveButton(R.string.strOK, new AlertDialog.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				// This dismiss listener finishes the activity on every way out, including OK and
				// cancel, which also call finish themselves.
				checkBoxDialog = alertDialogBuilder.create();
				checkBoxDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				checkBoxDialog.show();
			}
				break;
			}
		}
	};

	/**
	 * Builds the visible entries once, in its constructor, from the flags and cannotConfirm, so
	 * those must be set before createMenuDialog runs. The adapter reads the outer menuItems list
	 * rather than keeping its own.
	 */
	public class MenuAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public MenuAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			Resources res = context.getResources();
			menuItems.add(new MenuItem2(res, R.string.strUnregister, R.drawable.ic_menu_star, 0));
			// The start-tile and close-tile entries are mutually exclusive: any of the three flags
			// shows start-tile, none shows close-tile.
			if(isIgnitionBar || isFloatingIcon || isHomekeySwipe) {
				menuItems.add(new MenuItem2(res, R.string.label_start_tile, R.drawable.ic_menu_gallery, 2));
			}
			if(!isIgnitionBar && !isFloatingIcon && !isHomekeySwipe) {
				menuItems.add(new MenuItem2(res, R.string.label_close_tile, R.drawable.ic_menu_close_clear_cancel, 1));
			}
			menuItems.add(new MenuItem2(res, R.string.strActivity, R.drawable.ic_menu_react, 3));
			menuItems.add(new MenuItem2(res, R.string.strShortcut, R.drawable.ic_menu_upload_you_tube, 4));
			menuItems.add(new MenuItem2(res, R.string.strWidget, R.drawable.ic_menu_view, 5));
			menuItems.add(new MenuItem2(res, R.string.strAction, R.drawable.ic_menu_manage, 6));
			menuItems.add(new MenuItem2(res, R.string.label_previous_app, R.drawable.ic_menu_refresh, 7));
			if(isIgnitionBar || isFloatingIcon)
				menuItems.add(new MenuItem2(res, R.string.strHideBar, R.drawable.ic_menu_hide_bar, 8));
			if(isIgnitionBar)
				menuItems.add(new MenuItem2(res, R.string.label_temp_shift_bar_position, R.drawable.ic_menu_shift_bar_position, 9));
			// Shown only for a registered slot that wasn't launched with "cannot_confirm".
			if(!cannotConfirm)
				menuItems.add(new MenuItem2(res, R.string.strNeedConfirmation, R.drawable.ic_menu_question, 10));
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
			return position;
		}

		/**
		 * Reuses convertView when given, so text, colour and icon are reset on every call rather
		 * than only on inflation.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 item = (MenuItem2)this.getItem(position);

			if(null==convertView) {
				convertView = inflater.inflate(R.layout.main_menu_item, parent, false);
			}

			// The cast requires main_menu_item's root view to be a TextView.
			TextView tv = (TextView)convertView;
			tv.setTag(item);

			tv.setText(item.title);
			// The confirmation entry is drawn in its own colour so it stands apart from the
			// command entries.
			int text_color = (item.type == 10 ? Color.argb(255, 0, 100, 100) : Color.DKGRAY);
			tv.setTextColor(text_color);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);

			return convertView;
		}
	}

	/**
	 * Resolves its title and icon from resource ids once, at construction; type is the command
	 * number that itemClickListener switches on.
	 */
	public class MenuItem2 {
		public final CharSequence title;
		public final Drawable icon;
		public final int type;

		public MenuItem2(Resources res, int title, int actionImage, int type) {
			this.title = res.getString(title);
			// An image id of -1 gives no icon, so getView draws the entry with text only.
			this.icon = actionImage != -1 ? res.getDrawable(actionImage) : null;
			this.type = type;
		}
	}

}
