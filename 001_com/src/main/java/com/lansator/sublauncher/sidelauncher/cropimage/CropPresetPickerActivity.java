package com.lansator.sublauncher.sidelauncher.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansator.sublauncher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class CropPresetPickerActivity extends Activity {

    /**
     * Asset subfolder read by both the adapter listing and the click handler's copy.
     */
    private String presetFolder = "preset_bg";
    /**
     * Every selection overwrites this one file in the external storage root, so the returned Uri
     * is the same for every preset.
     */
    private String tempFileName = "bg_img_temp";
    private GridView gridView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stactitled);

        gridView = (GridView) findViewById(R.id.pager_body_sta_current);

        int margin = 10;
        Resources resources = getResources();
        // Tile side is three times the system app icon size; for a 48 pixel icon this gives 144,
        // with the int cast dropping any fraction.
        final float imgw = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 3);
        final float imgh = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 3);

        // default画面の横サイズをとる
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int dispw = disp.getWidth();
        // Integer division, so for example a 1080 pixel display with 144 pixel tiles gives 7
        // columns.
        final int ncolumns = dispw/ (int)Math.min(imgw, imgh);
        gridView.setNumColumns(ncolumns);
        gridView.setVerticalSpacing(margin);
        gridView.setHorizontalSpacing(margin);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        gridView.setPadding(margin, margin, margin, margin);
        gridView.setBackgroundColor(Color.DKGRAY);

        AssetImageAdapter madapter = new AssetImageAdapter(this);

        // finish only schedules closing, so the adapter and listener below are still set up on an
        // empty list.
        if (madapter.getCount() == 0) {
            Toast.makeText(this, "There are no photos...", Toast.LENGTH_SHORT).show();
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
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        gridView.setAdapter(madapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fname = null;
                if(parent!=null) {
                    // getItem returns null for a position past the end of names, which skips the
                    // copy below.
                    fname = (String) parent.getItemAtPosition(position);
                }
                if(fname!=null && !fname.equals("")){
                    boolean ckopen = false;
                    // Destination path is the external storage root followed by "/" and
                    // tempFileName.
                    String dfnamets = Environment.getExternalStorageDirectory().getPath() + "/"+ tempFileName;
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        // open file
                        AssetManager assetManager = getAssets();
                        inputStream = assetManager.open(presetFolder+"/"+fname);
                        File tgtFile = new File(dfnamets);
                        if (!tgtFile.exists()) {
                            tgtFile.createNewFile();
                        }
                        // FileOutputStream truncates an existing file, so a shorter preset does
                        // not keep trailing bytes from an earlier longer copy.
                        outputStream = new FileOutputStream(tgtFile);
                        byte[] arrByte = new byte[1024];
                        int size;
                        // read returns -1 at the end of the asset, which ends the copy in 1024
                        // byte chunks.
                        while ( (size=inputStream.read(arrByte)) >= 0 ) {
                            outputStream.write(arrByte, 0, size);
                        }
                        outputStream.close();
                        inputStream.close();
                        // ckopen is set only after both streams closed without an IOException.
                        ckopen = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // This block also runs after an IOException, so streams opened before the
                        // failure are closed here.
                        ImageCropper.closeSilently(outputStream);
                        ImageCropper.closeSilently(inputStream);
                    }
                    // On a failed copy no result is set, so finish returns the default cancelled
                    // result.
                    if(ckopen) {
                        Uri data = Uri.parse("file://"+dfnamets);
                        Intent intent = new Intent();
                        intent.setData(data);
                        setResult(RESULT_OK, intent);
                    }
                }
                // The activity closes on every tap, including one on an empty or missing name.
                finish();
            }
        });
    }

    private class AssetImageAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * File names listed once in the constructor; null when listing throws, which getCount and
         * getItem treat as an empty list.
         */
        private String[] names;
        private String folder = null;

        public AssetImageAdapter(Context context) {
            WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            folder = presetFolder;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            AssetManager assets = getResources().getAssets();
            names = null;
            try {
                names = assets.list(folder);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return (names!=null)?names.length:0;
        }

        @Override
        public Object getItem(int position) {
            return (names!=null && position <names.length)? names[position]:null;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are plain positions, because asset names have no numeric id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                v = inflater.inflate(R.layout.image_selector, parent, false);
            } else {
                v = convertView;
            }

            // The root view of R.layout.image_selector must be an ImageView, or this cast throws.
            ImageView imageView = (ImageView) v;
            imageView.setPadding(8,8,8,8);
            imageView.setAdjustViewBounds(true);

            Resources resources = getResources();
            final float imgw = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 3);
            final float imgh = (int) (resources.getDimension(android.R.dimen.app_icon_size) * 3);

            // default画面の横サイズをとる
            Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final int dispw = disp.getWidth();
            final int disph = disp.getHeight();
            final int ncolumns = dispw/ (int)Math.min(imgw, imgh);
            // Tile side is the shorter display side divided by the column count; for example
            // 1080x1920 with 7 columns gives 154.
            final int imgColHeight = Math.min(dispw, disph)/ncolumns;

            imageView.setMaxHeight(imgColHeight);
            imageView.setMaxWidth(imgColHeight);
            // A 10% margin is taken from each tile, so 154 gives a 15 pixel margin and a 139x139
            // view.
            int tilemargin = (int)(0.1*imgColHeight);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imgColHeight-tilemargin, imgColHeight-tilemargin));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight, without building a bitmap.
            opt.inJustDecodeBounds = true;

            AssetManager assets = getResources().getAssets();
            InputStream bstream = null;
            // This local array is listed again on every call and hides the field of the same name.
            String[] names = null;
            try {
                names = assets.list(folder);
            } catch (IOException ex){
                ex.printStackTrace();
            }
            try {
                String ipath = null;
                if(names!=null && position < names.length){
                    ipath = folder + "/" + names[position];
                }
                if(ipath!=null) {
                    bstream = assets.open(ipath);

                    BitmapFactory.decodeStream(bstream, null, opt);
                    // rewind to decode again
                    try {
                        // Rewinds the stream for the second decode; an IOException from reset is
                        // ignored.
                        bstream.reset();
                    } catch (IOException ex){
                    }
                    // Sample size example: a 1000x750 asset with 154 pixel tiles gives
                    // max(1000/154 + 1, 750/154 + 1) = max(7, 5) = 7.
                    int scale = Math.max(opt.outWidth / imgColHeight + 1, opt.outHeight / imgColHeight + 1);

                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = scale;
                    imageView.setImageBitmap(BitmapFactory.decodeStream(bstream, null, opt));

                    bstream.close();
                }
            } catch (IOException ex){
                // IOExceptions from opening or closing an asset are logged under this tag, and the
                // view is returned without a new image.
                Log.e("Lansator settings", ex.getMessage());
            }
            return v;
        }
    }
}
