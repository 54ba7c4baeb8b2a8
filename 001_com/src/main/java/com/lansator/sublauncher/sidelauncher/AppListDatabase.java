/*
 * Keeps a list of launchable apps in a SQLite table, where each row holds a name, a PNG icon and
 * an intent stored as a URI string. A private SQLiteOpenHelper creates the table and, when the
 * version rises, rebuilds it while carrying over the columns both schemas share. Callers must call
 * open() before querying, inserting or deleting, because those methods use the database field
 * directly. The transaction wrappers do nothing until open() has run.
 */
package com.lansator.sublauncher.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppListDatabase {
    protected SQLiteDatabase database;
    protected AppListOpenHelper helper;

    static String databaseName = "app_list_reg_db";
    static int databaseVersion = 1;
    static SQLiteDatabase.CursorFactory cursorFactory = null;

    private static class AppListOpenHelper extends SQLiteOpenHelper {
        public AppListOpenHelper(Context context) {
            super(context, databaseName, cursorFactory, databaseVersion);
        }

        /**
         * Runs a one-row SELECT only to read the cursor's column list, which is filled even when
         * the table is empty; it returns null only if rawQuery returns null.
         */
        private static List<String> queryColumnNames(SQLiteDatabase db, String table) {
            Cursor cur = null;
            List<String> ret = null;
            try {
                cur = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
                if (cur != null) {
                    ret = new ArrayList<String>(Arrays.asList(cur.getColumnNames()));
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            return ret;
        }

        private static String join(List<String> list, String delim) {
            StringBuilder buf = new StringBuilder();
            int num = list.size();
            for (int i = 0; i < num; i++) {
                if (i != 0)
                    buf.append(delim);
                buf.append(list.get(i));
            }
            return buf.toString();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE app_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,app_name TEXT,icon BLOB,intent TEXT);");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.beginTransaction();
            try {
                String table = "app_list";
                List<String> columns = queryColumnNames(db, table);

                // Renaming frees the table name so onCreate can build the new schema, while the
                // old rows wait in temp_app_list until they are copied.
                db.execSQL("ALTER TABLE " + table + " RENAME TO temp_" + table);
                onCreate(db);

                // Keeps the old table's columns that also exist in the new one, in the old order,
                // so both sides of the INSERT ... SELECT name valid columns. For example, an old
                // (_id, app_name, icon, intent, extra) against a new (_id, app_name, icon, intent)
                // leaves app_name, icon, intent once _id is removed.
                columns.retainAll(queryColumnNames(db, table));
                // drop the first column (_id) so the new table assigns its own ids
                columns.remove(0);

                String cols = join(columns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", table, cols, cols, table));

                db.execSQL("DROP TABLE temp_" + table);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public AppListDatabase(Context context) {
        helper = new AppListOpenHelper(context);
    }

    /**
     * Like the other transaction wrappers, this does nothing while database is still null.
     */
    public void beginTransaction() {
        if (database != null) {
            database.beginTransaction();
        }
    }

    public void close() {
        helper.close();
    }

    public boolean deleteAll() {
        // The where clause "1" matches every row, so the result is false only when the table was
        // already empty.
        int ret = database.delete("app_list", "1", null);
        return ret > 0;
    }

    public void endTransaction() {
        if (database != null) {
            database.endTransaction();
        }
    }

    /**
     * Rows come back in ascending _id, which is insertion order under AUTOINCREMENT, and the
     * caller must close the cursor.
     */
    public Cursor queryAll() {
        database.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = database.query("app_list", null, null, null, null, null, "_id asc");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return cursor;
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade when needed; returning this allows new
     * AppListDatabase(ctx).open() in one expression.
     */
    public AppListDatabase open() {
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * A null intent or bitmap stores NULL in its column; insertOrThrow throws on failure instead
     * of returning -1.
     */
    public void insertApp(String app_name, Bitmap iconBitmap, Intent intent) {
        String intentStr = null;
        if (intent != null) {
            intentStr = intent.toUri(0);
        }

        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        byte[] bytes = null;
        if (iconBitmap != null) {
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, icon);
            bytes = icon.toByteArray();
        }

        ContentValues values = new ContentValues();
        values.put("app_name", app_name);
        values.put("icon", bytes);
        values.put("intent", intentStr);

        database.insertOrThrow("app_list", null, values);
    }

    public void setTransactionSuccessful() {
        if (database != null) {
            database.setTransactionSuccessful();
        }
    };
}
