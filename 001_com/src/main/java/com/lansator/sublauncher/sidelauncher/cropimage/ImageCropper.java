package com.lansator.sublauncher.sidelauncher.cropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

import java.io.Closeable;

/**
 * Image helpers of the icon and crop screens.
 */
public class ImageCropper {

	// An adaptive icon's layers are 108dp with 18dp hidden on each side: a sixth of each side.
	private static final float HIDDEN_EDGE = 1f / 6f;

	/** Returns a new bitmap of the visible centre of a flattened adaptive icon. */
	public static Bitmap crop(Bitmap src) {
		int dx = Math.round(src.getWidth() * HIDDEN_EDGE);
		int dy = Math.round(src.getHeight() * HIDDEN_EDGE);
		Bitmap out = Bitmap.createBitmap(src.getWidth() - 2 * dx, src.getHeight() - 2 * dy, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(src, new Rect(dx, dy, src.getWidth() - dx, src.getHeight() - dy),
				new Rect(0, 0, out.getWidth(), out.getHeight()), null);
		return out;
	}

	public static Bitmap cropBitmap(Bitmap src) {
		return crop(src);
	}

	public static void closeSilently(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Throwable t) {
			// 無視
		}
	}

	/** Scales src to w x h (only up when scaleUp), recycling src when asked and a new bitmap is made. */
	public static Bitmap transformBitmap(Matrix scaler, Bitmap src, int w, int h, boolean scaleUp, boolean recycleSrc) {
		float scale = Math.min((float) w / src.getWidth(), (float) h / src.getHeight());
		if (scale > 1f && !scaleUp) {
			scale = 1f;
		}
		scaler.setScale(scale, scale);
		Bitmap scaled = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), scaler, true);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(scaled, (w - scaled.getWidth()) / 2f, (h - scaled.getHeight()) / 2f, null);
		if (scaled != src) scaled.recycle();
		if (recycleSrc) src.recycle();
		return out;
	}

	/** Runs job on a worker thread behind a progress dialog that the handler dismisses. */
	public static void runWithProgress(Activity activity, String title, String message, final Runnable job, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread(new Runnable() {
			public void run() {
				try {
					job.run();
				} finally {
					handler.post(new Runnable() {
						public void run() {
							if (dialog.isShowing()) dialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/** The power of two that brings the image within minSideLength and maxNumOfPixels (-1: no bound). */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth, h = options.outHeight;
		int lower = maxNumOfPixels < 0 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upper = minSideLength < 0 ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int size = (upper < lower || minSideLength < 0) ? lower : upper;
		int sample = 1;
		while (sample < size) sample <<= 1;
		return sample;
	}
}
