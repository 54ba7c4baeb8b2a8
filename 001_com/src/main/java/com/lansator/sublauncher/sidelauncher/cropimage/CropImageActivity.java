/*
 * Lets the user pick a crop region on an image and writes the result out. onCreate loads the
 * source bitmap from a "data" extra, a content URI or an android.resource URI, then places one
 * CropBox on cropImageView through updateCropView. The circle, square and rotate controls each
 * drop the current box, change aspectX/aspectY/outputWidth/outputHeight or sourceBitmap, and
 * rebuild the box the same way. Save calls cropAndSave, which renders the box into a new bitmap
 * and either returns it inline or hands it to saveToOutput. saveToOutput writes it to the
 * EXTRA_OUTPUT URI or to the media store through insertImage.
 */
package com.lansator.sublauncher.sidelauncher.cropimage;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lansator.sublauncher.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class CropImageActivity extends BaseActivity {

    private CropImageView cropImageView;
    private ContentResolver contentResolver;

    private Bitmap sourceBitmap;
    /**
     * The crop box the user is editing, set after each rebuild when cropImageView holds exactly
     * one box; cropAndSave does nothing while it is null.
     */
    CropBox highlightView = null;
    /**
     * Set on the first cropAndSave call and never cleared in this class, so a second tap on Save
     * while saving is ignored.
     */
    boolean saving;
    /**
     * Requested output size from the "outputX"/"outputY" extras; 0 in either means no fixed output
     * size, and cropAndSave then uses the crop box's own size.
     */
    private int outputHeight;
    private int outputWidth;
    /**
     * Aspect ratio passed to the crop box; when either is 0 the box's aspect is free and
     * updateCropView makes it square.
     */
    private int aspectX;
    private int aspectY;

    private ImageSource imageSource;

    /**
     * Passed to ImageCropper.transformBitmap when scaleOutput resizes the crop; read from the
     * "scaleUpIfNeeded" extra, true when absent.
     */
    private boolean scaleUpIfNeeded = true;

    /**
     * When true with a fixed output size, the crop is first copied at its own size and then
     * resized; when false, the centre of the crop is copied 1:1 into the fixed-size bitmap.
     */
    private boolean scaleOutput;

    /**
     * Only replaced when an EXTRA_OUTPUT URI is given together with an "outputFormat" extra.
     */
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;

    /**
     * Destination from MediaStore.EXTRA_OUTPUT; when null the result goes to the media store under
     * a generated name.
     */
    private Uri outputUri = null;

    private CheckBox circleCropCheck;
    private CheckBox squareCropCheck;

    private Button rotateButton;
    /**
     * Output size from the intent, kept so the circle and square checkboxes can restore it when
     * unchecked.
     */
    private int defaultOutputWidth;
    private int defaultOutputHeight;

    /**
     * Makes the crop box circular and clears the pixels outside the inscribed circle when saving.
     */
    private boolean circleCrop = false;

    /**
     * Used to post the bitmap recycling after saving and as the handler for
     * ImageCropper.runWithProgress.
     */
    private final Handler handler = new Handler();

    /**
     * From the "bgImage" extra; controls only whether the square-crop checkbox is visible.
     */
    private boolean bgImage = false;

    /**
     * Shows a toast when storage is missing, still being checked or out of space; prints nothing
     * when space is available.
     */
    public static void checkStorage(Activity activity) {
        int storage = CropImageActivity.getFreeSpaceMb();
        CropImageActivity.showStorageMessage(activity, storage);
    }

    /**
     * count -1 means storage is not writable, and the message then depends on whether the card is
     * still being checked. Any other value below 1, including 0 and the -2 error result, gives
     * "Not enough space...".
     */
    public static void showStorageMessage(Activity activity, int count) {
        String message = null;
        if (count == -1) {
            if (Environment.MEDIA_CHECKING.equals(Environment.getExternalStorageState())) {
                message = "Preparing SD card...";
            } else {
                message = "No Strorage...";
            }
        } else if (count < 1) {
            message = "Not enough space...";
        }
        if (message != null) {
            Toast t = Toast.makeText(activity, message, Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Returns -1 when external storage is not writable, -2 if anything throws, else available
     * bytes divided by 400000, truncated. Example: 1,000,000 free blocks of 4096 bytes gives
     * 4,096,000,000 / 400000 = 10240.
     */
    public static int getFreeSpaceMb() {
        try {
            if (!isStorageAvailable(true)) {
                return -1;
            }
            String storageDirectory = Environment.getExternalStorageDirectory().toString();
            StatFs stat = new StatFs(storageDirectory);
            // Casting the block count to float first makes the multiplication float, so a large
            // block count times block size does not overflow int.
            int freeSpace = (int) ((float) stat.getAvailableBlocks() *
                stat.getBlockSize() / 400000F);
            return freeSpace;
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Tests real write access by creating and deleting a probe file in DCIM, creating the DCIM
     * directory first if needed.
     */
    private static boolean canWriteDcim() {
        String path = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File directory = new File(path);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        File test = new File(path, ".probe");
        try {
            // A leftover probe file is removed first, because createNewFile returns false when the
            // file already exists, which would read as not writable.
            if (test.exists()) {
                test.delete();
            }
            if (!test.createNewFile()) {
                return false;
            }
            test.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Mounted storage counts as available if it is writable, or if writability is not asked for;
     * read-only mounted storage counts only when checkWritable is false. Every other state returns
     * false.
     */
    public static boolean isStorageAvailable(boolean checkWritable) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (checkWritable) {
                return canWriteDcim();
            } else {
                return true;
            }
        } else if ((!checkWritable) && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Only the three plain rotations map to
     * 90, 180 or 270; a missing tag, an unreadable file and every other orientation value,
     * mirrored ones included, give 0.
     */
    public static int readExifRotation(String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException ex) {
            Log.e("CropImage", "cannot read exif", ex);
        }

        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (ori != -1) {
                switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                }
            }
        }
        return 0;
    }

    /**
     * Stores either a bitmap or raw JPEG bytes as an image and returns the new media-store URI, or
     * null when the output cannot be opened. degree is a one-element in/out array: the API 29
     * branch reads it, and the older branch sets it.
     */
    public static android.net.Uri insertImage(android.content.ContentResolver cr, String title, long dateTaken, android.location.Location location, String path, String name, android.graphics.Bitmap source, byte[] jpegData, int[] degree) {
        OutputStream outputStream = null;
        String filePath = path + "/" + name;
        // On API 29 and later the row is inserted first and the bitmap is written through its URI
        // into Pictures/sublauncher. Here the path argument and jpegData are not used, and only a
        // non-null source is written.
        if (29 <= Build.VERSION.SDK_INT) {
            ContentValues values = new ContentValues(7);
            values.put(Images.Media.TITLE, title);
            values.put(Images.Media.DISPLAY_NAME, name);
            values.put(Images.Media.DATE_TAKEN, dateTaken);
            values.put(Images.Media.MIME_TYPE, "image/png");
            values.put(Images.ImageColumns.ORIENTATION, degree[0]);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/sublauncher");
            // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are written; it
            // is set back to 0 by the update below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
Uri uri = null;
            if (location != null) {
                values.put(Images.Media.LATITUDE, location.getLatitude());
                values.put(Images.Media.LONGITUDE, location.getLongitude());
            }
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                outputStream = cr.openOutputStream(uri);
                if (source != null) {
                    // For PNG the quality value 75 has no effect, since PNG is lossless.
                    source.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
                }
            } catch (FileNotFoundException ex) {
                return null;
            } finally {
                ImageCropper.closeSilently(outputStream);
            }
            // The same values are written again with IS_PENDING 0, which publishes the finished
            // image.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, values, null, null);
            return uri;
        }

        // Before API 29 the file is written directly under path, creating the directory if needed,
        // and a row pointing at it through the DATA column is inserted afterwards.
        FileOutputStream out = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path, name);
            out = new FileOutputStream(file);
            if (source != null) {
                source.compress(Bitmap.CompressFormat.PNG, 75, out);
                // A bitmap is written upright, so its orientation is 0; raw JPEG bytes keep their
                // EXIF orientation, which is read back from the written file.
                degree[0] = 0;
            } else {
                out.write(jpegData);
                degree[0] = readExifRotation(filePath);
            }
        } catch (FileNotFoundException ex) {
            Log.w("CropImage", ex);
            return null;
        } catch (IOException ex) {
            Log.w("CropImage", ex);
            return null;
        } finally {
            ImageCropper.closeSilently(out);
        }

        ContentValues values = new ContentValues(7);
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, name);
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        values.put(Images.Media.MIME_TYPE, "image/png");
        values.put(Images.ImageColumns.ORIENTATION, degree[0]);
        values.put(Images.ImageColumns.DATA, filePath);

        if (location != null) {
            values.put(Images.Media.LATITUDE, location.getLatitude());
            values.put(Images.Media.LONGITUDE, location.getLongitude());
        }

        return cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Builds a centred crop box on sourceBitmap. Its longer side is 4/5 of the shorter image side,
     * shortened on the other axis to match the aspect ratio. Example: a 1000x800 image with aspect
     * 16:9 gives 640x360 at (180, 220).
     */
    private void updateCropView() {

        CropBox cropView = new CropBox(cropImageView);

        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();

        Rect bitmapRect = new Rect(0, 0, width, height);

        // Make the default size about 4/5 of the width or height
        int cropWidth = Math.min(width, height) * 4 / 5;
        @SuppressWarnings("SuspiciousNameCombination")
        int cropHeight = cropWidth;

        // Multiplying before dividing keeps integer precision: 640 * 9 / 16 = 360, while dividing
        // first would give 640 * 0 = 0.
        if (aspectX != 0 && aspectY != 0) {
            if (aspectX > aspectY) {
                cropHeight = cropHeight * aspectY / aspectX;
            } else {
                cropWidth = cropWidth * aspectX / aspectY;
            }
        }

        int x = (width - cropWidth) / 2;
        int y = (height - cropHeight) / 2;

        RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
        // The image matrix must already reflect the current bitmap, so callers set the bitmap on
        // cropImageView before calling this. The last argument fixes the box's aspect only when
        // both ratio parts are non-zero.
        cropView.setupMapping(cropImageView.getImageMatrix(), bitmapRect, cropRect, circleCrop, aspectX != 0 && aspectY != 0);
        cropImageView.addCropBox(cropView);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void cropAndSave() {
        Bitmap croppedImage;
        if (highlightView == null) {
            return;
        }
        if (saving) {
            return;
        }
        saving = true;

        // Fixed output size without scaling: the overlapping centres of crop and output are copied
        // 1:1. Example: crop 500x400 into 300x300 gives dx=100 and dy=50, so the source is
        // insetted to its central 300x300. Crop 200x200 into 300x300 gives dx=-50, so the target
        // is insetted by 50 and the image sits centred in a transparent border.
        if ((outputWidth != 0) && (outputHeight != 0) && (!scaleOutput)) {
            croppedImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedImage);
            Rect sourceRect = highlightView.getRect();
            Rect targetRect = new Rect(0, 0, outputWidth, outputHeight);
            int dx = (sourceRect.width() - targetRect.width()) / 2;
            int dy = (sourceRect.height() - targetRect.height()) / 2;
            sourceRect.inset(Math.max(0, dx), Math.max(0, dy));
            targetRect.inset(Math.max(0, -dx), Math.max(0, -dy));

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setAntiAlias(true);

            canvas.drawBitmap(sourceBitmap, sourceRect, targetRect, paint);
            cropImageView.clearBitmap();
            sourceBitmap.recycle();

            // Clipping to everything outside the circle and then clearing makes those pixels
            // transparent. The radius is half the output width.
            if (circleCrop) {
                Path path = new Path();
                path.addCircle(outputWidth / 2F, outputHeight / 2F, outputWidth / 2F, Path.Direction.CW);
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            }

        } else {

            // Otherwise the crop is copied at its own pixel size; these locals shadow the
            // requested output size fields, which are read back through this. further down.
            Rect crop = highlightView.getRect();
            int outputWidth = crop.width();
            int outputHeight = crop.height();

            croppedImage = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedImage);

            Rect outputRect = new Rect(0, 0, outputWidth, outputHeight);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setAntiAlias(true);
            canvas.drawBitmap(sourceBitmap, crop, outputRect, paint);
            cropImageView.clearBitmap();
            sourceBitmap.recycle();

            if (circleCrop) {
                canvas = new Canvas(croppedImage);
                Path path = new Path();
                path.addCircle(outputWidth / 2F, outputHeight / 2F, outputWidth / 2F, Path.Direction.CW);

                // The clip is applied only when the canvas does not report hardware acceleration;
                // the CLEAR draw below runs either way.
                boolean canUseEraser = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    canUseEraser = !canvas.isHardwareAccelerated();
                }
                if (canUseEraser) {
                    canvas.clipPath(path, Region.Op.DIFFERENCE);
                }
                canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            }
            // With scaling on and a fixed size requested, the copied crop is passed with that size
            // to ImageCropper.transformBitmap, and its result replaces croppedImage.
            if ((this.outputWidth != 0) && (this.outputHeight != 0) && (scaleOutput)) {
                Matrix m = new Matrix();
                croppedImage = ImageCropper.transformBitmap(m, croppedImage, this.outputWidth, this.outputHeight, scaleUpIfNeeded, true);
            }
        }


        // The result replaces the image in the view and the crop boxes are dropped, so no box is
        // drawn over the finished crop.
        cropImageView.setBitmap(croppedImage, true);
        cropImageView.reset(true, true);
        cropImageView.cropBoxes.clear();


        Bundle myExtras = getIntent().getExtras();

        // If the caller sent a "data" bitmap or asked for "return-data", the crop goes back in the
        // result intent under "data" with action "inline-data", and nothing is written to storage.
        if (myExtras != null && (myExtras.getParcelable("data") != null || myExtras.getBoolean("return-data"))) {
            Bundle extras = new Bundle();
            extras.putParcelable("data", croppedImage);
            setResult(RESULT_OK, new Intent().setAction("inline-data").putExtras(extras));
            finish();
        } else {

            final Bitmap b = croppedImage;
            // Otherwise saveToOutput runs through ImageCropper.runWithProgress while "Saving
            // picture..." is shown.
            ImageCropper.runWithProgress(CropImageActivity.this, null, "Saving picture...", new Runnable() {
                    public void run() {
                        saveToOutput(b);
                    }
                }, handler);
        }
    }

    /**
     * Writes the cropped bitmap to outputUri when one was given, else inserts it into the media
     * store under a free generated name. It then sets the result, posts recycling of the bitmap
     * and finishes.
     */
    private void saveToOutput(Bitmap croppedImage) {
        if (outputUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = contentResolver.openOutputStream(outputUri);
                // Compresses at quality 75 in outputFormat; an open failure cancels the result and
                // finishes at once.
                if (outputStream != null) {
                    croppedImage.compress(outputFormat, 75, outputStream);
                }
            } catch (IOException ex) {
                Log.e("CropImage", "Cannot open file: " + outputUri, ex);
                setResult(RESULT_CANCELED);
                finish();
                return;
            } finally {
                ImageCropper.closeSilently(outputStream);
            }

            Bundle extras = new Bundle();
            // The result intent's action is the output URI string, and the extras bundle is empty.
            setResult(RESULT_OK, new Intent(outputUri.toString()).putExtras(extras));
        } else {
            // The result extras carry the crop rectangle as a string under "rect".
            Bundle extras = new Bundle();
            extras.putString("rect", highlightView.getRect().toString());
            String fPath = imageSource.getFilePath();

            String fPathParent;
            String fName;
            String fExt = "png";
            // The source file's directory and name are reused when its path is known, except on
            // API 19. Otherwise a directory named after the package under external storage is
            // used, with base name "temp".
            if ((fPath != null) && (Build.VERSION.SDK_INT != 19)) {
                // use same name as original
                File f = new File(fPath);
                fPathParent = f.getParent();
                fName = f.getName();
            } else {
                // use default dir
                fPathParent = Environment.getExternalStorageDirectory().getPath() + "/" + this.getPackageName();
                File dir = new File(fPathParent);
                if (!(dir.exists())) {
                    dir.mkdirs();
                }
                fName = "temp.png";
            }

            try {
                // Strips the extension: "photo.jpg" becomes "photo". A name without a dot makes
                // substring(0, -1) throw, which is caught, and the name is kept as it is.
                fName = fName.substring(0, fName.lastIndexOf("."));
            } catch (IndexOutOfBoundsException e) {
            }
            // Picks the first unused numbered name in fPathParent: if photo-1.png exists,
            // photo-2.png is tried next, and so on.
            int i = 0;
            while(true) {
                i ++;
                String defaultPath = fPathParent.toString() + "/" + fName + "-" + i + "." + fExt;
                File f2 = new File(defaultPath);
                if (!(f2.exists())) {
                    break;
                }
            }

            try {
                // A fresh array starts at 0, so on API 29 and later the orientation stored is 0;
                // on older APIs insertImage sets it.
                int degree[] = new int[1];
                Uri uri = insertImage(
                    contentResolver, imageSource.getTitle(),
                        imageSource.getDateTaken(), null, fPathParent,
                        fName + "-" + i + "." + fExt, croppedImage,
                        null, degree);
                // If insertion fails or returns null, the exception is logged and no result is set
                // here.
                setResult(RESULT_OK, new Intent().setAction(uri.toString()).putExtras(extras));
            } catch (Exception e) {
                // catch any error and continue anyway.
                Log.e("CropImage", "store image fail, continue anyway", e);
            }

        }

        // The view's bitmap is cleared and the crop recycled in a task posted to handler, so it
        // runs after this method has returned.
        handler.post(new Runnable() {
                public void run() {
                    cropImageView.clearBitmap();
                    croppedImage.recycle();
                }
            });

        finish();
     }

    /**
     * Order matters: the locale is set before the layout is inflated, then listeners are attached,
     * extras read and the bitmap loaded. The view and crop box are set up only once a bitmap
     * exists; without one the activity finishes.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        contentResolver = getContentResolver();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The "change_to_english" preference forces the English locale before setContentView, so
        // inflated strings resolve in English.
        boolean changeEnglish = prefs.getBoolean("change_to_english", false);
        if (changeEnglish) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration conf = new Configuration();
            conf.locale = locale;
            getBaseContext().getResources().updateConfiguration(conf,getBaseContext().getResources().getDisplayMetrics());
        }

        // Must come before setContentView; requesting window features after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.cropimage);

        cropImageView = (CropImageView) findViewById(R.id.image);
        cropImageView.setCropImageActivity(this);

        // Circle crop support
        circleCropCheck = (CheckBox) findViewById(R.id.circle_crop);
        circleCropCheck.setChecked(false);
        circleCropCheck.setTextColor(Color.WHITE);
        // Toggling circle crop drops the current box and rebuilds it. When checked, output and
        // aspect become square at the smaller default side, for example 1080x1920 defaults give
        // 1080x1080 at 1:1; when unchecked the intent's size and ratio return. Defaults of 0 leave
        // the aspect free.
        circleCropCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(
                android.widget.CompoundButton btn, boolean isChecked) {
                circleCrop = isChecked;
                // While one shape option is checked the other is disabled and greyed, so only one
                // can be active.
                squareCropCheck.setEnabled(!isChecked);
                squareCropCheck.setTextColor(isChecked ? 0xFF444444 : Color.WHITE);

                // The existing box is removed only when exactly one is present; updateCropView
                // then adds a fresh one.
                if (cropImageView.cropBoxes.size() == 1) {
                    cropImageView.cropBoxes.remove(0);
                    highlightView = null;
                }

                if (isChecked) {
                    outputWidth = Math.min(defaultOutputWidth, defaultOutputHeight);
                    outputHeight = Math.min(defaultOutputWidth, defaultOutputHeight);

                    aspectX = 1;
                    aspectY = 1;
                } else {
                    outputWidth = defaultOutputWidth;
                    outputHeight = defaultOutputHeight;

                    aspectX = defaultOutputWidth;
                    aspectY = defaultOutputHeight;
                }

                updateCropView();
                cropImageView.invalidate();

                // if there's only one rectangle - set it selected
                if (cropImageView.cropBoxes.size() == 1) {
                    highlightView = cropImageView.cropBoxes.get(0);
                    highlightView.setFocused(true);
                }
            }
        });
        squareCropCheck = (CheckBox) findViewById(R.id.square_crop);
        squareCropCheck.setChecked(false);
        squareCropCheck.setTextColor(Color.WHITE);

        // Same as the circle listener, except that circleCrop is left unchanged, so the box is
        // square but corners are kept when saving.
        squareCropCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(
                android.widget.CompoundButton btn, boolean isChecked) {

                circleCropCheck.setEnabled(!isChecked);
                circleCropCheck.setTextColor(isChecked ? 0xFF444444 : Color.WHITE);

                if (cropImageView.cropBoxes.size() == 1) {
                    cropImageView.cropBoxes.remove(0);
                    highlightView = null;
                }

                if (isChecked) {
                    outputWidth = Math.min(defaultOutputWidth, defaultOutputHeight);
                    outputHeight = Math.min(defaultOutputWidth, defaultOutputHeight);

                    aspectX = 1;
                    aspectY = 1;
                } else {
                    outputWidth = defaultOutputWidth;
                    outputHeight = defaultOutputHeight;

                    aspectX = defaultOutputWidth;
                    aspectY = defaultOutputHeight;
                }
                updateCropView();
                cropImageView.invalidate();

                // if there's only one rectangle - set it selected
                if (cropImageView.cropBoxes.size() == 1) {
                    highlightView = cropImageView.cropBoxes.get(0);
                    highlightView.setFocused(true);
                }
            }
        });

        rotateButton = (Button) findViewById(R.id.rotate);
        // Rotates sourceBitmap by 90 degrees into a new bitmap. Width and height swap, so the crop
        // box is dropped and rebuilt for the new size.
        rotateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (cropImageView.cropBoxes.size() == 1) {
                        cropImageView.cropBoxes.remove(0);
                        highlightView = null;
                    }

                    int bitmapWidth = sourceBitmap.getWidth();
                    int bitmapHeight = sourceBitmap.getHeight();

                    Matrix rotMat = new Matrix();

                    rotMat.preRotate(90);

                    Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, bitmapWidth, bitmapHeight, rotMat, true);
                    // The old bitmap is recycled right after the rotated copy is made, and the
                    // field then points at the copy.
                    sourceBitmap.recycle();
                    sourceBitmap = rotatedBitmap;
                    cropImageView.setBitmap(sourceBitmap, true);
                    updateCropView();
                    cropImageView.invalidate();

                    if (cropImageView.cropBoxes.size() == 1) {
                        highlightView = cropImageView.cropBoxes.get(0);
                        highlightView.setFocused(true);
                    }
                }
            });

        checkStorage(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Circle crop support
            if (extras.getString("circleCrop") != null) {
                circleCrop = true;
                aspectX = 1;
                aspectY = 1;
            }

            // Output URI and format
            outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
            if (outputUri != null) {
                String outputFormatString = extras.getString("outputFormat");
                if (outputFormatString != null) {
                    // The string must name a Bitmap.CompressFormat constant exactly, such as PNG
                    // or JPEG; any other value makes valueOf throw IllegalArgumentException.
                    outputFormat = Bitmap.CompressFormat.valueOf(outputFormatString);
                }
            }

            // A bitmap passed directly skips URI loading; it also makes cropAndSave return the
            // crop inline.
            sourceBitmap = extras.getParcelable("data");

            aspectX = extras.getInt("aspectX");
            aspectY = extras.getInt("aspectY");

            outputWidth = extras.getInt("outputX");
            outputHeight = extras.getInt("outputY");

            // Saved before any checkbox changes them, so unchecking can restore the intent's
            // values.
            defaultOutputWidth = outputWidth;
            defaultOutputHeight = outputHeight;

            scaleOutput = extras.getBoolean("scale", true);
            scaleUpIfNeeded = extras.getBoolean("scaleUpIfNeeded", true);

            bgImage = extras.getBoolean("bgImage", false);
            if (bgImage) { 
                squareCropCheck.setVisibility(View.VISIBLE);
            } else {
                squareCropCheck.setVisibility(View.GONE);
            }


        }

        // Without a passed bitmap the image comes from the intent's data URI, decoded with the
        // smaller screen side and the screen area as limits. For example, a 1080x2340 screen gives
        // 1080 and 2527200.
        if (sourceBitmap == null) {

            Uri imageUri = intent.getData();
            imageSource = new UriImageSource(contentResolver, imageUri);

            if (imageSource != null) {
                DisplayMetrics metrics = new DisplayMetrics();

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                int screenHeight = metrics.heightPixels;
                int screenWidth = metrics.widthPixels;

                sourceBitmap = imageSource.loadBitmap(true, Math.min(screenHeight, screenWidth), screenHeight * screenWidth);

                // Fallback for android.resource URIs: the authority names the package whose
                // resources are used, and the path is either drawable/<name> or a numeric resource
                // id. Any other shape gives id 0.
                if ((sourceBitmap == null) && (imageUri != null)) {
                    String scheme = imageUri.toString();
                    if (scheme != null && scheme.startsWith("android.resource://")) {

                    String authority = imageUri.getAuthority();
                            PackageManager pm = getPackageManager();
                        try {
                                Resources resources = pm.getResourcesForApplication(authority);
                                List<String> path = imageUri.getPathSegments();
                                int id;
                                int pathSize = path.size();
                                if (resources != null && pathSize == 2 && path.get(0).equals("drawable")) {
                                    id = resources.getIdentifier(path.get(1), "drawable", authority);
                                } else if (pathSize == 1 && TextUtils.isDigitsOnly(path.get(0))) {
                                    try {
                                        id = Integer.parseInt(path.get(0));
                                    } catch (NumberFormatException ex) {
                                        id = 0;
                                    }
                                } else {
                                    id = 0;
                                }
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                // A bounds-only decode first reads the size, so inSampleSize can
                                // be chosen before the real decode. A failed bounds decode leaves
                                // outWidth at -1, and the bitmap stays null.
                                opts.inJustDecodeBounds = true;
                                BitmapFactory.decodeResource(resources, id, opts);
                                if (!opts.mCancel && opts.outWidth != -1 && opts.outHeight != -1) {
                                    opts.inSampleSize = ImageCropper.computeSampleSize(opts, Math.min(screenHeight, screenWidth), screenHeight * screenWidth);
                                    opts.inJustDecodeBounds = false;
                                    opts.inDither = false;
                                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                    sourceBitmap = BitmapFactory.decodeResource(resources, id, opts);
                                }
                        } catch (PackageManager.NameNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        // With no decodable image the activity closes before any crop UI is wired up.
        if (sourceBitmap == null) {
            finish();
            return;
        }

        // Make UI fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.discard).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

        findViewById(R.id.save).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    cropAndSave();
                }
            });

        // The bitmap must be set before updateCropView, which reads the view's image matrix.
        cropImageView.setBitmap(sourceBitmap, true);

        updateCropView();
        cropImageView.invalidate();
        // The single new box is selected so the user can adjust it at once and cropAndSave has a
        // box to use.
        if (cropImageView.cropBoxes.size() == 1) {
            highlightView = cropImageView.cropBoxes.get(0);
            highlightView.setFocused(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Without write permission on API 23 to 28, the permission is requested and
                // the activity closes only if it is refused.
                requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

    }

    /**
     * Finishes when request 1 is denied, or when the request was cancelled and grantResults is
     * empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }

    /**
     * Removes the drawable from the view when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cropImageView != null) {
            cropImageView.setImageDrawable(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
