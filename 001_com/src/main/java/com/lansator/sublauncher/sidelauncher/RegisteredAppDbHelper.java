/*
 * Manages the SQLite table of launcher entries, where each row stores a display name, a serialized
 * Intent URI, an optional icon and layout flags keyed by local_index. A fresh database gets the
 * table plus seven default rows from insertDefaultApps. An upgrade rebuilds the table by renaming
 * it, recreating it, copying the shared columns back and dropping the old copy; it then may seed
 * rows for databases at version 1 and, for versions up to 3, renumbers local_index from grid
 * positions into sequential order. onUpgrade sets newDbCreated before it calls onCreate so the
 * rebuilt table is not seeded twice. Static helpers copy the database file to and from a .bak file
 * in a folder named after the package on external storage.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.controller.Logger;
import com.lansator.sublauncher.controller.MainService;
import com.lansator.sublauncher.locknow.LockNowPrepareActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Holds the registered_app table.
 * On upgrade the table is renamed to temp_registered_app, recreated,
 * the shared columns are copied back and the temp table is dropped.
 */
public class RegisteredAppDbHelper extends SQLiteOpenHelper {
	private static final String CONST_REGISTERED_APP_TABLE_NAME = "registered_app";

	/**
	 * The helper passes this database name and version to SQLiteOpenHelper; raising version makes
	 * the framework call onUpgrade with the stored and new numbers on the next open.
	 */
	static String CONST_REGISTERED_APP_DATABASE_NAME = "example_sublauncher_db";
	static int version = 6;
	/**
	 * Left null here, which makes SQLiteOpenHelper use its default cursor factory.
	 */
	static SQLiteDatabase.CursorFactory factory;
	/**
	 * Set by onUpgrade just before it calls onCreate, so onCreate creates the empty table without
	 * inserting the default rows on top of the copied ones.
	 */
	private boolean newDbCreated = false;
	/**
	 * Used to build the component intents, load string resources and read the default shared
	 * preferences.
	 */
	private Context context;

	public RegisteredAppDbHelper(Context context) {
		super(context, CONST_REGISTERED_APP_DATABASE_NAME, factory, version);
		this.context = context;
	}

	/**
	 * Builds the same .bak path that copyDbToSd writes and copySdToDb reads, and reports only
	 * whether that file exists.
	 */
	static public boolean hasBackupOnSd(Context context){
		String dirPath = Environment.getExternalStorageDirectory().getPath() 
				+ "/" + context.getPackageName();
		String filePath = dirPath + "/" + CONST_REGISTERED_APP_DATABASE_NAME + ".bak";

		if(!(new File(filePath).exists())){
			return false;
		}
		return true;
	}

	@SuppressWarnings("resource")
	static public boolean copyDbToSd(Context context) throws IOException {
		String dirPath = Environment.getExternalStorageDirectory().getPath() 
				+ "/" + context.getPackageName();

		// create the backup directory if needed
		File dir = new File(dirPath);

		if(dir.exists()!=true){
			if(dir.mkdirs()!=true){
				throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			}
		}
		// source
		String copyFromDb = context.getDatabasePath(CONST_REGISTERED_APP_DATABASE_NAME).getPath();
		// target
		String copyToSd = dirPath + "/" + CONST_REGISTERED_APP_DATABASE_NAME + ".bak";

		Logger.logWithCaller(Log.ERROR, "copyDb2Sd "
				+ " copy from(DB): " + copyFromDb + "  copy to(SD) : " + copyToSd);

		File from = new File(copyFromDb);
		// When the database file has not been created yet, nothing is written and true is still
		// returned, so true does not prove a backup exists.
		if(from.exists() != true){
			// no exists the file.
			return true;
		}

		// FileOutputStream truncates an existing .bak before the channel transfer writes the new
		// bytes.
		try (FileChannel src = new FileInputStream(copyFromDb).getChannel();
				FileChannel dst = new FileOutputStream(copyToSd).getChannel()) {
			src.transferTo(0, src.size(), dst);
		}

		return true;
	}

