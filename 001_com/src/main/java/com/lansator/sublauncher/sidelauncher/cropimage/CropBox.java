/*
 * Keeps the crop area in bitmap coordinates, plus a copy mapped through the matrix into view
 * pixels, which it draws as a rectangle or an oval. hitTest sorts a touch into move, edge resize
 * or miss. drag applies a view-pixel delta to the bitmap box, limited to the image, then remaps
 * the box and invalidates the view. setupMapping must run first, since it sets the matrix, image
 * bounds and aspect that the other methods use.
 */
package com.lansator.sublauncher.sidelauncher.cropimage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The crop rectangle (or oval) drawn over the image; it is moved and resized by dragging.
 * boxRect is in bitmap coordinates, cropRect is the same box in view coordinates.
 */
public class CropBox {
	public enum Mode { None, Move, Grow }

	/**
	 * Edge flags are powers of two so hitTest can OR them together: GROW_LEFT|GROW_TOP is 10 for
	 * the top-left corner. GROW_NONE and MOVE are used as whole values, never combined.
	 */
	static final int GROW_NONE = 1, GROW_LEFT = 2, GROW_RIGHT = 4, GROW_TOP = 8, GROW_BOTTOM = 16, MOVE = 32;
	/**
	 * Touch tolerance, in view pixels, on each side of every edge.
	 */
	private static final float HYSTERESIS = 20f;

	Rect cropRect;
	RectF boxRect;
	Matrix matrix;
	boolean fitOnLayout;
	private final CropImageView view;
	private RectF imageRect;
	private boolean circle;
	private boolean fixedAspect;
	private float aspect;
	private Mode mode = Mode.None;
	private final Paint paint = new Paint();

	public CropBox(CropImageView view) {
		this.view = view;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);
	}

	public void setupMapping(Matrix imageMatrix, Rect imageRect, RectF cropRect, boolean circle, boolean fixedAspect) {
		this.matrix = new Matrix(imageMatrix);
		this.imageRect = new RectF(imageRect);
		// The caller's RectF is kept rather than copied, so drag changes it in place.
		this.boxRect = cropRect;
		this.circle = circle;
		// A circle always keeps its aspect.
		this.fixedAspect = circle || fixedAspect;
		// Aspect is width over height of the initial box; for example, 200 by 100 gives 2.
		this.aspect = cropRect.width() / cropRect.height();
		updateRect();
	}

	public void updateRect() {
		RectF r = new RectF(boxRect);
		matrix.mapRect(r);
		// Rounds the mapped box to whole view pixels for drawing and hit testing.
		cropRect = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	public void setFocused(boolean focused) {
		fitOnLayout = focused;
	}

	public void setMode(Mode mode) {
		if (this.mode != mode) {
			this.mode = mode;
			view.invalidate();
		}
	}

	public void draw(Canvas canvas) {
		paint.setColor(mode == Mode.None ? Color.WHITE : Color.rgb(255, 136, 0));
		if (circle) {
			canvas.drawOval(new RectF(cropRect), paint);
		} else {
			canvas.drawRect(cropRect, paint);
		}
	}

	/** GROW_NONE when (x, y) is off the box, MOVE inside it, else the edges it is near. */
	public int hitTest(float x, float y) {
		Rect r = cropRect;
		boolean vertical = y >= r.top - HYSTERESIS && y < r.bottom + HYSTERESIS;
		boolean horizontal = x >= r.left - HYSTERESIS && x < r.right + HYSTERESIS;
		int edges = 0;
		if (vertical && Math.abs(r.left - x) < HYSTERESIS) edges |= GROW_LEFT;
		if (vertical && Math.abs(r.right - x) < HYSTERESIS) edges |= GROW_RIGHT;
		if (horizontal && Math.abs(r.top - y) < HYSTERESIS) edges |= GROW_TOP;
		if (horizontal && Math.abs(r.bottom - y) < HYSTERESIS) edges |= GROW_BOTTOM;
		// Inside the box and away from every edge counts as a move. An edge hit takes precedence
		// over a move.
		if (edges == 0 && r.contains((int) x, (int) y)) return MOVE;
		return edges == 0 ? GROW_NONE : edges;
	}

	/** Moves or resizes by a drag of (dx, dy) view pixels, inside the image. */
	public void drag(int hitMode, float dx, float dy) {
		if (hitMode == GROW_NONE) return;
		// Converts view pixels to bitmap pixels by the ratio of the two box sizes. A 100-pixel
		// bitmap box shown 200 pixels wide turns dx 10 into 5. The max(1, …) avoids dividing by
		// zero on a collapsed box.
		float sx = dx * boxRect.width() / Math.max(1, cropRect.width());
		float sy = dy * boxRect.height() / Math.max(1, cropRect.height());
		if (hitMode == MOVE) {
			// Each offset is clamped so the box stops at the image edges instead of leaving them.
			boxRect.offset(Math.max(imageRect.left - boxRect.left, Math.min(imageRect.right - boxRect.right, sx)),
					Math.max(imageRect.top - boxRect.top, Math.min(imageRect.bottom - boxRect.bottom, sy)));
		} else {
			// Dragging the left or top edge outward gives a negative delta, so it is negated to
			// mean growth.
			float gx = ((hitMode & (GROW_LEFT | GROW_RIGHT)) == 0) ? 0 : ((hitMode & GROW_LEFT) != 0 ? -sx : sx);
			float gy = ((hitMode & (GROW_TOP | GROW_BOTTOM)) == 0) ? 0 : ((hitMode & GROW_TOP) != 0 ? -sy : sy);
			if (fixedAspect) {
				// With a fixed aspect, the horizontal change leads and the vertical one follows.
				// With aspect 2, gx 10 gives gy 5.
				if (gx != 0) gy = gx / aspect; else gx = gy * aspect;
			}
			RectF r = new RectF(boxRect);
			// A negative inset grows the box evenly about its centre, half the change on each
			// side.
			r.inset(-gx / 2, -gy / 2);
			// A resize is dropped entirely if it would make either side shorter than 25 bitmap
			// pixels or push the box outside the image.
			if (r.width() >= 25 && r.height() >= 25 && imageRect.contains(r)) {
				boxRect.set(r);
			}
		}
		updateRect();
		view.invalidate();
	}

	/** The box in bitmap pixels. */
	public Rect getRect() {
		// The casts truncate, so fractional positive edges are rounded down.
		return new Rect((int) boxRect.left, (int) boxRect.top, (int) boxRect.right, (int) boxRect.bottom);
	}
}
