/*
 * Shows the images from external storage in a thumbnail grid and returns the tapped image's
 * content Uri to the caller as an OK result. onCreate sets the column count from the display
 * width, checks storage permission on API 23 and later, and builds MediaImageAdapter, which
 * queries MediaStore once in its constructor. It then installs a click listener that passes the
 * selected item's Uri back through setResult and finishes. The adapter keeps two parallel lists,
 * ids and uris, filled in the same order, so one position indexes both, and getView loads a micro
 * thumbnail by id each time a cell is shown.
 */
package com.lansator.sublauncher.sidelauncher.cropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lansator.sublauncher.R;

import java.util.ArrayList;
import java.util.Locale;

public class CropImagePickerActivity extends Activity {

    private GridView gridView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stactitled);

        gridView = (GridView) findViewById(R.id.pager_body_sta_current);

        // Target tile width in pixels; it matches the 200x200 bitmap that getView scales each
        // thumbnail to.
        final float imgw = 200;

        // default画面の横サイズをとる
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int dispw = disp.getWidth();
        // Column count is the display width divided by 200, rounded down; for example a 1080 pixel
        // wide display gives floor(5.4) = 5 columns.
        final int ncolumns = (int)Math.floor(dispw/imgw);

        gridView.setNumColumns(ncolumns);
        // Without storage permission the request is sent and the activity closes at once without
        // setting a result, so the picker has to be opened again after access is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                finish();
                return;
            }
        }
        // The adapter reads the whole MediaStore image table while it is constructed, so getCount
        // is already valid on the next line.
        MediaImageAdapter madapter = new MediaImageAdapter(this);
        // finish only schedules closing, so on an empty adapter the rest of onCreate still runs.
        if (madapter.getCount() == 0) {
            Toast.makeText(this, "There are no photos in external media.", Toast.LENGTH_SHORT).show();
            finish();
        }
        Context mcontext = getApplicationContext();
        SharedPreferences pref =PreferenceManager.getDefaultSharedPreferences(mcontext);
        boolean useEnglishMSG = pref.getBoolean("change_to_english", false);
        if(useEnglishMSG){
            Locale locale;
            locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale=locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        gridView.setAdapter(madapter);
        // Appends the image count to the title, for example "Title(42)".
        setTitle(getTitle()+"("+String.valueOf(madapter.getCount())+")");

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // getItemAtPosition returns the adapter's getItem value, the content Uri for that
                // row, which the caller reads from the result intent's data.
                data.setData((Uri) parent.getItemAtPosition(position));

                setResult(RESULT_OK, data);

                finish();
            }
        });
    }

    private class MediaImageAdapter extends BaseAdapter {

        /**
         * Parallel lists: index i in ids and in uris always refers to the same MediaStore row,
         * because both are appended together in the cursor loop.
         */
        private ArrayList<Long> ids = new ArrayList<Long>();
        private ArrayList<Uri> uris = new ArrayList<Uri>();

        private Context mcontext = null;
        private ContentResolver cresolver = null;

        public MediaImageAdapter(Context context) {
            mcontext = context;
            cresolver = mcontext.getContentResolver();

            // A null projection returns every column; if the query returns null, both lists stay
            // empty and getCount is 0.
            Cursor c = cresolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);

            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                        // The same _ID column is read twice, as a long for ids and as an int for
                        // the Uri path; for id 1234 the Uri becomes the external images content
                        // Uri followed by "/1234".
                        long id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
                        int poto_id = c.getInt(columnIndex);
                        Uri u = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + poto_id);

                        ids.add(id);
                        uris.add(u);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public Object getItem(int position) {
            return uris.get(position);
        }

        @Override
        public long getItemId(int position) {
            return ids.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView v = null;
            if (convertView == null) {
                v = new ImageView(mcontext);
            } else {
                v = (ImageView) convertView;
            }

            // The thumbnail is fetched on the calling thread on every getView call, keyed by the
            // MediaStore id; when none is found the drawable is cleared so a recycled view does
            // not keep a previous image.
            Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(cresolver, ids.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
            if (bm != null) {
                v.setImageBitmap(Bitmap.createScaledBitmap(bm, 200, 200, true));
            } else {
                v.setImageDrawable(null);
            }

            return v;
        }
    }

}
