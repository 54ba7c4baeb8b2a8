/*
 * Saves the chosen drawable as a PNG through the activity's saveBitmapToMediaStore under one fixed
 * file name, sets the returned URI as the activity's result, and finishes. The URI is null when
 * the output could not be opened. If saving throws, the error is logged and no result is set.
 */
package com.lansator.sublauncher.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;

class ExtractRunnable implements Runnable {

    final ExtractClickListener listener;

    ExtractRunnable(ExtractClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final Bitmap bitmap = listener.activity.toBitmap(listener.drawable);

        ContentResolver cr = listener.activity.getContentResolver();

        try {
            Uri uri = listener.activity.saveBitmapToMediaStore(cr, "", 0, "sidelauncher_floating_icon_app_icon_temp_filename.png", bitmap);

            Intent intent = new Intent();
            intent.setData(uri);
            listener.activity.setResult(Activity.RESULT_OK, intent);
        } catch (Exception e) {
            Log.e("ExtractRunnable", "Could not save icon bitmap", e);
        } finally {
            // The bitmap is recycled only when toBitmap drew a new one, since a BitmapDrawable's
            // own bitmap is still in use.
            if(listener.drawable instanceof BitmapDrawable == false) {
                bitmap.recycle();
            }
        }
        listener.activity.iconsReady = false;
        
        listener.activity.finish();
    }
}
