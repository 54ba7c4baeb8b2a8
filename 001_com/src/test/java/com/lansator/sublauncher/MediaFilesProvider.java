/*
 * Serves image rows backed by files in the app cache directory. insert only hands out ids that
 * keep growing and writes nothing. openFile opens the file named after the URI's last segment.
 * query lists a row for every id handed out so far, with _data giving that file's path. The tests
 * register it under the authority media, write an image through openOutputStream after insert, and
 * let the code under test find it through query.
 */
package com.lansator.sublauncher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/** Test helper: a media provider that keeps each inserted image as a file in the cache folder. */
public class MediaFilesProvider extends ContentProvider {
    /**
     * Next id for insert. It starts at 1 and never goes down, so a collection query reports ids 1
     * to next - 1 even after delete.
     */
    private long next = 1;

    private File fileOf(Uri uri) {
        return new File(getContext().getCacheDir(), "media_" + uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, next++);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Insert alone creates no file. A write mode such as w creates it, while r on an id that
        // was never written throws FileNotFoundException.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection : new String[] { "_id", "_data" };
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean item = TextUtils.isDigitsOnly(uri.getLastPathSegment());
        // An item URI gives a single pass with its own id. For the collection URI after two
        // inserts, next is 3 and rows 1 and 2 come out.
        for (long id = item ? ContentUris.parseId(uri) : 1; id < (item ? ContentUris.parseId(uri) + 1 : next); id++) {
            Uri row = item ? uri : ContentUris.withAppendedId(uri, id);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = "_id".equals(columns[i]) ? (Object) id : "_data".equals(columns[i]) ? fileOf(row).getAbsolutePath() : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return fileOf(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }
}
