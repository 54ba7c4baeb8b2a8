/*
 * Keeps a list of apps, each stored as its name, its icon as PNG bytes and its package name, in
 * one SQLite table reached through a nested SQLiteOpenHelper. The constructor only builds the
 * helper, so open() must run before deleteAll, queryAll or insert, which use the db field
 * directly. The transaction wrappers do nothing while db is still null. On a schema version change
 * the helper renames the table, recreates it and copies across the columns that both versions
 * share.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPackageDb {

	static String DB_NAME = "app_pkg_list_reg_db";
	static int DB_VERSION = 1;
	static SQLiteDatabase.CursorFactory cursorFactory = null;

	private static class AppPackageDbHelper extends SQLiteOpenHelper {

		public AppPackageDbHelper(Context context) {
			super(context, DB_NAME, cursorFactory, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.beginTransaction();
			try{
				// アプリのパッケージリスト
				String sql = "CREATE TABLE app_pkg_list (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"app_name TEXT," +
						"icon BLOB," +
						"pkg_name TEXT);";
				db.execSQL( sql );
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
		    }
		}
		// カラムを選択
		private static List<String> queryColumns(SQLiteDatabase db,String tableName){
			Cursor c = null;
			List<String> result = null;
			try{
				c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1",null);
				if(c!= null){
					result = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
				}
			}finally{
				if(c != null){
					c.close();
				}
			}
			return result;
		}
		// 文字列のリストを区切り文字でつなげる
		private static String join(List<String> strList,String token){
			StringBuilder sb = new StringBuilder();
			final int len = strList.size();
			for(int i = 0; i < len; i++ ){
				if(i != 0){
					sb.append(token);
				}
				sb.append(strList.get(i));
			}
			return sb.toString();
		}

		@Override 
		public void onUpgrade(SQLiteDatabase db,int oldVer,int newVer) {
			// All steps share one transaction, so a failure at any step rolls back the rename too.
			// The nested transaction inside onCreate must also be marked successful, or this outer
			// one cannot commit.
			db.beginTransaction();
			try{
				// 不要なテーブルをDROPし、新しいテーブルを作成
				final String tableName = "app_pkg_list";
				// 旧テーブルのカラムを取得しておく
				final List<String> fromOldTable = queryColumns(db, tableName);
				// ALTER TABLE <oldTableName> RENAME TO <temporaryTableName>:
				//	 旧テーブルを一時テーブルにリネームします。
				db.execSQL("ALTER TABLE " + tableName + " RENAME TO temp_" + tableName);
				
				// CREATE TABLE <originalTableName>:
				//	 新しいテーブルを作成します。
				//	 ここで使用するカラム定義は最新バージョンのものでなければなりません。
				onCreate(db);
				
				// INSERT INTO <originalTableName> (<column> [,<column2>]) SELECT <column> [,<column2>] FROM <temporaryTableName>
				//	 新旧のデータベースにいずれも存在するカラムをコピーします。
				//	 これによってupgrade前後でテーブル構造が変わっても対応が可能になります。
				fromOldTable.retainAll(queryColumns(db, tableName));
				
				// 先頭のカラム(_id)を除外
				fromOldTable.remove(0);
				
				// With the current schema, retainAll keeps the shared columns in the old table's
				// order, and remove(0) drops _id, the first column. The result is
				// "app_name,icon,pkg_name", so the copied rows get fresh AUTOINCREMENT ids.
				final String columns = join(fromOldTable,","); // SQL生成のため文字連結。
				db.execSQL(String.format(
						"INSERT INTO %s (%s) SELECT %s from temp_%s",
						tableName, columns, columns, tableName));
				
				// DROP TABLE <temporaryTableName>:
				//	 不要となった一時テーブルを削除します。
				db.execSQL("DROP TABLE temp_" + tableName);
									
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
		    }
		}
	}
	
	protected AppPackageDbHelper helper;
	protected SQLiteDatabase db;

	public AppPackageDb(Context context) {
		helper = new AppPackageDbHelper(context);
	}
	
	public void close() {
		this.helper.close();
	}
	
	public void beginTransaction() {
		if(db != null){
			db.beginTransaction();
		}
	}

	public void endTransaction() {
		if(db != null){
			db.endTransaction();
		}
	}

	public void setTransactionSuccessful() {
		if(db != null){
			db.setTransactionSuccessful();
		}
	}

	
	// すべてのレコードを削除
	public boolean deleteAll() {
		// The where clause "1" matches every row. The method returns false on an already empty
		// table.
		int count = db.delete("app_pkg_list","1",null);
		return (count > 0);
	}
	
	// すべて取得
	public Cursor queryAll() {
		Cursor c = null;
		db.beginTransaction();
		try{
			// Rows come back in _id order, which is insertion order. The caller owns the returned
			// cursor and must close it.
			c = db.query("app_pkg_list", null, null, null, null, null, "_id asc");
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		return c; 
	}
	
	/**
	 * Returns this so that construction and opening can be chained, as in new
	 * AppPackageDb(ctx).open().
	 */
	public AppPackageDb open() {
		db = helper.getWritableDatabase();
		return this;
	}
	
	public void insert(String appName, Bitmap icon,String pkgName) {
		// A null icon stores SQL NULL in the icon column. PNG is lossless, so the quality value
		// 100 has no effect. insertOrThrow raises SQLException instead of returning -1 when the
		// insert fails.
		byte[] serializedIcon = null;	
		ByteArrayOutputStream serialized = new ByteArrayOutputStream();
		if(icon != null){
			icon.compress(Bitmap.CompressFormat.PNG, 100, serialized);
			serializedIcon = serialized.toByteArray();
		}
		
		ContentValues cv = new ContentValues();
		cv.put("app_name", appName);
		cv.put("icon", serializedIcon);
		cv.put("pkg_name", pkgName);
		db.insertOrThrow("app_pkg_list", null, cv);
	}
}
