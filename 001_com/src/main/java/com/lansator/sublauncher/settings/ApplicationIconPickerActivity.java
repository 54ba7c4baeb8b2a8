/*
 * Shows a grid of app icons read from a cached SQLite app list and returns the tapped icon as an
 * image URI. onResume picks one of two paths. If the update flag preference is 0 and auto-stop is
 * off, it runs LoadAppsTask, which rescans launcher activities, rewrites every row in one
 * transaction, sets the flag to 1 and then reloads the grid. Otherwise it calls loadItems
 * directly. loadItems fills the shared items list, which IconAdapter displays through
 * scaleDrawable, and onItemClick saves the chosen bitmap as a PNG through saveIconToMediaStore.
 */
package com.lansator.sublauncher.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.sidelauncher.AppListDatabase;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ApplicationIconPickerActivity extends Activity implements
        AdapterView.OnItemClickListener {

    /**
     * Set in onCreate and used by LoadAppsTask for its progress dialog and package manager.
     */
    private Context activityContext = null;
    private GridView gridView = null;
    /**
     * True from onResume until onPause or onDestroy. onPostExecute touches the UI only while it is
     * true.
     */
    private boolean resumed = false;
    /**
     * Created in onPreExecute and dismissed and cleared by onPostExecute or onPause.
     */
    private ProgressDialog progressDialog = null;
    DisplayMetrics displayMetrics;
    /**
     * Null until loadItems runs and null again after recycleItems. The adapter treats null as an
     * empty list.
     */
    private ArrayList<AppItem> items;
    /**
     * Static, so one database object is shared by all instances. It is created lazily by loadItems
     * or the task.
     */
    static AppListDatabase sharedDatabase = null;
    /**
     * Target box for scaleDrawable, set in onCreate to 1.85 times the system app icon size.
     */
    private int iconWidth;
    private int iconHeight;

    /**
     * One grid entry. The icon is null when the stored blob is missing or fails to decode.
     */
    public class AppItem {
        public CharSequence label;
        public Drawable icon;
    }

    /**
     * Cached in each row view's tag so getView skips repeated findViewById calls.
     */
    static class ViewHolder {
        TextView title;
        ImageView icon;
    }

    /**
     * Opens the database, recycles the previous bitmaps, rebuilds items from every row, then
     * closes the database.
     */
    private void loadItems() {
        if (sharedDatabase == null ) {
            sharedDatabase = new AppListDatabase(getApplicationContext());
        }
        // Open sqlite database.
        sharedDatabase.open();
        // The old bitmaps are recycled here, so any adapter still showing them must be replaced
        // after this call. onPostExecute and onResume both do that.
        recycleItems();

        items = null;
        items = new ArrayList<AppItem>();

        {
            // A fixed entry from a drawable resource is always at position 0, so database row k
            // appears at grid position k+1.
            AppItem item = new AppItem();
            item.label = "Dan-pei";
            Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.statusbar_choice_07);
            BitmapDrawable bd1 = new BitmapDrawable(b1);
            bd1.setBounds(0, 0, bd1.getBitmap().getWidth(), bd1.getBitmap().getHeight());
            item.icon = bd1;
            items.add(item);
        }

        // The cursor is closed on every path: in the finally block after looping, or in the else
        // branch when it has no rows.
        Cursor c = sharedDatabase.queryAll();
        if (c != null && c.moveToFirst()) {
            // Loop around the cursor.
            int n = c.getCount();
            try {
                for (int i = 0; i < n; i++) {
                    String label = c
                            .getString(c
                                    .getColumnIndex("app_name"));
                    String intentstr = c
                            .getString(c
                                    .getColumnIndex("intent"));

                    // If decoding fails or runs out of memory, drawable stays null and the item is
                    // still added with a null icon.
                    byte[] img = c.getBlob(c
                            .getColumnIndex("icon"));

                    BitmapDrawable drawable = null;
                    if (img != null) {
                        // Convert them from byte array to bitmap
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        Bitmap bmp = null;
                        try {
                            bmp = BitmapFactory.decodeByteArray(img, 0, img.length, options2);
                        } catch (OutOfMemoryError e) {
                            bmp = null;
                        }
                        if (bmp != null) {
                            drawable = new BitmapDrawable(bmp);
                            drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
                        }
                    }

                    if (intentstr != null) {
                        try {
                            Intent.parseUri(intentstr, 0);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                    AppItem item = new AppItem();
                    item.label = label;
                    item.icon = drawable;
                    items.add(item);

                    // Move to next row.
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        } else if (c != null) {
            c.close();
        }

        sharedDatabase.close();
    }

    /**
     * Returns at once when items is null. Otherwise it recycles each BitmapDrawable's bitmap and
     * drops the list.
     */
    private void recycleItems() {
        if(items == null) return;
        int n = items.size();
        for (int i = 0; i < n; i++) {
            AppItem ai = items.get(i);
            if(ai != null && ai.icon != null && ai.icon instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)ai.icon;
                if(bd != null && bd.getBitmap() != null)
                    bd.getBitmap().recycle();
            }
        }
        items.clear();
        items = null;
    }

    /**
     * Fits the drawable into the iconWidth by iconHeight box, keeps its aspect ratio, and draws it
     * into a new bitmap. For example, with a 185 by 185 box, a 100 by 50 icon gives ratio 2.0, so
     * heightForScale = 185 / 2 = 92 and the result is 185 by 92. If either box size is 0 or less,
     * the input is returned unchanged.
     */
    private Drawable scaleDrawable(Drawable drawable) {
        if (drawable == null)
            return null;

        int widthForScale = iconWidth;
        int heightForScale = iconHeight;

        int bitmap_width = drawable.getIntrinsicWidth();
        int bitmap_height = drawable.getIntrinsicHeight();
        if (widthForScale > 0 && heightForScale > 0) {
            float ratio = (float) bitmap_width / bitmap_height;

            if (bitmap_width > bitmap_height) {
                heightForScale = (int) (widthForScale / ratio);
            } else if (bitmap_height > bitmap_width) {
                widthForScale = (int) (heightForScale * ratio);
            }
            // Uses ARGB_8888 when the drawable may be translucent, and 2-byte RGB_565 when it is
            // opaque.
            Bitmap.Config c = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565;
            Bitmap canvasBmp = null;
            // On running out of memory it asks for garbage collection and retries once. If that
            // also fails, the unscaled original is returned.
            try {
                canvasBmp = Bitmap.createBitmap(widthForScale, heightForScale, c);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    canvasBmp = Bitmap.createBitmap(widthForScale, heightForScale, c);
                } catch (OutOfMemoryError e2) {
                    // copyされずnullのまま元のBitmapを参照していればいいので何もしない
                }
            }
            if (canvasBmp != null) {
                Canvas canvas = new Canvas(canvasBmp);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(
                        Paint.DITHER_FLAG, 0));
                // Drawing needs bounds at the target size. Restoring the old bounds afterwards
                // leaves the source drawable, which stays in items, as it was.
                Rect oldBounds = new Rect();
                oldBounds.set(drawable.getBounds());
                drawable.setBounds(0, 0, widthForScale,
                        heightForScale);
                drawable.draw(canvas);
                drawable.setBounds(oldBounds);
                drawable = new BitmapDrawable(canvasBmp);
            }
        }
        return drawable;
    }

    /**
     * Rebuilds the database off the UI thread. onPreExecute shows a progress dialog,
     * doInBackground replaces every row, and onPostExecute reloads the grid.
     */
    public class LoadAppsTask extends AsyncTask<String, Integer, Long> {
        @SuppressWarnings("unused")
        public LoadAppsTask(Context context) {
        }

        @Override
        protected Long doInBackground(String... params) {
            // Apps list.
            final PackageManager pm = getPackageManager();
            // Launcher activities are sorted by display label, so rows are inserted in label
            // order.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
            PackageManager pManager = activityContext.getPackageManager();

            if (apps == null)
                return 123L;

            if (sharedDatabase == null )
                sharedDatabase = new AppListDatabase(getApplicationContext());

            if(sharedDatabase != null) {
                // Open sqlite database.
                sharedDatabase.open();

                // 全てのデータを削除
                sharedDatabase.beginTransaction();
                sharedDatabase.deleteAll();

                int n = apps.size();
                // The maximum is the app count n, so the last progress value i + 1 equals n.
                if (progressDialog != null)
                    progressDialog.setMax(n);

                for (int i = 0; i < n; i++) {

                    String appName = null;
                    String packageName = null;
                    Intent launchIntent = null;
                    ResolveInfo info = apps.get(i);
                    if(info != null) {
                        ActivityInfo a = info.activityInfo;

                        appName = (a == null) ? null : a.loadLabel(pManager).toString();
                        packageName = (a == null) ? null : a.packageName;
                        String className = (a == null) ? null : a.name;

                        Drawable drawable = null;
                        try {
                            drawable = (a == null) ? null : a.loadIcon(pManager);
                        } catch (OutOfMemoryError e) {
                            drawable = null;
                        }
                        BitmapDrawable icon = null;
                        // Only BitmapDrawable icons are used directly. Any other drawable type, or
                        // a missing ActivityInfo, falls back to app_icon_picker_fallback.
                        if (drawable instanceof BitmapDrawable) {
                            icon = (BitmapDrawable) drawable;
                        }
                        if (a == null) {
                            icon = null;
                        }

                        // Each row stores an explicit launch intent for the activity's package and
                        // class.
                        launchIntent = new Intent(Intent.ACTION_MAIN);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.setClassName(packageName, className);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                        Bitmap bitmap;
                        if (icon == null) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_picker_fallback);
                        } else {
                            bitmap = icon.getBitmap();
                        }
                        // DB container size limits. max app icon sized 200x200.
                        if(bitmap != null) {
                            // Icons over 40000 pixels are scaled to exactly 200 by 200, ignoring
                            // aspect ratio. For example, 192 by 192 (36864 pixels) is kept, while
                            // 256 by 256 (65536 pixels) becomes 200 by 200.
                            if (bitmap.getWidth() * bitmap.getHeight() > 200 * 200) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                            }
                        }

                        sharedDatabase.insertApp(appName, bitmap, launchIntent);
                    }

                    // Update the progress
                    publishProgress(i + 1);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Setting the flag to 1 makes the next onResume load from the database instead of
                // rescanning. commit writes synchronously.
                editor.putLong("sidelauncher_applist_db_update_flag", 1L);
                editor.commit();

                sharedDatabase.setTransactionSuccessful();
                sharedDatabase.endTransaction();
                // Close sqlite database.
                sharedDatabase.close();
            }

            return 123L;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Long result) {
            // If the activity was paused meanwhile, the dialog and the grid are left alone.
            if(resumed) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                loadItems();
                // A new adapter is needed because loadItems recycled the bitmaps the old views
                // used.
                gridView.setAdapter(new IconAdapter(getApplicationContext()));
                gridView.invalidateViews();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Updating info...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be cancelled, so it stays until onPostExecute or onPause dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            // values[0] is the count i + 1 published from the loop.
            if (progressDialog != null)
                progressDialog.setProgress(values[0]);
        }
    }

    /**
     * On Android Q and later it inserts a pending image row under Pictures/sublauncher, writes the
     * PNG through the content resolver, then clears IS_PENDING. On earlier versions it writes the
     * file to app-private storage and inserts a row whose DATA column points at it. It returns
     * null when the output cannot be opened. PNG is lossless, so the quality value 75 has no
     * effect.
     */
    public Uri saveIconToMediaStore(ContentResolver resolver, String title, long captureTime, String fileName, Bitmap bitmap) {
        Uri uri = null;
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.DATE_TAKEN, captureTime);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/sublauncher");
            // The row stays pending while the bytes are written and is released by the update
            // after the stream closes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(uri);
                if (null != bitmap)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
            } catch (FileNotFoundException ex) {
                return null;
            } finally {
                ImageCropper.closeSilently(outputStream);
            }
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } else {
            FileOutputStream fos = null;
            try {
                fos = openFileOutput(fileName, Context.MODE_PRIVATE);
                if (null != bitmap)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                ImageCropper.closeSilently(fos);
            }

            ContentValues values = new ContentValues(7);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.DATE_TAKEN, captureTime);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // Points the row at the file written by openFileOutput above, since that call stores
            // it in getFilesDir.
            values.put(MediaStore.Images.ImageColumns.DATA, this.getFilesDir() + "/" + fileName);
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uri;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        this.setTheme(2131624213);
        super.onCreate(savedInstanceState);
        activityContext = this;

        LinearLayout layout = new LinearLayout(activityContext);
        // Dark background with alpha 190, so it is partly see-through.
        layout.setBackgroundColor(Color.argb(190, 31, 31, 31));
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        // Grid View
        displayMetrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        Resources resources = getResources();
        // The column count is screen width divided by the icon size. For example, with a 96 px
        // system icon size the icon is 177 px, and a 1080 px wide screen gives 6 columns.
        iconWidth = (int) (1.85 * resources.getDimension(android.R.dimen.app_icon_size));
        iconHeight = (int) (1.85 * resources.getDimension(android.R.dimen.app_icon_size));
        int horizontalNum = width / Math.min(iconWidth, iconHeight);
        gridView = new GridView(activityContext);
        gridView.setNumColumns(horizontalNum);
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER);
        gridView.setPadding(10, 50, 10, 10);
        gridView.setOnItemClickListener(this);
        setFixedSize(gridView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.addView(gridView);

        // check permission
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            // Without write permission it requests it and finishes at once without waiting for the
            // answer, so the picker must be opened again.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission
                    (getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Should we show an explanation?
                shouldShowRequestPermissionRationale
                        (Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requestPermissions
                        (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                finish();
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item id 0 matches the case handled in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.sidelauncher_applist_update);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        resumed = false;
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
        AppItem item = (AppItem) parent.getItemAtPosition(position);

        // Position indexes items directly, matching the adapter. Only a BitmapDrawable icon
        // produces a result. An entry with a null icon finishes with no result set.
        if (position < items.size()) {
            AppItem ai = items.get(position);
            if(ai != null && ai.icon != null && ai.icon instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)ai.icon;
                Bitmap bitmap = bd.getBitmap();
                Bundle extras = new Bundle();
                ContentResolver cr = getContentResolver();
                try {
                    String title = "";
                    long captureTime = 0;
                    // A fixed file name, so every pick is saved under the same name.
                    String iconSaveFilePath = "sidelauncher_floating_icon_app_icon_temp_filename.png";
                    Uri targetUri = saveIconToMediaStore(cr, title, captureTime, iconSaveFilePath, bitmap);
                    Intent intent = new Intent();
                    intent.setData(targetUri);
                    this.setResult(Activity.RESULT_OK, intent);
                } catch (Exception e) {
                }
            }
        }
        // Finishes whether or not setResult ran. With no result set, the caller receives
        // RESULT_CANCELED.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // restart scanning
                new LoadAppsTask(this).execute("Param1");
                break;
        }
        return true;
    }

    /**
     * Pausing recycles every bitmap and finishes the activity, so it never resumes with a list of
     * recycled bitmaps.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        recycleItems();
        finish();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When the change_to_english preference is set, the process default locale and this
        // context's resources switch to English before the list loads.
        boolean language_english = prefs.getBoolean("change_to_english", false);
        // アプリの言語を変更するかどうかの設定値チェック
        if (language_english) {
            // アプリの言語を英語に変更する
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        }

        // The flag defaults to 0, so a first run scans. Once the task sets it to 1, later runs
        // read the cache. When auto-stop is on, a rescan is never triggered from here.
        long dbupdateflag = prefs.getLong("sidelauncher_applist_db_update_flag", 0);
        boolean autostop = prefs.getBoolean("sidelauncher_applist_db_update_auto_stop", false);
        if(autostop) {
            // update db flag force when autostop is set.
            dbupdateflag = 1;
        }
        if(dbupdateflag == 0) {
            new LoadAppsTask(this).execute("Param1");
        } else {
            loadItems();
            gridView.setAdapter(new IconAdapter(this));
        }
    }

    private static void setFixedSize(final View view, final int width, final int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        view.setLayoutParams(params);
    }

    /**
     * Reads the outer items list directly. Adapter positions equal list indices, including the
     * fixed first entry.
     */
    public class IconAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private Context context;

        public IconAdapter(final Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.application_icon_picker_item,
                        parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView
                        .findViewById(R.id.application_item_title);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.application_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Caps the icon at 50 scaled pixels. For example, scaledDensity 3.0 gives a 150 px
            // maximum.
            int maxIconSize = (int) (50 * displayMetrics.scaledDensity);
            holder.icon.setAdjustViewBounds(true);
            holder.icon.setMaxWidth(maxIconSize);
            holder.icon.setMaxHeight(maxIconSize);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

            if (items != null) {
                holder.title.setText(items.get(position).label);
                // scaleDrawable runs on every bind and creates a new bitmap each time.
                holder.icon.setImageDrawable(scaleDrawable(items.get(position).icon));
            }
            return convertView;
        }
    }

}
