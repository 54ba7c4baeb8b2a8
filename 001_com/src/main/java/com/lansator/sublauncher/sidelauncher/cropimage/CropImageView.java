/*
 * Keeps a list of CropBox overlays aligned with the zoomable image and routes touch gestures to
 * them. Whenever the base view pans, zooms or lays out, each box's matrix is updated, by the same
 * translation on pan or by a copy of the image matrix on zoom and layout, and updateRect
 * recomputes its rectangles before onDraw paints the boxes over the image. On ACTION_DOWN the
 * first box whose hitTest is not 1 becomes active, ACTION_MOVE drags it by the delta since the
 * previous event and scrolls to keep it in view, and ACTION_UP zooms to fit it and releases it.
 * setCropImageActivity must be called before any touch arrives, because onTouchEvent reads that
 * activity's saving flag.
 */
package com.lansator.sublauncher.sidelauncher.cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 *
 * ZoomImageViewを継承するクラス。
 * 主な役割は
 * (1)タッチパネルイベント処理
 * (2)CropBoxの描画
 * (3)ズーム
 *
 */
public class CropImageView extends ZoomImageView {

    /**
     * Boxes are drawn and hit-tested in list order, so on overlap the earliest added box takes the
     * touch.
     */
    ArrayList<CropBox> cropBoxes = new ArrayList<CropBox>();
    CropBox activeBox = null;
    /**
     * Position of the previous touch event; it is reset after every move, so each drag call gets
     * only the step since the last event.
     */
    float touchX, touchY;
    /**
     * hitTest code saved on ACTION_DOWN and passed unchanged to drag on every following move.
     */
    int dragMode;
    CropImageActivity cropActivity;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Zooms so the box's crop rectangle spans about 60% of the view in its tighter direction,
     * never below scale 1. Example: view 1000x800, crop rect 250x400, current scale 2 gives
     * scaleWidth 2.4, scaleHeight 1.2, so the target is 2 * 1.2 = 2.4.
     */
    private void fitToBox(CropBox cp) {
        final Rect r = cp.cropRect;

        float cropWidth = r.width(), cropHeight = r.height();

        float scaleWidth = getWidth() / cropWidth * 0.6f;
        float scaleHeight = getHeight() / cropHeight * 0.6f;

        float scale = Math.max(1f, getScale() * Math.min(scaleWidth, scaleHeight));

        // Only relative changes above 10% are animated; in the example |2.4 - 2| / 2.4 is about
        // 0.17, so the zoom runs. The pan below always runs.
        if (Math.abs(scale - getScale()) / scale > 0.1) {
            float fx = cp.boxRect.centerX(), fy = cp.boxRect.centerY();
            float[] pts = new float[] { fx, fy };

            // boxRect is in image coordinates; mapping its centre through the image matrix gives
            // the view point used as the zoom focus.
            getImageMatrix().mapPoints(pts);

            float cx = pts[0], cy = pts[1];

            animateZoom(scale, cx, cy, 300);
        }

        centerOnBox(cp);
    }

    private void centerOnBox(CropBox cp) {
        Rect r = cp.cropRect;   // 切り抜き画像枠

        // Each value is the overshoot past one edge, or 0. Example: getLeft() 0 and r.left -30
        // gives cropLeft 30, so the image shifts right by 30; if both left and right overshoot,
        // the left shift wins.
        int cropLeft = (int) Math.max(0f, getLeft() - r.left);
        int cropRight = (int) Math.min(0f, getRight() - r.right);
        int cropTop = (int) Math.max(0f, getTop() - r.top);
        int cropBottom = (int) Math.min(0f, getBottom() - r.bottom);

        int dx = (cropLeft == 0) ? cropRight : cropLeft;
        int dy = (cropTop == 0) ? cropBottom : cropTop;

        if (dx != 0 || dy != 0) {
            translateBy(dx, dy);
        }
    }

    @Override
    protected void onPan(float dx, float dy) {
        super.onPan(dx, dy);

        for (int i = 0; i<cropBoxes.size(); i++) {
            CropBox cp = (CropBox) cropBoxes.get(i);
            // Boxes are shifted by the same amount as the image, which keeps them aligned without
            // copying the whole matrix.
            cp.matrix.postTranslate(dx, dy);    // 平行移動。dxは横方向の移動量、dyは縦。
            cp.updateRect();
        }
    }

    @Override
    protected void onZoom(float scale, float cx, float cy) {
        super.onZoom(scale, cx, cy);

        for (CropBox cp : cropBoxes) {
            // A zoom changes the scale, so each box takes a fresh copy of the image matrix instead
            // of an incremental update.
            cp.matrix.set(getImageMatrix());
            cp.updateRect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i<cropBoxes.size(); i++) {
            CropBox cp = (CropBox) cropBoxes.get(i);
            cp.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Boxes are synced only once a bitmap is set; boxes flagged fitOnLayout are zoomed and
        // centred again on every layout pass.
        if (getBitmap() != null) {
            for (CropBox cp : cropBoxes) {
                cp.matrix.set(getImageMatrix());
                cp.updateRect();

                if (cp.fitOnLayout) {
                    fitToBox(cp);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 保存中は、無視する
        if (cropActivity.saving) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i<cropBoxes.size(); i++) {
                    CropBox cp = (CropBox) cropBoxes.get(i);

                    int mode = cp.hitTest(event.getX(), event.getY());

                    // 1はヒットなし、32は枠内（移動）
                    if (mode != 1) {
                        // 実際の移動量を求めるために退避しておく
                        dragMode = mode;

                        activeBox = cp;
                        touchX = event.getX();
                        touchY = event.getY();
                        // Code 32 means the touch is inside the box and moves it; any other hit
                        // code resizes it.
                        activeBox.setMode(mode == 32 ? CropBox.Mode.Move : CropBox.Mode.Grow);
                        // This break leaves only the for loop, so just the first hit box is
                        // picked.
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (activeBox != null) {
                    // On release the view zooms and scrolls to fit the dragged box before its mode
                    // is cleared.
                    fitToBox(activeBox);
                    activeBox.setMode(CropBox.Mode.None);
                }
                activeBox = null;
                break;

            case MotionEvent.ACTION_MOVE:

                if (activeBox != null) {
                    activeBox.drag(dragMode, event.getX() - touchX, event.getY() - touchY);
                    touchX = event.getX();
                    touchY = event.getY();
                    centerOnBox(activeBox);
                }
                break;
        }

        // After release, or while dragging at scale 1, the image is recentred on both axes.
        if (event.getAction() == MotionEvent.ACTION_UP || (event.getAction() == MotionEvent.ACTION_MOVE && getScale() == 1)) {
            centerImage(true, true);
        }
        return true;

    }

    /**
     * The new box's matrix is not synced here; it is aligned on the next pan, zoom or layout.
     */
    public void addCropBox(CropBox cp) {
        cropBoxes.add(cp);
        invalidate();
    }

    public void setCropImageActivity(CropImageActivity activity){
        this.cropActivity = activity;
    }
}