	@SuppressWarnings("resource")
	static public boolean copySdToDb(Context context) throws IOException {
		String dirPath = Environment.getExternalStorageDirectory().getPath() 
				+ "/" + context.getPackageName();

		File dir = new File(dirPath);
		if(dir.exists()!=true){
			// if no exist dir. no creating.
			throw new IOException("FAILED_TO_NOT_EXIST_DIRECTORY");
		}

		// target
		String copyToDb = context.getDatabasePath(CONST_REGISTERED_APP_DATABASE_NAME).getPath();
		// source
		String copyFromSd = dirPath + "/" + CONST_REGISTERED_APP_DATABASE_NAME + ".bak";

		File file = new File(copyFromSd);
		if(file.exists()!=true){
			// if no exist copy source. no overwrite.
			throw new IOException("FAILED_TO_NOT_EXIST_SAVED_FILE");
		}

		Logger.logWithCaller(Log.ERROR, "copySd2Db "
				+ " copy from(SD): " + copyFromSd + "  copy to(DB) : " + copyToDb);

		try (FileChannel src = new FileInputStream(copyFromSd).getChannel();
				FileChannel dst = new FileOutputStream(copyToDb).getChannel()) {
			src.transferTo(0, src.size(), dst);
		}

		return true;
	}

	/**
	 * Reads the column names of a table in their declared order; the result is null only if
	 * rawQuery returns no cursor.
	 */
	private static List<String> queryColumnNames(SQLiteDatabase db, String tableName) {
		Cursor cursor = null;
		List<String> columnNames = null;
		try {
			// LIMIT 1 keeps the query cheap, and the cursor still reports every column name when
			// the table has no rows.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1",
					null);
			if (cursor != null) {
				String[] columns = cursor.getColumnNames();
				columnNames = new ArrayList<String>(Arrays.asList(columns));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return columnNames;
	}

	/**
	 * Joins the names with the separator, e.g. ["local_index","app_name"] with "," gives
	 * "local_index,app_name"; an empty list gives an empty string.
	 */
	private static String joinColumns(List<String> columns, String join) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0, count = columns.size(); i < count; i++) {
			if (i != 0)
				builder.append(join);
			builder.append(columns.get(i));
		}
		return builder.toString();
	}

	// add default record.
	public void insertDefaultApps(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		String catIntent = null;
		String catAppName = null;

		// add normal app record
		Intent normal_intent = new Intent(context.getApplicationContext(), MainService.class);
		normal_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		normal_intent.setAction("start_tile");
		normal_intent.putExtra("launcher_page", -1);
		normal_intent.putExtra("db_register_index", 1001);

		// toUri(0) turns the intent, with its action, flags and extras, into the text stored in
		// the intent column.
		catIntent = normal_intent.toUri(0);

		catAppName = context.getResources().getString(R.string.service_start_type_name);
		values.put("app_name", catAppName);
		values.put("intent", catIntent);
		values.put("icon", (byte[]) null);
		values.put("local_index", 1001);
		values.put("visible_type", 0);
		values.put("item_type", -1);
		values.put("needConfirmation", 0);
		values.put("needRelaunchTile", 0);
		db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);

		// add notification bar record
		Intent notifyIntent = new Intent(context.getApplicationContext(), MainService.class);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.setAction("show_notification_bar");
		notifyIntent.putExtra("db_register_index", 1002);

		catIntent = notifyIntent.toUri(0);
		catAppName = context.getResources().getString(R.string.show_notification_bar_string);
		values.put("app_name", catAppName);
		values.put("intent", catIntent);
		values.put("icon", (byte[]) null);
		values.put("local_index", 1002);
		values.put("visible_type", 0);
		values.put("item_type", -1);
		values.put("needConfirmation", 0);
		values.put("needRelaunchTile", 0);
		db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
		
		// add temporary shift bar position
		Intent temporaryShiftBarPositionIntent = new Intent(context.getApplicationContext(), MainService.class);
		// Unlike the other default rows, this one adds FLAG_ACTIVITY_REORDER_TO_FRONT and a
		// bar_index extra of 0.
		temporaryShiftBarPositionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		temporaryShiftBarPositionIntent.putExtra("bar_index", 0);
		temporaryShiftBarPositionIntent.setAction("temp_shift_bar_position");
		temporaryShiftBarPositionIntent.putExtra("db_register_index", 1005);

		catIntent = temporaryShiftBarPositionIntent.toUri(0);
		catAppName = context.getResources().getString(R.string.temporary_shift_bar_position_panel_title) ;
		values.put("app_name", catAppName);
		values.put("intent", catIntent);
		values.put("icon", (byte[]) null);
		values.put("local_index", 1005);
		values.put("visible_type", 0);
		values.put("item_type", -1);
		values.put("needConfirmation", 0);
		values.put("needRelaunchTile", 0);
		db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);

		// add new button(1101)
		normal_intent = new Intent(context.getApplicationContext(), MainService.class);
		normal_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		normal_intent.setAction("start_tile");
		normal_intent.putExtra("launcher_page", -1);
		normal_intent.putExtra("db_register_index", 1101);

		catIntent = normal_intent.toUri(0);

		catAppName = context.getResources().getString(R.string.service_start_type_name);
		values.put("app_name", catAppName);
		values.put("intent", catIntent);
		values.put("icon", (byte[]) null);
		values.put("local_index", 1101);
		values.put("visible_type", 0);
		values.put("item_type", -1);
		values.put("needConfirmation", 0);
		values.put("needRelaunchTile", 0);
		db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);

		// add new button(1201)
		normal_intent = new Intent(context.getApplicationContext(), MainService.class);
		normal_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		normal_intent.setAction("start_tile");
		normal_intent.putExtra("launcher_page", -1);
		normal_intent.putExtra("db_register_index", 1201);

		catIntent = normal_intent.toUri(0);

		catAppName = context.getResources().getString(R.string.service_start_type_name);
		values.put("app_name", catAppName);
		values.put("intent", catIntent);
		values.put("icon", (byte[]) null);
		values.put("local_index", 1201);
		values.put("visible_type", 0);
		values.put("item_type", -1);
		values.put("needConfirmation", 0);
		values.put("needRelaunchTile", 0);
		db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
		
		// add new button(1301)
		normal_intent = new Intent(context.getApplicationContext(), MainService.class);
		normal_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		normal_intent.setAction("start_tile");
		normal_intent.putExtra("launcher_page", -1);
		normal_intent.putExtra("db_register_index", 1301);

		catIntent = normal_intent.toUri(0);

		catAppName = context.getResources().getString(R.string.service_start_type_name);
		values.put("app_name", catAppName);
		values.put("intent", catIntent);
		values.put("icon", (byte[]) null);
		values.put("local_index", 1301);
		values.put("visible_type", 0);
		values.put("item_type", -1);
		values.put("needConfirmation", 0);
		values.put("needRelaunchTile", 0);
		db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
		
		// add new button(4000)
		normal_intent = new Intent(context.getApplicationContext(), MainService.class);
		normal_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		normal_intent.setAction("start_tile");
		normal_intent.putExtra("launcher_page", -1);
		normal_intent.putExtra("db_register_index", 4000);

		catIntent = normal_intent.toUri(0);

		catAppName = context.getResources().getString(R.string.service_start_type_name);
		values.put("app_name", catAppName);
		values.put("intent", catIntent);
		values.put("icon", (byte[]) null);
		values.put("local_index", 4000);
		values.put("visible_type", 0);
		values.put("item_type", -1);
		values.put("needConfirmation", 0);
		values.put("needRelaunchTile", 0);
		db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();

		try {
			db.execSQL("CREATE TABLE " + CONST_REGISTERED_APP_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+ "local_index INTEGER, "
					+ "app_name TEXT, "
					+ "intent TEXT, "
					+ "icon BLOB, "
					+ "item_type INTEGER, " + "needConfirmation INTEGER, "
					+ "needRelaunchTile INTEGER, "
					+ "visible_type INTEGER, "
					+ "bg_color INTEGER not null DEFAULT 0"
					+ ");");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// add default data
		if(!newDbCreated){
			// skipped when the table is recreated during upgrade
			insertDefaultApps(db);
			newDbCreated = false;
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		List<String> columns;

		// rename table, create new table, copy records, drop old table
		db.beginTransaction();
		try {
			// Captures the old table's columns before the rename, while the table still has its
			// original name.
			List<String> allColumns = queryColumnNames(db, CONST_REGISTERED_APP_TABLE_NAME);

			db.execSQL("ALTER TABLE " + CONST_REGISTERED_APP_TABLE_NAME + " RENAME TO temp_"
					+ CONST_REGISTERED_APP_TABLE_NAME);
			newDbCreated = true;

			// Recreates the table with the current schema; newDbCreated is already true, so no
			// default rows are inserted.
			onCreate(db);

			columns = queryColumnNames(db, CONST_REGISTERED_APP_TABLE_NAME);

			// Keeps only old columns that still exist, in the old order; for example, a column
			// added to the new schema gets its default (bg_color gets 0) instead of being copied.
			allColumns.retainAll(columns);

			// Relies on _id being the first column of the old table; the copied rows then receive
			// fresh AUTOINCREMENT ids.
			allColumns.remove(0); // _id is not copied

			String cols = joinColumns(allColumns, ",");

			// With cols "local_index,app_name,intent" this runs INSERT INTO registered_app
			// (local_index,app_name,intent) SELECT local_index,app_name,intent from
			// temp_registered_app.
			db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", CONST_REGISTERED_APP_TABLE_NAME,
					cols, cols, CONST_REGISTERED_APP_TABLE_NAME));
			db.execSQL("DROP TABLE temp_" + CONST_REGISTERED_APP_TABLE_NAME);

			// If any step throws, this line is skipped and endTransaction rolls back the rename,
			// the creation and the copy together.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// Runs only for an upgrade from 1 to 2 or 3, and seeds rows after the copy, so they sit
		// alongside the migrated rows.
		if((oldVersion==1) && (newVersion == 2 || newVersion == 3)){
			db.beginTransaction();
			try {
				Intent intent=null;
				String cat_app_name=null;
				String cat_intent=null;
				ContentValues values = new ContentValues();

				// add normal app record
				intent = new Intent(context.getApplicationContext(), MainService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("start_tile");
				intent.putExtra("launcher_page", -1);
				intent.putExtra("db_register_index", 1001);

				cat_intent = intent.toUri(0);

				cat_app_name = context.getResources().getString(R.string.service_start_type_name);
				values.put("app_name", cat_app_name);
				values.put("intent", cat_intent);
				values.put("icon", (byte[]) null);
				values.put("local_index", 1001);
				values.put("visible_type", 0);
				values.put("item_type", -1);
				values.put("needConfirmation", 0);
				values.put("needRelaunchTile", 0);
				db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);

				// add notification bar record
				intent = new Intent(context.getApplicationContext(), MainService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("show_notification_bar");
				intent.putExtra("db_register_index", 1002);

				cat_intent = intent.toUri(0);
				cat_app_name = context.getResources().getString(R.string.show_notification_bar_string);
				values.put("app_name", cat_app_name);
				values.put("intent", cat_intent);
				values.put("icon", (byte[]) null);
				values.put("local_index", 1002);
				values.put("visible_type", 0);
				values.put("item_type", -1);
				values.put("needConfirmation", 0);
				values.put("needRelaunchTile", 0);
				db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
				
				// add hide record
				intent = new Intent(context.getApplicationContext(), MainService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("hide");
				intent.putExtra("hide_seconds", 0);
				// At 1005 this branch stores a hide action with hide_seconds 0, whereas
				// insertDefaultApps stores the temporary shift bar action at the same index.
				intent.putExtra("db_register_index", 1005);

				cat_intent = intent.toUri(0);
				cat_app_name = context.getResources().getString(R.string.hide_string) + 
						" : " + context.getResources().getString(R.string.shift_forcely);
				values.put("app_name", cat_app_name);
				values.put("intent", cat_intent);
				values.put("icon", (byte[]) null);
				values.put("local_index", 1005);
				values.put("visible_type", 0);
				values.put("item_type", -1);
				values.put("needConfirmation", 0);
				values.put("needRelaunchTile", 0);
				db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);

				// add new button1101.
				intent = new Intent(context.getApplicationContext(), MainService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("start_tile");
				intent.putExtra("launcher_page", -1);
				intent.putExtra("db_register_index", 1101);

				cat_intent = intent.toUri(0);

				cat_app_name = context.getResources().getString(R.string.service_start_type_name);
				values.put("app_name", cat_app_name);
				values.put("intent", cat_intent);
				values.put("icon", (byte[]) null);
				values.put("local_index", 1101);
				values.put("visible_type", 0);
				values.put("item_type", -1);
				values.put("needConfirmation", 0);
				values.put("needRelaunchTile", 0);
				db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);

				// add new button1201.
				intent = new Intent(context.getApplicationContext(), MainService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("start_tile");
				intent.putExtra("launcher_page", -1);
				intent.putExtra("db_register_index", 1201);

				cat_intent = intent.toUri(0);

				cat_app_name = context.getResources().getString(R.string.service_start_type_name);
				values.put("app_name", cat_app_name);
				values.put("intent", cat_intent);
				values.put("icon", (byte[]) null);
				values.put("local_index", 1201);
				values.put("visible_type", 0);
				values.put("item_type", -1);
				values.put("needConfirmation", 0);
				values.put("needRelaunchTile", 0);
				db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
				
				// add new button1301.
				intent = new Intent(context.getApplicationContext(), MainService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("start_tile");
				intent.putExtra("launcher_page", -1);

				cat_intent = intent.toUri(0);

				cat_app_name = context.getResources().getString(R.string.service_start_type_name);
				values.put("app_name", cat_app_name);
				values.put("intent", cat_intent);
				values.put("icon", (byte[]) null);
				values.put("local_index", 1301);
				values.put("visible_type", 0);
				values.put("item_type", -1);
				values.put("needConfirmation", 0);
				values.put("needRelaunchTile", 0);
				db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
				
				// add new button4000.
				intent = new Intent(context.getApplicationContext(), MainService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("start_tile");
				intent.putExtra("launcher_page", -1);
				intent.putExtra("db_register_index", 4000);

				cat_intent = intent.toUri(0);

				cat_app_name = context.getResources().getString(R.string.service_start_type_name);
				values.put("app_name", cat_app_name);
				values.put("intent", cat_intent);
				values.put("icon", (byte[]) null);
				values.put("local_index", 4000);
				values.put("visible_type", 0);
				values.put("item_type", -1);
				values.put("needConfirmation", 0);
				values.put("needRelaunchTile", 0);
				db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);

				// The two rows below depend on user settings; they use item_type 0 instead of -1
				// and launch activities instead of MainService.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

				// add fling up event.
				boolean isEnable = prefs.getBoolean("sidelauncher_fling_up_screen_off", true);
				// add record when enable lock now
				if(isEnable){
					intent = new Intent(context.getApplicationContext(), LockNowPrepareActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("db_register_index", 2002);

					cat_intent = intent.toUri(0);

					cat_app_name = context.getResources().getString(R.string.lock_now_string);
					values.put("app_name", cat_app_name);
					values.put("intent", cat_intent);
					values.put("icon", (byte[]) null);
					values.put("local_index", 2002);
					values.put("visible_type", 0);
					values.put("item_type", 0);
					values.put("needConfirmation", 0);
					values.put("needRelaunchTile", 0);
					db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
				}

				// add fling down event.
				isEnable = prefs.getBoolean("sidelauncher_fling_down_current_tasks", false);
				if(isEnable){
					intent = new Intent(context.getApplicationContext(), CurrentTasksListDialogActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("db_register_index", 2001);

					cat_intent = intent.toUri(0);

					cat_app_name = context.getResources().getString(R.string.current_tasks_list);
					values.put("app_name", cat_app_name);
					values.put("intent", cat_intent);
					values.put("icon", (byte[]) null);
					values.put("local_index", 2001);
					values.put("visible_type", 0);
					values.put("item_type", 0);
					values.put("needConfirmation", 0);
					values.put("needRelaunchTile", 0);
					db.insert(CONST_REGISTERED_APP_TABLE_NAME, null, values);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// re-number local_index when upgrading from version 3 or earlier.
		if(oldVersion <= 3 ){
			db.beginTransaction();
			try {
				SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
				// The stored counts are offsets: the defaults give rowIconCount 2+2=4,
				// columnIconCount 2+1=3, iconCountPerPage 12, maxPage 2-1=1 and maxIconCount
				// 12+12=24.
				int rowIconCount = setting.getInt("sidelauncher_view_icon_count_per_row", 2) + 2;
				int columnIconCount = setting.getInt("sidelauncher_view_icon_count_per_column", 2) + 1;
				int iconCountPerPage = rowIconCount * columnIconCount;
				
				// A non-numeric stored value makes parseInt throw, and the exception skips
				// setTransactionSuccessful, so no index changes are kept.
				int maxPage = Integer.parseInt(setting.getString("sidelauncher_max_page_count", "2")) - 1;
				
				if(maxPage < 0){
					maxPage = 0;
				}
				
				int maxIconCount = iconCountPerPage + ((maxPage) * iconCountPerPage);
				
				Cursor c = null;
				try {
					c = db.query(CONST_REGISTERED_APP_TABLE_NAME, null, null, null, null, null, "local_index asc");

					if ( (c != null) && (c.moveToFirst()) ) {
						int count = c.getCount();
						
						int lowerPos;
						// lowerPos is where the rows above the middle start; for the defaults, 3
						// is odd, so lowerPos = 12 - 4*2 = 4 and halfColumn = 1.
						if((columnIconCount % 2) == 0){
							lowerPos = iconCountPerPage - rowIconCount;
						}else{
							lowerPos = iconCountPerPage - (rowIconCount * 2);
						}
						int halfColumn = columnIconCount / 2;
						
						for (int n = 0; n < count; n++) {
							// local_index is read as text and parsed; a NULL or non-numeric value
							// throws and the whole renumbering is rolled back.
							int localIndex = Integer.parseInt(c.getString(c.getColumnIndex("local_index")));

							// Indices at or past the grid size, such as 1001 or 4000 when the
							// limit is 24, keep their value.
							if(localIndex < maxIconCount){
								int maxIndex = 0;
								int newIndex = -1;
								
								// find the sequential index whose layout position equals the stored local_index
								for(int j=0;j<=maxPage && newIndex < 0;j++){
									// loop row
									for(int k=0;k<columnIconCount && newIndex < 0;k++){
										// loop column
										for(int i=0;i<rowIconCount && newIndex < 0;i++){
											int loopIndex;
											// index calc
											if(k < halfColumn){
												// Rows above the middle count down from lowerPos;
												// with the defaults, row 0 on page 0 gives positions
												// 4 to 7 for visit numbers 0 to 3.
												loopIndex = Math.abs(lowerPos - k * 2 * rowIconCount + i) + j*iconCountPerPage;
											}else if(k == halfColumn){
												// The middle row takes positions 0 to rowIconCount-1
												// on each page; with the defaults that is positions
												// 0 to 3 for visit numbers 4 to 7.
												loopIndex = i + j*iconCountPerPage;
											}else if(k <= halfColumn){
												loopIndex = 0;
											}else{
												// Rows below the middle follow in pairs of row
												// widths; with the defaults, row 2 gives positions 8
												// to 11 for visit numbers 8 to 11. So a stored 5
												// becomes 1 and a stored 0 becomes 4.
												loopIndex = (k - halfColumn) * 2 * rowIconCount + i + j*iconCountPerPage;
											}

											if ((maxIndex < maxIconCount) && ( localIndex == loopIndex )){
												newIndex = maxIndex;
											}

											maxIndex++;
										}
									}
								}
								
								// A position that no visited slot produces leaves the row
								// unchanged; matched rows are updated by _id, so rows with equal
								// local_index are each handled on their own.
								if(newIndex >= 0){
									String recordId = c.getString(c.getColumnIndex("_id"));
									ContentValues values=new ContentValues();
									values.put("local_index", newIndex);
									db.update(CONST_REGISTERED_APP_TABLE_NAME, values, "_id=?", new String[]{recordId});
								}
							}
							c.moveToNext();
						}
					}
				} finally {
					if (c != null) c.close();
				}
				
				db.setTransactionSuccessful();
			} 
			finally {
				db.endTransaction();
			}
		}
	}
}
