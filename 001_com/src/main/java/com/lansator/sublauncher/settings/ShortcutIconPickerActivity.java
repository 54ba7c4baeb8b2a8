/*
 * Shows a full-screen grid of icons the user can choose from and returns the chosen one as an
 * image Uri. LoadIconsTask loads the icons off the main thread from two sources: each activity
 * that resolves ACTION_CREATE_SHORTCUT, and each row in ShortcutDatabase. Each icon is redrawn
 * into a bitmap sized to iconWidth by iconHeight. A tap writes the icon as a PNG through
 * saveIconToMedia and sets the result Uri, and a long press on a database row offers to delete it.
 * The items list is shared between the loader, the adapter and clearItems, and the activity
 * finishes itself on pause, so each showing depends on a fresh load started in onResume.
 */
package com.lansator.sublauncher.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lansator.sublauncher.R;
import com.lansator.sublauncher.sidelauncher.ShortcutDatabase;
import com.lansator.sublauncher.sidelauncher.cropimage.ImageCropper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as both the click and the long-click listener of its own grid.
 */
public class ShortcutIconPickerActivity extends Activity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Filled in onCreate from the default display; the adapter reads scaledDensity from it to cap
     * each cell's image size.
     */
    DisplayMetrics metrics;
    /**
     * Target size of every generated icon bitmap, 1.85 times the platform app icon size; both are
     * computed the same way, so they are equal.
     */
    private int iconWidth, iconHeight;
    private Context context;
    private GridView gridView;
    /**
     * Built by loadItems and replaced as a whole when it finishes; null after clearItems. Adapter
     * positions index directly into it.
     */
    private ArrayList<ListItem> items;
    /**
     * True between onResume and onPause; onPostExecute checks it to drop results that arrive after
     * the activity stopped being shown.
     */
    private boolean resumed = false;
    private ProgressDialog progressDialog = null;
    /**
     * Static, so loadItems reuses one ShortcutDatabase object across activity instances; the
     * delete path opens its own separate instance.
     */
    static ShortcutDatabase database;
    /**
     * Set while the delete dialog is open so that taps do not pick an icon; it is reset only when
     * the dialog is cancelled.
     */
    private boolean pickDisabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.alert_theme_dark);
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because a window feature cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The activity itself, used by the listeners, the delete dialog and the progress dialog.
        context = ShortcutIconPickerActivity.this;

        LinearLayout layout = new LinearLayout(context);
        // Dark grey at alpha 190 of 255, about 75 percent opaque.
        layout.setBackgroundColor(Color.argb(190, 31, 31, 31));
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        Resources resources = getResources();
        // With an app_icon_size of 48 px this gives 88 px (48 × 1.85 = 88.8, truncated).
        iconWidth = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 1.85);
        iconHeight = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 1.85);

        // Fits as many icon-wide columns as the screen width allows; a 1080 px wide screen with 88
        // px icons gets 1080 / 88 = 12 columns.
        int numColumns = screenWidth / Math.min(iconWidth, iconHeight);

        gridView = new GridView(context);
        gridView.setNumColumns(numColumns);
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        gridView.setPadding(10, 50, 10, 10);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        setViewSize(gridView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        layout.addView(gridView);

        // permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // Without write access the activity requests it with request code 1 and then finishes
            // at once, so the picker must be opened again after the permission is granted.
            requestPermissions( permissions, 1);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        this.resumed = false;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (!this.pickDisabled) {
            if (i < items.size()) {
                ListItem item = items.get(i);
                if (item != null) {
                    BitmapDrawable icon = item.icon;
                    if (icon != null && icon instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();

                        Bundle bundle = new Bundle();
                        ContentResolver cr = this.getContentResolver();
                        try {
                            // Every pick uses this same fixed display name.
                            String name = "sidelauncher_floating_icon_app_icon_temp_filename.png";
                            Uri uri = saveIconToMedia(cr, "", 0, name, bitmap);

                            Intent retIntent = new Intent();
                            retIntent.setData(uri);
                            setResult(RESULT_OK, retIntent);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Also reached when the position is past the list end or the item has no icon, which
            // closes the picker without a result.
            this.finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (i < items.size()) {
            final ListItem item = items.get(i);
            if (item == null
                    || !item.fromDatabase
                    || item.id == -1) {
                return false;
            }

            // Blocks onItemClick while the dialog is open; after OK the activity finishes, so the
            // flag is not cleared on that path.
            this.pickDisabled = true;

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A 50 ms vibration as feedback that the long press registered.
            vibrator.vibrate(50);
            String message = item.label + "\n\n"
                    + getString(R.string.shortcut_delete_confirmation_text) + "?";
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setIcon(item.icon)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            int id = item.id;
                            if (id != -1) {
                                // Uses a fresh database object rather than the static one used by
                                // loadItems; the delete runs in its own transaction, and the
                                // object is closed right after.
                                ShortcutDatabase database = new ShortcutDatabase(ShortcutIconPickerActivity.this.context);
                                database.open();
                                database.beginTransaction();
                                database.deleteShortcut(id);
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                database.close();

                                // Closes the picker without setting a result.
                                ShortcutIconPickerActivity.this.finish();
                            }
                        }
                    })
                    .setNegativeButton(
                            getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // cancel() triggers the OnCancelListener below, which
                                    // re-enables picking.
                                    dialog.cancel();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            pickDisabled = false;
                        }
                    })
                    .show();
        }

        return false;
    }

    /**
     * Runs on the LoadIconsTask worker thread. The list is built in two passes, shortcut-providing
     * activities first and saved database shortcuts second, so grid positions follow that order.
     * The previous list's bitmaps are recycled by clearItems before the new list is built.
     */
    private void loadItems() {
        if (database == null) {
            database = new ShortcutDatabase(getApplicationContext());
        }
        // Opened here and closed at the end of the method, after the cursor has been closed.
        database.open();

        clearItems();
        // The list is filled locally and set on the field once it is complete.
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        PackageManager pm = getPackageManager();
        // Each activity that resolves ACTION_CREATE_SHORTCUT becomes one grid item.
        Intent createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> apps = pm.queryIntentActivities(
                createShortcutIntent, 0);
        if (apps != null) {
            for (ResolveInfo appItem : apps) {
                CharSequence label = null;
                ActivityInfo activityInfo = appItem.activityInfo;
                String packageName = null;
                if(activityInfo != null)
                {
                    label = activityInfo.loadLabel(pm).toString();
                    packageName = activityInfo.packageName;
                }
                Drawable appIcon = null;

                // On Android O and later the application icon is used instead of the activity
                // icon. An adaptive icon is flattened by drawing its background and foreground
                // layers into one bitmap at the drawable's intrinsic size and then passing that
                // bitmap through ImageCropper.cropBitmap. A non-adaptive application icon is kept
                // as returned.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null ) // adaptive icon
                {
                    try {
                        appIcon = pm.getApplicationIcon(packageName);
                        if (appIcon instanceof AdaptiveIconDrawable) {
                            Drawable[] layers = new Drawable[2];
                            layers[0] = ((AdaptiveIconDrawable) appIcon).getBackground();
                            layers[1] = ((AdaptiveIconDrawable) appIcon).getForeground();
                            LayerDrawable layerDrawable = new LayerDrawable(layers);
                            Bitmap mergedBitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(mergedBitmap);
                            layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            layerDrawable.draw(canvas);
                            Bitmap adaptiveBitmap = ImageCropper.cropBitmap(mergedBitmap);
                            mergedBitmap.recycle();
                            appIcon = new BitmapDrawable(context.getResources(), adaptiveBitmap);
                        }
                    } catch (PackageManager.NameNotFoundException e) {

                    } catch (NullPointerException e) {

                    }
                }
                else if (activityInfo != null) {
                    try {
                        // Used when the branch above does not apply. Running out of memory here
                        // leaves appIcon null, so the default icon is used instead.
                        appIcon = activityInfo.loadIcon(pm);
                    } catch (OutOfMemoryError e) {

                    }
                }


                // Only a BitmapDrawable is used as is; any other drawable type, or no icon at all,
                // falls back to the bundled default icon.
                BitmapDrawable bitmapIcon = null;
                if (appIcon instanceof BitmapDrawable) {
                    bitmapIcon = (BitmapDrawable) appIcon;
                }

                if (bitmapIcon == null) {
                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.shortcut_default_icon);
                    bitmapIcon = new BitmapDrawable(b);
                }

                if (bitmapIcon != null) {
                    int W = bitmapIcon.getIntrinsicWidth();
                    int H = bitmapIcon.getIntrinsicHeight();

                    // Scales the icon to fit iconWidth by iconHeight and keeps its aspect ratio: a
                    // 200 × 100 icon in an 88 × 88 box gives scale 2.0 and h = 88 / 2 = 44, so 88
                    // × 44; a 100 × 200 icon gives w = 88 × 0.5 = 44.
                    int w = iconWidth;
                    int h = iconHeight;
                    if (w > 0 && h > 0) {
                        float scale = (float) W / H;
                        if (W > H) {
                            h = (int) (w / scale);
                        } else if (H > W) {
                            w = (int) (h * scale);
                        }

                        // Icons that are not fully opaque need an alpha channel; opaque ones use
                        // the smaller RGB_565 format.
                        Bitmap.Config conf = bitmapIcon.getOpacity() != PixelFormat.OPAQUE ?
                                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                        Bitmap bitmap = Bitmap.createBitmap(w, h, conf);

                        Canvas canvas = new Canvas(bitmap);
                        canvas.setDrawFilter(
                                new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                        Rect r = new Rect();
                        // The drawable's bounds are saved and restored around the draw, so only
                        // the new bitmap takes the target size.
                        r.set(bitmapIcon.getBounds());
                        bitmapIcon.setBounds(0, 0, w, h);
                        bitmapIcon.draw(canvas);
                        bitmapIcon.setBounds(r);
                        bitmapIcon = new BitmapDrawable(bitmap);
                    }

                    ListItem item = new ListItem();
                    item.label = label;
                    item.icon = bitmapIcon;
                    // Provider items cannot be deleted, and their id stays -1.
                    item.fromDatabase = false;
                    items.add(item);
                }
            }
        }

        // Second pass over the saved shortcuts, each with its _id, app_name, intent URI and an
        // optional icon blob.
        Cursor cursor = database.queryShortcuts();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Starts at the first row and runs getCount times, moving with moveToNext at the
                // end of each pass; the finally block closes the cursor even if a column lookup
                // throws.
                int cnt = cursor.getCount();
                try {
                    for (int i = 0; i < cnt; i++) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String appName = cursor.getString(cursor.getColumnIndex("app_name"));
                        String intentUri = cursor.getString(cursor.getColumnIndex("intent"));

                        BitmapDrawable icon = null;
                        byte[] iconbytes = cursor.getBlob(cursor.getColumnIndex("icon"));
                        // A missing blob, or one that fails to decode or runs out of memory while
                        // decoding, leaves icon null. Such an item still appears in the grid,
                        // without an image.
                        if (iconbytes != null) {
                            Bitmap bmp = null;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            try {
                                bmp = BitmapFactory.decodeByteArray(iconbytes,
                                        0, iconbytes.length, options);
                            } catch (OutOfMemoryError e) {
                            }
                            if (bmp != null) {
                                icon = new BitmapDrawable(bmp);
                                icon.setBounds(0, 0, icon.getBitmap()
                                        .getWidth(), icon.getBitmap().getHeight());
                            }
                        }

                        if (intentUri != null) {
                            try {
                                // The parsed Intent is discarded; a malformed URI is only logged,
                                // and the row is still added.
                                Intent.parseUri(intentUri, 0);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }

                        ListItem item = new ListItem();
                        item.label = appName;
                        item.icon = icon;
                        item.fromDatabase = true;
                        item.id = id;
                        items.add(item);

                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        database.close();
        this.items = items;
    }

    /**
     * Recycles every item's bitmap and drops the list, after which the adapter reports a count of
     * 0. Called before each reload, on pause, and when a load finishes after the activity has
     * paused.
     */
    private void clearItems() {
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; i++) {
                ListItem item = items.get(i);
                if (item == null) {
                    continue;
                }

                BitmapDrawable icon = item.icon;
                if (icon != null && icon instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }

            items.clear();
            items = null;
        }
    }

    /**
     * Reads the activity's items field directly, so it always reflects the list currently assigned
     * there.
     */
    public class IconAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private Context context;

        public IconAdapter(Context context) {
            super();
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;

        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;

        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.shortcut_icon_picker_item, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.icon_label);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Caps the image view at 50 scaled pixels, which is 150 px at a scaledDensity of 3.0;
            // FIT_XY then stretches the drawable to fill the view.
            int maxSize = (int) (metrics.scaledDensity * 50F);
            holder.icon.setAdjustViewBounds(true);
            holder.icon.setMaxWidth(maxSize);
            holder.icon.setMaxHeight(maxSize);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
            if (items != null) {
                holder.label.setText(items.get(position).label);

                holder.label.setVisibility(View.GONE);
                holder.icon.setImageDrawable(scaleDrawable(items.get(position).icon));
            }

            return convertView;

        }
    }

    /**
     * Returns a new BitmapDrawable of the icon redrawn to fit iconWidth by iconHeight with its
     * aspect ratio kept, using the same arithmetic as loadItems. A null input returns null. If the
     * target size is not positive, or no bitmap can be allocated even after one retry, the
     * original icon is returned unchanged.
     */
    private Drawable scaleDrawable(Drawable icon) {
        int w = iconWidth;
        int h = iconHeight;
        if (icon == null) {
            return null;
        }
        int W = icon.getIntrinsicWidth();
        int H = icon.getIntrinsicHeight();
        if (w > 0 && h > 0) {
            float scale = (float) W / H;
            if (W > H) {
                h = (int) (w / scale);
            } else if (H > W) {
                w = (int) (h * scale);
            }

            Bitmap bitmap = null;
            Bitmap.Config conf = icon.getOpacity() != PixelFormat.OPAQUE ?
                    Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            try {
                bitmap = Bitmap.createBitmap(w, h, conf);
            } catch (OutOfMemoryError e) {
                // Requests one garbage collection and tries the allocation a second time before
                // giving up.
                System.gc();
                try {
                    bitmap = Bitmap.createBitmap(w, h, conf);
                } catch (OutOfMemoryError e2) {
                }
            }

            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.setDrawFilter(
                        new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                Rect r = new Rect();
                r.set(icon.getBounds());
                icon.setBounds(0, 0, w, h);
                icon.draw(canvas);
                icon.setBounds(r);
                icon = new BitmapDrawable(bitmap);
            }
        }

        return icon;
    }

    /**
     * Cached child views of one grid cell, stored as that cell's tag.
     */
    static class ViewHolder {
        TextView label;
        ImageView icon;
    }

    /**
     * One grid entry. id holds the database _id and stays -1 for provider items; fromDatabase
     * decides whether a long press may delete the entry.
     */
    public class ListItem {
        public CharSequence label;
        public BitmapDrawable icon;
        public int id = -1;
        public boolean fromDatabase = false;
    }

    /**
     * LinearLayout parameters, because the view is added to the LinearLayout built in onCreate.
     */
    private static void setViewSize(View view, int width, int height) {
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    /**
     * Shows a non-cancelable progress dialog, runs loadItems on a worker thread, and then attaches
     * a new IconAdapter on the main thread.
     */
    public class LoadIconsTask extends AsyncTask<Integer, Integer, Long> {
        public LoadIconsTask(Context context) {
        }

        protected Long doInBackground(Integer... data) {
            loadItems();
            long ret = 123;
            return Long.valueOf(ret);
        }

        protected void onProgressUpdate(Integer... data) {
        }

        protected void onPostExecute(Long l) {
            // If the activity paused while icons were loading, the loaded items are cleared here
            // and the adapter is not attached.
            if (!resumed) {
                clearItems();
                return;
            }

            if (gridView != null) {
                // A new adapter is created for each load; invalidateViews redraws every visible
                // cell.
                gridView.setAdapter(new IconAdapter(getApplicationContext()));
                gridView.invalidateViews();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Dismissed either in onPostExecute or in onPause, whichever runs first.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading icons...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        clearItems();
        this.finish();
        System.gc();
    }

    @Override
    protected void onResume() {
        // Each resume sets resumed and starts a fresh LoadIconsTask.
        super.onResume();
        this.resumed = true;

        // Language
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // When the change_to_english preference is set, the process default locale and the base
        // context's resources are switched to English before the load starts.
        if (prefs.getBoolean("change_to_english", false)) {
            // English
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(
                    config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        LoadIconsTask loadTask = new LoadIconsTask(this.context);
        loadTask.execute(0);
    }


    /**
     * Writes the bitmap as a PNG and returns a content Uri for it, or null if the output cannot be
     * opened. On API 29 and later, the image row is inserted as pending under
     * Pictures/sublauncher, written, and then published by resetting IS_PENDING. Earlier versions
     * first write the file to app-private storage and then insert a MediaStore row pointing at it.
     * A null bitmap still creates an entry, with no image data.
     */
    public Uri saveIconToMedia(final ContentResolver cr,
                               final String title, final long date, final String displayName,
                               final Bitmap bitmap) {
        if (29 <= Build.VERSION.SDK_INT ) {
            ContentValues values = new ContentValues(7);
            values.put(Images.Media.TITLE, title);
            values.put(Images.Media.DISPLAY_NAME, displayName);
            values.put(Images.Media.DATE_TAKEN, date);
            values.put(Images.Media.MIME_TYPE, "image/png");
            values.put(Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/sublauncher");
            // IS_PENDING keeps the row hidden from other apps until the write below finishes and
            // the flag is reset to 0.
            values.put(Images.Media.IS_PENDING, 1);
            Uri uriSavedImage = cr.insert(Media.EXTERNAL_CONTENT_URI, values);
            OutputStream imageFileOS = null;
            try {
                imageFileOS = getContentResolver().openOutputStream(uriSavedImage);
                if (null != bitmap) {
                    // The quality argument has no effect for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, imageFileOS);
                }
            }
            catch (FileNotFoundException e) {
                return null;
            } finally {
                ImageCropper.closeSilently(imageFileOS);
            }
            values.put(Images.Media.IS_PENDING, 0);
            cr.update(uriSavedImage, values, null, null);

            return uriSavedImage;
        } else {
            Uri url = null;
            FileOutputStream filePath = null;
            try {
                // The file goes to this app's private files directory under displayName and
                // replaces any earlier file of that name.
                filePath = openFileOutput(displayName, MODE_PRIVATE);

                if (null != bitmap) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, filePath);
                }
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                ImageCropper.closeSilently(filePath);
            }

            ContentValues values = new ContentValues(7);
            values.put(Images.Media.TITLE, title);
            values.put(Images.Media.DISPLAY_NAME, displayName);
            values.put(Images.Media.DATE_TAKEN, date);
            values.put(Images.Media.MIME_TYPE, "image/png");
            // DATA holds the absolute path of the private file written above.
            values.put(Images.ImageColumns.DATA, this.getFilesDir() + "/" + displayName);

            url = cr.insert(Media.EXTERNAL_CONTENT_URI, values);

            return url;
        }
    }

}
