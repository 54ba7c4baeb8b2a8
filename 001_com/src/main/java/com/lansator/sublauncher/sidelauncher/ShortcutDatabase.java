/*
 * Stores launcher shortcuts in a SQLite table, one row per shortcut holding a name, the icon as
 * PNG bytes and the intent as a URI string. The nested SchemaHelper creates the table and migrates
 * it when the version number rises. Callers must call open() before any query, insert or delete,
 * because the database field is only set there. The static backup and restore methods copy the raw
 * database file to and from a directory under external storage named after the package.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.lansator.sublauncher.controller.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutDatabase {
	
	private static class SchemaHelper extends SQLiteOpenHelper{
		
		/**
		 * Schema of the only table; _id is AUTOINCREMENT, so ids of deleted rows are not handed
		 * out again.
		 */
		private final static String createTableSql =
			"CREATE TABLE shortcut_list " +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"app_name TEXT," +
			"icon BLOB," +
			"intent TEXT);";

		/**
		 * Reads the column names from a one-row query; a cursor reports its columns even when the
		 * table is empty. The names are wrapped in an ArrayList so callers can use retainAll and
		 * remove, which the fixed-size Arrays.asList list would reject. Returns null if rawQuery
		 * gives no cursor.
		 */
		private static List<String> queryColumnNames(SQLiteDatabase database, String tableName){
			Cursor tableInfo = null;
			List<String> columnInfo = null;
			try{
				tableInfo = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
				if(null != tableInfo){
					columnInfo = new ArrayList<String>(Arrays.asList(tableInfo.getColumnNames()));
				}
			}
			finally{
				if(null != tableInfo){
					tableInfo.close();
				}
			}
			return columnInfo;
		}
		
		/**
		 * Joins names with the delimiter and no trailing one, e.g. [app_name, icon] with "," gives
		 * "app_name,icon"; an empty list gives "".
		 */
		private static String joinColumns(List<String> columns, String delim) {
            StringBuilder sb = new StringBuilder();
            int len = columns.size();
            for(int i = 0; i < len; i++) {
                if(i != 0) {
                    sb.append(delim);
                }
                sb.append(columns.get(i));
            }
            return sb.toString();
        }

		/**
		 * Name, cursor factory and version come from the outer class's static fields, so every
		 * instance opens the same file.
		 */
		public SchemaHelper(Context context) {
			super(context, databaseName, cursorFactory, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			// Also runs from inside onUpgrade's transaction, where it nests, so the new table is
			// only committed along with the copy.
			database.beginTransaction();
			try{
				//テーブルを作成
				database.execSQL(createTableSql);
				database.setTransactionSuccessful();
			}
			finally{
				database.endTransaction();
			}
		}

		/**
		 * Migrates by renaming the old table, creating the new schema and copying across only the
		 * columns both versions share. Everything runs in one transaction, so a failure at any
		 * step rolls back to the old table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			String _tableName;
			
			database.beginTransaction();
			try {
				//一度カラムの一覧を取得します。
				_tableName = "shortcut_list";
				List<String> columns = queryColumnNames(database, _tableName);

				//現状のテーブルを名前を変更して残します。
				StringBuilder sb = new StringBuilder();
				sb.append("ALTER TABLE ").append(_tableName).append(" RENAME TO ").append("temp_").append(_tableName);
				database.execSQL(sb.toString());

				//新しくテーブルを作成します。
				onCreate(database);

				//削除されたカラムを精査します。
				List<String> newColumns = queryColumnNames(database, _tableName);
				// Keeps, in the old table's order, only the columns the new schema still has.
				columns.retainAll(newColumns);  //AND検索

				//先頭の「_id」カラムは削除されないので、入れないでおきます。
				columns.remove(0);

				//上記のカラムの情報をコピーします。
				String cols = joinColumns(columns, ",");
				// The code assumes _id is the first column and drops it from the list before
				// joining, so copied rows get fresh ids while keeping their old order. For
				// example, old columns [_id, app_name, icon, intent] become "app_name,icon,intent"
				// on both sides of INSERT…SELECT.
				database.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", _tableName, cols, cols, _tableName));

				//不要になったテーブルを削除します。
				database.execSQL("DROP TABLE temp_" + _tableName);

				database.setTransactionSuccessful();
			}
			finally{
				database.endTransaction();
			}
		}

	}
	/**
	 * Opens and upgrades the database file.
	 */
	protected SchemaHelper helper;
	/**
	 * Null until open(); the transaction wrappers check for this, but the query, insert and delete
	 * methods do not.
	 */
	protected SQLiteDatabase database;
	
	//データベースの更新に合わせて変更してください。
	static String databaseName = "new_shortcut_list_reg_db";
	static SQLiteDatabase.CursorFactory cursorFactory = null;
	/**
	 * Raising this makes the helper run onUpgrade the next time the database is opened.
	 */
	static int databaseVersion = 1;
	
	public ShortcutDatabase(Context context){
		helper = new SchemaHelper(context);
	}
    
    /**
     * データベースファイルをSDカードに保存する。
     */
    public static boolean backupDbToSd(Context context) throws IOException
    {   
    	// コピー先ディレクトリ
        String _path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName(); 
        
        // The backup directory is created on demand; if mkdirs fails, an IOException is thrown.
        File _file = new File(_path);
        if (!_file.exists()) { 
        	if(!_file.mkdirs()){
            	throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
        	}
        } 

        String _copyFrom = context.getDatabasePath(databaseName).getPath();
        String _copyTo = _path + "/" + databaseName + ".bak";
        
        Logger.logWithCaller(Log.ERROR, "copyDb2Sd  copy from(DB): " + _copyFrom + "  copy to(SD) : " + _copyTo);
        
        // If no database file exists yet, nothing is copied and the call still reports success.
        if(new File(_copyFrom).exists() == false){
        	return true;	//ファイルがなければコピーは必要ない。
        }
    	
        // Copies the whole file through channels; FileOutputStream truncates any earlier .bak, and
        // try-with-resources closes both channels even when the copy fails.
        try (FileChannel src = (new FileInputStream(_copyFrom)).getChannel();
                FileChannel dst = (new FileOutputStream(_copyTo)).getChannel()) {
            src.transferTo(0, src.size(), dst);
        }
       
        return true;
    }
    
    /**
     * データベースファイルをSDカードから回復する。
     */
    public static boolean restoreDbFromSd(Context context) throws IOException
    {    
    	// コピー元ディレクトリ
        String _path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName(); 
        
        // Unlike backup, a missing directory or backup file throws instead of returning.
        File _file = new File(_path);
        if (!_file.exists()) { 
        	throw new IOException("FAILED_TO_NOT_EXIST_DIRECTORY");
        }
        
        String copyTo = context.getDatabasePath(databaseName).getPath();
        String copyFrom = _path + "/" + databaseName + ".bak";
        
        if(!new File(copyFrom).exists()){
        	throw new IOException("FAILED_TO_NOT_EXIST_SAVED_FILE");
        }
        
        Logger.logWithCaller(Log.ERROR, "copySd2Db  copy from(SD): " + copyFrom + "  copy to(DB) : " + copyTo);

        // Overwrites the live database file with the backup's bytes.
        try (FileChannel src = (new FileInputStream(copyFrom)).getChannel();
                FileChannel dst = (new FileOutputStream(copyTo)).getChannel()) {
            src.transferTo(0, src.size(), dst);
        }
        
        return true;
    } 
    
    /**
     * Does nothing when open() has not been called.
     */
    public void beginTransaction(){
    	if(null != database)
    		database.beginTransaction();
    }
    
    public void close(){
    	helper.close();
    }
	
    /**
     * すべてのショートカットを削除します。
     */
    public boolean clearShortcuts(){
    	// A null where clause deletes every row; returns true only if at least one row was
    	// removed.
    	return (database.delete("shortcut_list", 
    			null, 
    			null) > 0);
    }
    
	/**
	 * 指定した_idのショートカットを削除します。
	 */
	public boolean deleteShortcut(int id){
		// The id is an int, so concatenating it can only put digits into the where clause; returns
		// false when no row matched.
		return (database.delete("shortcut_list", 
				"_id=" + id, 
				null) > 0);
	}
	
	public void endTransaction(){
    	if(null != database)
    		database.endTransaction();
	}

	/**
	 * ショートカットのテーブルを検索します（Cursorです）
	 * @return Cursor　（cursor.close()してください）
	 */
	public Cursor queryShortcuts(){
		
        // Rows come back in _id order, which is insertion order. The cursor stays open after the
        // transaction ends, and the caller must close it.
        Cursor cursor = null;
        
        //DBのトランザクション制御を開始します。
        database.beginTransaction();
        
        try{
	        cursor = database.query(
	        		"shortcut_list",  
	        		null, 
	        		null, 
	        		null,
	        		null, 
	        		null, 
	        		"_id asc");
	        
	        //データベースのトランザクションの成功（＝これがないとロールバックされる）
	        database.setTransactionSuccessful();
	        
        }
        finally{
        	//データベースのトランザクションの終了
        	database.endTransaction();
        }

        return cursor;
	}
	
	/**
	 * getWritableDatabase is where onCreate or onUpgrade runs on first use; returning this lets
	 * callers chain new ShortcutDatabase(ctx).open().
	 */
	public ShortcutDatabase open(){
    	database = helper.getWritableDatabase();
    	return this;
	}
	
	/**
	 * A null intent or bitmap stores SQL NULL in that column. The intent is flattened with
	 * toUri(0), and the bitmap is compressed to PNG bytes. insertOrThrow raises SQLException
	 * rather than returning -1 when the insert fails.
	 */
	public void insertShortcut(String appName, Bitmap bitmap, Intent intent){

		//インテントを文字列化します。
		String strIntent = null;
		if(intent != null)
			strIntent = intent.toUri(0);

		//アイコンをRAW_DATAに変換します。
		byte[] icon = null;
		ByteArrayOutputStream iconOs = new ByteArrayOutputStream();
		if(bitmap != null){
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, iconOs);
			icon = iconOs.toByteArray();
		}
		
		// DBに登録.
		ContentValues values = new ContentValues();
		values.put("app_name", appName);
		values.put("icon", icon);
		values.put("intent", strIntent);
		database.insertOrThrow("shortcut_list", null, values);
	}
	
    /**
     * Like the other wrappers, this is skipped until open() has set the database.
     */
    public void setTransactionSuccessful(){
    	if(null != database)
    		database.setTransactionSuccessful();
    }
}
