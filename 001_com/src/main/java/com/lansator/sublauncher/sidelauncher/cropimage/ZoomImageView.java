/*
 * Shows its bitmap through a fit matrix followed by a user matrix. The fit matrix is rebuilt on
 * every layout and bitmap change, centring the image at up to twice its size. The user matrix
 * holds pans and zooms. applyMatrix combines the two and installs the result. After each zoom step
 * centerImage recentres an image smaller than the view and removes edge gaps on a larger one.
 */
package com.lansator.sublauncher.sidelauncher.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap (scale 1) and zooms and pans it with a second matrix. Every
 * move goes through onPan and every zoom step through onZoom, which subclasses extend.
 */
public class ZoomImageView extends ImageView {
	/**
	 * The fit transform, rebuilt from the view size and the bitmap size.
	 */
	private final Matrix baseMatrix = new Matrix();
	/**
	 * The user's zoom and pan. It is kept across layouts unless a reset is asked for.
	 */
	private final Matrix userMatrix = new Matrix();
	/**
	 * baseMatrix followed by userMatrix. centerImage maps the bitmap through it.
	 */
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private final Handler handler = new Handler();
	private Bitmap bitmap;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type makes the ImageView draw with setImageMatrix rather than its own
		// fitting.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap b, boolean resetMatrix) {
		bitmap = b;
		setImageBitmap(b);
		if (resetMatrix) {
			userMatrix.reset();
		}
		fitBase();
		applyMatrix();
	}

	public void clearBitmap() {
		setBitmap(null, true);
	}

	public void reset(boolean horizontal, boolean vertical) {
		userMatrix.reset();
		fitBase();
		applyMatrix();
		centerImage(horizontal, vertical);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		fitBase();
		applyMatrix();
		super.onLayout(changed, left, top, right, bottom);
	}

	private void fitBase() {
		baseMatrix.reset();
		// With no bitmap, or before layout, the fit stays the identity.
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
		// The fit scale is capped at 2. A 100 by 50 bitmap in a 600 by 600 view gets 2, not 6, and
		// is centred with a 200-pixel margin left and right.
		float scale = Math.min(Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()), 2f);
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
	}

	private void applyMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(userMatrix);
		setImageMatrix(displayMatrix);
	}

	protected float getScale() {
		userMatrix.getValues(values);
		// Only the user zoom is read, so 1 means the fitted size whatever the fit scale is.
		return values[Matrix.MSCALE_X];
	}

	protected void onPan(float dx, float dy) {
		userMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	protected void onZoom(float scale, float cx, float cy) {
		// Scales userMatrix by a ratio so that the user scale becomes the requested value. Going
		// from 2 to 3 multiplies by 1.5 about (cx, cy).
		float delta = scale / getScale();
		userMatrix.postScale(delta, delta, cx, cy);
		applyMatrix();
		centerImage(true, true);
	}

	public void translateBy(float dx, float dy) {
		onPan(dx, dy);
	}

	/** Zooms to scale about (cx, cy) in steps over durationMs. */
	public void animateZoom(final float scale, final float cx, final float cy, final int durationMs) {
		final float from = getScale();
		final long start = System.currentTimeMillis();
		handler.post(new Runnable() {
			public void run() {
				// t runs from 0 to 1 over the duration by wall-clock time. Each step is posted
				// again until t reaches 1, so the last step lands exactly on scale.
				float t = Math.min(1f, (System.currentTimeMillis() - start) / (float) durationMs);
				onZoom(from + (scale - from) * t, cx, cy);
				if (t < 1f) handler.post(this);
			}
		});
	}

	/** Pulls the image back so that it fills or is centred in the view on the given axes. */
	public void centerImage(boolean horizontal, boolean vertical) {
		if (bitmap == null) return;
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		displayMatrix.mapRect(r);
		float dx = 0, dy = 0;
		if (horizontal) {
			// If the image is narrower than the view, it is centred. If it is wider, it is shifted
			// just enough to close a gap at the left or right edge.
			dx = r.width() < getWidth() ? (getWidth() - r.width()) / 2 - r.left
					: r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
		}
		if (vertical) {
			dy = r.height() < getHeight() ? (getHeight() - r.height()) / 2 - r.top
					: r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
		}
		// The correction goes through onPan, so subclasses see it like any other move.
		if (dx != 0 || dy != 0) onPan(dx, dy);
	}
}
