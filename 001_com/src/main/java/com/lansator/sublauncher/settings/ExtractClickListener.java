/*
 * Handles OK in the image preview dialog: it clears the preview, closes the dialog, shows a
 * progress dialog stored on the activity that cannot be cancelled, and hides the grid. It then
 * posts an ExtractRunnable that holds this listener. The Handler is created on the thread handling
 * the click, so the save runs on that same thread after this method returns.
 */
package com.lansator.sublauncher.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

class ExtractClickListener implements DialogInterface.OnClickListener {

    final ImageView imageView;

    final Drawable drawable;
    final AlertDialog dialog;
    final ApplicationExtractImagePickerActivity activity;

    ExtractClickListener(ApplicationExtractImagePickerActivity activity, ImageView imageView, AlertDialog dialog, Drawable item) {
        this.activity = activity;
        this.imageView = imageView;
        this.dialog = dialog;
        this.drawable = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.imageView.setImageDrawable(null);
        this.dialog.dismiss();

        activity.progressDialog = new ProgressDialog(activity.context);
		activity.progressDialog.setMessage("Updating info...");
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.show();
		if(activity.contentLayout != null){
			activity.contentLayout.setVisibility(View.INVISIBLE);
		}

        // Posting, rather than running now, lets the progress dialog appear before the save
        // begins.
        Handler handler = new Handler();
        handler.post(new ExtractRunnable(this));
    }
}
